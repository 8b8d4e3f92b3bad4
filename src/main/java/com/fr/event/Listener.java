/*
 * Called with the fired event and its parameter, which may be null.
 */
package com.fr.event;

public interface Listener<T> {

    void on(Event event, T param);
}
