package com.fr.event;

import com.fr.stable.Filter;

/**
 * 事件入口
 */
public interface EventEntry {

    <T> void listenEvent(Event<T>[] events, Listener<T> listener);

    <T> void listenEvent(Event<T> event, Listener<T> listener);

    <T> void listenEvent(Event<T> event, Listener<T> listener, Filter<T> filter);
}
