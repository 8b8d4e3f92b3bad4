/*
 * A java.util.List for these collections that adds no methods.
 */
package com.fr.collections.api;

import java.util.List;

public interface FineList<V> extends List<V> {
}
