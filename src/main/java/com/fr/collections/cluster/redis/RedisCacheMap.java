/*
 * Keeps a named Redis hash whose entries can carry a time to live and a maximum idle time. Every
 * operation except size runs as one server-side script through eval, so the hash and its companion
 * timeout, idle, last-access and options keys are read and changed in one step. The public put,
 * putIfAbsent and putAll overloads check their arguments and turn relative durations into absolute
 * millisecond deadlines before handing them to the matching operation method. Each script call
 * gets its key names first and its arguments second, and the current time is always the first
 * argument. The constructor starts a cleaner that runs the expiry script every five seconds until
 * destroy is called.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineCacheMap;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * `hash` implementation of Redis Map
 *
 */
public class RedisCacheMap<K, V> extends RedisMap<K, V> implements FineCacheMap<K, V>, RedisCacheObject {

    /**
     * default thread pool executor
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * clean task future
     */
    private ScheduledFuture<?> cleanFuture;

    /**
     * clean expired items task
     */
    private Cleaner cleaner;

    private JedisPubSub pubSub;

    /**
     * The superclass constructor runs first, then the field initializers, so the executor already
     * exists when init schedules the cleaner. Because the initial delay is zero, the first clean
     * can run before this constructor returns.
     */
    public RedisCacheMap(String name, RedisCollectionsClient collectionsClient, RedisCollectionConfig config, FineJedisPool fineJedisPool) {
        super(name, collectionsClient, config, fineJedisPool);

        //start clean expired items task
        init();
    }

    /**
     * Checks run in a fixed order: key, value, negative durations, then the zero-and-zero shortcut
     * to the plain put. A unit is only required for a limit that is nonzero, so put(k, v, 0, null,
     * 0, null) is valid. For example, ttl 5 SECONDS with maxIdleTime 0 gives ttlAt = now + 5000,
     * maxIdleAt 0 and maxIdleMillis 0, and 0 is what the script receives for an unset limit.
     */
    public V put(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        checkKey(key);
        checkValue(value);

        if (ttl < 0) {
            throw new IllegalArgumentException("ttl can't be negative");
        }

        if (maxIdleTime < 0) {
            throw new IllegalArgumentException("maxIdleTime can't be negative");
        }

        if (ttl == 0 && maxIdleTime == 0) {
            return put(key, value);
        }

        if (ttl > 0 && ttlUnit == null) {
            throw new NullPointerException("ttlUnit param can't be null");
        }

        if (maxIdleTime > 0 && maxIdleUnit == null) {
            throw new NullPointerException("maxIdleUnit param can't be null");
        }

        long ttlAt = 0;
        if (ttl > 0) {
            ttlAt = System.currentTimeMillis() + ttlUnit.toMillis(ttl);
        }

        long maxIdleAt = 0;
        long maxIdleMillis = 0;
        if (maxIdleTime > 0) {
            maxIdleMillis = maxIdleUnit.toMillis(maxIdleTime);
            // The idle length goes to the script as well as its deadline. Each deadline reads the
            // clock on its own, so it can differ by a few milliseconds from the time argument that
            // putOperation sends.
            maxIdleAt = System.currentTimeMillis() + maxIdleMillis;
        }

        return putOperation(key, value, ttlAt, maxIdleAt, maxIdleMillis);
    }

    public V put(K key, V value, long ttl, long maxIdleTime) {
        return put(key, value, ttl, TimeUnit.MILLISECONDS, maxIdleTime, TimeUnit.MILLISECONDS);
    }

    public V put(K key, V value, long ttl, TimeUnit ttlUnit) {
        // A null idle unit is accepted here because the idle time is 0, so the unit check and the
        // conversion are skipped.
        return put(key, value, ttl, ttlUnit, 0, null);
    }

    public V put(K key, V value, long ttl) {
        return put(key, value, ttl, TimeUnit.MILLISECONDS, 0, null);
    }

