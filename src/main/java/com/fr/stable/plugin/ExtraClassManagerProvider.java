package com.fr.stable.plugin;

import com.fr.event.Event;

/**
 * Keeps the objects plug-ins register, one for each mark.
 */
public interface ExtraClassManagerProvider {
    /**
     * Fired with the mark whose object was registered or removed.
     */
    Event<String> SINGLE_CHANGED = new Event<String>() {
    };

    Object getSingle(String mark);

    /**
     * Registers the object under the mark, in place of any object registered there before.
     */
    void addSingle(String mark, Object single);

    void removeSingle(String mark);
}
