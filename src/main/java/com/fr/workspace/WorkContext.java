package com.fr.workspace;

/**
 * Holds the current workspace: the local one unless another was switched to.
 */
public class WorkContext {
    private static volatile Workspace current = () -> true;

    public static Workspace getCurrent() {
        return current;
    }

    public static void switchTo(Workspace workspace) {
        current = workspace;
    }
}
