package com.fr.module;

import com.fr.module.listener.StableKeyExecutor;

import java.util.List;

/**
 * 模块仓库访问器
 *
 */
public interface ModuleStableRepositoryAccessor {
    /**
     * 向上寻找单例
     *
     * @param type 类型
     * @param <T>  类型
     * @return 类型实例
     */
    <T> T upFindSingleton(Class<T> type);

    /**
     * 向左找
     */
    <T> T leftFindSingleton(Class<T> type);

    /**
     * 合并右侧数据
     */
    <T> List<T> rightCollectMutable(StableKey<T> key);

    /**
     * 注册《Key-执行器》，并收集右侧注册
     *
     * @param executor 执行器
     * @param key      注册关键字
     * @param <T>      泛型
     */
    <T> void registerMutable(StableKey<T> key, StableKeyExecutor<T> executor);
}
