package com.fr.module;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered sub modules of a module.
 */
public class ModuleGroup {
    private final List<Module> modules = new ArrayList<Module>();

    public void add(Module module) {
        modules.add(module);
    }

    public List<Module> list() {
        return new ArrayList<Module>(modules);
    }
}
