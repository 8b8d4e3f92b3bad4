package com.fr.collections.api;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A map whose entries may have an absolute deadline (ttl) and a sliding idle deadline. An amount
 * of 0 means no such deadline; an expired entry reads as absent.
 */
public interface FineCacheMap<K, V> extends FineMap<K, V> {

    V put(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit);

    V put(K key, V value, long ttl, long maxIdleTime);

    V put(K key, V value, long ttl, TimeUnit ttlUnit);

    V put(K key, V value, long ttl);

    V putIfAbsent(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit);

    V putIfAbsent(K key, V value, long ttl, long maxIdleTime);

    V putIfAbsent(K key, V value, long ttl, TimeUnit ttlUnit);

    V putIfAbsent(K key, V value, long ttl);

    void putAll(Map<? extends K, ? extends V> map, long ttl, TimeUnit ttlUnit);

    void putAll(Map<? extends K, ? extends V> map, long ttl);

    /**
     * -2 for an absent key, -1 without a deadline, else the milliseconds left.
     */
    long remainTimeToLive(K key);

    /**
     * Stops the cleaning of expired entries.
     */
    void destroy();
}
