/*
 * Keeps a static registry from each event to its listener entries. listen appends an entry, and
 * fire walks the entries for that event, calling each one whose filter is absent or accepts the
 * parameter.
 */
package com.fr.event;

import com.fr.stable.Filter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires an event to the listeners registered for it, in the order they were registered. A listener
 * with a filter hears only the parameters the filter accepts.
 */
public class EventDispatcher {
    private static final Map<Event, List<Entry>> LISTENERS = new ConcurrentHashMap<Event, List<Entry>>();

    public static <T> void listen(Event<T> event, Listener<T> listener) {
        listen(event, listener, null);
    }

    public static <T> void listen(Event<T> event, Listener<T> listener, Filter<T> filter) {
        // computeIfAbsent creates each event's list once, even when listens run concurrently. The
        // copy-on-write list lets a listener register during a fire without disturbing the running
        // loop, which keeps its snapshot.
        LISTENERS.computeIfAbsent(event, e -> new CopyOnWriteArrayList<Entry>()).add(new Entry(listener, filter));
    }

    public static <T> void fire(Event<T> event) {
        fire(event, null);
    }

    public static <T> void fire(Event<T> event, T param) {
        List<Entry> entries = LISTENERS.get(event);
        // Firing an event nobody listens to does nothing.
        if (entries == null) {
            return;
        }
        for (Entry entry : entries) {
            if (entry.filter == null || entry.filter.accept(param)) {
                entry.listener.on(event, param);
            }
        }
    }

    private static class Entry {
        private final Listener listener;
        private final Filter filter;

        Entry(Listener listener, Filter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }
}
