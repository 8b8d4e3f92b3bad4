package com.fr.store.impl.redis.accessor;

import com.fr.collections.config.redis.RedisCollectionConfig;
import org.apache.commons.pool2.impl.GenericObjectPool;
import redis.clients.jedis.JedisCluster;

/**
 * The pool of cluster clients that FineJedisClusterPoolFactory makes from the config's node list.
 */
public class FineJedisClusterPool {
    private static GenericObjectPool<JedisCluster> pool = null;

    /**
     * Closes the pool before, then builds one for the given config.
     */
    public static synchronized void refresh(RedisCollectionConfig config) {
        close();
        pool = new GenericObjectPool<JedisCluster>(new FineJedisClusterPoolFactory(config));
    }

    public static synchronized JedisCluster getJedisCluster() {
        if (pool == null) {
            throw new IllegalStateException("The Redis cluster pool is closed.");
        }
        try {
            return pool.borrowObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A client borrowed from a pool since closed is closed instead.
     */
    static synchronized void returnJedisCluster(JedisCluster jedisCluster) {
        if (pool != null) {
            try {
                pool.returnObject(jedisCluster);
                return;
            } catch (IllegalStateException e) {
                // borrowed from an earlier pool
            }
        }
        jedisCluster.close();
    }

    public static synchronized void close() {
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }
}
