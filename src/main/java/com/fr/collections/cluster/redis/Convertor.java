package com.fr.collections.cluster.redis;

/**
 * Turns a Redis reply into the type a collection returns.
 */
public interface Convertor<T> {

    T convert(Object reply);
}
