package com.fr.data.core.db.tableObject;

/**
 * A column: its name, java.sql.Types type and size, and whether it may be null, is the primary key
 * and takes its value from an identity.
 */
public class Column {
    private final String name;
    private final int type;
    private final ColumnSize size;
    private final boolean nullable;
    private final boolean primaryKey;
    private final boolean autoIncrement;

    public Column(String name, int type, ColumnSize size) {
        this(name, type, size, true, false, false);
    }

    public Column(String name, int type, ColumnSize size, boolean nullable, boolean primaryKey, boolean autoIncrement) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
        this.autoIncrement = autoIncrement;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public ColumnSize getSize() {
        return size;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }
}
