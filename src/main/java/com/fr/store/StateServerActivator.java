/*
 * Ties the state server to the module lifecycle. Start registers a Redis collections client, hooks
 * a Redis change listener, loads the Jedis pool from current settings and then calls refresh,
 * which picks lock and storage for the state hub and pushes the Redis config to FineCollections. A
 * class-level listener calls refresh again whenever StateServerConfig changes, which is why
 * refresh is static and synchronized.
 */
package com.fr.store;

import com.fr.collections.FineCollections;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.config.Configuration;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.module.Activator;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import com.fr.store.impl.redis.accessor.RedisChangeListener;
import com.fr.transaction.ValidateProxy;
import com.fr.workspace.WorkContext;

public class StateServerActivator extends Activator {

    private final RedisChangeListener redisChangeListener = new RedisChangeListener();

    static {
        // Registered once when the class loads, not on each start, so stop leaves it registered.
        ValidateProxy.getInstance().getValidateManager().registerListener(new ConfigChangeListener() {
            @Override
            public boolean accept(Class<? extends Configuration> aClass) {
                // Exact class match, so a subclass of StateServerConfig does not trigger refresh.
                return aClass.equals(StateServerConfig.class);
            }

            @Override
            public void change() {
                refresh();
            }
        });
    }

    @Override
    public void start() {
        //初始化redis配置
        RedisCollectionConfig config = new RedisCollectionConfig();
        FineCollections.getInstance().registerCollectionsClients(config, new RedisCollectionsClient());

        ValidateProxy.getInstance().getValidateManager().registerListener(redisChangeListener);
        //设置redis 配置
        FineJedisPool.getPool().refresh(SelectorFactory.getRedisConfig());

        refresh();
    }

    // 根据状态服务器配置切换存储方式
    private static synchronized void refresh() {
        ComponentSelector componentSelector;
        // Share mode is honoured only for a local workspace; a remote workspace always gets
        // stand-alone storage.
        if (WorkContext.getCurrent().isLocal()) {
            if (!StateServerConfig.getInstance().isShareMode()) {
                //单机下设置状态存储方式
                componentSelector = SelectorFactory.select(State.STAND_ALONE);
            } else {
                //分布式下设置状态存储方式
                componentSelector = SelectorFactory.select(State.CLUSTER);
            }
        } else {
            //外置模式下一定是单机
            componentSelector = SelectorFactory.select(State.STAND_ALONE);
        }

        // Lock and storage come from one selector for the same server type, so the two never mix
        // modes.
        StateHubManager.setLock(componentSelector.selectLock(StateServerConfig.getInstance().getType()));
        StateHubManager.setStorage(componentSelector.selectStore(StateServerConfig.getInstance().getType()));

        // Reset follows both setters so the hub restarts with the new lock and storage together.
        StateHubManager.reset();

        FineCollections.getInstance().envChange(SelectorFactory.getRedisConfig());
    }

    @Override
    public void stop() {
        StateHubManager.setStorage(null);
        StateHubManager.setLock(null);
        // Released here and made again by the next start: the Redis listener and both pools.
        ValidateProxy.getInstance().getValidateManager().removeListener(redisChangeListener);
        // An empty config replaces the old pool settings instead of keeping the last Redis
        // connection.
        FineJedisPool.getPool().refresh(new RedisCollectionConfig());
    }
}
