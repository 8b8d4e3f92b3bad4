package com.fr.collections.config.redis;

import com.fr.collections.api.Codec;
import com.fr.collections.codec.SerializationCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the Redis collections live: the server type, one host and port, and for a cluster the node
 * list, each node a config of its own with its password.
 */
public class RedisCollectionConfig {
    private String serverType;
    private String host;
    private int port;
    private String password;
    private int maxConnection;
    private final List<RedisCollectionConfig> serviceList = new ArrayList<RedisCollectionConfig>();
    private final Codec codec = new SerializationCodec();

    public RedisCollectionConfig() {
    }

    public RedisCollectionConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public RedisCollectionConfig(String host, int port, String password) {
        this(host, port);
        this.password = password;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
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

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMaxConnection() {
        return maxConnection;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    public void addService(RedisCollectionConfig service) {
        serviceList.add(service);
    }

    /**
     * The listed nodes; without a node list, this config's own host and port.
     */
    public List<RedisCollectionConfig> getServiceList() {
        return serviceList.isEmpty() ? Collections.singletonList(this) : serviceList;
    }

    public Codec getCodec() {
        return codec;
    }
}
