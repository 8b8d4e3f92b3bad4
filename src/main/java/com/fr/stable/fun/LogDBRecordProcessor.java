package com.fr.stable.fun;

import java.sql.Connection;

/**
 * A plug-in's log database. While it is registered and enabled, the record module writes there
 * instead of its default database.
 */
public interface LogDBRecordProcessor {
    /**
     * The mark it is registered under with the ExtraClassManagerProvider.
     */
    String MARK_STRING = "LogDBRecordProcessor";

    boolean isEnabled();

    /**
     * Called before the record module first connects to the plug-in's database.
     */
    void start();

    /**
     * Called when the record module leaves the plug-in's database, with a connection to it.
     */
    void showdown(Connection connection);

    String driver();

    String url();

    String username();

    String password();

    String originalCharset();

    String newCharset();
}
