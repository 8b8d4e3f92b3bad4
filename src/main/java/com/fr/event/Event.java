package com.fr.event;

/**
 * An event that carries a parameter of type T to its listeners.
 */
public interface Event<T> {
}
