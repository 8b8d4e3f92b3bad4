package com.fr.data.core.db.dialect;

import java.sql.Connection;
import java.sql.SQLException;

public class DialectFactory {

    /**
     * The dialect of the database the connection is to, by the product name its metadata gives.
     */
    public static Dialect generateDialect(Connection connection) {
        String product;
        try {
            product = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (product.startsWith("HSQL")) {
            return new HSQLDialect();
        }
        if (product.startsWith("PostgreSQL")) {
            return new PostgreSQLDialect();
        }
        throw new UnsupportedOperationException("No dialect for " + product);
    }
}
