/*
 * Holds the current config and loads Lua scripts by id from the classpath. Each script text is
 * kept after its first read, so later lookups skip the resource.
 */
package com.fr.collections.cluster.client;

import com.fr.collections.config.redis.RedisCollectionConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the config FineCollections hands it, and the Lua source of the collections' scripts, read
 * from the resources /com/fr/collections/cluster/redis/script/&lt;id&gt;.lua.
 */
public class RedisCollectionsClient {
    private static final String SCRIPT_PATH = "/com/fr/collections/cluster/redis/script/";

    /**
     * Maps script id to source; it is concurrent so that lookups from several threads share one
     * cache.
     */
    private final Map<String, String> scripts = new ConcurrentHashMap<String, String>();

    private volatile RedisCollectionConfig config;

    public RedisCollectionConfig getConfig() {
        return config;
    }

    public void setConfig(RedisCollectionConfig config) {
        this.config = config;
    }

    public String getScriptById(String id) {
        // For each id the resource is read once and kept; a read that throws leaves no entry, so
        // the next call tries again.
        return scripts.computeIfAbsent(id, RedisCollectionsClient::readScript);
    }

    private static String readScript(String id) {
        try (InputStream in = RedisCollectionsClient.class.getResourceAsStream(SCRIPT_PATH + id + ".lua")) {
            // A missing resource gives null rather than an exception, so it is turned into one
            // that names the id.
            if (in == null) {
                throw new IllegalArgumentException("No script " + id);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
