/*
 * Fetches scan pages lazily from the subclass, hands each element through getValue and sends
 * remove back to the subclass. hasNext drives the paging, next relies on it, and remove needs a
 * prior next.
 */
package com.fr.collections.cluster.redis;

import redis.clients.jedis.ScanResult;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the pages of a scan, from cursor 0 until the server answers cursor 0 again. remove() goes
 * to the server.
 */
public abstract class BaseIterator<E, R> implements Iterator<E> {
    private Iterator<R> page = Collections.emptyIterator();
    private long cursor = 0;
    private boolean lastPage = false;
    private R current;

    protected abstract ScanResult<R> iterator(long cursor);

    protected abstract E getValue(R entry);

    protected abstract void remove(R entry);

    @Override
    public boolean hasNext() {
        // Loops because a page may be empty while the cursor is not yet 0; a reply of cursor 0
        // marks the last page, so cursors 0, then 17, then 0 give two pages.
        while (!page.hasNext() && !lastPage) {
            ScanResult<R> result = iterator(cursor);
            cursor = Long.parseLong(result.getCursor());
            lastPage = cursor == 0;
            page = result.getResult().iterator();
        }
        return page.hasNext();
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        current = page.next();
        return getValue(current);
    }

    @Override
    public void remove() {
        if (current == null) {
            throw new IllegalStateException();
        }
        remove(current);
        current = null;
    }
}
