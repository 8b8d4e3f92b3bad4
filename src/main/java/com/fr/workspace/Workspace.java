package com.fr.workspace;

public interface Workspace {

    /**
     * True when the platform works on this machine's files and databases.
     */
    boolean isLocal();
}