    /**
     * Uses the same checks, shortcut and deadline conversion as the six-argument put. When both
     * limits are zero, it falls back to the two-argument putIfAbsent.
     */
    public V putIfAbsent(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        checkKey(key);
        checkValue(value);

        if (ttl < 0) {
            throw new IllegalArgumentException("ttl can't be negative");
        }

        if (maxIdleTime < 0) {
            throw new IllegalArgumentException("maxIdleTime can't be negative");
        }

        if (ttl == 0 && maxIdleTime == 0) {
            return putIfAbsent(key, value);
        }

        if (ttl > 0 && ttlUnit == null) {
            throw new NullPointerException("ttlUnit param can't be null");
        }

        if (maxIdleTime > 0 && maxIdleUnit == null) {
            throw new NullPointerException("maxIdleUnit param can't be null");
        }

        long ttlAt = 0;
        if (ttl > 0) {
            ttlAt = System.currentTimeMillis() + ttlUnit.toMillis(ttl);
        }

        long maxIdleAt = 0;
        long maxIdleMillis = 0;
        if (maxIdleTime > 0) {
            maxIdleMillis = maxIdleUnit.toMillis(maxIdleTime);
            maxIdleAt = System.currentTimeMillis() + maxIdleMillis;
        }

        return putIfAbsentOperation(key, value, ttlAt, maxIdleAt, maxIdleMillis);
    }

    public V putIfAbsent(K key, V value, long ttl, long maxIdleTime) {
        return putIfAbsent(key, value, ttl, TimeUnit.MILLISECONDS, maxIdleTime, TimeUnit.MILLISECONDS);
    }

    public V putIfAbsent(K key, V value, long ttl, TimeUnit ttlUnit) {
        // The MILLISECONDS idle unit has no effect, because an idle time of 0 never reaches the
        // conversion.
        return putIfAbsent(key, value, ttl, ttlUnit, 0, TimeUnit.MILLISECONDS);
    }

    public V putIfAbsent(K key, V value, long ttl) {
        return putIfAbsent(key, value, ttl, TimeUnit.MILLISECONDS);
    }

    /**
     * No negative check is made here: a ttl of zero or below sends a deadline of 0. ttlUnit must
     * be non-null when ttl is positive, because toMillis is called on it.
     */
    public void putAll(Map<? extends K, ? extends V> map, long ttl, TimeUnit ttlUnit) {
        checkValue(map);
        putAllOperation(map, ttl, ttlUnit);
    }

    public void putAll(Map<? extends K, ? extends V> map, long ttl) {
        putAll(map, ttl, TimeUnit.MILLISECONDS);
    }

    public long remainTimeToLive(K key) {
        checkKey(key);
        return remainTimeToLiveOperation(key);
    }

    /**
     * This cancels the periodic cleaner, interrupts a run in progress and shuts down the map's own
     * executor, so its threads end.
     */
    public void destroy() {
        cleanFuture.cancel(true);
        executorService.shutdown();
    }

    @Override
    public int size() {
        // Counts the hash fields with hlen directly instead of a script, so no current time is
        // sent. The long reply is narrowed to int.
        return hlen(nameBytes).intValue();
    }

