/*
 * Builds the pieces the state server needs: a component selector for cluster or stand-alone lock
 * and storage, and a Redis collection config assembled from the current Redis, Redis cluster and
 * state server settings.
 */
package com.fr.store;

import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.store.impl.ClusterSelector;
import com.fr.store.impl.StandAloneSelector;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisConfig;

import java.util.Collection;

public class SelectorFactory {
    public static ComponentSelector select(State state) {
        switch (state) {
            case CLUSTER:
                return new ClusterSelector();
            case STAND_ALONE:
                return new StandAloneSelector();
            // Any value other than CLUSTER gets a stand-alone selector; a null state throws
            // NullPointerException from the enum switch.
            default:
                return new StandAloneSelector();
        }
    }

    public static RedisCollectionConfig getRedisConfig() {

        // Host, port and password come from the single Redis settings, but the maximum connection
        // count comes from the cluster settings.
        RedisCollectionConfig config = new RedisCollectionConfig(RedisConfig.getInstance().getHost(), RedisConfig.getInstance().getPort());
        config.setServerType(StateServerConfig.getInstance().getType());
        config.setPassword(RedisConfig.getInstance().getPassword());
        config.setMaxConnection(RedisClusterConfig.getInstance().getMaxConnection());

        // Each cluster server becomes a nested service config with its own host, port and
        // password; a null collection leaves the config with no services.
        Collection<HostAndPort> services = RedisClusterConfig.getInstance().getServers();
        if (services != null) {
            for (HostAndPort hostAndPort : services) {
                config.addService(new RedisCollectionConfig(hostAndPort.getHost(), hostAndPort.getPort(), hostAndPort.getPassword()));
            }
        }

        return config;
    }
}
