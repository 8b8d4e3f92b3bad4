/*
 * The two points in a module's life that once-listeners can wait for.
 */
package com.fr.stable.lifecycle;

public enum LifecycleEvent {
    STARTED, STOPPED
}
