/*
 * Process-wide state server settings, read at class load from the system properties fr.state.type
 * (REDIS when unset) and fr.state.shareMode. Share mode is false unless that property equals
 * "true", ignoring case.
 */
package com.fr.store;

import com.fr.config.Configuration;

/**
 * The state server settings: its type (a name Server.fromString knows) and whether servers share
 * state.
 */
public class StateServerConfig extends Configuration {
    private static final StateServerConfig INSTANCE = new StateServerConfig();

    private volatile String type = System.getProperty("fr.state.type", "REDIS");
    private volatile boolean shareMode = Boolean.getBoolean("fr.state.shareMode");

    public static StateServerConfig getInstance() {
        return INSTANCE;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        changed();
    }

    public boolean isShareMode() {
        return shareMode;
    }

    /**
     * Each setter stores the value before calling changed(), so whatever that call triggers
     * already reads the new value.
     */
    public void setShareMode(boolean shareMode) {
        this.shareMode = shareMode;
        changed();
    }
}
