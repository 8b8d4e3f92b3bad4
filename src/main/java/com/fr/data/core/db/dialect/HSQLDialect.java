package com.fr.data.core.db.dialect;

import com.fr.data.core.db.tableObject.ColumnSize;

/**
 * HSQLDB takes the standard type names, LONGVARCHAR and TINYINT included.
 */
public class HSQLDialect extends Dialect {

    @Override
    protected String columnType(int type, ColumnSize size) {
        return standardType(type, size);
    }
}
