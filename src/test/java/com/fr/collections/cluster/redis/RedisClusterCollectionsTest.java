/*
 * Runs the map, cache map, list and queue collections against a local Redis cluster and checks
 * some results directly on the cluster nodes. setUp switches the shared state-server settings to
 * cluster mode and points the shared connection pool at the nodes. tearDown deletes every key the
 * run wrote, restores the earlier settings, drops a state store the switch created, and leaves the
 * pool without a server.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.store.SelectorFactory;
import com.fr.store.StateHubManager;
import com.fr.store.StateServerConfig;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Redis collections on the cluster of system property redis.cluster.ports, set in the settings.
 */
public class RedisClusterCollectionsTest {
    /**
     * nanoTime keeps each run's keys distinct, and tearDown deletes by matching this prefix
     * anywhere in a key name.
     */
    private static final String PREFIX = "redisClusterCollectionsTest" + System.nanoTime();

    /**
     * Read when the class loads, before setUp overwrites them, so tearDown can put the same values
     * back.
     */
    private static final String type = StateServerConfig.getInstance().getType();
    private static final Collection<HostAndPort> servers = RedisClusterConfig.getInstance().getServers();
    /**
     * Records whether a state store existed before the settings change, so tearDown clears only a
     * store this class caused.
     */
    private static final boolean stateHubEmpty = StateHubManager.getStorage() == null;
    private static RedisCollectionsClient client;
    private static JedisCluster cluster;

    @BeforeClass
    public static void setUp() {
        List<HostAndPort> nodes = new ArrayList<HostAndPort>();
        // Ports come as a comma list such as "7001, 7002". trim removes the spaces before parsing,
        // and a non-number fails setUp with NumberFormatException.
        for (String port : System.getProperty("redis.cluster.ports", "7001,7002,7003").split(",")) {
            nodes.add(new HostAndPort("127.0.0.1", Integer.parseInt(port.trim()), null));
        }
        StateServerConfig.getInstance().setType("REDIS_CLUSTER");
        RedisClusterConfig.getInstance().setServers(nodes);
        // The config is built only after the type and servers are set, so it describes the
        // cluster. The pool is refreshed with it before any collection borrows a connection.
        RedisCollectionConfig config = SelectorFactory.getRedisConfig();
        FineJedisPool.getPool().refresh(config);
        client = new RedisCollectionsClient();
        client.setConfig(config);
        // A single seed node is enough for JedisCluster to find the others. This client is used
        // only to check results and clean up.
        cluster = new JedisCluster(new redis.clients.jedis.HostAndPort("127.0.0.1", nodes.get(0).getPort()));
    }

    @AfterClass
    public static void tearDown() {
        // KEYS sees only the keys held by the node it runs on, so each known node is searched in
        // turn.
        for (JedisPool node : cluster.getClusterNodes().values()) {
            try (Jedis jedis = node.getResource()) {
                for (String key : jedis.keys("*" + PREFIX + "*")) {
                    jedis.del(key);
                }
            }
        }
        cluster.close();
        StateServerConfig.getInstance().setType(type);
        RedisClusterConfig.getInstance().setServers(servers);
        // the settings' listeners, when loaded, made a state store: let it go
        if (stateHubEmpty) {
            StateHubManager.setLock(null);
            StateHubManager.setStorage(null);
        }
        // Refreshing with an empty config leaves the pool with no server once the class is done.
        FineJedisPool.getPool().refresh(new RedisCollectionConfig());
    }

    @Test
    public void testMap() {
        RedisMap<String, String> map = new RedisMap<String, String>(PREFIX + "map", client, client.getConfig(), FineJedisPool.getPool());
        assertNull(map.put("a", "1"));
        // The conditional replace succeeds only because the stored value is "1". putIfAbsent then
        // returns the current "2" and writes nothing.
        assertTrue(map.replace("a", "1", "2"));
        assertEquals("2", map.putIfAbsent("a", "3"));
        assertTrue(map.containsValue("2"));
        assertTrue(map.remove("a", "2"));
        Map<String, String> all = new HashMap<String, String>();
        for (int i = 0; i < 20; i++) {
            all.put("k" + i, "v" + i);
        }
        map.putAll(all);
        assertEquals(all, new HashMap<String, String>(map));
        // "a" was removed above, so the hash on the cluster must hold exactly the 20 new fields.
        assertEquals(20, (long) cluster.hlen(map.getNameBytes()));
    }

    @Test
    public void testCacheMap() throws Exception {
        RedisCacheMap<String, String> map = new RedisCacheMap<String, String>(PREFIX + "cache", client, client.getConfig(), FineJedisPool.getPool());
        try {
            assertNull(map.put("a", "1"));
            assertEquals("1", map.get("a"));
            map.put("t", "2", 300, TimeUnit.MILLISECONDS);
            // "i" has ttl 0 and an idle time of 300, so it expires only after 300 ms without
            // access.
            map.put("i", "3", 0, 300);
            assertTrue(map.remainTimeToLive("t") > 0);
            // All three entries still count before their 300 ms pass.
            assertEquals(3, map.size());
            Thread.sleep(400);
            assertNull(map.get("t"));
            assertFalse(map.containsKey("i"));
            // After 400 ms "t" is past its ttl and "i" is past its idle limit, so only "a" is
            // visible.
            assertEquals(new HashSet<String>(Arrays.asList("a")), new HashSet<String>(map.keySet()));
            // the cleaner, every 5 s, deletes expired entries from the hash
            long end = System.currentTimeMillis() + 12000;
            // The test expects size() to reach 1 only once the expired entries are gone from the
            // hash. It therefore polls for up to 12 s instead of sleeping a fixed time.
            while (map.size() > 1 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals(1, map.size());
        } finally {
            // destroy runs even when an assertion fails, so the map's cleaner does not outlive the
            // test.
            map.destroy();
        }
    }

    @Test
    public void testList() {
        RedisList<String> list = new RedisList<String>(PREFIX + "list", client, FineJedisPool.getPool());
        list.addAll(Arrays.asList("a", "b", "c"));
        list.add(1, "x");
        assertEquals("b", list.set(2, "B"));
        assertEquals("x", list.remove(1));
        assertEquals(2, list.indexOf("c"));
        list.addAll(Arrays.asList("d", "e"));
        // Trace: a,b,c becomes a,x,b,c, then a,x,B,c, then a,B,c, then a,B,c,d,e. Clearing indexes
        // 1 to 3 removes B, c and d and leaves a, e.
        list.subList(1, 4).clear();
        assertEquals(Arrays.asList("a", "e"), Arrays.asList(list.toArray()));
        assertEquals(2, (long) cluster.llen(list.getNameBytes()));
    }

    @Test
    public void testQueue() {
        RedisQueue<String> queue = new RedisQueue<String>(PREFIX + "queue", client, FineJedisPool.getPool());
        assertTrue(queue.offer("a"));
        queue.offer("b");
        // The queue is FIFO: offer adds at the tail, peek reads the head without removing it, and
        // poll on the emptied queue returns null.
        assertEquals("a", queue.peek());
        assertEquals("a", queue.poll());
        assertEquals("b", queue.remove());
        assertNull(queue.poll());
    }
}
