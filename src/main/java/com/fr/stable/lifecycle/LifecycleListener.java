/*
 * Callback run with the event that happened, once for each registration.
 */
package com.fr.stable.lifecycle;

public interface LifecycleListener {

    void on(LifecycleEvent event);
}
