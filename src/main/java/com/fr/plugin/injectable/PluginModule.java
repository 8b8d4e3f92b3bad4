package com.fr.plugin.injectable;

/**
 * The plug-in parts of the platform, each with the agent that serves it.
 */
public enum PluginModule {
    ExtraCore(new ExtraClassManager());

    private final Object agent;

    PluginModule(Object agent) {
        this.agent = agent;
    }

    public static Object getAgent(PluginModule module) {
        return module.agent;
    }
}
