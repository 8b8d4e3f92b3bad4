package com.fr.store.impl.redis.accessor;

import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.detector.Server;
import com.fr.stable.StringUtils;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * One shared instance; refresh swaps the backend between a standalone pool and the cluster pool.
 */
public class FineJedisPool {
    private JedisPool jedisPool = null;
    /**
     * Used as the Jedis timeout in milliseconds, so 100000 is 100 seconds.
     */
    private final static int TIME_OUT = 100000;

    private FineJedisPool() {
    }

    private static FineJedisPool pool = new FineJedisPool();

    public static FineJedisPool getPool() {
        return pool;
    }

    // 0: initializing, otherwise running
    private volatile int poolStatus = 0;
    private volatile PoolWrapper poolInternal = null;

    interface PoolWrapper {
        FineJedis getResource();
    }

    public FineJedis getResource() {
        // Throws while a refresh is running, and also afterwards when the server type was neither
        // REDIS nor REDIS_CLUSTER, since poolInternal then stays null. The wrapper is read once, so
        // a refresh running meanwhile cannot null it between the check and the call.
        PoolWrapper wrapper = poolInternal;
        if (poolStatus != 0 && wrapper != null) {
            return wrapper.getResource();
        } else {
            throw new IllegalStateException("The Redis connection pool is initializing,Please try again later.");
        }
    }

    public synchronized void refresh(RedisCollectionConfig config) {
        if (config == null) {
            return;
        }
        // Marked as initializing first, so callers fail fast instead of reaching a pool that is
        // being destroyed.
        poolStatus = 0;
        if (jedisPool != null) {
            jedisPool.destroy();
            jedisPool = null;
        }
        poolInternal = null;
        // Both old backends are closed whatever the new type is, so switching between standalone
        // and cluster leaves nothing open.
        FineJedisClusterPool.close();
        Server server = Server.fromString(config.getServerType());
        if (server == Server.REDIS) {
            JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
            //blocking when all connection is busy
            jedisPoolConfig.setBlockWhenExhausted(true);
            jedisPoolConfig.setEvictionPolicyClassName("org.apache.commons.pool2.impl.DefaultEvictionPolicy");
            //support JMX monitor
            jedisPoolConfig.setJmxEnabled(true);
            jedisPoolConfig.setJmxNamePrefix("pool");
            //return the most recently used idle connection first (LIFO)
            jedisPoolConfig.setLifo(true);
            //set max idle connection
            jedisPoolConfig.setMaxIdle(10);
            //set waiting time
            jedisPoolConfig.setMaxWaitMillis(-1L);
            jedisPoolConfig.setMinEvictableIdleTimeMillis(1800000L);
            jedisPoolConfig.setMinIdle(0);
            jedisPoolConfig.setNumTestsPerEvictionRun(3);
            jedisPoolConfig.setSoftMinEvictableIdleTimeMillis(1800000L);
            jedisPoolConfig.setTestOnBorrow(false);
            jedisPoolConfig.setTestWhileIdle(false);
            // A negative interval means no evictor thread runs.
            jedisPoolConfig.setTimeBetweenEvictionRunsMillis(-1L);
            //set max connection
            jedisPoolConfig.setMaxTotal(config.getMaxConnection());
            String password = config.getPassword();
            String host = config.getHost();
            int port = config.getPort();
            if (StringUtils.isEmpty(password)) {
                jedisPool = new JedisPool(jedisPoolConfig, host, port, TIME_OUT);
            } else {
                jedisPool = new JedisPool(jedisPoolConfig, host, port, TIME_OUT, password);
            }
            final JedisPool standAlonePool = jedisPool;
            poolInternal = new PoolWrapper() {
                @Override
                public FineJedis getResource() {
                    // Wraps a new connection from the pool made with this wrapper on every call; a
                    // later refresh destroys that pool, which then refuses instead of giving null.
                    return new StandAloneJedis(standAlonePool.getResource());
                }
            };
        }
        if (server == Server.REDIS_CLUSTER) {
            FineJedisClusterPool.refresh(config);
            poolInternal = new PoolWrapper() {
                @Override
                public FineJedis getResource() {
                    return new ClusterJedis(FineJedisClusterPool.getJedisCluster());
                }
            };
        }
        // Set last, so getResource proceeds only once poolInternal points at the new backend.
        poolStatus = 1;
    }

    void setPoolInternal(PoolWrapper poolInternal) {
        this.poolInternal = poolInternal;
    }

    void setPoolStatus(int poolStatus) {
        this.poolStatus = poolStatus;
    }

}
