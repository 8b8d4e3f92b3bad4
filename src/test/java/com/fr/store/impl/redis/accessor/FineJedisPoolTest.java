/*
 * Runs the shared FineJedisPool through stand-alone, cluster and stand-alone settings again,
 * against local Redis servers. Their ports come from the redis.port and redis.cluster.ports system
 * properties, or from 6379 and 7001, 7002, 7003 when those are not set. The private jedisPool
 * field is read by reflection to check that the earlier stand-alone pool is closed after the
 * switch.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.collections.config.redis.RedisCollectionConfig;
import org.junit.Test;
import redis.clients.jedis.JedisPool;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FineJedisPoolTest {

    /**
     * Stand-alone to cluster and back: each refresh closes the back end before.
     */
    @Test
    public void refreshLeavesOnlyTheNewBackEndOpen() throws Exception {
        RedisCollectionConfig standAlone = new RedisCollectionConfig("127.0.0.1", Integer.getInteger("redis.port", 6379));
        standAlone.setServerType("REDIS");
        standAlone.setMaxConnection(8);
        RedisCollectionConfig cluster = new RedisCollectionConfig();
        cluster.setServerType("REDIS_CLUSTER");
        cluster.setMaxConnection(8);
        // Each comma-separated port, after trimming, becomes one cluster node on 127.0.0.1.
        for (String port : System.getProperty("redis.cluster.ports", "7001,7002,7003").split(",")) {
            cluster.addService(new RedisCollectionConfig("127.0.0.1", Integer.parseInt(port.trim())));
        }
        FineJedisPool pool = FineJedisPool.getPool();
        Field field = FineJedisPool.class.getDeclaredField("jedisPool");
        field.setAccessible(true);
        byte[] hi = "HI".getBytes();
        try {
            pool.refresh(standAlone);
            JedisPool standAlonePool = (JedisPool) field.get(pool);
            FineJedis jedis = pool.getResource();
            assertTrue(jedis instanceof StandAloneJedis);
            jedis.close();

            pool.refresh(cluster);
            // The pool captured before the switch must already be closed once the cluster settings
            // are applied.
            assertTrue(standAlonePool.isClosed());
            FineJedis clusterJedis = pool.getResource();
            assertTrue(clusterJedis instanceof ClusterJedis);
            // Echo returns its argument, so getting the same bytes back shows a round trip through
            // the cluster back end.
            assertArrayEquals(hi, clusterJedis.echo(hi));

            pool.refresh(standAlone);
            // After switching back, the static cluster accessor throws, which shows the cluster
            // back end was shut down. The cluster resource taken earlier is closed only after this
            // check.
            assertThrows(IllegalStateException.class, FineJedisClusterPool::getJedisCluster);
            clusterJedis.close();
            jedis = pool.getResource();
            assertArrayEquals(hi, jedis.echo(hi));
            jedis.close();
        } finally {
            // Refreshing with a blank config in finally replaces whatever back end the test left
            // in the shared pool, even after a failure.
            pool.refresh(new RedisCollectionConfig());
        }
    }
}
