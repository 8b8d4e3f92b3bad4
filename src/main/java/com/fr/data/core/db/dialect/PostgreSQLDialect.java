package com.fr.data.core.db.dialect;

import com.fr.data.core.db.tableObject.ColumnSize;

import java.sql.Types;

/**
 * PostgreSQL has no TINYINT and keeps long text in TEXT, which takes no size.
 */
public class PostgreSQLDialect extends Dialect {

    @Override
    protected String columnType(int type, ColumnSize size) {
        switch (type) {
            case Types.TINYINT:
                return "SMALLINT";
            case Types.LONGVARCHAR:
                return "TEXT";
            default:
                return standardType(type, size);
        }
    }
}
