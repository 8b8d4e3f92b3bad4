/*
 * Hands out Redis-backed locks and stores, each built fresh on every call from the shared
 * collections client and the pool held by FineJedisPool.
 */
package com.fr.store.impl;

import com.fr.collections.FineCollections;
import com.fr.collections.api.FineCacheMap;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.RedisCacheMap;
import com.fr.store.ComponentSelector;
import com.fr.store.impl.redis.RedisLock;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.concurrent.locks.Lock;

/**
 * Shared state in Redis, through the pool and the client the state server set up.
 */
public class ClusterSelector implements ComponentSelector {

    @Override
    public Lock selectLock(String type) {
        // The type argument is not used, so every caller gets a lock on the one name
        // fine_state_lock, and locks from separate calls contend with each other.
        return new RedisLock("fine_state_lock", FineCollections.getInstance().getCollectionsClient(), FineJedisPool.getPool());
    }

    @Override
    public FineCacheMap<String, Object> selectStore(String type) {
        RedisCollectionsClient client = FineCollections.getInstance().getCollectionsClient();
        return new RedisCacheMap<String, Object>("fine_state_store", client, client.getConfig(), FineJedisPool.getPool());
    }
}
