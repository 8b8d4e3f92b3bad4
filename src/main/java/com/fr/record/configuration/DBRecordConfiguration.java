package com.fr.record.configuration;

import com.fr.config.Configuration;
import com.fr.stable.db.option.DBOption;

/**
 * The record module's default database: an HSQLDB file database under the working directory,
 * unless the system property fr.record.db.url names another HSQLDB URL.
 */
public class DBRecordConfiguration extends Configuration {
    private static final String URL_PROPERTY = "fr.record.db.url";
    private static final DBRecordConfiguration INSTANCE = new DBRecordConfiguration();

    private volatile String url = System.getProperty(URL_PROPERTY, "jdbc:hsqldb:file:db/record");

    public static DBRecordConfiguration getInstance() {
        return INSTANCE;
    }

    public DBOption readConfiguration() {
        return new DBOption("org.hsqldb.jdbc.JDBCDriver", url, "SA", "");
    }

    public void setUrl(String url) {
        this.url = url;
        changed();
    }
}
