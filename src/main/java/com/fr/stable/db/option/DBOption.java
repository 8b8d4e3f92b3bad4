/*
 * Immutable bundle of driver class, JDBC URL, user name and password for one database.
 * DBRecordConfiguration builds a new one from its current URL on each read.
 */
package com.fr.stable.db.option;

/**
 * Where a database is and how to log in to it.
 */
public class DBOption {
    private final String driverClass;
    private final String url;
    private final String username;
    private final String password;

    /**
     * Values are kept as given, with no null checks.
     */
    public DBOption(String driverClass, String url, String username, String password) {
        this.driverClass = driverClass;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
