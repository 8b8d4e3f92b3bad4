package com.fr.record;

import com.fr.config.Configuration;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.data.core.db.DBUtils;
import com.fr.data.impl.Connection;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.record.configuration.DBRecordConfiguration;
import com.fr.stable.fun.LogDBRecordProcessor;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.transaction.ValidateProxy;

import java.sql.SQLException;

/**
 * The record module's database: the plug-in's log database when one is enabled, else the default
 * one from DBRecordConfiguration. A switch between them is bracketed by dbWillRefresh and
 * dbRefreshed, which DBRecordXDBManager calls while it holds its lock.
 */
public class DBRecordXManager {
    /**
     * The database in use when a switch began.
     */
    private static Connection leaving = null;

    static {
        ValidateProxy.getInstance().getValidateManager().registerListener(new ConfigChangeListener() {
            @Override
            public boolean accept(Class<? extends Configuration> configClass) {
                return configClass.equals(DBRecordConfiguration.class);
            }

            @Override
            public void change() {
                DBRecordXDBManager.reloadDB();
            }
        });
        EventDispatcher.listen(ExtraClassManagerProvider.SINGLE_CHANGED,
                (event, mark) -> DBRecordXDBManager.extraEnableChanged(),
                mark -> LogDBRecordProcessor.MARK_STRING.equals(mark));
    }

    public static Connection getDB() {
        return DBRecordXDBManager.getDB();
    }

    public static void dbWillRefresh() {
        leaving = inUse();
    }

    /**
     * A database newly in use gets the record tables and indexes; one that stayed in use has them.
     */
    public static void dbRefreshed() {
        Connection now = inUse();
        if (now != null && now != leaving) {
            createRecordTables();
        }
        leaving = null;
    }

    /**
     * Makes the record tables that are missing, the columns older tables lack, and the indexes, on
     * the database in use. A database failure is logged.
     */
    static void createRecordTables() {
        java.sql.Connection conn = null;
        try {
            conn = getDB().createConnection();
            conn.setAutoCommit(false);
            RecordTables tables = new RecordTables();
            tables.createTables(conn);
            tables.generateIndexs(conn);
        } catch (SQLException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            DBUtils.closeConnection(conn);
        }
    }

    /**
     * The database getDB answers, or null while there is none: before the env is available, or in
     * a remote workspace.
     */
    private static Connection inUse() {
        try {
            return getDB();
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().debug("No record database: " + e.getMessage());
            return null;
        }
    }
}
