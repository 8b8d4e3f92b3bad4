/*
 * Lookups from a module to its parent, root, ancestors, descendants and direct subs, by tag or by
 * activator class.
 */
package com.fr.module;

import java.util.List;

/**
 * 模块选取
 */
public interface ModuleSelector {

    Module getParent();

    Module getRoot();

    Module findAncestor(Class<? extends Activator> activatorClass);

    Module findDescendant(Class<? extends Activator> activatorClass);

    Module getSub(String tag);

    Module getSub(Class<? extends Activator> activatorClass);

    List<Module> listSubs();

    ModuleGroup getSubRepo();
}
