/*
 * Creates JedisCluster instances as pooled objects for a commons-pool2 pool. The pool calls
 * makeObject to build a new cluster client from the configured service list, validateObject to
 * check it with an ECHO round trip, and destroyObject to close it. Activation and passivation do
 * nothing, so a borrowed cluster is handed out exactly as it was returned.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.stable.StringUtils;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * 生产JedisCluster对象
 *
 */
public class FineJedisClusterPoolFactory implements PooledObjectFactory<JedisCluster> {

    private RedisCollectionConfig redisConfig;

    public FineJedisClusterPoolFactory(RedisCollectionConfig redisConfig) {
        this.redisConfig = redisConfig;
    }

    @Override
    public void activateObject(PooledObject<JedisCluster> pooledJedisCluster) throws Exception {

    }


    @Override
    public void destroyObject(PooledObject<JedisCluster> pooledJedisCluster) throws Exception {
        JedisCluster jedisCluster = pooledJedisCluster.getObject();
        if(jedisCluster != null){
            jedisCluster.close();
        }
    }


    @Override
    public PooledObject<JedisCluster> makeObject() throws Exception {
        JedisPoolConfig config = new JedisPoolConfig();
        // 设置最大连接数
        config.setMaxTotal(redisConfig.getMaxConnection());
        // 设置最大空闲数
        config.setMaxIdle(10);
        // 设置等待的最大时间
        config.setMaxWaitMillis(1000);
        // 创建集群实例
        Set<HostAndPort> hostAndPorts = new LinkedHashSet<>();
        // Stays null unless some service entry has a non-empty password; when several do, the loop
        // keeps the last one, and that single password is used for every node.
        String password = null;
        // The LinkedHashSet keeps the nodes in configured order and drops repeated host-port
        // pairs.
        for(RedisCollectionConfig r : redisConfig.getServiceList()) {
            hostAndPorts.add(new HostAndPort(r.getHost(), r.getPort()));
            if (StringUtils.isNotEmpty(r.getPassword())) {
                password = r.getPassword();
            }
        }
        JedisCluster jedisCluster = null;
        if (StringUtils.isNotEmpty(password)) {
            // The numbers are the JedisCluster connection timeout (15000 ms), socket timeout
            // (10000 ms) and maximum redirection attempts (5).
            jedisCluster = new JedisCluster(hostAndPorts, 15000, 10000, 5, password, config);
        } else {
            jedisCluster = new JedisCluster(hostAndPorts, 15000, 10000, 5, config);
        }
        return new DefaultPooledObject<JedisCluster>(jedisCluster);
    }


    @Override
    public void passivateObject(PooledObject<JedisCluster> pooledJedisCluster) throws Exception {

    }


    @Override
    public boolean validateObject(PooledObject<JedisCluster> pooledJedisCluster) {
        JedisCluster jedisCluster = pooledJedisCluster.getObject();
        // Nothing here catches exceptions, so a failed echo raises an exception out of validation
        // instead of returning false.
        return jedisCluster.echo("HI").equals("HI");
    }

}
