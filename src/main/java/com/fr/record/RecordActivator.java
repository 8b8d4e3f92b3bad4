package com.fr.record;

import com.fr.module.Activator;

/**
 * The record module: while it runs, the record database is available and holds the record tables
 * and their indexes.
 */
public class RecordActivator extends Activator {

    @Override
    public void start() {
        DBRecordXDBManager.setEnvAvailable(true);
        DBRecordXManager.createRecordTables();
    }

    @Override
    public void stop() {
        DBRecordXDBManager.setEnvAvailable(false);
    }
}
