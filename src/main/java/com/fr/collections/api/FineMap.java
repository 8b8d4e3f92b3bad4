/*
 * A java.util.Map for these collections that adds no methods.
 */
package com.fr.collections.api;

import java.util.Map;

public interface FineMap<K, V> extends Map<K, V> {
}
