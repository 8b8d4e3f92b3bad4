/*
 * Rebuilds the shared Redis connection pool whenever the single-node or cluster Redis
 * configuration changes.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.config.Configuration;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.store.SelectorFactory;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisConfig;

public class RedisChangeListener implements ConfigChangeListener {
    @Override
    public boolean accept(Class<? extends Configuration> configClass) {
        return configClass.equals(RedisConfig.class) || configClass.equals(RedisClusterConfig.class);
    }

    @Override
    public void change() {
        // refresh returns early on a null config, so if no Redis config is selected the old pool
        // stays in place.
        FineJedisPool.getPool()
                .refresh(SelectorFactory.getRedisConfig());
    }
}
