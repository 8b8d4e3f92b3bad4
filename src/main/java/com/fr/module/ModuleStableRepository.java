/*
 * Per-module storage: one singleton per class and, for each key, a list of values added over time.
 */
package com.fr.module;

import java.util.List;

/**
 * 模块存储
 */
public interface ModuleStableRepository {

    <T> void setSingleton(Class<T> clazz, T instance);

    <T> T getSingleton(Class<T> clazz);

    <T> T removeSingleton(Class<T> clazz);

    <T> void addMutable(StableKey<T> key, T... values);

    <T> List<T> getMutable(StableKey<T> key);

    void clearMutable(StableKey key);
}
