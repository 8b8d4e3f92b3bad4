package com.fr.data.pool;

/**
 * The pool settings of a database connection: connections made at start, the most open at once,
 * and how long a caller waits for a free one (milliseconds, -1 for no limit).
 */
public class DBCPConnectionPoolAttr {
    private int initialSize = 0;
    private int maxActive = 8;
    private long maxWait = -1;

    public int getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(int initialSize) {
        this.initialSize = initialSize;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }
}
