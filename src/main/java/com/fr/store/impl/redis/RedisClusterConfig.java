/*
 * Keeps the cluster node list and connection limit in one shared instance, seeded from system
 * properties when the class loads; each setter stores the new value and then calls changed().
 */
package com.fr.store.impl.redis;

import com.fr.config.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Redis cluster: its nodes ("host:port,host:port" in the system property) and the connection
 * limit.
 */
public class RedisClusterConfig extends Configuration {
    private static final RedisClusterConfig INSTANCE = new RedisClusterConfig();

    private volatile int maxConnection = Integer.getInteger("fr.redis.maxConnection", 50);
    private volatile Collection<HostAndPort> servers = parse(System.getProperty("fr.redis.cluster.nodes", ""));

    public static RedisClusterConfig getInstance() {
        return INSTANCE;
    }

    public int getMaxConnection() {
        return maxConnection;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
        changed();
    }

    public Collection<HostAndPort> getServers() {
        return servers;
    }

    public void setServers(Collection<HostAndPort> servers) {
        this.servers = servers;
        changed();
    }

    private static Collection<HostAndPort> parse(String nodes) {
        List<HostAndPort> servers = new ArrayList<HostAndPort>();
        // Splits on commas, then on the colon: "a:7000, ,b:7001" yields two nodes and skips the
        // blank entry, and an empty property yields an empty list; an entry without a colon or
        // with a non-numeric port throws while INSTANCE is being built.
        for (String node : nodes.split(",")) {
            if (!node.trim().isEmpty()) {
                String[] hostPort = node.trim().split(":");
                servers.add(new HostAndPort(hostPort[0], Integer.parseInt(hostPort[1]), null));
            }
        }
        return servers;
    }
}
