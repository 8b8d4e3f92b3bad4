/*
 * Checks that starting RecordActivator creates the record tables with the expected columns and
 * named indexes. A restart must restore columns or indexes that were dropped. The default database
 * must follow configuration changes, and a LogDBRecordProcessor plugin must move recording into a
 * PostgreSQL schema and back. Each test points the configuration at a new HSQLDB file and restores
 * the saved URL afterwards. The plugin test needs a PostgreSQL server at the pg.* properties.
 */
package com.fr.record;

import com.fr.data.impl.Connection;
import com.fr.plugin.injectable.PluginModule;
import com.fr.record.configuration.DBRecordConfiguration;
import com.fr.stable.fun.LogDBRecordProcessor;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.workspace.WorkContext;
import com.fr.workspace.Workspace;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.*;

public class RecordDatabaseTest {
    /**
     * One column list shared by the two tables that have the same layout.
     */
    private static final String NTT = "ID,tname,type,param,ip,username,userrole,time,logtime,sql,browser,memory";
    /**
     * Space-separated entries of the form "table:columns". assertRecordTables splits on the
     * spaces, then on ':', and compares the columns in order. FR_PHISTRECORD is the only table
     * with no index in INDEXES.
     */
    private static final String TABLES = "fr_exerecord:" + NTT + " fr_exprecord:" + NTT
            + " fr_ptrecord:ID,tname,type,param,ip,username,userrole,logtime"
            + " fr_errrecord:ID,tname,sinfo,type,msg,trace,logtime"
            + " fr_schedulerecord:ID,tname,sinfo,type,msg,trace,logtime,detailmsg"
            + " fr_fsrecord:ID,username,userrole,ip,logtime"
            + " fr_smsrecord:ID,receiver,mobile,content,logtime,result,detail"
            + " FR_PHISTRECORD:ID,templateid,username,pgroup,logtime";
    /**
     * Written in the form TreeSet.toString gives: sorted, comma-separated, in brackets.
     */
    private static final String INDEXES = "[fr_errrecord_index, fr_exerecord_index, fr_exprecord_index, "
            + "fr_fsrecord_index, fr_ptrecord_index, fr_schedulerecord_index]";
    private static final String PG_URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/frlog");
    private static final String PG_USER = System.getProperty("pg.user", "fr");
    private static final String PG_PASSWORD = System.getProperty("pg.password", "fr");

    private final RecordActivator activator = new RecordActivator();
    /**
     * Read once when the test instance is built, before setUp changes the URL, so tearDown can put
     * it back.
     */
    private final String defaultUrl = DBRecordConfiguration.getInstance().readConfiguration().getUrl();

    @Before
    public void setUp() {
        DBRecordConfiguration.getInstance().setUrl(newUrl());
    }

    @After
    public void tearDown() {
        // The activator is stopped before the URL is restored, so the change of configuration
        // happens while nothing is running.
        activator.stop();
        DBRecordConfiguration.getInstance().setUrl(defaultUrl);
    }

    @Test
    public void testStartMakesTablesAndIndexes() throws SQLException {
        activator.start();
        assertRecordTables(DBRecordXManager.getDB());
    }

    @Test
    public void testSecondStartAddsOldTablesColumnsAndMissingIndex() throws SQLException {
        activator.start();
        // Removes the last three columns of one table and one index, which makes an older schema.
        // The stop and start that follow must add them back.
        execute(DBRecordXManager.getDB(), "alter table \"fr_exerecord\" drop column \"sql\"",
                "alter table \"fr_exerecord\" drop column \"browser\"",
                "alter table \"fr_exerecord\" drop column \"memory\"", "drop index fr_fsrecord_index");
        activator.stop();
        activator.start();
        assertRecordTables(DBRecordXManager.getDB());
    }

    @Test
    public void testNoDefaultDBBeforeEnvOrInRemoteWorkspace() {
        try {
            // Before the activator has started, the default database cannot be built and throws
            // with this message.
            DBRecordXManager.getDB();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Cannot create database before env prepared", e.getMessage());
        }
        activator.start();
        Workspace local = WorkContext.getCurrent();
        // A workspace given as a lambda returning false, which the test name treats as remote.
        // getDB then refuses with UnsupportedOperationException, and the local workspace is
        // restored in finally.
        WorkContext.switchTo(() -> false);
        try {
            DBRecordXManager.getDB();
            fail();
        } catch (UnsupportedOperationException e) {
            // expected
        } finally {
            WorkContext.switchTo(local);
        }
    }

