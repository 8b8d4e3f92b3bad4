/*
 * Keeps key-value pairs in a ConcurrentHashMap and gives each key an optional absolute deadline
 * and an optional idle deadline. The idle deadline moves forward by the key's idle duration
 * whenever the key is read or replaced. Three side maps hold these settings, with 0 meaning no
 * limit. keyExpire checks both deadlines on access, so an expired entry reads as absent even
 * before it is removed. A task scheduled at construction calls cleanExpireItem every 5 seconds to
 * drop expired keys, and destroy cancels it. Compound operations lock the map instance, and the
 * key, value and entry views skip keys that containsKey reports absent.
 */
package com.fr.collections.standalone.map;

import com.fr.collections.api.FineCacheMap;
import com.fr.collections.standalone.StandaloneObject;
import com.fr.log.FineLoggerFactory;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandaloneCacheMap<K, V> implements FineCacheMap<K, V>, StandaloneObject {

    // 属性区

    // 元素的生命周期的集合(指绝对的存活时间)
    private Map<K, Long> expireTimes = new ConcurrentHashMap<K, Long>();
    // 元素的生命周期的集合(指活跃时间)
    private Map<K, Long> idleExpireTimes = new ConcurrentHashMap<K, Long>();

    // 元素的最大空闲时长
    private Map<K, Long> maxIdleTimes = new ConcurrentHashMap<K, Long>();

    // 代表最大有效期  即 无限制,无效期,活跃期间最大值
    private static final Long MAX_EXPIRE_TIME = new Long(92233720368547758L);

    // 代表无过期时间
    private static final Long NO_EXPIRE_TIME = new Long(0);

    // 系统精确度误差
    private static final long SYSTEM_ACCURACY_COMPATIBILITY = -15L;

    // map的名字
    private String name;

    // 真正的数据集合
    private ConcurrentHashMap<K, V> container = new ConcurrentHashMap<K, V>();

    // 线程池
    private ScheduledExecutorService executorService;

    /**
     * Handle of the periodic cleanup set by init. destroy cancels it with interruption.
     */
    private ScheduledFuture<?> cleanFuture;

    // set when this map made its executor itself, so that destroy shuts it down
    private boolean ownExecutor;

    // 函数区

    public StandaloneCacheMap(String name) {
        // The pool gets one thread per available processor. init has already scheduled the cleanup
        // on it before ownExecutor is set below.
        this(name, Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()));
        // Marks the pool as owned so destroy shuts it down. A map built with the two-argument
        // constructor leaves its executor running.
        ownExecutor = true;
    }

    public StandaloneCacheMap(String name, ScheduledExecutorService executorService) {
        this.name = name;
        this.executorService = executorService;
        // Schedules the first cleanup at once, so the executor must accept tasks when the map is
        // built.
        init();
    }

    @Override
    public V put(K key, V value) {
        checkKey(key);
        checkValue(value);
        return putOperation(key, value);
    }


    @Override
    public V put(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        // Rejects negative durations. A null unit is rejected only when its duration is positive,
        // so a null unit with 0 passes.
        putParameterCheck(key, value, ttl, ttlUnit, maxIdleTime, maxIdleUnit);

        // When both limits are 0 this falls back to a plain put, which also clears any earlier
        // settings for the key.
        if (ttl == 0 && maxIdleTime == 0) {
            return put(key, value);
        }

        // Deadlines are absolute epoch milliseconds. For example, ttl 2 SECONDS at now 1,000,000
        // gives expireTime 1,002,000, while 0 stays as no absolute limit.
        long expireTime = 0;
        if (ttl > 0) {
            expireTime = System.currentTimeMillis() + ttlUnit.toMillis(ttl);
        }

        long idleExpireTime = 0;
        long maxIdle = 0;

        // An idle limit of 500 ms at now 1,000,000 stores maxIdle 500 and a first idle deadline of
        // 1,000,500, which is pushed forward on each access.
        if (maxIdleTime > 0) {
            maxIdle = maxIdleUnit.toMillis(maxIdleTime);
            idleExpireTime = System.currentTimeMillis() + maxIdle;
        }

        return putOperation(key, value, expireTime, idleExpireTime, maxIdle);
    }

    @Override
    public V put(K key, V value, long ttl, long maxIdleTime) {
        // Both durations are read as milliseconds.
        return put(key, value, ttl, TimeUnit.MILLISECONDS, maxIdleTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public V put(K key, V value, long ttl, TimeUnit ttlUnit) {
        // No idle limit is set, and the null unit is allowed because maxIdleTime is 0.
        return put(key, value, ttl, ttlUnit, 0, null);
    }

    @Override
    public V put(K key, V value, long ttl) {
        return put(key, value, ttl, TimeUnit.MILLISECONDS, 0, null);
    }

    @Override
    public V get(Object key) {
        checkKey(key);
        // The cast is unchecked. Reading a live key refreshes its idle deadline.
        return getOperation((K) key);
    }


    @Override
    public V putIfAbsent(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        putParameterCheck(key, value, ttl, ttlUnit, maxIdleTime, maxIdleUnit);

        // With no limits this delegates to the plain putIfAbsent. For a new key that stores zero
        // settings, but unlike put it leaves a live key's existing settings untouched.
        if (ttl == 0 && maxIdleTime == 0) {
            return putIfAbsent(key, value);
        }

        long expireTime = 0;
        if (ttl > 0) {
            expireTime = System.currentTimeMillis() + ttlUnit.toMillis(ttl);
        }


        long idleExpireTime = 0;

        long maxIdle = 0;
        if (maxIdleTime > 0) {
            maxIdle = maxIdleUnit.toMillis(maxIdleTime);
            idleExpireTime = System.currentTimeMillis() + maxIdle;
        }

        // A key that is present and live keeps its old value and old deadlines. The new limits
        // apply only when the key is absent or expired.
        return putIfAbsentOperation(key, value, expireTime, idleExpireTime, maxIdle);
    }

    @Override
    public V putIfAbsent(K key, V value, long ttl, long maxIdleTime) {
        return putIfAbsent(key, value, ttl, TimeUnit.MILLISECONDS, maxIdleTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public V putIfAbsent(K key, V value, long ttl, TimeUnit ttlUnit) {
        return putIfAbsent(key, value, ttl, ttlUnit, 0, null);
    }

    @Override
    public V putIfAbsent(K key, V value, long ttl) {
        return putIfAbsent(key, value, ttl, TimeUnit.MILLISECONDS, 0, null);
    }

    /**
     * With ttl 0, entries are put as plain puts, which drop any expiry settings they already had.
     */
    @Override
    public void putAll(Map<? extends K, ? extends V> m, long ttl, TimeUnit ttlUnit) {
        // Only the map itself is checked for null here. Entries are checked per put, and only on
        // the ttl 0 path.
        checkValue(m);
        if (ttl == 0L) {
            putAll(m);
            return;
        }

        // A null unit with ttl 0 never gets here, since that case returned above.
        if (ttl > 0L && ttlUnit == null) {
            throw new NullPointerException("ttlUnit param can't be null");
        } else if (ttl < 0L) {
            throw new IllegalArgumentException("ttl can't be negative");
        }

        // All entries share one deadline computed once, so they expire together, and no idle limit
        // is set.
        long expireTime = System.currentTimeMillis() + ttlUnit.toMillis(ttl);

        putAllOperation(m, expireTime);


    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m, long ttl) {
        putAll(m, ttl, TimeUnit.MILLISECONDS);
    }


    @Override
    public int size() {
        // Counts expired entries not yet removed by cleanExpireItem, so the result can exceed the
        // number of keys get would return values for.
        return container.size();
    }

    @Override
    public boolean isEmpty() {
        return 0 == size();
    }

    @Override
    public boolean containsKey(Object key) {
        checkKey(key);
        // A live hit refreshes the key's idle deadline as a side effect, and the views call this
        // on every element they pass.
        return containKeyOperation((K) key);
    }

    @Override
    public boolean containsValue(Object value) {
        checkValue(value);
        synchronized (this) {
            for (Map.Entry<K, V> entry : container.entrySet()) {
                // The value is compared first, then expiry. keyExpire does not refresh idle time,
                // so matching by value does not keep an entry alive.
                if (entry.getValue().equals(value) && !keyExpire(entry.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The value and its expiry settings are removed either way. A caller gets null if the key had
     * already expired, matching what get would have returned.
     */
    @Override
    public V remove(Object key) {
        checkKey(key);

        synchronized (this) {
            V value = container.remove(key);
            // Expiry is checked after the value is gone but before removeKeyExpireSetting. Once
            // the settings are deleted, keyExpire would report any key as live.
            boolean expire = keyExpire((K) key, System.currentTimeMillis());
            removeKeyExpireSetting((K) key);
            if (expire) {
                return null;
            }
            return value;
        }
    }


    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            // Each entry goes through put, so a null key or value throws after earlier entries are
            // stored, and each key's old expiry settings are dropped.
            put(entry.getKey(), entry.getValue());
        }
    }


    @Override
    public void clear() {
        // Clears the value map and all three settings maps, so a key reused later starts with no
        // deadlines.
        container.clear();
        expireTimes.clear();
        idleExpireTimes.clear();
        maxIdleTimes.clear();
    }


    @Override
    public long remainTimeToLive(K key) {
        synchronized (this) {
            checkKey(key);
            // Presence is checked against container directly, so a key whose deadline passed but
            // that has not been cleaned returns 0 rather than -2.
            if (!container.containsKey(key)) {
                return -2L;
            }
            Long expireTime = expireTimes.get(key);
            // -1 means no absolute deadline. The idle deadline is not considered here.
            if (expireTime == null || NO_EXPIRE_TIME.equals(expireTime)) {
                return -1L;
            }
            // For deadline 10,000 at now 9,400 the result is 600, and a passed deadline gives 0.
            long remain = expireTime - System.currentTimeMillis();
            if (remain > 0L) {
                return remain;
            }
            return 0L;
        }
    }


    @Override
    public Set<K> keySet() {
        // Wraps the live key view of container. The wrapper filters out expired keys during
        // iteration.
        return new KeySet(container.keySet());
    }


    /**
     * Clears all data and settings and stops future cleanup runs. The executor passed in is not
     * shut down here; the one this map created itself is.
     */
    @Override
    public void destroy() {
        FineLoggerFactory.getLogger().debug(name + " cache map destroy");
        clear();
        // Interrupts a cleanup run in progress. cleanFuture is set because both constructors reach
        // init.
        cleanFuture.cancel(true);
        if (ownExecutor) {
            executorService.shutdown();
        }
    }


    @Override
    public Collection<V> values() {
        // Built from entries rather than keys so each value can be paired with its key for the
        // expiry check.
        return new Values(container.entrySet());
    }


    @Override
    public Set<Entry<K, V>> entrySet() {
        return new EntrySet(container.entrySet());
    }


    @Override
    public V putIfAbsent(K key, V value) {
        // Zero for all three settings means a newly stored key never expires.
        return putIfAbsentOperation(key, value, 0, 0, 0);
    }


    /**
     * The removal happens first. Settings are dropped whenever the value was removed, and an
     * expired match reports false.
     */
    @Override
    public boolean remove(Object key, Object value) {
        // The conditional remove is atomic in ConcurrentHashMap, and this method takes no lock on
        // the map.
        boolean remove = container.remove(key, value);
        // keyExpire must run before the settings are removed below. Otherwise an expired match
        // would read as live and report true.
        boolean expire = remove && keyExpire((K) key);
        if (remove) {
            removeKeyExpireSetting((K) key);
        }
        return remove && !expire;
    }


    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        synchronized (this) {
            // Expiry is checked first, and && skips the replace for an expired key even if its
            // value matches.
            boolean replace = !keyExpire(key) && container.replace(key, oldValue, newValue);
            if (replace) {
                updateKeyExpireIdleTime(key, System.currentTimeMillis());
            }
            return replace;
        }
    }


    @Override
    public V replace(K key, V value) {
        synchronized (this) {
            // The replacement happens before the expiry check. An expired key whose value is still
            // stored gets the new value but keeps its passed deadlines, and null is returned.
            V content = container.replace(key, value);
            boolean expire = keyExpire(key);
            if (null == content || expire) {
                return null;
            }
            // Only a live replace refreshes the idle deadline.
            updateKeyExpireIdleTime(key, System.currentTimeMillis());
            return content;
        }
    }


    protected void checkKey(Object key) {
        // ConcurrentHashMap rejects null keys, so failing here first gives a specific message
        // before any map is touched.
        if (null == key) {
            throw new NullPointerException("map key can't be null");
        }
    }


    protected void checkValue(Object value) {
        if (null == value) {
            throw new NullPointerException("map value can't be null");
        }
    }

    protected boolean containKeyOperation(K key) {
        synchronized (this) {
            // One timestamp serves both the expiry check and the idle refresh, so the new idle
            // deadline starts from the same instant that was checked.
            long currentTime = System.currentTimeMillis();
            if (!keyExpire(key, currentTime)) {
                // An expired key is reported absent without being removed, and cleanExpireItem
                // removes it later.
                boolean keyContain = container.containsKey(key);
                if (keyContain) {
                    updateKeyExpireIdleTime(key, currentTime);
                }
                return keyContain;
            }
        }
        return false;
    }

    /**
     * Plain puts remove earlier expiry settings first, so an old deadline cannot expire the new
     * value. An expired old value is reported as null, as get would.
     */
    protected V putOperation(K key, V value) {
        synchronized (this) {
            boolean expire = keyExpire(key);
            removeKeyExpireSetting(key);
            V old = container.put(key, value);
            // If the old value had expired, null is returned. For example, overwriting a key 1 ms
            // past its deadline returns null even though a value was replaced.
            return expire ? null : old;
        }
    }

    private void removeKeyExpireSetting(K key) {
        FineLoggerFactory.getLogger().debug(name + ":removeKeyExpireSetting:" + key);
        // Removing the key from all three maps leaves it with no deadline, so keyExpire treats it
        // as live.
        expireTimes.remove(key);
        idleExpireTimes.remove(key);
        maxIdleTimes.remove(key);
    }

    /**
     * expireTimes is always written, with 0 when only an idle limit was given, so every key with
     * expiry settings is visited by cleanExpireItem, which iterates expireTimes only. The plain put
     * first drops earlier settings and reports an expired old value as null.
     */
    protected V putOperation(K key, V value, long expireTime, long idleExpireTime, long maxIdle) {
        synchronized (this) {
            // The nested call takes the same monitor again. It drops old settings, so an earlier
            // idle limit is not carried over when maxIdle is 0.
            V old = putOperation(key, value);
            expireTimes.put(key, expireTime);
            // Without an idle limit no idle entries are written, so keyExpire finds null there and
            // only the absolute deadline applies.
            if (maxIdle != 0) {
                idleExpireTimes.put(key, idleExpireTime);
                maxIdleTimes.put(key, maxIdle);
            }
            return old;
        }
    }

    protected void putAllOperation(Map<? extends K, ? extends V> m, long expireTime) {
        synchronized (this) {
            for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
                removeKeyExpireSetting(entry.getKey());
                // ConcurrentHashMap rejects null keys and values, so such an entry throws
                // NullPointerException with earlier entries already stored.
                container.put(entry.getKey(), entry.getValue());
                expireTimes.put(entry.getKey(), expireTime);
            }
        }
    }

    /**
     * The lookup goes through get, so an expired key that the cleaner has not removed yet reads as
     * absent and is overwritten here, and null is returned. For a live key, get has already
     * refreshed its idle deadline.
     * The monitor is reentrant, so the nested synchronized call in get does not block.
     */
    protected V putIfAbsentOperation(K key, V value, long expireTime, long idleExpireTime, long maxIdle) {
        synchronized (this) {
            V v = get(key);
            if (v == null) {
                // Settings are written before the value, all under the lock. Zeros stay in the
                // maps and mean no limit.
                expireTimes.put(key, expireTime);
                idleExpireTimes.put(key, idleExpireTime);
                maxIdleTimes.put(key, maxIdle);
                container.put(key, value);
                return null;
            } else {
                // get has already refreshed the idle deadline, and this second refresh moves it to
                // a slightly later now.
                updateKeyExpireIdleTime(key);
                return v;
            }
        }
    }

    protected V getOperation(K key) {
        synchronized (this) {
            // container.get runs first, so a missing key skips the clock read and the expiry
            // check.
            V value = container.get(key);
            if (null != value) {
                long currentTime = System.currentTimeMillis();
                // An expired value stays in container and is only hidden here, not removed on
                // read.
                if (!keyExpire(key, currentTime)) {
                    updateKeyExpireIdleTime(key, currentTime);
                    return value;
                } else {
                    return null;
                }
            } else {
                return value;
            }
        }
    }

    // 判断key实体是否已经过期
    private boolean keyExpire(K key) {
        return keyExpire(key, System.currentTimeMillis());
    }

    private boolean keyExpire(K key, long currentTime) {

        boolean keyExpire = false;

        // Either deadline can expire the key. Both are always read and logged, even when the first
        // has already passed.
        Long expireTime = expireTimes.get(key);

        FineLoggerFactory.getLogger().debug("key : " + key + " expireTimes: " + expireTime);
        if (timeExpire(expireTime, currentTime)) {
            keyExpire = true;
        }
        // A key without an idle limit gives null here, which timeExpire treats as not expired.
        Long idleTime = idleExpireTimes.get(key);

        FineLoggerFactory.getLogger().debug("key : " + key + " idleExpireTimes: " + idleTime);
        if (timeExpire(idleTime, currentTime)) {
            keyExpire = true;
        }
        FineLoggerFactory.getLogger().debug("key : " + key + " keyExpire is " + keyExpire + " current is:" + currentTime);
        return keyExpire;
    }

    private boolean timeExpire(Long expireTime, long currentTime) {
        // null and 0 both mean no deadline. Otherwise the key is expired when now minus the
        // deadline exceeds -15; for example, deadline 5,000 and now 5,010 give 10, so it is
        // expired.
        return null != expireTime && currentTime - expireTime > SYSTEM_ACCURACY_COMPATIBILITY && !NO_EXPIRE_TIME.equals(expireTime);
    }


    private void updateKeyExpireIdleTime(K key) {

        updateKeyExpireIdleTime(key, System.currentTimeMillis());

    }

    private void updateKeyExpireIdleTime(K key, long currentTime) {
        Long maxIdle = maxIdleTimes.get(key);
        // The guard rejects null, 0 and MAX_EXPIRE_TIME, so maxIdle is unboxed below only when it
        // holds a real duration.
        if (shouldUpdateKeyExpireIdleTime(key)) {
            // The new idle deadline is now plus the stored duration. For example, maxIdle 500 read
            // at 2,000,000 moves it to 2,000,500.
            idleExpireTimes.put(key, maxIdle + currentTime);
        }
    }

    /**
     * Only refresh when a real idle limit was set; 0 and MAX_EXPIRE_TIME both mean no idle limit,
     * so such keys keep whatever idleExpireTimes holds.
     */
    private boolean shouldUpdateKeyExpireIdleTime(K key) {
        Long maxIdle = maxIdleTimes.get(key);
        return null != maxIdle && !MAX_EXPIRE_TIME.equals(maxIdle) && !NO_EXPIRE_TIME.equals(maxIdle);
    }

    private void putParameterCheck(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        checkKey(key);
        checkValue(value);
        if (ttl < 0) {
            throw new IllegalArgumentException("ttl can't be negative");
        }
        if (maxIdleTime < 0) {
            throw new IllegalArgumentException("maxIdleTime can't be negative");
        }
        if (ttl > 0 && ttlUnit == null) {
            throw new NullPointerException("ttlUnit param can't be null");
        }
        if (maxIdleTime > 0 && maxIdleUnit == null) {
            throw new NullPointerException("maxIdleUnit param can't be null");
        }
    }

    protected void cleanExpireItem() {
        synchronized (this) {
            // Only keys in expireTimes are visited, so keys stored by a plain put are never
            // cleaned. ConcurrentHashMap iterators are weakly consistent, so removing keys through
            // the map inside this loop does not throw.
            for (Iterator<K> iterator = expireTimes.keySet().iterator(); iterator.hasNext(); ) {
                K key = iterator.next();
                // The check reads the clock per key and does not refresh idle deadlines, so
                // cleaning does not count as an access.
                if (keyExpire(key)) {
                    FineLoggerFactory.getLogger().debug(name + ":cleanExpireItem:" + key);
                    // The value goes first, then the settings, all under the lock, so get never
                    // sees a half-cleaned key.
                    container.remove(key);
                    removeKeyExpireSetting(key);
                    iterator.remove();
                }
            }
        }
    }

    private void init() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                cleanExpireItem();
            }
        };
        // Initial delay 0 runs the first clean at once, then every 5 seconds. If a run throws,
        // ScheduledExecutorService suppresses all later runs.
        cleanFuture = executorService.scheduleAtFixedRate(task, 0, 5L, TimeUnit.SECONDS);
    }

    /**
     * Presents the keys of container minus those containsKey reports absent, while size still
     * counts every stored entry.
     */
    final class KeySet extends AbstractSet<K> {

        /**
         * Live key view of container, not a copy.
         */
        Set<K> keys;

        public KeySet(Set<K> s) {
            keys = s;
        }

        @Override
        public Iterator<K> iterator() {
            return new Iterator<K>() {
                // next holds a key already confirmed live but not yet returned, and current is the
                // last key handed out, which remove uses.
                private final Iterator<K> keyIterator = keys.iterator();
                private K next;
                private K current;

                @Override
                public boolean hasNext() {
                    // 能保证指向的next存在
                    if (null != next) {
                        // A repeated hasNext returns the buffered key without advancing, so
                        // calling it twice does not skip entries.
                        return true;
                    }
                    //如果next指向为空
                    if (null == next) {
                        if (keyIterator.hasNext()) {
                            while (keyIterator.hasNext()) {
                                // 移动到下一个item
                                next = keyIterator.next();
                                // containsKey filters expired keys and also refreshes the idle
                                // deadline of each live key it passes.
                                if (containsKey(next)) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;

                }

                @Override
                public synchronized K next() {
                    // When hasNext is false this returns null instead of throwing
                    // NoSuchElementException.
                    if (hasNext()) {
                        current = next;
                        // 移动游标
                        next = null;
                        return current;
                    }
                    return null;
                }

                @Override
                public void remove() {
                    if (null != current) {
                        // Removing through the cache also drops the key's expiry settings before
                        // the backing iterator removes it.
                        StandaloneCacheMap.this.remove(current);
                        keyIterator.remove();
                    }
                }
            };
        }

        @Override
        public boolean contains(Object k) {
            // Delegates to containsKey, so a membership test refreshes a live key's idle deadline.
            return StandaloneCacheMap.this.containsKey(k);
        }

        @Override
        public boolean remove(Object k) {
            // Returns false for a key that was present but expired, since remove reports null for
            // it.
            return StandaloneCacheMap.this.remove(k) != null;
        }

        @Override
        public int size() {
            // Reports the raw container size, expired entries included.
            return StandaloneCacheMap.this.size();
        }

        @Override
        public void clear() {
            StandaloneCacheMap.this.clear();
        }
    }

    /**
     * Values of live entries in container's iteration order, filtered the same way as KeySet.
     */
    final class Values extends AbstractCollection<V> {
        Set<Map.Entry<K, V>> entries;

        public Values(Set<Map.Entry<K, V>> s) {
            entries = s;
        }

        @Override
        public Iterator<V> iterator() {

            return new Iterator<V>() {
                private final Iterator<Map.Entry<K, V>> iterator = entries.iterator();

                private Map.Entry<K, V> next;
                private Map.Entry<K, V> current;

                @Override
                public boolean hasNext() {
                    // 能保证指向的next存在
                    if (null != next) {
                        return true;
                    }
                    //如果next指向为空
                    if (null == next) {
                        if (iterator.hasNext()) {
                            while (iterator.hasNext()) {
                                // 移动到下一个item
                                next = iterator.next();
                                // Filters by the entry's key, and a passing check refreshes that
                                // key's idle deadline.
                                if (containsKey(next.getKey())) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }

                @Override
                public synchronized V next() {
                    if (hasNext()) {
                        current = next;
                        // 移动游标
                        next = null;
                        // Returns the entry's value, and null once hasNext is false.
                        return current.getValue();
                    }
                    return null;
                }

                @Override
                public void remove() {
                    if (null != current) {
                        StandaloneCacheMap.this.remove(current.getKey());
                        iterator.remove();
                    }
                }
            };

        }

        @Override
        public boolean contains(Object v) {
            // Delegates to containsValue, which scans all entries under the map's lock and ignores
            // expired ones.
            return StandaloneCacheMap.this.containsValue(v);
        }

        @Override
        public int size() {
            return StandaloneCacheMap.this.size();
        }

        @Override
        public void clear() {
            StandaloneCacheMap.this.clear();
        }

    }

    /**
     * Entries of live keys, taken from container's entry view and passed through unchanged after
     * the liveness check.
     */
    final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        private Set<Map.Entry<K, V>> entries;

        public EntrySet(Set<Map.Entry<K, V>> s) {
            entries = s;
        }

        @Override
        public final Iterator<Map.Entry<K, V>> iterator() {
            return new Iterator<Map.Entry<K, V>>() {
                private final Iterator<Map.Entry<K, V>> iterator = entries.iterator();
                private Map.Entry<K, V> next;
                private Map.Entry<K, V> current;

                @Override
                public boolean hasNext() {
                    // 能保证指向的next存在
                    if (null != next) {
                        return true;
                    }
                    //如果next指向为空
                    if (null == next) {
                        if (iterator.hasNext()) {
                            while (iterator.hasNext()) {
                                next = iterator.next();
                                // 移动到下一个没过期的item
                                if (containsKey(next.getKey())) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }

                @Override
                public Map.Entry<K, V> next() {
                    if (hasNext()) {
                        current = next;
                        // 移动游标
                        next = null;
                        return current;
                    }
                    return null;
                }

                @Override
                public void remove() {
                    if (null != current) {
                        StandaloneCacheMap.this.remove(current.getKey());
                        iterator.remove();
                    }
                }
            };
        }

        @SuppressWarnings("rawtypes")
        @Override
        public final boolean contains(Object o) {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry entry = (Map.Entry) o;
            // get applies the expiry check and refreshes the idle deadline. A missing or expired
            // key gives null, and so false.
            Object value = StandaloneCacheMap.this.get(entry.getKey());
            return (value != null && value.equals(entry.getValue()));
        }

        @SuppressWarnings("rawtypes")
        @Override
        public final boolean remove(Object o) {
            if (o instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry) o;
                // Removes only when key and value both match, and reports false for an expired
                // match.
                return StandaloneCacheMap.this.remove(entry.getKey(), entry.getValue());
            }
            return false;
        }

        @Override
        public final int size() {
            return StandaloneCacheMap.this.size();
        }

        @Override
        public final void clear() {
            StandaloneCacheMap.this.clear();
        }

    }

}
