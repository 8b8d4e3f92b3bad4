package com.fr.module;

/**
 * The key of a kind of values that modules collect. Keys compare by identity.
 */
public class StableKey<T> {
    private final String name;

    public StableKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
