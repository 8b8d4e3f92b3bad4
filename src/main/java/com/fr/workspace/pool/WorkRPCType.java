package com.fr.workspace.pool;

/**
 * How a registered workspace service is reached.
 */
public enum WorkRPCType {
    /**
     * Served by this machine's own implementation.
     */
    Local
}
