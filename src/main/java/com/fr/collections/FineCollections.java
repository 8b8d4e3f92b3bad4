/*
 * Keeps one process-wide RedisCollectionsClient and hands configs to it. Registration sets the
 * config before the client is published, and envChange later replaces the config on the client
 * already registered.
 */
package com.fr.collections;

import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.redis.RedisCollectionConfig;

/**
 * Holds the client the Redis collections are made with.
 */
public class FineCollections {
    private static final FineCollections INSTANCE = new FineCollections();

    private volatile RedisCollectionsClient collectionsClient;

    public static FineCollections getInstance() {
        return INSTANCE;
    }

    /**
     * The config is set before the volatile write, so a thread that sees the new client also sees
     * its config.
     */
    public void registerCollectionsClients(RedisCollectionConfig config, RedisCollectionsClient client) {
        client.setConfig(config);
        this.collectionsClient = client;
    }

    /**
     * Hands a new config to the registered client.
     */
    public void envChange(RedisCollectionConfig config) {
        if (collectionsClient != null) {
            collectionsClient.setConfig(config);
        }
    }

    public RedisCollectionsClient getCollectionsClient() {
        return collectionsClient;
    }
}
