package com.fr.data.core.db.dml;

/**
 * A table by name, spelled as the database stores it.
 */
public class Table {
    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
