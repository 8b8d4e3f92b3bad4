package com.fr.module;

import com.fr.event.EventEntry;
import com.fr.stable.lifecycle.Lifecycle;

/**
 * 模块
 * A node of the module tree, paired with one activator.
 */
public interface Module extends ModuleSelector, ModuleStableRepository, ModuleStableRepositoryAccessor, EventEntry, Lifecycle {

    String getName();

    Class<? extends Activator> getRelevantActivator();

    String getAttribute(ModuleAttribute attrKey);

    void start();

    void stop();

    boolean isRunning();
}
