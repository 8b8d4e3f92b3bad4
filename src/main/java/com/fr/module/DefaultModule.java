/*
 * Builds and runs a tree of modules, each owning one activator created reflectively from its
 * class. Lookups either follow parent links upward or scan a pre-order list that tree() rebuilds
 * on each call. Singletons and keyed value lists are stored per node and searched upward, leftward
 * or rightward along that order. start assigns roles from tags, prepares every module, then
 * launches them in pre-order. stop walks subs in reverse before the module itself. Each mutable
 * addition is also passed to CommonStableKeyRegistry, so executors registered earlier receive
 * later values.
 */
package com.fr.module;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.module.extension.Prepare;
import com.fr.module.listener.CommonStableKeyRegistry;
import com.fr.module.listener.StableKeyExecutor;
import com.fr.stable.Filter;
import com.fr.stable.lifecycle.Lifecycle;
import com.fr.stable.lifecycle.LifecycleEvent;
import com.fr.stable.lifecycle.LifecycleListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 模块
 * A node of the module tree: one activator, made and bound here, a tag and the ordered sub modules.
 * Tree order is pre-order (a module, then its subs in order); "left" of a module is what comes
 * before it in that order, "right" what comes after it.
 */
public class DefaultModule implements Module {

    private final Activator activator;
    private final String tag;
    private final ModuleGroup subs = new ModuleGroup();
    /**
     * Set only by add on the parent; null marks a root, which ends the walks in getRoot and
     * findAncestor and makes stop clear the roles.
     */
    private Module parent;

    /**
     * Keyed by the exact class, so an instance stored under a subclass is not found when asking
     * for its supertype.
     */
    private final Map<Class, Object> singletons = new ConcurrentHashMap<Class, Object>();
    private final Map<StableKey, List<Object>> mutables = new ConcurrentHashMap<StableKey, List<Object>>();
    /**
     * fire removes a whole list when its event happens, so each listener runs at most once.
     */
    private final Map<LifecycleEvent, List<LifecycleListener>> onceListeners = new ConcurrentHashMap<LifecycleEvent, List<LifecycleListener>>();

    /**
     * Set on the first prepare whether or not the activator implements Prepare, and never reset,
     * so starting again after stop prepares nothing.
     */
    private boolean prepared;
    private volatile boolean running;

    /**
     * The activator class needs a no-argument constructor; a missing constructor, an abstract
     * class or a throwing constructor all surface as IllegalArgumentException.
     */
    public DefaultModule(Class<? extends Activator> activatorClass, String tag) {
        try {
            this.activator = activatorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create activator " + activatorClass.getName(), e);
        }
        // The tag is assigned after bind, so getName still returns null at this point.
        this.activator.bind(this);
        this.tag = tag;
    }

    /**
     * Appends a sub module, which comes after the subs added before it.
     *
     * @return this module
     */
    public DefaultModule add(DefaultModule sub) {
        // The parent link is set before the sub is appended, so the sub's upward searches reach
        // this module.
        sub.parent = this;
        subs.add(sub);
        return this;
    }

    @Override
    public String getName() {
        return tag;
    }

    @Override
    public Class<? extends Activator> getRelevantActivator() {
        return activator.getClass();
    }

    /**
     * No module is given attributes, so every one reads empty.
     */
    @Override
    public String getAttribute(ModuleAttribute attrKey) {
        return "";
    }

    //******************** EventEntry

    @Override
    public <T> void listenEvent(Event<T>[] events, Listener<T> listener) {
        for (Event<T> event : events) {
            EventDispatcher.listen(event, listener);
        }
    }

    @Override
    public <T> void listenEvent(Event<T> event, Listener<T> listener) {
        EventDispatcher.listen(event, listener);
    }

    @Override
    public <T> void listenEvent(Event<T> event, Listener<T> listener, Filter<T> filter) {
        EventDispatcher.listen(event, listener, filter);
    }

    //******************** ModuleSelector

