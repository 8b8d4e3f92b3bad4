package com.fr.jvm.assist;

import com.fr.event.Event;

/**
 * Fired by FineAssist.doForceGC around a forced collection, with no parameter.
 */
public enum ForceGCEvent implements Event<Void> {
    BEFORE_GC, GC_FAILED, GC_SUCCEED
}
