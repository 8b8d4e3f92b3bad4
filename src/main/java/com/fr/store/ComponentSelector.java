package com.fr.store;

import com.fr.collections.api.FineCacheMap;

import java.util.concurrent.locks.Lock;

/**
 * Makes the lock and the store of shared state for a state server type.
 */
public interface ComponentSelector {

    Lock selectLock(String type);

    FineCacheMap<String, Object> selectStore(String type);
}
