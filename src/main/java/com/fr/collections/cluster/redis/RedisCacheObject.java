package com.fr.collections.cluster.redis;

/**
 * Marks a cache collection kept in Redis.
 */
public interface RedisCacheObject {
}
