package com.fr.data.core.db.tableObject;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dml.Table;
import com.fr.log.FineLoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table and its columns, as initColumns lists them. Each change it makes is committed on its own.
 */
public abstract class AbstractTableObject {
    private final List<Column> columnList = new ArrayList<Column>();

    public AbstractTableObject() {
        initColumns();
    }

    public abstract Table getTable();

    public abstract void initColumns();

    protected void addColumn(String name, int type, ColumnSize size) {
        columnList.add(new Column(name, type, size));
    }

    protected void addColumn(String name, int type, ColumnSize size, boolean nullable, boolean primaryKey,
                             boolean autoIncrement) {
        columnList.add(new Column(name, type, size, nullable, primaryKey, autoIncrement));
    }

    /**
     * Creates the table with all its columns, unless it exists already.
     */
    public void createTable(Connection connection, Dialect dialect) throws SQLException {
        if (!findTable(connection, getTable())) {
            execute(connection, dialect.createTableSQL(getTable(), columnList));
        }
    }

    /**
     * Adds the columns that a table made by an older version lacks. A table whose columns never
     * changed has none to add.
     */
    public void addNewColumnCompatibleOld(Connection connection, Dialect dialect) {
    }

    protected boolean findColumnInTable(String columnName, Connection connection, Table table) {
        try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), connection.getSchema(),
                table.getName(), columnName)) {
            return rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the column to a table made before it. A table not made yet is left alone: it gets every
     * column when it is created. A failure is logged and rolled back, as PostgreSQL refuses any
     * further statement in a failed transaction.
     */
    protected void addColumnsToTable(Column column, Connection connection, Table table, Dialect dialect) {
        try {
            if (findTable(connection, table)) {
                execute(connection, dialect.addColumnSQL(table, column));
            }
        } catch (SQLException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            try {
                connection.rollback();
            } catch (SQLException e1) {
                // The failure itself is logged above.
            }
        }
    }

    private static boolean findTable(Connection connection, Table table) throws SQLException {
        try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(),
                table.getName(), null)) {
            return rs.next();
        }
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.execute();
        }
        connection.commit();
    }
}
