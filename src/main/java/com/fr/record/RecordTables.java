/*
 * Declares the record tables' names and columns as inner AbstractTableObject classes and registers
 * them in tableObjectList in initTableObjectList. Registration then opens a connection from
 * DBRecordXManager.getDB() and lets each table add columns that an existing table lacks.
 * generateIndexs builds CREATE INDEX statements through the connection's dialect and runs them one
 * by one, committing after each success and not logging an index that already exists. NTRECORD and
 * NTTRECORD hold column lists shared by several tables. NTTRECORD also overrides the column
 * upgrade to add sql, browser and memory.
 */
package com.fr.record;

import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.AbstractModuleTables;
import com.fr.data.core.db.tableObject.AbstractTableObject;
import com.fr.data.core.db.tableObject.Column;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecordTables extends AbstractModuleTables {
    /**
     * Holds the CREATE INDEX statements produced by initIndexList; generateIndexs reads them by
     * position.
     */
    private List<String> indexList = new ArrayList<String>();

    public RecordTables() {
    	super();
    }

    /**
     * The eight tables are registered first so that addNewColumnToTable, called last, sees all of
     * them in this order.
     */
    protected void initTableObjectList() {
        tableObjectList.add(new FR_EXECUTERECORD());
        tableObjectList.add(new FR_EXPORTRECORD());
        tableObjectList.add(new FR_PRINTRECORD());
        tableObjectList.add(new FR_ERRORRECORD());
        tableObjectList.add(new FR_SCHEDULERECORD());
        tableObjectList.add(new FR_FSRECORD());
        tableObjectList.add(new FR_SMSRECORD());
        tableObjectList.add(new FR_PHISTRECORD());
        
        addNewColumnToTable();
    }

    /**
     * 数据库表对象新加列
     */
    private void addNewColumnToTable() {
        Connection con = null;

        try {
            // Any failure to obtain the connection is caught below and logged, so registration
            // itself does not throw.
            con = DBRecordXManager.getDB().createConnection();
            con.setAutoCommit(false);
            Dialect dialect = DialectFactory.generateDialect(con);
            int size = tableObjectList.size();
            for (int i = 0; i < size; i++) {
            	// Tables whose getTable returns null are skipped; every inner class here returns a
            	// named table.
            	if (tableObjectList.get(i).getTable() == null) {
            		continue;
            	}
                tableObjectList.get(i).addNewColumnCompatibleOld(con, dialect);
            }
        } catch (Exception e) {
            // An exception stops the loop, so tables after the failing one are not upgraded in
            // this call.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            DBUtils.closeConnection(con);
        }
    }

    /**
     * The dialect comes from the live connection, so table and column names are quoted the way
     * that database expects. Six statements are built; fr_smsrecord and FR_PHISTRECORD get no
     * index.
     */
    protected void initIndexList(Connection conn) {
        Dialect dialect = DialectFactory.generateDialect(conn);
        // 建索引的表先写在这
        indexList.add(createNTRecordIndexSQL("fr_exerecord", dialect));
        indexList.add(createNTRecordIndexSQL("fr_exprecord", dialect));
        indexList.add(createNTRecordIndexSQL("fr_ptrecord", dialect));
        indexList.add(createErrIndexSQL(dialect));
        indexList.add(createScheduleIndexSQL(dialect));
        indexList.add(createFSIndexSQL(dialect));
    }

    /**
     * Each statement runs and commits on its own, so one failing index does not prevent the rest
     * from being created.
     */
    public void generateIndexs(Connection conn) {
        initIndexList(conn);
        PreparedStatement stmt = null;
        int size = indexList.size();

        for (int i = 0; i < size; i++) {
            try {
                String index = indexList.get(i);
                // Blank entries are skipped rather than sent to the database.
                if(StringUtils.isBlank(index)){
                    continue;
                }
                stmt = conn.prepareStatement(index);
                stmt.execute();
                conn.commit();
                FineLoggerFactory.getLogger().info("Index has been created successfully!");
                stmt.close();
            } catch (Throwable e) {
                // A failed rollback is ignored so the loop can still reach the next statement.
                try {
                    // PostgreSQL refuses every later statement until the failed one is rolled back.
                    conn.rollback();
                } catch (SQLException e1) {
                    //Do nothing
                }
                //索引已存在的情况
                if (e.getMessage().contains("already exists") ||
                        e.getMessage().contains("Duplicate key name")) {
                    //do nothing
                } else {
                    // Any other failure is logged as an error, and the loop continues with the
                    // next index.
                    FineLoggerFactory.getLogger().error("Index created failed!", e);
                }
                // Closes a statement that was prepared but failed while executing.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException e1) {
                    //Do nothing
                }
            }
        }
    };

    /**
     * Example: tableName "fr_exerecord" gives create index fr_exerecord_index on <table>(<logtime>
     * asc, <type> asc), where the dialect supplies the quoting of table and columns.
     */
    private String createNTRecordIndexSQL(String tableName, Dialect dialect) {
        StringBuffer stb = new StringBuffer("create index ");

        stb.append(tableName).append("_index on ");
        stb.append(dialect.table2SQL(new Table(tableName))).append("(");
        stb.append(dialect.column2SQL("logtime")).append(" asc, ");
        stb.append(dialect.column2SQL("type")).append(" asc)");

        return stb.toString();
    }

    /**
     * Same statement shape as createNTRecordIndexSQL with the table name fixed to fr_errrecord.
     */
    private String createErrIndexSQL(Dialect dialect) {
        StringBuffer stb = new StringBuffer("create index ");
        String tableName = "fr_errrecord";
        stb.append(tableName).append("_index on ");
        stb.append(dialect.table2SQL(new Table(tableName))).append("(");
        stb.append(dialect.column2SQL("logtime")).append(" asc, ");
        stb.append(dialect.column2SQL("type")).append(" asc)");

        return stb.toString();
    }

    /**
     * Same statement shape with the table name fixed to fr_schedulerecord.
     */
    private String createScheduleIndexSQL(Dialect dialect) {
        StringBuffer stb = new StringBuffer("create index ");
        String tableName = "fr_schedulerecord";
        stb.append(tableName).append("_index on ");
        stb.append(dialect.table2SQL(new Table(tableName))).append("(");
        stb.append(dialect.column2SQL("logtime")).append(" asc, ");
        stb.append(dialect.column2SQL("type")).append(" asc)");

        return stb.toString();
    }

    /**
     * Differs from the other builders by indexing username after logtime instead of type.
     */
    private String createFSIndexSQL(Dialect dialect) {
        StringBuffer stb = new StringBuffer("create index ");
        String tableName = "fr_fsrecord";
        stb.append(tableName).append("_index on ");
        stb.append(dialect.table2SQL(new Table(tableName))).append("(");
        stb.append(dialect.column2SQL("logtime")).append(" asc, ");
        stb.append(dialect.column2SQL("username")).append(" asc)");

        return stb.toString();
    }

    /*
     * 抽象类
     * 记录表的公共列定义，供结构相同的记录表共用
     */
    private abstract class NTRECORD extends AbstractTableObject {

        /**
         * Eight columns, including the logtime and type pair that createNTRecordIndexSQL indexes.
         * FR_PRINTRECORD is the only subclass here.
         */
        public void initColumns() {
            addColumn("ID", java.sql.Types.INTEGER, new ColumnSize(20),false,true,true);
            addColumn("tname", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("type", java.sql.Types.TINYINT, new ColumnSize(4));
            addColumn("param", java.sql.Types.VARCHAR, new ColumnSize(2047));
            addColumn("ip", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("username", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("userrole", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("logtime", java.sql.Types.TIMESTAMP, new ColumnSize());
        }


    }

    private abstract class NTTRECORD extends AbstractTableObject {

        /**
         * Extends the NTRECORD list with time, sql, browser and memory; used by the export and
         * execution tables.
         */
        public void initColumns() {
            addColumn("ID", java.sql.Types.INTEGER, new ColumnSize(20),false,true,true);
            addColumn("tname", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("type", java.sql.Types.TINYINT, new ColumnSize(4));
            addColumn("param", java.sql.Types.VARCHAR, new ColumnSize(2047));
            addColumn("ip", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("username", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("userrole", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("time", java.sql.Types.INTEGER, new ColumnSize(20));
            addColumn("logtime", java.sql.Types.TIMESTAMP, new ColumnSize());
            addColumn("sql", java.sql.Types.LONGVARCHAR, new ColumnSize(10240));
            addColumn("browser", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("memory", java.sql.Types.NUMERIC, new ColumnSize(10));
        }

        /**
         * Checks sql, browser and memory one at a time with findColumnInTable and adds each
         * missing one with the same type and size as initColumns. A table created with the shorter
         * column list therefore ends up matching a new one.
         */
        public void addNewColumnCompatibleOld(Connection connection, Dialect dialect) {
            Table t = getTable();

            if (t != null  && !findColumnInTable("sql", connection, t)){
                addColumnsToTable(new Column("sql", java.sql.Types.LONGVARCHAR, new ColumnSize(10240)),connection,t,dialect);
            }
            if (t != null  && !findColumnInTable("browser", connection, t)){
                addColumnsToTable(new Column("browser", java.sql.Types.VARCHAR, new ColumnSize(255)),connection,t,dialect);
            }
            if (t != null  && !findColumnInTable("memory", connection, t)){
                addColumnsToTable(new Column("memory", java.sql.Types.NUMERIC, new ColumnSize(10)),connection,t,dialect);
            }
        }

    }

    //Exported Record
    private class FR_EXPORTRECORD extends NTTRECORD {

        private FR_EXPORTRECORD() {
            super();
        }

        /**
         * The name must match "fr_exprecord" in initIndexList, or the index is built for a
         * different table.
         */
        public Table getTable() {
            return new Table("fr_exprecord");
        }
    }

    //Printer Record
    private class FR_PRINTRECORD extends NTRECORD {


        private FR_PRINTRECORD() {
            super();
        }

        public Table getTable() {

            // Matches the "fr_ptrecord" name passed to createNTRecordIndexSQL.
            return new Table("fr_ptrecord");
        }
    }

    //Execute Record
    private class FR_EXECUTERECORD extends NTTRECORD {


        private FR_EXECUTERECORD() {
            super();
        }

        public Table getTable() {
            // Matches the "fr_exerecord" name passed to createNTRecordIndexSQL.
            return new Table("fr_exerecord");
        }
    }

    private class FR_ERRORRECORD extends AbstractTableObject {

        public Table getTable() {
            return new Table("fr_errrecord");
        }

        /**
         * trace is LONGVARCHAR with a default ColumnSize, while msg is limited to 1023.
         */
        public void initColumns() {
            addColumn("ID", java.sql.Types.INTEGER, new ColumnSize(20),false,true,true);
            addColumn("tname", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("sinfo", java.sql.Types.VARCHAR, new ColumnSize(2047));
            addColumn("type", java.sql.Types.TINYINT, new ColumnSize(4));
            addColumn("msg", java.sql.Types.VARCHAR, new ColumnSize(1023));
            addColumn("trace", java.sql.Types.LONGVARCHAR, new ColumnSize());
            addColumn("logtime", java.sql.Types.TIMESTAMP, new ColumnSize());
        }
    }

    /**
     * Has the same columns as FR_ERRORRECORD plus a final detailmsg column.
     */
    private class FR_SCHEDULERECORD extends AbstractTableObject {

        public Table getTable() {
            return new Table("fr_schedulerecord");
        }

        public void initColumns() {
            addColumn("ID", java.sql.Types.INTEGER, new ColumnSize(20),false,true,true);
            addColumn("tname", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("sinfo", java.sql.Types.VARCHAR, new ColumnSize(2047));
            addColumn("type", java.sql.Types.TINYINT, new ColumnSize(4));
            addColumn("msg", java.sql.Types.VARCHAR, new ColumnSize(1023));
            addColumn("trace", java.sql.Types.LONGVARCHAR, new ColumnSize());
            addColumn("logtime", java.sql.Types.TIMESTAMP, new ColumnSize());
            addColumn("detailmsg", java.sql.Types.VARCHAR, new ColumnSize(1023));
        }
    }

    private class FR_FSRECORD extends AbstractTableObject {

        public Table getTable() {
            return new Table("fr_fsrecord");
        }

        /**
         * username and userrole are 1024 wide here against 255 in the shared lists;
         * createFSIndexSQL indexes logtime and username.
         */
        public void initColumns() {
            addColumn("ID", java.sql.Types.INTEGER, new ColumnSize(20),false,true,true);
            addColumn("username", java.sql.Types.VARCHAR, new ColumnSize(1024));
            addColumn("userrole", java.sql.Types.VARCHAR, new ColumnSize(1024));
            addColumn("ip", java.sql.Types.VARCHAR, new ColumnSize(255));
            addColumn("logtime", java.sql.Types.TIMESTAMP, new ColumnSize());
        }

    }

    private class FR_SMSRECORD extends AbstractTableObject {

        public Table getTable() {
            return new Table("fr_smsrecord");
        }

        public void initColumns() {
            // mobile allows 11 characters and result is BOOLEAN.
            addColumn("ID", java.sql.Types.INTEGER, new ColumnSize(20),false,true,true);
            addColumn("receiver", java.sql.Types.VARCHAR, new ColumnSize(1024));
            addColumn("mobile", java.sql.Types.VARCHAR, new ColumnSize(11));
            addColumn("content", java.sql.Types.VARCHAR, new ColumnSize(2047));
            addColumn("logtime", java.sql.Types.TIMESTAMP, new ColumnSize());
            addColumn("result", java.sql.Types.BOOLEAN, new ColumnSize(1));
            addColumn("detail", java.sql.Types.VARCHAR, new ColumnSize(2047));
        }

    }
    
    /**
     * The name is upper case, unlike the other tables. Column names and types come from
     * ParamsExeRecord.Columns, so they follow that definition.
     */
    private class FR_PHISTRECORD extends AbstractTableObject {

        public Table getTable() {
            return new Table("FR_PHISTRECORD");
        }

        public void initColumns() {
            addColumn(ParamsExeRecord.Columns.ID.getName(), ParamsExeRecord.Columns.ID.getType(), new ColumnSize(20),false,true,true);
            addColumn(ParamsExeRecord.Columns.TEMPLATEID.getName(), ParamsExeRecord.Columns.TEMPLATEID.getType(), new ColumnSize(255));
            addColumn(ParamsExeRecord.Columns.USERNAME.getName(), ParamsExeRecord.Columns.USERNAME.getType(), new ColumnSize(255));
            // 4000 * 2 gives a declared size of 8000.
            addColumn(ParamsExeRecord.Columns.PGROUP.getName(), ParamsExeRecord.Columns.PGROUP.getType(), new ColumnSize(4000 * 2));
            addColumn("logtime", java.sql.Types.TIMESTAMP, new ColumnSize());
        }

    }
}
