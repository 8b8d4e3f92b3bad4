package com.fr.data.core.db.tableObject;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a module. The list is filled when the object is made.
 */
public abstract class AbstractModuleTables {
    protected List<AbstractTableObject> tableObjectList = new ArrayList<AbstractTableObject>();

    public AbstractModuleTables() {
        initTableObjectList();
    }

    protected abstract void initTableObjectList();

    /**
     * Creates each table of the list that does not exist yet.
     */
    public void createTables(Connection connection) throws SQLException {
        Dialect dialect = DialectFactory.generateDialect(connection);
        for (AbstractTableObject tableObject : tableObjectList) {
            tableObject.createTable(connection, dialect);
        }
    }
}
