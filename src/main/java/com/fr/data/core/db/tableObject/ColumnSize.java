package com.fr.data.core.db.tableObject;

/**
 * The length or precision of a column; 0 when the type takes none.
 */
public class ColumnSize {
    private final int size;

    public ColumnSize() {
        this(0);
    }

    public ColumnSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
