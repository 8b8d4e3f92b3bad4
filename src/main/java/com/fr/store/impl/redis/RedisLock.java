/*
 * Implements Lock over one Redis key named at construction, with a token made of this instance's
 * random UUID and the calling thread's id and a 30-second lease; the blocking forms poll tryLock
 * every 10 ms, and unlock hands the key and token to a stored server script.
 */
package com.fr.store.impl.redis;

import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.RedisObject;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import redis.clients.jedis.params.SetParams;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A lock held in Redis: the key is set only if absent, with this holder's token and a lease, and
 * deleted on unlock only while it still holds that token.
 */
public class RedisLock extends RedisObject implements Lock {
    private static final long LEASE_MILLIS = 30000L;
    private static final long RETRY_MILLIS = 10L;

    private final String holderId = UUID.randomUUID().toString();

    public RedisLock(String name, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        super(name, collectionsClient, pool);
    }

    /**
     * Binding the token to both this object and the thread means another thread sharing this
     * RedisLock presents a different token.
     */
    private byte[] token() {
        return encodeString(holderId + ":" + Thread.currentThread().getId());
    }

    @Override
    public boolean tryLock() {
        // With NX and PX the server answers "OK" only when it created the key, so a key still held
        // by anyone yields false.
        return "OK".equals(set(nameBytes, token(), SetParams.setParams().nx().px(LEASE_MILLIS)));
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        // A zero or negative time still makes one attempt before the deadline check returns false.
        long deadline = System.currentTimeMillis() + unit.toMillis(time);
        while (!tryLock()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(RETRY_MILLIS);
        }
        return true;
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        // Unlike lock(), an interrupt during the wait ends it by throwing.
        while (!tryLock()) {
            Thread.sleep(RETRY_MILLIS);
        }
    }

    @Override
    public void lock() {
        boolean interrupted = false;
        while (!tryLock()) {
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // The interrupt is kept for the caller once the lock is held, not while waiting for it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void unlock() {
        // Without the success marker, for example once the lease has run out and the key is gone
        // or taken, this throws.
        if (!RET_SUCCESS_OBJ.equals(eval(encodeString(getScriptById("lockUnlock")), 1, nameBytes, token()))) {
            throw new IllegalMonitorStateException("Lock " + name + " is not held by this thread");
        }
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("Redis lock has no conditions");
    }
}
