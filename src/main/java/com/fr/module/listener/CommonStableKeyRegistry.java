package com.fr.module.listener;

import com.fr.module.StableKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the executors registered per key and hands them the values of that key.
 */
public class CommonStableKeyRegistry {
    private static final Map<StableKey, List<StableKeyExecutor>> EXECUTORS = new ConcurrentHashMap<StableKey, List<StableKeyExecutor>>();

    public static <T> void register(StableKey<T> key, List<T> values, StableKeyExecutor<T> executor) {
        EXECUTORS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<StableKeyExecutor>()).add(executor);
        executor.execute(values);
    }

    /**
     * Hands values added for the key after registration to its executors.
     */
    public static <T> void added(StableKey<T> key, List<T> values) {
        List<StableKeyExecutor> executors = EXECUTORS.get(key);
        if (executors != null) {
            for (StableKeyExecutor executor : executors) {
                executor.execute(values);
            }
        }
    }
}
