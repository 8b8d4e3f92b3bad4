package com.fr.store;

/**
 * Where shared state is kept: in this process, or in Redis for a cluster of servers.
 */
public enum State {
    STAND_ALONE,
    CLUSTER
}
