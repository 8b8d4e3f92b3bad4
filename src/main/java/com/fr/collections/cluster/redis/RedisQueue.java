/*
 * Runs a first-in, first-out queue on the same Redis list layout as RedisList. offer appends at
 * the tail, while poll and remove take from the head and peek and element read index 0. remove and
 * element throw NoSuchElementException on an empty queue, where poll and peek return null.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineQueue;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.NoSuchElementException;

public class RedisQueue<V> extends RedisList<V> implements FineQueue<V> {


    public RedisQueue(String name, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        super(name, collectionsClient, pool);
    }

    @Override
    public boolean offer(V v) {
        checkValue(v);
        Long result = rpush(nameBytes, encodeValue(v));
        return RPUSH_BOOLEAN.convert(result);
    }


    @Override
    public V remove() {
        V result = poll();
        // A null from poll is taken to mean the queue is empty.
        if (result == null) {
            throw new NoSuchElementException();
        }
        return result;
    }


    @Override
    public V poll() {
        byte[] result = lpop(nameBytes);
        return decodeValue(result);
    }


    @Override
    public V element() {
        V result = get(0);
        if (result == null) {
            throw new NoSuchElementException();
        }
        return result;
    }


    @Override
    public V peek() {
        return get(0);
    }

}
