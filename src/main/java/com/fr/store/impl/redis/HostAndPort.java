/*
 * Immutable address of one Redis node; RedisClusterConfig.parse builds these with a null password.
 */
package com.fr.store.impl.redis;

/**
 * One Redis node, with its password.
 */
public class HostAndPort {
    private final String host;
    private final int port;
    /**
     * May be null.
     */
    private final String password;

    public HostAndPort(String host, int port, String password) {
        this.host = host;
        this.port = port;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }
}
