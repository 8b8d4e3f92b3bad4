/*
 * Hands out in-process locks and stores, with the type argument unused.
 */
package com.fr.store.impl;

import com.fr.collections.api.FineCacheMap;
import com.fr.collections.standalone.map.StandaloneCacheMap;
import com.fr.store.ComponentSelector;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shared state in this process.
 */
public class StandAloneSelector implements ComponentSelector {

    @Override
    public Lock selectLock(String type) {
        // A new lock on each call, so two callers exclude each other only if they share the
        // returned instance.
        return new ReentrantLock();
    }

    @Override
    public FineCacheMap<String, Object> selectStore(String type) {
        return new StandaloneCacheMap<String, Object>("state");
    }
}
