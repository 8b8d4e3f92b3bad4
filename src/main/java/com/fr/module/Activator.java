/*
 * Abstract base for module activators. Subclasses supply start and stop, while every selector,
 * repository, accessor and event method forwards to the Module bound through bind. Each forwarding
 * method calls getModule() directly, so any of them throws NullPointerException if it is used
 * before bind has run. register combines the accessor calls: it collects values from modules to
 * the right and hands them, with an executor, to CommonStableKeyRegistry.
 */
package com.fr.module;

import com.fr.event.Event;
import com.fr.event.EventEntry;
import com.fr.event.Listener;
import com.fr.module.extension.StableKeyRegister;
import com.fr.module.listener.CommonStableKeyRegistry;
import com.fr.module.listener.StableKeyExecutor;
import com.fr.stable.Filter;

import java.util.List;

/**
 * 模块激活器
 * 1. 除额外实现事件入口{@link EventEntry}以外提供模块在启动阶段的行为而非生命周期的对外主事件监听
 * 2. 具备模块选取功能{@link ModuleSelector}
 * 3. 具备模块存储功能{@link ModuleStableRepository}，可以保有并向右侧模块提供关键对象
 *
 */
public abstract class Activator
        implements ModuleSelector, ModuleStableRepository, ModuleStableRepositoryAccessor, EventEntry, StableKeyRegister {
    /**
     * Companion module; it stays null until bind is called.
     */
    private Module module;

    /**
     * 模块启动
     */
    public abstract void start();


    /**
     * 模块停止
     */
    public abstract void stop();

    /**
     * Activator伴生的Module
     * @return Activator对应的Module
     */
    public final Module getModule() {
        return module;
    }

    /**
     * Binds the companion module; the module that makes this activator calls it once.
     */
    void bind(Module module) {
        this.module = module;
    }

    /**
     * 启动伴生的子模块
     *
     * @param activatorClass 子模块对应的激活器
     */
    protected void startSub(Class<? extends Activator> activatorClass) {
        // Starts the Module that getSub returns for this activator class, going through that
        // module rather than calling its activator directly.
        getSub(activatorClass).start();
    }

    /**
     * 停止伴生的子模块
     *
     * @param activatorClass 子模块对应的激活器
     */
    protected void stopSub(Class<? extends Activator> activatorClass) {
        getSub(activatorClass).stop();
    }

    public Module getParent() {
        return getModule().getParent();
    }

    public Module getRoot() {
        return getModule().getRoot();
    }

    public Module findAncestor(Class<? extends Activator> activatorClass) {
        return getModule().findAncestor(activatorClass);
    }

    public Module findDescendant(Class<? extends Activator> activatorClass) {
        return getModule().findDescendant(activatorClass);
    }

    public Module getSub(String tag) {
        return getModule().getSub(tag);
    }

    public Module getSub(Class<? extends Activator> activatorClass) {
        return getModule().getSub(activatorClass);
    }

    public List<Module> listSubs() {
        return getModule().listSubs();
    }

    @SuppressWarnings("WeakerAccess")
    public ModuleGroup getSubRepo() {
        return getModule().getSubRepo();
    }

    //******************** ModuleStableRepository

    public <T> void setSingleton(final Class<T> clazz, final T instance) {
        // Stores the instance in the bound module's repository, where getSingleton and
        // removeSingleton later read and remove it using the same class key.
        getModule().setSingleton(clazz, instance);
    }

    public <T> T getSingleton(Class<T> clazz) {
        return getModule().getSingleton(clazz);
    }

    public <T> T removeSingleton(Class<T> clazz) {
        return getModule().removeSingleton(clazz);
    }

    public <T> void addMutable(StableKey<T> key, T... values) {
        getModule().addMutable(key, values);
    }

    public <T> List<T> getMutable(StableKey<T> key) {
        return getModule().getMutable(key);
    }


    public void clearMutable(StableKey key) {
        getModule().clearMutable(key);
    }

    //******************** ModuleStableRepositoryAccessor

    public <T> T upFindSingleton(Class<T> type) {
        // The search direction (up, left or right) is resolved entirely by the bound module; this
        // class adds no lookup of its own.
        return getModule().upFindSingleton(type);
    }

    public <T> T leftFindSingleton(final Class<T> type) {
        return getModule().leftFindSingleton(type);
    }

    public <T> List<T> rightCollectMutable(StableKey<T> key) {
        return getModule().rightCollectMutable(key);
    }


    public <T> void registerMutable(StableKey<T> key, StableKeyExecutor<T> executor) {
        getModule().registerMutable(key, executor);
    }


    //***************************** EventEntry

    public <T> void listenEvent(Event<T>[] events, Listener<T> listener) {
        getModule().listenEvent(events, listener);
    }

    public <T> void listenEvent(Event<T> event, Listener<T> listener) {
        getModule().listenEvent(event, listener);
    }

    public <T> void listenEvent(Event<T> event, Listener<T> listener, Filter<T> filter) {
        getModule().listenEvent(event, listener, filter);
    }

    //************************* RELATIONS

    /**
     * 注册《Key-执行器》，并收集右侧注册
     * @param key 关键字
     * @param consumer 执行器
     * @param <T> 类型
     * @return 收集到的关键字对应的值
     */
    public <T> List<T> register(StableKey<T> key, StableKeyExecutor<T> consumer) {
        // Collecting comes first, so the registry receives the values already contributed on the
        // right. The same list is then returned, e.g. two right-side contributions give a
        // two-element list that is both registered and returned.
        List<T> values = rightCollectMutable(key);
        CommonStableKeyRegistry.register(key, values, consumer);
        return values;
    }


}
