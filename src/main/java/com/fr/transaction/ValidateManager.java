/*
 * Keeps a list of settings-change listeners and, on fireChange, calls change() on each listener
 * whose accept() is true for the given class, in registration order.
 */
package com.fr.transaction;

import com.fr.config.Configuration;
import com.fr.config.holder.ConfigChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners of a settings change, each that accepts the changed class.
 */
public class ValidateManager {
    /**
     * Copy-on-write so listeners can be added or removed during fireChange; the loop walks a
     * snapshot taken when it starts.
     */
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<ConfigChangeListener>();

    public void registerListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }

    public void fireChange(Class<? extends Configuration> configClass) {
        for (ConfigChangeListener listener : listeners) {
            if (listener.accept(configClass)) {
                listener.change();
            }
        }
    }
}
