package com.fr.data.impl;

import org.apache.commons.dbcp2.BasicDataSource;

import java.sql.SQLException;

/**
 * A database the platform writes to: a connection pool, with the charsets its owner names.
 */
public class Connection {
    private final BasicDataSource dataSource;
    private String originalCharsetName;
    private String newCharsetName;

    Connection(BasicDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A connection from the pool; closing it hands it back.
     */
    public java.sql.Connection createConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void setOriginalCharsetName(String originalCharsetName) {
        this.originalCharsetName = originalCharsetName;
    }

    public void setNewCharsetName(String newCharsetName) {
        this.newCharsetName = newCharsetName;
    }
}
