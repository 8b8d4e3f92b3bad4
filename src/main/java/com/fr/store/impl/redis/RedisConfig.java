/*
 * Keeps the stand-alone host, port and password in one shared instance, read from system
 * properties at class load with localhost and 6379 as fallbacks; the fields are volatile so other
 * threads see a setter's write, and each setter calls changed() afterwards.
 */
package com.fr.store.impl.redis;

import com.fr.config.Configuration;

/**
 * The stand-alone Redis server.
 */
public class RedisConfig extends Configuration {
    private static final RedisConfig INSTANCE = new RedisConfig();

    private volatile String host = System.getProperty("fr.redis.host", "localhost");
    private volatile int port = Integer.getInteger("fr.redis.port", 6379);
    private volatile String password = System.getProperty("fr.redis.password", "");

    public static RedisConfig getInstance() {
        return INSTANCE;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
        changed();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
        changed();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        changed();
    }
}
