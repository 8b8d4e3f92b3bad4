package com.fr.data.core.db;

import com.fr.log.FineLoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class DBUtils {

    /**
     * Closes the connection if there is one; a failure is only logged.
     */
    public static void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }
}
