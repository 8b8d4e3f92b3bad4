/*
 * Supplies the connection that log records are written to. An enabled LogDBRecordProcessor plugin
 * provides an external database, and otherwise a default database is built lazily from
 * DBRecordConfiguration. getDB prefers the plugin connection and falls back to getDefault, which
 * works only in a local workspace once setEnvAvailable(true) has been called. extraEnableChanged
 * and reloadDB swap connections between DBRecordXManager.dbWillRefresh and dbRefreshed. Every
 * non-private method is synchronized on the class, so a swap and a lookup cannot interleave.
 */
package com.fr.record;

import com.fr.data.impl.Connection;
import com.fr.data.impl.ConnectionFactory;
import com.fr.data.pool.DBCPConnectionPoolAttr;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.injectable.PluginModule;
import com.fr.record.configuration.DBRecordConfiguration;
import com.fr.stable.db.option.DBOption;
import com.fr.stable.fun.LogDBRecordProcessor;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.workspace.WorkContext;

class DBRecordXDBManager {
    /**
     * Built on first fallback by getDefault and cleared by reloadDB. While null, the next fallback
     * builds a new one from the current configuration.
     */
    private static volatile Connection defaultDB = null;
    /**
     * Set only by reInitExtra when the plugin reports itself enabled. While non-null it takes
     * precedence over defaultDB.
     */
    private static volatile Connection extraDB = null;
    /**
     * Kept so that shutDownExtra notifies the same processor that opened extraDB.
     */
    private static volatile LogDBRecordProcessor extraProcessor = null;
    /**
     * Starts false, so getDefault throws until setEnvAvailable(true) has been called.
     */
    private static volatile boolean envAvailable = false;
    
    static {
    	// Runs once at class load. With no manager, no processor or a disabled one, extraDB stays
    	// null and getDB uses the default database.
    	reInitExtra();
    }
    
    /**
     * The old external pool is shut down before reInitExtra runs. If the plugin is now disabled,
     * extraDB stays null and later getDB calls fall back to the default database.
     */
    static synchronized void extraEnableChanged() {
    	DBRecordXManager.dbWillRefresh();
    	
    	shutDownExtra();
        
        reInitExtra();
        
        DBRecordXManager.dbRefreshed();
    }
    
    /**
     * getDefault is not synchronized itself; it relies on this method's lock while it lazily
     * creates defaultDB.
     */
    static synchronized Connection getDB() {
    	if(extraDB == null) {
    		return getDefault();
    	} else {
    		return extraDB;
    	}
    }
    
    static synchronized void setEnvAvailable(boolean isAvailable) {
        envAvailable = isAvailable;
    }

    /**
     * Only the default database is dropped. If extraDB is set, getDB keeps returning it and the
     * rebuilt default is created only on a later fallback.
     */
    static synchronized void reloadDB() {
        DBRecordXManager.dbWillRefresh();
        
        shutDownDefault();
        
        DBRecordXManager.dbRefreshed();
    }
    
    /**
     * Both checks throw before any connection is created: UnsupportedOperationException in a
     * remote workspace, RuntimeException before the environment is marked ready.
     */
    private static Connection getDefault() {
        if (!WorkContext.getCurrent().isLocal()) {
            throw new UnsupportedOperationException("Do not get hsql in remote env.");
        }
        
        if (!envAvailable) {
            throw new RuntimeException("Cannot create database before env prepared");
        }
        
        if (defaultDB == null) {
            defaultDB = createDefaultDB();
        }
        
        return defaultDB;
    }
    
    /**
     * The pool opens with 1 connection, allows at most 5 active and has a wait limit of 5000. Any
     * failure, including reading the configuration, is rethrown wrapped in an unchecked
     * RuntimeException.
     */
    private static Connection createDefaultDB() {
	    try {
	        DBOption dbOption = DBRecordConfiguration.getInstance().readConfiguration();
	
	        DBCPConnectionPoolAttr attr = new DBCPConnectionPoolAttr();
	        attr.setInitialSize(1);
	        attr.setMaxActive(5);
	        attr.setMaxWait(5000);
	        return ConnectionFactory.createDatabase(dbOption.getDriverClass(), dbOption.getUrl(),
	                dbOption.getUsername(), dbOption.getPassword(), attr);
	    } catch (Exception exp) {
	       throw new RuntimeException(exp);
	    }
    }
   
    /**
     * The processor is started before its connection is built. extraProcessor is assigned only
     * after getLogDBConnection returns, so an exception there leaves extraDB and extraProcessor
     * unchanged.
     */
    private static synchronized void reInitExtra() {
    	ExtraClassManagerProvider manager = (ExtraClassManagerProvider) PluginModule.getAgent(
    			PluginModule.ExtraCore);
    	if(manager != null) {
    		LogDBRecordProcessor logdbRecordProcessor = (LogDBRecordProcessor) manager.getSingle(
    				"LogDBRecordProcessor");
			if(logdbRecordProcessor != null && logdbRecordProcessor.isEnabled()) {
        		logdbRecordProcessor.start();
        		extraDB = getLogDBConnection(logdbRecordProcessor);
        		extraProcessor = logdbRecordProcessor;
			}
    	}
    }

	/**
	 * Uses the same pool limits as the default database and copies the processor's original and
	 * new charset names onto the connection.
	 */
	private static Connection getLogDBConnection(LogDBRecordProcessor processor) {
		DBCPConnectionPoolAttr attr = new DBCPConnectionPoolAttr();
        attr.setInitialSize(1);
        attr.setMaxActive(5);
        attr.setMaxWait(5000);
		Connection connection = ConnectionFactory.createDatabase(processor.driver(), processor.url(), processor.username(), processor.password(), attr);
		connection.setOriginalCharsetName(processor.originalCharset());
		connection.setNewCharsetName(processor.newCharset());
		return connection;
	}
	
    private static synchronized void shutDownExtra() {
    	if (extraDB != null) {
            try {
            	// A connection from the old pool is handed to the plugin so it can close its own
            	// resources; when the plugin is not told, it is closed here.
            	java.sql.Connection conn = extraDB.createConnection();
        		//通知插件关闭原来的外接数据库。
        		// The plugin that opened extraDB is told, not one looked up again: a removed plugin is
        		// no longer in the manager.
        		if(extraProcessor != null && extraProcessor.isEnabled()) {
        			extraProcessor.showdown(conn);
        		} else {
        			conn.close();
        		}
            } catch (Throwable e) {
            	// The error is logged, not rethrown. The finally block clears extraDB even on
            	// failure, so reInitExtra can still open a new connection.
            	FineLoggerFactory.getLogger().error("shutdown logdb failed" + e.getMessage());
            } finally {
                extraDB = null;
            }
    	}
    }
    
    /**
     * Only the reference is cleared; the next getDefault call builds a new database.
     */
    private static void shutDownDefault() {
        defaultDB = null;
    }
  
    
}