    @Override
    protected V putOperation(K key, V value) {
        // Sends the time, the encoded key and the encoded value along with eight key names, and
        // decodes whatever value the script returns.
        return decodeMapValue((byte[]) eval(encodeString(getScriptById("cacheMapPutOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getCreatedChannelNameByKey(key), getUpdatedChannelNameByKey(key), getLastAccessTimeSetNameByKey(key), getRemovedChannelNameByKey(key), getOptionsNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key), encodeMapValue(value))));
    }

    @Override
    protected V replaceOperation(K key, V value) {
        return decodeMapValue((byte[]) eval(encodeString(getScriptById("cacheMapReplaceOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getUpdatedChannelNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key), encodeMapValue(value))));
    }

    @Override
    boolean replaceOperation(K key, V oldValue, V newValue) {
        // Sends both the old and the new value. The method returns true only when the script reply
        // equals RET_SUCCESS_OBJ.
        Object result = eval(encodeString(getScriptById("cacheMapReplaceOperation2")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getUpdatedChannelNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key), encodeMapValue(oldValue), encodeMapValue(newValue)));

        return RET_SUCCESS_OBJ.equals(result);
    }

    @Override
    protected V removeOperation(K key) {
        return decodeMapValue((byte[]) eval(encodeString(getScriptById("cacheMapRemoveOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getRemovedChannelNameByKey(key), getLastAccessTimeSetNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key))));
    }

    /**
     * The arguments are sent in the order time, ttlAt, maxIdleAt, maxIdleMillis, key, value.
     * Script arguments are read by position, so this order must match what the script expects.
     */
    protected V putOperation(K key, V value, long ttlAt, long maxIdleAt, long maxIdleMillis) {
        return decodeMapValue((byte[]) eval(encodeString(getScriptById("cacheMapPutOperation2")),
                toNamesBytesList(name, getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getCreatedChannelNameByKey(key),
                        getUpdatedChannelNameByKey(key), getLastAccessTimeSetNameByKey(key), getRemovedChannelNameByKey(key), getOptionsNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeLongParameter(ttlAt), encodeLongParameter(maxIdleAt),
                        encodeLongParameter(maxIdleMillis), encodeMapKey(key), encodeMapValue(value))));
    }

    @Override
    protected boolean removeOperation(Object key, Object value) {
        // Uses the same script id as the single-key remove, but passes six key names (adding the
        // options name) and adds the value as a third argument.
        Object result = eval(encodeString(getScriptById("cacheMapRemoveOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getRemovedChannelNameByKey(key), getLastAccessTimeSetNameByKey(key), getOptionsNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key), encodeMapValue(value)));
        return RET_SUCCESS_OBJ.equals(result);
    }

    @Override
    protected V getOperation(K key) {
        return decodeMapValue((byte[]) eval(encodeString(getScriptById("cacheMapGetOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getLastAccessTimeSetNameByKey(key), getOptionsNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key))));
    }

    @Override
    public V putIfAbsentOperation(K key, V value) {
        return decodeMapValue((byte[]) eval(encodeString(getScriptById("cacheMapPutIfAbsentOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getCreatedChannelNameByKey(key), getLastAccessTimeSetNameByKey(key), getRemovedChannelNameByKey(key), getOptionsNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key), encodeMapValue(value))));
    }

    public V putIfAbsentOperation(K key, V value, long ttlAt, long maxIdleAt, long maxIdleMillis) {
        return decodeMapValue((byte[]) eval(encodeString(getScriptById("cacheMapPutIfAbsentOperation2")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key), getCreatedChannelNameByKey(key), getLastAccessTimeSetNameByKey(key), getRemovedChannelNameByKey(key), getOptionsNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeLongParameter(ttlAt), encodeLongParameter(maxIdleAt), encodeLongParameter(maxIdleMillis), encodeMapKey(key), encodeMapValue(value))));
    }

    @Override
    protected void putAllOperation(Map<? extends K, ? extends V> map) {
        // The list holds one time argument followed by a key and a value for each entry, so three
        // entries give 1 + 6 = 7 elements.
        List<byte[]> list = new ArrayList<>(map.size() * 2 + 1);
        list.add(encodeLongParameter(System.currentTimeMillis()));
        createPutAllParameter(list, map);
        eval(encodeString(getScriptById("cacheMapPutAllOperation")),
                toNamesBytesList(getName(), getTimeoutSetName(), getIdleSetName(), getCreatedChannelName(), getUpdatedChannelName(), getLastAccessTimeSetName(), getRemovedChannelName(), getOptionsName()),
                list);
    }

    /**
     * Keys and values are checked while the list is being built. An invalid entry therefore throws
     * before eval runs, and nothing from the map is written.
     */
    private void createPutAllParameter(List<byte[]> list, Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            checkKey(entry.getKey());
            checkValue(entry.getValue());

            list.add(encodeMapKey(entry.getKey()));
            list.add(encodeMapValue(entry.getValue()));
        }
    }

    private void putAllOperation(Map<? extends K, ? extends V> map, long ttl, TimeUnit ttlUnit) {
        // The list holds the time, one shared deadline, then the key/value pairs, so two entries
        // give 2 + 4 = 6 elements. The deadline is computed once, so every entry in the batch gets
        // the same one.
        List<byte[]> list = new ArrayList<>(map.size() * 2 + 2);
        list.add(encodeLongParameter(System.currentTimeMillis()));
        long expireTime = 0;
        if (ttl > 0) {
            expireTime = System.currentTimeMillis() + ttlUnit.toMillis(ttl);
        }
        list.add(encodeLongParameter(expireTime));
        createPutAllParameter(list, map);
        eval(encodeString(getScriptById("cacheMapPutAllOperation2")),
                toNamesBytesList(getName(), getTimeoutSetName(), getIdleSetName(), getCreatedChannelName(), getUpdatedChannelName(), getLastAccessTimeSetName(), getRemovedChannelName(), getOptionsName()),
                list);
    }

    public long remainTimeToLiveOperation(K key) {
        Object result = eval(encodeString(getScriptById("cacheMapRemainTimeToLiveOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key)));
        // LONG_CONVERTOR turns the raw script reply into the returned long.
        return LONG_CONVERTOR.convert(result);
    }

    @Override
    public boolean containsKeyOperation(Object key) {
        Object result = eval(encodeString(getScriptById("cacheMapContainsKeyOperation")),
                toNamesBytesList(getName(), getTimeoutSetNameByKey(key), getIdleSetNameByKey(key),
                        getLastAccessTimeSetNameByKey(key), getOptionsNameByKey(key)),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapKey(key)));
        return BOOLEAN_CONVERTOR.convert(result);
    }

    @Override
    protected boolean containsValueOperation(V value) {
        // A value can sit under any key, so only map-wide names are passed. A match is signalled
        // by a reply equal to RET_SUCCESS_OBJ.
        Object result = eval(encodeString(getScriptById("cacheMapContainsValueOperation")),
                toNamesBytesList(getName(), getTimeoutSetName(), getIdleSetName(), getLastAccessTimeSetName(), getOptionsName()),
                Arrays.asList(encodeLongParameter(System.currentTimeMillis()), encodeMapValue(value)));

        return RET_SUCCESS_OBJ.equals(result);
    }

    @Override
    protected ScanResult<Map.Entry<byte[], byte[]>> getScanResult(long cursor, int count) {
        // The arguments are time, cursor and count, in that order. The reply is turned into a
        // ScanResult by EVAL_HSCAN_CONVERTOR.
        List<byte[]> list = new ArrayList<>();
        list.add(encodeLongParameter(System.currentTimeMillis()));
        list.add(encodeLongParameter(cursor));
        list.add(encodeIntParameter(count));

        Object result = eval(encodeString(getScriptById("cacheMapGetScanResult")), toNamesBytesList(name, getTimeoutSetName(name), getIdleSetName(name)), list);
        return EVAL_HSCAN_CONVERTOR.convert(result);
    }

    /**
     * The key argument is never used. Each ByKey name below is the same map-wide name as its
     * no-key form, so all entries share one timeout set, one idle set, one last-access set and one
     * set of channels.
     */
    String getTimeoutSetNameByKey(Object key) {
        return prefixName("redis__timeout__set", name);
    }

    String getTimeoutSetName(String name) {
        return prefixName("redis__timeout__set", name);
    }

    String getTimeoutSetName() {
        return prefixName("redis__timeout__set", getName());
    }

    String getLastAccessTimeSetNameByKey(Object key) {
        return prefixName("redis__map_cache__last_access__set", name);
    }

    String getLastAccessTimeSetName() {
        return prefixName("redis__map_cache__last_access__set", name);
    }

    String getIdleSetNameByKey(Object key) {
        return prefixName("redis__idle__set", name);
    }

    String getIdleSetName(String name) {
        return prefixName("redis__idle__set", name);
    }

    String getIdleSetName() {
        return prefixName("redis__idle__set", getName());
    }

    /**
     * The options name is built with suffixName, with the map name first, unlike the set and
     * channel names, which use prefixName.
     */
    String getOptionsName() {
        return suffixName(getName(), "redis_options");
    }

    String getOptionsName(String name) {
        return suffixName(name, "redis_options");
    }

    String getOptionsNameByKey(Object key) {
        return suffixName(name, "redis_options");
    }

    String getCreatedChannelNameByKey(Object key) {
        return prefixName("redis_map_cache_created", getName());
    }

    String getCreatedChannelName(String name) {
        return prefixName("redis_map_cache_created", name);
    }

    String getCreatedChannelName() {
        return prefixName("redis_map_cache_created", getName());
    }

    String getUpdatedChannelNameByKey(Object key) {
        return prefixName("redis_map_cache_updated", getName());
    }

    String getUpdatedChannelName() {
        return prefixName("redis_map_cache_updated", getName());
    }

    String getUpdatedChannelName(String name) {
        return prefixName("redis_map_cache_updated", name);
    }

    String getExpiredChannelNameByKey(Object key) {
        return prefixName("redis_map_cache_expired", name);
    }

    String getExpiredChannelName(String name) {
        return prefixName("redis_map_cache_expired", name);
    }

    String getExpiredChannelName() {
        return prefixName("redis_map_cache_expired", getName());
    }

    String getRemovedChannelNameByKey(Object key) {
        return prefixName("redis_map_cache_removed", name);
    }

    String getRemovedChannelName() {
        return prefixName("redis_map_cache_removed", getName());
    }

    String getRemovedChannelName(String name) {
        return prefixName("redis_map_cache_removed", name);
    }

    private void init() {

        cleaner = new Cleaner(getCollectionsClient());
        // With a fixed delay, each run starts five seconds after the previous one ends, so runs
        // never overlap even though the pool has one thread per processor.
        cleanFuture = executorService.scheduleWithFixedDelay(cleaner, 0, 5L,
                TimeUnit.SECONDS);

    }

    /**
     * clean expired items task
     */
    class Cleaner implements Runnable {

        private RedisCollectionsClient collectionsClient;

        public Cleaner(RedisCollectionsClient collectionsClient) {
            this.collectionsClient = collectionsClient;
        }

        @Override
        public void run() {
            // A failed run is logged, so the executor keeps scheduling the later ones.
            try {
                cleanExpireItem();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }

        /**
         * The latch key carries the map's hash tag like the other keys, so on a cluster all of
         * them share one slot. The three numbers after the time go to the script as given.
         */
        protected void cleanExpireItem() {
            // The six key names are the hash, the timeout set, the idle set, the expired channel,
            // the last-access set and the latch. This is the only call in the file that uses the
            // expired channel name.
            eval(encodeString(getScriptById("cacheMapCleanExpireItem")),
                    RedisCacheMap.this.toNamesBytesList(name, getTimeoutSetName(),
                            getIdleSetName(), getExpiredChannelName(), getLastAccessTimeSetName(), prefixName("redis__execute_task_once_latch", name)),
                    Arrays.asList(encodeLongParameter(System.currentTimeMillis()),
                            encodeLongParameter(10L), encodeLongParameter(10L), encodeLongParameter(1L)));

        }
    }
}