    @Test
    public void testConfigurationChangeReloadsDefaultDB() throws SQLException {
        activator.start();
        Connection before = DBRecordXManager.getDB();
        String url = newUrl();
        // Changing the URL alone must make getDB return a new Connection on the new file, with its
        // tables already built.
        DBRecordConfiguration.getInstance().setUrl(url);
        Connection after = DBRecordXManager.getDB();
        assertNotSame(before, after);
        try (java.sql.Connection conn = after.createConnection()) {
            assertEquals(url, conn.getMetaData().getURL());
        }
        assertRecordTables(after);
    }

    @Test
    public void testPluginDBAndSwitchBack() throws SQLException {
        activator.start();
        Connection defaultDB = DBRecordXManager.getDB();
        // A fresh schema, so tables left by an earlier run cannot make the check pass.
        pg("drop schema if exists frrecordtest cascade", "create schema frrecordtest");
        TestProcessor processor = new TestProcessor();
        ExtraClassManagerProvider manager = (ExtraClassManagerProvider) PluginModule.getAgent(PluginModule.ExtraCore);
        try {
            // Registering the processor starts it and moves getDB to its URL, whose currentSchema
            // parameter makes the schema frrecordtest.
            manager.addSingle(LogDBRecordProcessor.MARK_STRING, processor);
            assertTrue(processor.started);
            try (java.sql.Connection conn = DBRecordXManager.getDB().createConnection()) {
                assertEquals("frrecordtest", conn.getSchema());
            }
            assertRecordTables(DBRecordXManager.getDB());
            // registered again over a database that has all but its last index
            pg("drop index frrecordtest.fr_fsrecord_index");
            manager.addSingle(LogDBRecordProcessor.MARK_STRING, processor);
            assertRecordTables(DBRecordXManager.getDB());
        } finally {
            // Removing the processor calls showdown with a live connection and returns getDB to
            // the same default instance as before.
            manager.removeSingle(LogDBRecordProcessor.MARK_STRING);
            pg("drop schema frrecordtest cascade");
        }
        assertTrue(processor.shutDown);
        assertSame(defaultDB, DBRecordXManager.getDB());
        assertRecordTables(defaultDB);
    }

    private static String newUrl() {
        // nanoTime gives each call its own directory, so each test starts with an empty database.
        return "jdbc:hsqldb:file:target/record-test/" + System.nanoTime() + "/record";
    }

    private static void assertRecordTables(Connection db) throws SQLException {
        try (java.sql.Connection conn = db.createConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            TreeSet<String> indexes = new TreeSet<String>();
            for (String table : TABLES.split(" ")) {
                String name = table.substring(0, table.indexOf(':'));
                List<String> columns = new ArrayList<String>();
                try (ResultSet rs = meta.getColumns(conn.getCatalog(), conn.getSchema(), name, null)) {
                    while (rs.next()) {
                        columns.add(rs.getString("COLUMN_NAME"));
                    }
                }
                // The column list includes order, so a column added in the wrong place fails even
                // if none is missing.
                assertEquals(table, name + ":" + String.join(",", columns));
                try (ResultSet rs = meta.getIndexInfo(conn.getCatalog(), conn.getSchema(), name, false, false)) {
                    while (rs.next()) {
                        // Lowercased to match INDEXES. Only names ending in _index count, so other
                        // indexes the database reports are ignored.
                        String index = rs.getString("INDEX_NAME").toLowerCase();
                        if (index.endsWith("_index")) {
                            indexes.add(index);
                        }
                    }
                }
            }
            assertEquals(INDEXES, indexes.toString());
        }
    }

    private static void execute(Connection db, String... sqls) throws SQLException {
        try (java.sql.Connection conn = db.createConnection(); Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
        }
    }

    /**
     * Connects to PostgreSQL directly with DriverManager, outside the code under test, to set up
     * and drop the test schema.
     */
    private static void pg(String... sqls) throws SQLException {
        try (java.sql.Connection conn = DriverManager.getConnection(PG_URL, PG_USER, PG_PASSWORD);
             Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
        }
    }

    private static class TestProcessor implements LogDBRecordProcessor {
        private boolean started;
        private boolean shutDown;

        public boolean isEnabled() {
            return true;
        }

        public void start() {
            started = true;
        }

        public void showdown(java.sql.Connection connection) {
            // Records whether a connection arrived, and then closes it.
            shutDown = connection != null;
            try {
                connection.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        public String driver() {
            return "org.postgresql.Driver";
        }

        public String url() {
            // Adds currentSchema with '&' if the URL already has a query, otherwise with '?'. For
            // example, ".../frlog" becomes ".../frlog?currentSchema=frrecordtest".
            return PG_URL + (PG_URL.contains("?") ? "&" : "?") + "currentSchema=frrecordtest";
        }

        public String username() {
            return PG_USER;
        }

        public String password() {
            return PG_PASSWORD;
        }

        public String originalCharset() {
            return null;
        }

        public String newCharset() {
            return null;
        }
    }
}
