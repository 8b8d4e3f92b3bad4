/*
 * Checks the map, cache map, list and queue collections and their server-side behaviour against a
 * stand-alone Redis server, reading stored data back through a separate raw connection. setUp
 * points the shared connection pool at the server, registers a new collections client in place of
 * the current one, and opens the raw connection. After each test, the cache maps made through
 * cacheMap are destroyed and every key with this run's prefix is deleted. tearDown restores the
 * earlier client and leaves the pool without a server; several tests poll for the cache map
 * cleaner and take seconds.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.FineCollections;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The Redis collections and their scripts against the stand-alone server of system property redis.port.
 */
public class RedisCollectionsTest {
    /**
     * nanoTime keeps the keys of separate runs apart, and the cleanup after each test deletes
     * every key containing this prefix.
     */
    private static final String PREFIX = "redisCollectionsTest" + System.nanoTime();

    private static RedisCollectionConfig config;
    private static RedisCollectionsClient client;
    /**
     * The client registered before this class, put back in tearDown; null means there was none to
     * restore.
     */
    private static RedisCollectionsClient previous;
    private static Jedis jedis;
    private static int port;

    /**
     * JUnit builds a new instance for each test, so this list holds only the current test's cache
     * maps.
     */
    private final List<RedisCacheMap<?, ?>> cacheMaps = new ArrayList<RedisCacheMap<?, ?>>();

    @BeforeClass
    public static void setUp() {
        // Defaults to 6379 when the system property is absent or not a number.
        port = Integer.getInteger("redis.port", 6379);
        config = new RedisCollectionConfig("127.0.0.1", port);
        config.setServerType("REDIS");
        config.setMaxConnection(8);
        FineJedisPool.getPool().refresh(config);
        previous = FineCollections.getInstance().getCollectionsClient();
        client = new RedisCollectionsClient();
        // Registers the new client for this config in FineCollections; the tests also pass it
        // directly to each collection.
        FineCollections.getInstance().registerCollectionsClients(config, client);
        // A raw connection outside the pool, used to inspect what the collections stored and to
        // delete keys.
        jedis = new Jedis("127.0.0.1", port);
    }

    @After
    public void destroyCacheMaps() {
        // Destroying the maps first ends their cleaners before their keys are deleted below.
        for (RedisCacheMap<?, ?> map : cacheMaps) {
            map.destroy();
        }
        for (String key : jedis.keys("*" + PREFIX + "*")) {
            jedis.del(key);
        }
    }

    @AfterClass
    public static void tearDown() {
        jedis.close();
        if (previous != null) {
            // previous is put back with its own config, so later classes see the client they had
            // before.
            FineCollections.getInstance().registerCollectionsClients(previous.getConfig(), previous);
        }
        // no server type: the pool closes its connections and refuses until refreshed again
        FineJedisPool.getPool().refresh(new RedisCollectionConfig());
    }