    @Override
    public Module getParent() {
        return parent;
    }

    @Override
    public Module getRoot() {
        Module root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    @Override
    public Module findAncestor(Class<? extends Activator> activatorClass) {
        // The walk starts from the parent, so this module never matches itself; == means an
        // activator subclass does not match.
        for (Module module = parent; module != null; module = module.getParent()) {
            if (module.getRelevantActivator() == activatorClass) {
                return module;
            }
        }
        return null;
    }

    @Override
    public Module findDescendant(Class<? extends Activator> activatorClass) {
        List<Module> tree = tree(this);
        // tree(this) starts with this module, which subList(1, ...) drops. The first pre-order
        // match wins, so a match under the first sub beats one that is the second sub.
        for (Module module : tree.subList(1, tree.size())) {
            if (module.getRelevantActivator() == activatorClass) {
                return module;
            }
        }
        return null;
    }

    @Override
    public Module getSub(String tag) {
        for (Module sub : subs.list()) {
            if (sub.getName().equals(tag)) {
                return sub;
            }
        }
        return null;
    }

    @Override
    public Module getSub(Class<? extends Activator> activatorClass) {
        for (Module sub : subs.list()) {
            if (sub.getRelevantActivator() == activatorClass) {
                return sub;
            }
        }
        return null;
    }

    @Override
    public List<Module> listSubs() {
        return subs.list();
    }

    @Override
    public ModuleGroup getSubRepo() {
        return subs;
    }

    //******************** ModuleStableRepository

    @Override
    public <T> void setSingleton(Class<T> clazz, T instance) {
        // A later put for the same class replaces the earlier instance; ConcurrentHashMap rejects
        // a null instance with NullPointerException.
        singletons.put(clazz, instance);
    }

    @Override
    public <T> T getSingleton(Class<T> clazz) {
        return clazz.cast(singletons.get(clazz));
    }

    @Override
    public <T> T removeSingleton(Class<T> clazz) {
        return clazz.cast(singletons.remove(clazz));
    }

    /**
     * Keeps the values in the order added and hands them to the executors registered for the key.
     */
    @Override
    public <T> void addMutable(StableKey<T> key, T... values) {
        // Values are stored before executors are told, so an executor that reads them back sees
        // them. An empty call still creates the key's list and hands executors an empty list.
        mutables.computeIfAbsent(key, k -> new CopyOnWriteArrayList<Object>()).addAll(Arrays.asList(values));
        CommonStableKeyRegistry.added(key, Arrays.asList(values));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getMutable(StableKey<T> key) {
        List<Object> values = mutables.get(key);
        // Always a fresh copy, so callers may change it freely; an unknown key gives an empty
        // list, not null.
        return values == null ? new ArrayList<T>() : new ArrayList<T>((List<T>) (List) values);
    }

    @Override
    public void clearMutable(StableKey key) {
        // Executors that already received these values keep them and stay registered.
        mutables.remove(key);
    }

    //******************** ModuleStableRepositoryAccessor

    @Override
    public <T> T upFindSingleton(Class<T> type) {
        for (Module module = this; module != null; module = module.getParent()) {
            T instance = module.getSingleton(type);
            if (instance != null) {
                return instance;
            }
        }
        return null;
    }

    @Override
    public <T> T leftFindSingleton(Class<T> type) {
        // Walks pre-order from this module back to the root, covering this module, its ancestors
        // and the subtrees before it. For root(A(A1), B) seen from B, the order is B, A1, A, root.
        List<Module> tree = tree(getRoot());
        for (int i = tree.indexOf(this); i >= 0; i--) {
            T instance = tree.get(i).getSingleton(type);
            if (instance != null) {
                return instance;
            }
        }
        return null;
    }

    @Override
    public <T> List<T> rightCollectMutable(StableKey<T> key) {
        List<Module> tree = tree(getRoot());
        List<T> values = new ArrayList<T>();
        // This module's subtree plus everything after it in pre-order. For root(A(A1), B) seen
        // from A, values come from A, A1, then B.
        for (Module module : tree.subList(tree.indexOf(this), tree.size())) {
            values.addAll(module.getMutable(key));
        }
        return values;
    }

    @Override
    public <T> void registerMutable(StableKey<T> key, StableKeyExecutor<T> executor) {
        // The executor first gets the values now to the right of this module. Later additions
        // reach it from any module whatever its position, because the registry is keyed only by
        // key.
        CommonStableKeyRegistry.register(key, rightCollectMutable(key), executor);
    }

    //******************** Lifecycle

    /**
     * Sets the roles the tags of this module and its descendants name, prepares each of their
     * activators that implements Prepare (once in a module's life), then starts them in tree order.
     * Modules already running are left as they are.
     */
    @Override
    public synchronized void start() {
        // Only this module's flag is checked: if it runs, the whole subtree is left alone, even
        // subs that were stopped on their own.
        if (running) {
            return;
        }
        // Tags that parse to no role are skipped; roles are set before any activator is prepared
        // or started.
        for (Module module : tree(this)) {
            ModuleRole role = ModuleRole.parse(module.getName());
            if (role != null) {
                role.set(module);
            }
        }
        // The cast needs every module in the subtree to be a DefaultModule. All modules are
        // prepared before any of them is launched.
        for (Module module : tree(this)) {
            ((DefaultModule) module).prepare();
        }
        launch();
    }

    private void prepare() {
        if (!prepared && activator instanceof Prepare) {
            ((Prepare) activator).prepare();
        }
        prepared = true;
    }

    private void launch() {
        // starting is captured before activator.start. If start throws, running stays false and no
        // STARTED fires. Running subs are still descended into.
        boolean starting = !running;
        if (starting) {
            activator.start();
            running = true;
            FineLoggerFactory.getLogger().info("Module {} started", tag);
        }
        for (Module sub : subs.list()) {
            ((DefaultModule) sub).launch();
        }
        // Fires only after the whole subtree has launched: for root(A, B), starts run root, A, B,
        // and STARTED fires for A, B, then root.
        if (starting) {
            fire(LifecycleEvent.STARTED);
        }
    }

    /**
     * Stops the running modules of this subtree in reverse tree order. When the root stops, every
     * role is emptied.
     */
    @Override
    public synchronized void stop() {
        // listSubs returns a fresh copy from ModuleGroup.list, so reversing it leaves the stored
        // order intact.
        List<Module> reversed = listSubs();
        Collections.reverse(reversed);
        // Subs stop last-first, even when this module itself is not running.
        for (Module sub : reversed) {
            sub.stop();
        }
        if (!running) {
            return;
        }
        activator.stop();
        running = false;
        FineLoggerFactory.getLogger().info("Module {} stopped", tag);
        if (parent == null) {
            ModuleRole.clear();
        }
        fire(LifecycleEvent.STOPPED);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Runs the listener once, the next time this module has started or stopped.
     */
    @Override
    public Lifecycle once(LifecycleEvent event, LifecycleListener listener) {
        // A listener added while its event fires goes into a new list, because fire has already
        // removed the old one, so it waits for the next occurrence.
        onceListeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<LifecycleListener>()).add(listener);
        return this;
    }

    private void fire(LifecycleEvent event) {
        List<LifecycleListener> listeners = onceListeners.remove(event);
        if (listeners != null) {
            for (LifecycleListener listener : listeners) {
                listener.on(event);
            }
        }
    }

    /**
     * The module and its descendants in tree order.
     */
    private static List<Module> tree(Module module) {
        // Rebuilt recursively on every call, so each lookup costs time in proportion to the tree's
        // size.
        List<Module> tree = new ArrayList<Module>();
        tree.add(module);
        for (Module sub : module.listSubs()) {
            tree.addAll(tree(sub));
        }
        return tree;
    }
}
