/*
 * A fixed set of three global module roles, each identified by a lowercase tag and filled at run
 * time with a Module through set. Every Module method checks the held module first. When it is
 * unset, names and attributes come back as an empty string, lookups and queries as null, void
 * calls do nothing, and isRunning is false; otherwise each call passes straight through. parse
 * maps a tag to its role, and clear resets all roles to unset.
 */
package com.fr.module;

import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.module.listener.StableKeyExecutor;
import com.fr.stable.Filter;
import com.fr.stable.StringUtils;
import com.fr.stable.lifecycle.Lifecycle;
import com.fr.stable.lifecycle.LifecycleEvent;
import com.fr.stable.lifecycle.LifecycleListener;

import java.util.List;

/**
 * 模块角色
 *
 * 模块角色为全局唯一，其行为委托给所设置的模块，设置为空时各方法返回空结果
 *
 */
public enum ModuleRole implements  Module {

    Root("root"),
    WorkspaceProvider("workspace-provider"),
    ServerRoot("server-root");

    //将模块角色的动态行为移交给模块对象完成
    private Module module;
    /**
     * Fixed for each constant and matched by parse.
     */
    private final String tag;

    ModuleRole(String tag) {
        this.tag = tag;
    }


    public String getTag() {
        return tag;
    }

    //******************** Absent

    public boolean isAbsent() {
        return !isNotAbsent();
    }

    public boolean isNotAbsent() {
        return module != null;
    }

    //******************** setModule

    public void set(Module module) {
        // Replaces any earlier module without checks; passing null makes the role absent again.
        this.module = module;
    }

    //******************** Module
    @Override
    public String getName() {
        if (module == null) {
            // Returns an empty string rather than null, so callers can use the name without a null
            // check.
            return "";
        }
        return module.getName();
    }

    @Override
    public Class<? extends Activator> getRelevantActivator() {
        if (module == null) {
            return null;
        }
        return module.getRelevantActivator();
    }

    @Override
    public String getAttribute(ModuleAttribute attrKey) {
        if (module == null) {
            return "";
        }
        return module.getAttribute(attrKey);
    }
    //******************** EventEntry
    @Override
    public <T> void listenEvent(Event<T>[] events, Listener<T> listener) {
        if (module == null) {
            // While the role is unset the listener is dropped rather than kept for a module set
            // later, so listeners have to be added after set.
            return;
        }
        module.listenEvent(events, listener);
    }
    @Override
    public <T> void listenEvent(Event<T> event, Listener<T> listener) {
        if (module == null) {
            return;
        }
        module.listenEvent(event, listener);
    }
    @Override
    public <T> void listenEvent(Event<T> event, Listener<T> listener, Filter<T> eventFilter) {
        if (module == null) {
            return;
        }
        module.listenEvent(event, listener, eventFilter);
    }
    //******************** ModuleSelector
    @Override
    public Module getParent() {
        if (module == null) {
            return null;
        }
        return module.getParent();
    }
    @Override
    public Module getRoot() {
        if (module == null) {
            return null;
        }
        return module.getRoot();
    }
    //******************** ModuleInteractor
    @Override
    public Module findAncestor(Class<? extends Activator> activatorClass) {
        if (module == null) {
            return null;
        }
        return module.findAncestor(activatorClass);
    }
    @Override
    public Module findDescendant(Class<? extends Activator> activatorClass) {
        if (module == null) {
            return null;
        }
        return module.findDescendant(activatorClass);
    }

    @Override
    public Module getSub(String alias) {
        if (module == null) {
            return null;
        }
        return module.getSub(alias);
    }

    @Override
    public Module getSub(Class<? extends Activator> activatorClass) {
        if (module == null) {
            return null;
        }
        return module.getSub(activatorClass);

    }

    @Override
    public List<Module> listSubs() {
        if (module == null) {
            // Returns null rather than an empty list while unset, so callers that iterate need a
            // null check.
            return null;
        }
        return module.listSubs();

    }

    @Override
    public ModuleGroup getSubRepo() {
        if (module == null) {
            return null;
        }
        return module.getSubRepo();
    }

    //******************** ModuleStableGroup


    @Override
    public <T> void setSingleton(Class<T> clazz, T instance) {

        if (module == null) {
            // The instance is discarded while unset, so a later getSingleton after set will not
            // find it.
            return;
        }
        module.setSingleton(clazz, instance);

    }
    @Override
    public <T> T getSingleton(Class<T> clazz) {

        if (module == null) {
            return null;
        }
        return module.getSingleton(clazz);
    }
    @Override
    public <T> T removeSingleton(Class<T> clazz) {
        if (module == null) {
            return null;
        }
        return module.removeSingleton(clazz);
    }
    @Override
    public <T> void addMutable(StableKey<T> key, T... values) {

        if (module == null) {
            return;
        }
        module.addMutable(key, values);

    }
    @Override
    public <T> List<T> getMutable(StableKey<T> key) {

        if (module == null) {
            return null;
        }
        return module.getMutable(key);

    }
    @Override
    public void clearMutable(StableKey key) {

        if (module == null) {
            return;
        }
        module.clearMutable(key);
    }
    //******************** ModuleStableRepositoryAccessor
    @Override
    public <T> T upFindSingleton(Class<T> type) {

        if (module == null) {
            return null;
        }
        return module.upFindSingleton(type);

    }
    @Override
    public <T> T leftFindSingleton(Class<T> type) {

        if (module == null) {
            return null;
        }
        return module.leftFindSingleton(type);

    }
    @Override
    public <T> List<T> rightCollectMutable(StableKey<T> key) {

        if (module == null) {
            // Returns null while unset, which differs from whatever the module returns for a key
            // that has no values.
            return null;
        }
        return module.rightCollectMutable(key);

    }
    @Override
    public <T> void registerMutable(StableKey<T> key, StableKeyExecutor<T> executor) {

        if (module == null) {
            return;
        }
        module.registerMutable(key, executor);

    }
    //******************** ModuleLifecycle
    @Override
    public void start() {

        if (module == null) {
            return;
        }
        module.start();
    }
    @Override
    public void stop() {

        if (module == null) {
            return;
        }
        module.stop();
    }
    @Override
    public boolean isRunning() {

        // False while unset; otherwise the module's own running state.
        return module != null && module.isRunning();

    }
    //******************** Lifecycle
    @Override
    public Lifecycle once(LifecycleEvent event, LifecycleListener listener) {

        if (module == null) {
            // Returns null while unset, so chaining on the result fails until a module is set.
            return null;
        }
        return module.once(event, listener);

    }

    //********************** 解析

    static ModuleRole parse(String text) {
        // Example: "ROOT" and "root" both give Root, "server-root" gives ServerRoot, and an
        // unmatched tag such as "server_root", or empty text, gives null.
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        for (ModuleRole role : values()) {
            if (StringUtils.equalsIgnoreCase(role.getTag(), text)) {
                return role;
            }
        }
        //都完全对应不上
        return null;
    }

    //********************* 清空

    static void clear() {
        // Sets the module of every constant to null, so all roles become absent and their calls
        // fall back to the unset results.
        ModuleRole[] roles = values();
        for (ModuleRole role : roles) {
            role.set(null);
        }
    }

}
