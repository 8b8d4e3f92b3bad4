package com.fr.detector;

/**
 * The state server types.
 */
public enum Server {
    REDIS,
    REDIS_CLUSTER;

    /**
     * The type named by the text, ignoring case; null for any other text.
     */
    public static Server fromString(String text) {
        for (Server server : values()) {
            if (server.name().equalsIgnoreCase(text)) {
                return server;
            }
        }
        return null;
    }
}
