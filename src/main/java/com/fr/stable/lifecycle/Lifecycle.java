package com.fr.stable.lifecycle;

public interface Lifecycle {

    /**
     * Runs the listener once, the next time the event happens.
     */
    Lifecycle once(LifecycleEvent event, LifecycleListener listener);
}
