package com.fr.collections.standalone.map;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StandaloneCacheMapTest {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final StandaloneCacheMap<String, String> map = new StandaloneCacheMap<String, String>("test", executor);

    @After
    public void tearDown() {
        map.destroy();
        executor.shutdownNow();
    }

    @Test
    public void entriesLiveUntilTheirDeadline() throws Exception {
        map.put("ttl", "a", 200, TimeUnit.MILLISECONDS);
        map.put("idle", "b", 0, null, 200, TimeUnit.MILLISECONDS);
        map.put("plain", "c");
        assertEquals("a", map.get("ttl"));
        assertEquals("b", map.get("idle"));
        long remain = map.remainTimeToLive("ttl");
        assertTrue(remain > 0 && remain <= 200);
        assertEquals(-1L, map.remainTimeToLive("plain"));
        assertEquals(-2L, map.remainTimeToLive("absent"));
        Thread.sleep(300);
        assertNull(map.get("ttl"));
        assertNull(map.get("idle"));
        assertFalse(map.containsKey("ttl"));
        assertEquals("c", map.get("plain"));
    }

    @Test
    public void readSlidesIdleDeadline() throws Exception {
        map.put("k", "v", 0, TimeUnit.MILLISECONDS, 300, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            assertEquals("v", map.get("k"));
        }
        Thread.sleep(400);
        assertNull(map.get("k"));
    }

    @Test
    public void plainPutDropsDeadlinesAndPutAllWithoutTtlKeepsThem() throws Exception {
        map.put("dropped", "v", 100);
        map.put("dropped", "w");
        map.put("kept", "v", 100);
        map.putAll(Collections.singletonMap("kept", "w"), 0);
        Thread.sleep(200);
        assertEquals("w", map.get("dropped"));
        assertNull(map.get("kept"));
        assertNull(map.remove("kept"));
    }

    @Test
    public void viewsSkipExpiredEntries() throws Exception {
        map.put("live", "v");
        map.put("gone", "x", 100);
        Thread.sleep(200);
        assertEquals(Collections.singletonList("live"), new ArrayList<String>(map.keySet()));
        assertEquals(Collections.singletonList("v"), new ArrayList<String>(map.values()));
        assertEquals(1, new ArrayList<Object>(map.entrySet()).size());
        assertFalse(map.containsValue("x"));
    }

    @Test
    public void putIfAbsentWithoutLimitsKeepsHeldValue() {
        map.put("held", "H");
        assertEquals("H", map.putIfAbsent("held", "H3", 0, TimeUnit.SECONDS));
        assertEquals("H", map.get("held"));
        assertNull(map.putIfAbsent("missing", "M", 0, TimeUnit.SECONDS));
        assertEquals("M", map.get("missing"));
    }

    @Test
    public void parametersAreChecked() {
        expect(IllegalArgumentException.class, () -> map.put("k", "v", -1, TimeUnit.SECONDS));
        expect(IllegalArgumentException.class, () -> map.put("k", "v", 0, null, -1, null));
        expect(NullPointerException.class, () -> map.put("k", "v", 1, null));
        expect(NullPointerException.class, () -> map.put("k", "v", 0, null, 1, null));
        expect(NullPointerException.class, () -> map.put(null, "v"));
        expect(NullPointerException.class, () -> map.put("k", null, 1));
        expect(IllegalArgumentException.class, () -> map.putAll(Collections.singletonMap("k", "v"), -1));
    }

    private static void expect(Class<? extends Exception> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }
}
