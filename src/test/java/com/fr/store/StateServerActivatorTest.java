package com.fr.store;

import com.fr.collections.cluster.redis.RedisCacheMap;
import com.fr.collections.standalone.map.StandaloneCacheMap;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.store.impl.redis.RedisLock;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import com.fr.transaction.ValidateProxy;
import com.fr.workspace.WorkContext;
import com.fr.workspace.Workspace;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StateServerActivatorTest {
    private static final int REDIS_PORT = Integer.getInteger("redis.port", 6379);
    private static final String KEY = "StateServerActivatorTest.key";

    private final StateServerActivator activator = new StateServerActivator();
    private final Workspace workspace = WorkContext.getCurrent();
    private final String type = StateServerConfig.getInstance().getType();
    private final boolean shareMode = StateServerConfig.getInstance().isShareMode();
    private final int port = RedisConfig.getInstance().getPort();

    @Before
    public void setUp() {
        activator.start();
    }

    @After
    public void tearDown() {
        // Settings go back while started, so the stores their listener makes are let go by stop.
        WorkContext.switchTo(workspace);
        StateServerConfig.getInstance().setType(type);
        StateServerConfig.getInstance().setShareMode(shareMode);
        RedisConfig.getInstance().setPort(port);
        activator.stop();
        assertNull(StateHubManager.getLock());
        assertNull(StateHubManager.getStorage());
    }

    /**
     * Share mode switched on while started moves the store and the lock to Redis.
     */
    @Test
    public void shareModeMovesStateToRedis() {
        StateServerConfig.getInstance().setShareMode(false);
        assertTrue(StateHubManager.getLock() instanceof ReentrantLock);
        assertTrue(StateHubManager.getStorage() instanceof StandaloneCacheMap);

        RedisConfig.getInstance().setPort(REDIS_PORT);
        StateServerConfig.getInstance().setShareMode(true);
        assertTrue(StateHubManager.getStorage() instanceof RedisCacheMap);
        StateHubManager.getStorage().put(KEY, "kept");
        try (Jedis jedis = new Jedis("127.0.0.1", REDIS_PORT)) {
            // A store made anew after a switch away and back reads what the first one put.
            StateServerConfig.getInstance().setShareMode(false);
            assertNull(StateHubManager.getStorage().get(KEY));
            StateServerConfig.getInstance().setShareMode(true);
            assertEquals("kept", StateHubManager.getStorage().get(KEY));

            Lock lock = StateHubManager.getLock();
            assertTrue(lock instanceof RedisLock);
            assertTrue(lock.tryLock());
            try {
                assertTrue(jedis.exists("fine_state_lock"));
            } finally {
                lock.unlock();
            }
            assertFalse(jedis.exists("fine_state_lock"));
        } finally {
            StateHubManager.getStorage().remove(KEY);
        }
    }

    /**
     * A workspace that is not local keeps state in this process whatever the share mode.
     */
    @Test
    public void nonLocalWorkspaceIsStandAlone() {
        RedisConfig.getInstance().setPort(REDIS_PORT);
        WorkContext.switchTo(() -> false);
        StateServerConfig.getInstance().setShareMode(true);
        assertTrue(StateHubManager.getLock() instanceof ReentrantLock);
        assertTrue(StateHubManager.getStorage() instanceof StandaloneCacheMap);
    }

    /**
     * Each listener fires for its own settings class only, not a subclass or another class; a pool
     * refreshed with a server type that is no Redis type gives no resource.
     */
    @Test
    public void listenersMatchTheirClassExactly() {
        Object storage = StateHubManager.getStorage();
        ValidateProxy.getInstance().getValidateManager().fireChange(SubConfig.class);
        ValidateProxy.getInstance().getValidateManager().fireChange(RedisConfig.class);
        assertSame(storage, StateHubManager.getStorage());

        RedisConfig.getInstance().setPort(REDIS_PORT);
        // The pool is rebuilt on a Redis settings change, not on a state server one.
        StateServerConfig.getInstance().setType("none");
        FineJedisPool.getPool().getResource().close();
        RedisConfig.getInstance().setPort(REDIS_PORT);
        try {
            FineJedisPool.getPool().getResource();
            fail("a pool of no Redis type gave a resource");
        } catch (IllegalStateException expected) {
            // the pool has no backend
        }
    }

    static class SubConfig extends StateServerConfig {
    }
}
