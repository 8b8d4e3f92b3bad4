/*
 * A java.util.Queue for these collections that adds no methods.
 */
package com.fr.collections.api;

import java.util.Queue;

public interface FineQueue<V> extends Queue<V> {
}
