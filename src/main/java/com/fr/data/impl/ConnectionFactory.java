/*
 * Builds a DBCP pool from the driver, URL, credentials and pool settings, and wraps it in the
 * package-private Connection.
 */
package com.fr.data.impl;

import com.fr.data.pool.DBCPConnectionPoolAttr;
import org.apache.commons.dbcp2.BasicDataSource;

public class ConnectionFactory {

    /**
     * A pooled database. Nothing connects until the first createConnection.
     */
    public static Connection createDatabase(String driver, String url, String user, String password,
                                            DBCPConnectionPoolAttr attr) {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(driver);
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        dataSource.setInitialSize(attr.getInitialSize());
        // maxActive becomes DBCP's maxTotal, the cap on connections open at once; a maxWait of -1
        // lets a caller wait without limit.
        dataSource.setMaxTotal(attr.getMaxActive());
        dataSource.setMaxWaitMillis(attr.getMaxWait());
        return new Connection(dataSource);
    }
}