    @Test
    public void testMap() throws Exception {
        RedisMap<String, String> map = new RedisMap<String, String>(PREFIX + "map", client, config, FineJedisPool.getPool());
        assertNull(map.put("a", "1"));
        assertEquals("1", map.put("a", "2"));
        // The value is read back through the raw connection. It lives in a hash field named by the
        // encoded key, and the map-value decoder turns the bytes back into "2".
        assertEquals("2", config.getCodec().getMapValueDecoder().decode(jedis.hget(map.getNameBytes(), encode("a"))));
        assertEquals("2", map.replace("a", "3"));
        // replace on an absent key returns null and, as the next line checks, creates nothing.
        assertNull(map.replace("b", "3"));
        assertFalse(map.containsKey("b"));
        // The conditional forms compare against the stored value. Expecting "2" fails because the
        // value is now "3", and only the matching call writes "4".
        assertFalse(map.replace("a", "2", "4"));
        assertTrue(map.replace("a", "3", "4"));
        assertEquals("4", map.putIfAbsent("a", "5"));
        assertNull(map.putIfAbsent("b", "5"));
        assertTrue(map.containsValue("5"));
        assertFalse(map.containsValue("3"));
        // remove(k, v) also needs the current value, so "5" fails for "a", which holds "4".
        assertFalse(map.remove("a", "5"));
        assertTrue(map.remove("a", "4"));
        assertEquals("5", map.remove("b"));
        assertNull(map.remove("b"));
        assertTrue(map.isEmpty());

        // values longer than a listpack holds make a real hash table, which HSCAN walks in pages
        Map<String, String> all = new HashMap<String, String>();
        for (int i = 0; i < 40; i++) {
            all.put("k" + i, "v".repeat(80) + i);
        }
        map.putAll(all);
        // A non-zero cursor after a 10-element page shows that the 40 fields span several pages.
        // The copy below then matches only if the map's iteration follows the cursor to the end.
        assertNotEquals("0", jedis.hscan(map.getNameBytes(), "0".getBytes(), new ScanParams().count(10)).getCursor());
        assertEquals(all, new HashMap<String, String>(map));
        assertEquals(new HashSet<String>(all.values()), new HashSet<String>(map.values()));
        for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
            // Removes the even-numbered keys k0, k2 ... k38 through the iterator, leaving the 20
            // odd ones.
            if (Integer.parseInt(it.next().substring(1)) % 2 == 0) {
                it.remove();
            }
        }
        assertEquals(20, map.size());
        // Of the odd suffixes, only 1, 11, 21 and 31 end in "1", so 4 entries go and 16 remain;
        // dropping k3 next leaves 15.
        assertTrue(map.values().removeIf(v -> v.endsWith("1")));
        assertTrue(map.entrySet().removeIf(e -> e.getKey().equals("k3")));
        assertEquals(15, map.size());
        assertFalse(map.containsKey("k3"));
    }

    @Test
    public void testCacheMap() throws Exception {
        RedisCacheMap<String, String> map = cacheMap("cache");
        List<String> events = new CopyOnWriteArrayList<String>();
        CountDownLatch subscribed = new CountDownLatch(1);
        BinaryJedisPubSub pubSub = new BinaryJedisPubSub() {
            public void onPSubscribe(byte[] pattern, int count) {
                subscribed.countDown();
            }

            public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
                try {
                    // The event name is the part of the channel before ":", and the message is the
                    // encoded key.
                    events.add(new String(channel).split(":")[0] + " " + config.getCodec().getMapKeyDecoder().decode(message));
                } catch (Exception e) {
                    // A decode failure is recorded as text, so it shows up in the final list
                    // comparison instead of being lost on the listener thread.
                    events.add(e.toString());
                }
            }
        };
        // psubscribe blocks, and a subscribed connection takes no other commands, so the
        // subscriber gets its own connection and thread.
        Jedis subscriber = new Jedis("127.0.0.1", port);
        Thread listening = new Thread(() -> subscriber.psubscribe(pubSub, ("redis_map_cache_*:{" + map.getName() + "}").getBytes()));
        listening.start();
        // Waiting for the subscription to be confirmed ensures no event is published before anyone
        // listens.
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));

        assertNull(map.put("a", "1"));
        assertEquals("1", map.put("a", "2"));
        assertEquals("2", map.get("a"));
        assertEquals("2", map.replace("a", "3"));
        assertTrue(map.replace("a", "3", "4"));
        // Reads and failed conditional writes publish nothing: neither the get above nor this
        // remove adds an entry to the expected events.
        assertFalse(map.remove("a", "3"));
        assertTrue(map.remove("a", "4"));
        map.put("b", "5");
        assertEquals("5", map.remove("b"));
        assertNull(map.put("t", "6", 300, TimeUnit.MILLISECONDS));
        // The deadline is stored in epoch milliseconds as the key's score in a separate sorted
        // set, so it must lie in the future right after the put.
        assertTrue(jedis.zscore(map.getTimeoutSetName().getBytes(), encode("t")) > System.currentTimeMillis());

        // the cleaner, every 5 s, deletes the expired entry with its deadline and tells the expired channel
        long end = System.currentTimeMillis() + 12000;
        while (jedis.hexists(map.getNameBytes(), encode("t")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse(jedis.hexists(map.getNameBytes(), encode("t")));
        // The cleaner removed the deadline together with the entry, leaving the sorted set empty.
        assertEquals(0, (long) jedis.zcard(map.getTimeoutSetName()));
        // Messages arrive asynchronously, so this waits, within the same 12 s limit, for all nine
        // expected events.
        while (events.size() < 9 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Ending the pattern subscription makes psubscribe return, so the listening thread can be
        // joined and its connection closed.
        pubSub.punsubscribe();
        listening.join(5000);
        subscriber.close();
        // Nine events: a's creation, three updates (put, replace, conditional replace) and
        // removal; b's creation and removal; t's creation and expiry.
        assertEquals(Arrays.asList("redis_map_cache_created a", "redis_map_cache_updated a", "redis_map_cache_updated a",
                "redis_map_cache_updated a", "redis_map_cache_removed a", "redis_map_cache_created b",
                "redis_map_cache_removed b", "redis_map_cache_created t", "redis_map_cache_expired t"), events);
    }

    @Test
    public void testCacheMapExpiry() throws Exception {
        RedisCacheMap<String, String> map = cacheMap("expiry");
        map.put("a", "1");
        map.put("t", "2", 1000, TimeUnit.MILLISECONDS);
        // "i" has ttl 0 and an idle limit of 1000 ms, so it has no fixed lifetime and stays as
        // long as it is read at least once a second.
        map.put("i", "3", 0, 1000);
        assertNull(map.putIfAbsent("p", "4", 1000));
        // "p" already exists, so this returns "4" and, as the later checks show, leaves its 1000
        // ms ttl in place.
        assertEquals("4", map.putIfAbsent("p", "5", 0, 5000));
        Map<String, String> xy = new HashMap<String, String>();
        xy.put("x", "6");
        xy.put("y", "7");
        map.putAll(xy, 1000);
        long left = map.remainTimeToLive("t");
        assertTrue(left > 0 && left <= 1000);
        left = map.remainTimeToLive("x");
        assertTrue(left > 0 && left <= 1000);
        // -1 marks an entry with no ttl, including one with only an idle limit, and -2 marks an
        // absent key.
        assertEquals(-1, map.remainTimeToLive("a"));
        assertEquals(-1, map.remainTimeToLive("i"));
        assertEquals(-2, map.remainTimeToLive("none"));

        Thread.sleep(600);
        // Reading "i" at about 600 ms moves its idle deadline to about 1600 ms.
        assertEquals("3", map.get("i"));
        Thread.sleep(600);
        // t, p, x and y are past their ttl; i, read 600 ms ago, is not past its idle deadline
        assertNull(map.get("t"));
        assertEquals(-2, map.remainTimeToLive("t"));
        assertFalse(map.containsKey("x"));
        assertFalse(map.containsValue("7"));
        // Expired entries act as absent for every operation, so replace and remove both return
        // null.
        assertNull(map.replace("y", "8"));
        assertNull(map.remove("y"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "i")), new HashSet<String>(map.keySet()));
        assertEquals(new HashSet<String>(Arrays.asList("1", "3")), new HashSet<String>(map.values()));
        assertEquals(2, new HashMap<String, String>(map).size());
        // The expired "p" counts as absent, so putIfAbsent stores the new value.
        assertNull(map.putIfAbsent("p", "9"));
        assertEquals("9", map.get("p"));
        assertTrue(map.containsKey("i"));
        // 1300 ms exceeds the 1000 ms idle limit, whichever of the reads above counted last.
        Thread.sleep(1300);
        assertNull(map.get("i"));
    }

    @Test
    public void testCacheMapCleanerOutlivesAFailedRunAndEndsAtDestroy() throws Exception {
        // Threads alive before the test, so only threads started by this map are checked at the
        // end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // the pool refuses while it has no server, so the cleaner's first run fails
        FineJedisPool.getPool().refresh(new RedisCollectionConfig());
        // The 500 ms sleep gives the new map's cleaner time to attempt its run before the pool
        // gets its server back.
        RedisCacheMap<String, String> map = cacheMap("cleaner");
        Thread.sleep(500);
        FineJedisPool.getPool().refresh(config);
        map.put("t", "1", 100, TimeUnit.MILLISECONDS);
        long end = System.currentTimeMillis() + 12000;
        // The entry disappears only if the cleaner keeps running after its failed first run;
        // polling stops after 12 s at most.
        while (jedis.hexists(map.getNameBytes(), encode("t")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse(jedis.hexists(map.getNameBytes(), encode("t")));

        map.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads named "pool-" come from the default thread factory of Executors; each new
            // one must stop within 2 s of destroy.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void testCacheMapChecks() {
        RedisCacheMap<String, String> map = cacheMap("checks");
        // Negative amounts are rejected with IllegalArgumentException, whether for a ttl or for an
        // idle time.
        assertThrows(IllegalArgumentException.class, () -> map.put("k", "v", -1, TimeUnit.SECONDS));
        assertThrows(IllegalArgumentException.class, () -> map.putIfAbsent("k", "v", 0, -1));
        // A non-zero amount with a null unit throws NullPointerException, as do a null key, a null
        // value and a null key for remainTimeToLive.
        assertThrows(NullPointerException.class, () -> map.put("k", "v", 1, null, 0, null));
        assertThrows(NullPointerException.class, () -> map.putIfAbsent("k", "v", 0, null, 1, null));
        assertThrows(NullPointerException.class, () -> map.put(null, "v", 1));
        assertThrows(NullPointerException.class, () -> map.putIfAbsent("k", null, 1));
        assertThrows(NullPointerException.class, () -> map.remainTimeToLive(null));
        // both amounts 0: a plain entry, whatever the units
        assertNull(map.put("k", "v", 0, null, 0, null));
        assertEquals(-1, map.remainTimeToLive("k"));
        assertTrue(map.containsKey("k"));
    }

    @Test
    public void testList() throws Exception {
        RedisList<String> list = new RedisList<String>(PREFIX + "list", client, FineJedisPool.getPool());
        assertTrue(list.add("a"));
        list.addAll(Arrays.asList("b", "c"));
        assertEquals("b", list.get(1));
        assertEquals(3, (long) jedis.llen(list.getNameBytes()));
        assertEquals("b", list.set(1, "B"));
        // The list has 3 elements, so indexes 3 and -1 are both out of range for set.
        assertThrows(IndexOutOfBoundsException.class, () -> list.set(3, "x"));
        assertThrows(IndexOutOfBoundsException.class, () -> list.set(-1, "x"));
        list.add(1, "x");
        // Index 4 equals the size here, so add appends, giving a, x, B, c, e.
        list.add(4, "e");
        assertEquals(Arrays.asList("a", "x", "B", "c", "e"), Arrays.asList(list.toArray()));
        assertEquals("x", list.remove(1));
        assertEquals("e", list.remove(3));
        // After x and e are removed the list is a, B, c. Index 3 equals the size, and remove
        // returns null there instead of throwing.
        assertNull(list.remove(3));
        list.addAll(Arrays.asList("a", "B", "a"));
        assertEquals(0, list.indexOf("a"));
        // The list is now a, B, c, a, B, a, so the last "a" sits at index 5.
        assertEquals(5, list.lastIndexOf("a"));
        assertEquals(-1, list.indexOf("z"));
        assertTrue(list.containsAll(Arrays.asList("a", "c")));
        assertFalse(list.containsAll(Arrays.asList("a", "z")));
        assertTrue(list.addAll(1, Arrays.asList("y", "z")));
        // Inserting y and z at 1 gives a, y, z, B, c, a, B, a. removeAll then takes out every B
        // and the z, leaving a, y, c, a, a.
        assertTrue(list.removeAll(Arrays.asList("B", "z")));
        assertFalse(list.removeAll(Arrays.asList("q")));
        // retainAll drops only y; the second call changes nothing and returns false.
        assertTrue(list.retainAll(Arrays.asList("a", "c")));
        assertFalse(list.retainAll(Arrays.asList("a", "c")));
        assertEquals(Arrays.asList("a", "c", "a", "a"), Arrays.asList(list.toArray()));
    }

    @Test
    public void testListViews() {
        RedisList<String> list = new RedisList<String>(PREFIX + "views", client, FineJedisPool.getPool());
        list.addAll(Arrays.asList("0", "1", "2", "3", "4", "5"));
        // The view covers indexes 1 to 3, so its index 1 is the list element "2".
        List<String> sub = list.subList(1, 4);
        assertEquals("2", sub.get(1));
        List<String> seen = new ArrayList<String>();
        for (String s : sub) {
            seen.add(s);
        }
        assertEquals(Arrays.asList("1", "2", "3"), seen);
        // Clearing the view removes 1, 2 and 3 from the backing list; the next view's clear then
        // removes 0 and 4.
        sub.clear();
        assertEquals(Arrays.asList("0", "4", "5"), Arrays.asList(list.toArray()));
        list.subList(0, 2).clear();
        assertEquals(Arrays.asList("5"), Arrays.asList(list.toArray()));

        list.addAll(Arrays.asList("6", "7"));
        ListIterator<String> it = list.listIterator();
        assertEquals("5", it.next());
        // set replaces the element last returned by next, "5".
        it.set("five");
        assertEquals("6", it.next());
        it.remove();
        // After "6" is removed, add inserts before the cursor, so the next call still returns "7".
        it.add("new");
        assertEquals("7", it.next());
        assertFalse(it.hasNext());
        assertEquals(Arrays.asList("five", "new", "7"), Arrays.asList(list.toArray()));
    }

    @Test
    public void testListViewsCoverExactlyTheirElements() {
        RedisList<String> list = new RedisList<String>(PREFIX + "nested", client, FineJedisPool.getPool());
        list.addAll(Arrays.asList("n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9"));
        // Offsets add up: the outer view starts at 2 and the inner one at 1 within it, so the
        // inner view covers list indexes 3 and 4.
        List<String> nested = list.subList(2, 6).subList(1, 3);
        assertEquals("n3", nested.get(0));
        assertEquals("n4", nested.get(1));

        RedisList<String> head = new RedisList<String>(PREFIX + "head", client, FineJedisPool.getPool());
        head.addAll(Arrays.asList("a", "b", "c", "d", "e"));
        List<String> view = head.subList(0, 3);
        // Adding through the view grows it to a, x, b, c, so clear removes x as well and leaves d,
        // e.
        view.add(1, "x");
        view.clear();
        assertEquals(Arrays.asList("d", "e"), Arrays.asList(head.toArray()));
        head.addAll(Arrays.asList("f", "g"));
        view = head.subList(0, 2);
        // After f and g are appended, the view covers d, e. Removing d shrinks it to e alone, so
        // clear leaves f, g.
        view.remove(0);
        view.clear();
        assertEquals(Arrays.asList("f", "g"), Arrays.asList(head.toArray()));

        // addAll appends at the view's end
        list.subList(2, 4).addAll(Arrays.asList("x", "y"));
        // subList(2, 4) covers n2 and n3, so x and y land before n4.
        assertEquals(Arrays.asList("n2", "n3", "x", "y", "n4"), Arrays.asList(list.toArray()).subList(2, 7));
    }

    @Test
    public void testListIteratorActsOnTheElementLastReturned() {
        RedisList<String> list = new RedisList<String>(PREFIX + "iterator", client, FineJedisPool.getPool());
        list.addAll(Arrays.asList("a", "b", "c", "d"));
        // The cursor starts between b and c, so previous returns b.
        ListIterator<String> it = list.listIterator(2);
        assertEquals("b", it.previous());
        // set changes the element last returned, here returned by previous.
        it.set("B");
        assertEquals(Arrays.asList("a", "B", "c", "d"), Arrays.asList(list.toArray()));
        assertTrue(it.hasPrevious());
        assertEquals("B", it.next());
        assertEquals("B", it.previous());
        assertTrue(it.hasNext());
        assertEquals("a", it.previous());
        assertEquals("a", it.next());
        assertEquals("a", it.previous());
        // The last returned element was "a" at index 0. After it is removed the cursor sits at 0
        // of B, c, d, so next returns B.
        it.remove();
        assertEquals("B", it.next());
        assertTrue(it.hasPrevious());
        // add inserts at the cursor, after B, and previous then returns the new element.
        it.add("x");
        assertEquals("x", it.previous());
        assertEquals(Arrays.asList("B", "x", "c", "d"), Arrays.asList(list.toArray()));
    }

    @Test
    public void testQueue() {
        RedisQueue<String> queue = new RedisQueue<String>(PREFIX + "queue", client, FineJedisPool.getPool());
        assertNull(queue.poll());
        assertNull(queue.peek());
        // On an empty queue, poll and peek return null, while remove and element throw
        // NoSuchElementException.
        assertThrows(NoSuchElementException.class, queue::remove);
        assertThrows(NoSuchElementException.class, queue::element);
        assertTrue(queue.offer("a"));
        queue.offer("b");
        assertEquals("a", queue.peek());
        assertEquals("a", queue.element());
        assertEquals("a", queue.poll());
        assertEquals("b", queue.remove());
        assertTrue(queue.isEmpty());

        // pexpire and pexpireAt take milliseconds
        queue.offer("c");
        // The reply 1 means the timeout was set. The window from 500 to 1500 ms allows for the
        // time that passes between the calls.
        assertEquals(1L, (long) queue.pexpire(queue.getNameBytes(), 1500));
        long ttl = jedis.pttl(queue.getNameBytes());
        assertTrue(ttl > 500 && ttl <= 1500);
        // pexpireAt takes an absolute epoch time in milliseconds, here 1500 ms from now.
        assertEquals(1L, (long) queue.pexpireAt(queue.getNameBytes(), System.currentTimeMillis() + 1500));
        ttl = jedis.pttl(queue.getNameBytes());
        assertTrue(ttl > 500 && ttl <= 1500);
    }

    private RedisCacheMap<String, String> cacheMap(String name) {
        // Maps made here are listed for destruction after the test, which stops their cleaners
        // even when the test fails.
        RedisCacheMap<String, String> map = new RedisCacheMap<String, String>(PREFIX + name, client, config, FineJedisPool.getPool());
        cacheMaps.add(map);
        return map;
    }

    private static byte[] encode(String key) throws Exception {
        // Encodes a key with the map-key codec, giving the bytes the map uses as its hash field
        // and sorted-set member, so the raw connection can look the key up.
        return config.getCodec().getMapKeyEncoder().encode(key);
    }
}
