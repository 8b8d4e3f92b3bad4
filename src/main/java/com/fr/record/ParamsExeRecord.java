package com.fr.record;

import java.sql.Types;

/**
 * A record of the parameters a template ran with, kept in FR_PHISTRECORD.
 */
public class ParamsExeRecord {

    /**
     * The columns of FR_PHISTRECORD that the record fills, with their java.sql.Types types.
     */
    public enum Columns {
        ID("ID", Types.INTEGER),
        TEMPLATEID("templateid", Types.VARCHAR),
        USERNAME("username", Types.VARCHAR),
        PGROUP("pgroup", Types.VARCHAR);

        private final String name;
        private final int type;

        Columns(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }
    }
}
