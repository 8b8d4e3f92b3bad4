package com.fr.store;

import com.fr.collections.api.FineCacheMap;

import java.util.concurrent.locks.Lock;

/**
 * Holds the current lock and store of shared state.
 */
public class StateHubManager {
    private static volatile Lock lock;
    private static volatile FineCacheMap<String, Object> storage;
    private static FineCacheMap<String, Object> replaced;

    public static Lock getLock() {
        return lock;
    }

    public static void setLock(Lock lock) {
        StateHubManager.lock = lock;
    }

    public static FineCacheMap<String, Object> getStorage() {
        return storage;
    }

    public static synchronized void setStorage(FineCacheMap<String, Object> storage) {
        if (replaced == null && StateHubManager.storage != storage) {
            replaced = StateHubManager.storage;
        }
        StateHubManager.storage = storage;
        // No store after it (the state server stopped): nothing reads the replaced one again.
        if (storage == null) {
            reset();
        }
    }

    /**
     * Completes a switch: the store that was replaced is destroyed (its cleaner stops).
     */
    public static synchronized void reset() {
        if (replaced != null && replaced != storage) {
            replaced.destroy();
        }
        replaced = null;
    }
}
