/*
 * Checks how StandaloneCacheMap expires entries, using a per-entry time-to-live, an idle limit
 * that each read pushes back, or both. Each test puts entries, sleeps past or within their limits,
 * and then reads them through get, containsKey, the collection views or the conditional writes.
 * The map is built on a single-thread scheduler that the test class owns, so destroying the map
 * must leave that scheduler alone. Argument checks and the -1/-2 answers of remainTimeToLive are
 * pinned down as well.
 */
package com.fr.collections.standalone.map;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StandaloneCacheMapTest {
    /**
     * Owned by the test rather than the map, so the map's destroy is expected to leave it running
     * and tearDown shuts it down itself.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final StandaloneCacheMap<String, String> map = new StandaloneCacheMap<String, String>("test", executor);

    @After
    public void tearDown() {
        // The map is destroyed before its executor stops. destroyShutsDownOnlyTheMapsOwnExecutor
        // calls destroy a second time, so a repeated destroy must not fail here.
        map.destroy();
        executor.shutdownNow();
    }

    @Test
    public void entriesLiveUntilTheirDeadline() throws Exception {
        map.put("ttl", "a", 200, TimeUnit.MILLISECONDS);
        // The argument order is ttl, ttl unit, idle, idle unit. A zero ttl with a null unit is
        // accepted, while parametersAreChecked shows that a null unit with a non-zero amount
        // throws NullPointerException.
        map.put("idle", "b", 0, null, 200, TimeUnit.MILLISECONDS);
        map.put("plain", "c");
        assertEquals("a", map.get("ttl"));
        assertEquals("b", map.get("idle"));
        // Only the ttl entry has a countdown. It was just set at 200 ms, so it must read within
        // (0, 200].
        long remain = map.remainTimeToLive("ttl");
        assertTrue(remain > 0 && remain <= 200);
        // -1 marks a live key with no ttl, and -2 marks a key that is not in the map.
        assertEquals(-1L, map.remainTimeToLive("plain"));
        assertEquals(-2L, map.remainTimeToLive("absent"));
        // 300 ms outlasts both 200 ms limits, while "plain" has no limit and survives.
        Thread.sleep(300);
        assertNull(map.get("ttl"));
        assertNull(map.get("idle"));
        assertFalse(map.containsKey("ttl"));
        assertEquals("c", map.get("plain"));
    }

    @Test
    public void readSlidesIdleDeadline() throws Exception {
        // The idle limit is 300 ms and reads come every 150 ms. Each get resets the limit, so
        // after 600 ms the entry is still present, although it would have lapsed at 300 ms without
        // the reads.
        map.put("k", "v", 0, TimeUnit.MILLISECONDS, 300, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            assertEquals("v", map.get("k"));
        }
        // With no reads for 400 ms, which is more than the 300 ms idle limit, the entry is gone.
        Thread.sleep(400);
        assertNull(map.get("k"));
    }

    @Test
    public void laterPutsDropEarlierDeadlines() throws Exception {
        // Each key below gets a 100 ms limit and is then rewritten without it (or, for
        // "idle"/"idleAll", with a 10 s ttl). After the 200 ms sleep every one must still read
        // "w", so each rewrite replaced the earlier deadline.
        map.put("dropped", "v", 100);
        map.put("dropped", "w");
        map.put("putAll", "v", 100);
        map.putAll(Collections.singletonMap("putAll", "w"), 0);
        map.put("removed", "v", 100);
        // A remove followed by putIfAbsent gives a fresh entry, so the old 100 ms ttl must not
        // carry over.
        map.remove("removed");
        map.putIfAbsent("removed", "w");
        map.put("idle", "v", 0, null, 100, TimeUnit.MILLISECONDS);
        map.put("idle", "w", 10, TimeUnit.SECONDS);
        map.put("idleAll", "v", 0, null, 100, TimeUnit.MILLISECONDS);
        map.putAll(Collections.singletonMap("idleAll", "w"), 10, TimeUnit.SECONDS);
        map.put("idleOnly", "v", 0, null, 10, TimeUnit.SECONDS);
        // An idle limit alone is not a ttl, so remainTimeToLive still reports -1.
        assertEquals(-1L, map.remainTimeToLive("idleOnly"));
        Thread.sleep(200);
        for (String key : new String[]{"dropped", "putAll", "removed", "idle", "idleAll"}) {
            assertEquals(key, "w", map.get(key));
        }
    }

    @Test
    public void expiredValueReadsAsAbsentToWrites() throws Exception {
        map.put("a", "old", 100);
        map.put("b", "old", 100);
        map.put("c", "old", 0, null, 100, TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        // An expired value that has not yet been evicted counts as absent to putIfAbsent, so the
        // call returns null and the new value is stored.
        assertNull(map.putIfAbsent("a", "new"));
        assertEquals("new", map.get("a"));
        assertNull(map.putIfAbsent("b", "new", 10, TimeUnit.SECONDS));
        // replace compares against a live value only. An expired "old" does not match, so nothing
        // is written and the key stays absent.
        assertFalse(map.replace("c", "old", "new"));
        assertNull(map.get("c"));
    }

    @Test
    public void destroyShutsDownOnlyTheMapsOwnExecutor() throws Exception {
        // Built without an executor, so the map makes and owns one. The reflective read of the
        // private field checks that destroy shut that one down.
        StandaloneCacheMap<String, String> own = new StandaloneCacheMap<String, String>("own");
        Field field = StandaloneCacheMap.class.getDeclaredField("executorService");
        field.setAccessible(true);
        own.destroy();
        assertTrue(((ExecutorService) field.get(own)).isShutdown());
        map.destroy();
        assertFalse(executor.isShutdown());
    }

    @Test
    public void viewsSkipExpiredEntries() throws Exception {
        map.put("live", "v");
        map.put("gone", "x", 100);
        Thread.sleep(200);
        // The views are fetched once, before the loop, and reused on both passes, so the skipping
        // of expired entries happens each time a view is iterated, not only when the view is
        // created.
        Set<String> keys = map.keySet();
        Collection<String> values = map.values();
        Set<Map.Entry<String, String>> entries = map.entrySet();
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(Collections.singletonList("live"), new ArrayList<String>(keys));
            assertEquals(Collections.singletonList("v"), new ArrayList<String>(values));
            assertEquals(1, new ArrayList<Object>(entries).size());
        }
        // containsValue also ignores a value whose entry has expired.
        assertFalse(map.containsValue("x"));
    }

    @Test
    public void putIfAbsentWithoutLimitsKeepsHeldValue() {
        map.put("held", "H");
        // A zero limit on putIfAbsent does not overwrite a live value. The call returns the held
        // "H" and the map keeps it.
        assertEquals("H", map.putIfAbsent("held", "H3", 0, TimeUnit.SECONDS));
        assertEquals("H", map.get("held"));
        assertNull(map.putIfAbsent("missing", "M", 0, TimeUnit.SECONDS));
        assertEquals("M", map.get("missing"));
    }

    @Test
    public void parametersAreChecked() {
        // Negative limits throw IllegalArgumentException, null units with non-zero amounts throw
        // NullPointerException, and null keys or values throw NullPointerException. The same
        // negative check applies to putAll.
        expect(IllegalArgumentException.class, () -> map.put("k", "v", -1, TimeUnit.SECONDS));
        expect(IllegalArgumentException.class, () -> map.put("k", "v", 0, null, -1, null));
        expect(NullPointerException.class, () -> map.put("k", "v", 1, null));
        expect(NullPointerException.class, () -> map.put("k", "v", 0, null, 1, null));
        expect(NullPointerException.class, () -> map.put(null, "v"));
        expect(NullPointerException.class, () -> map.put("k", null, 1));
        expect(IllegalArgumentException.class, () -> map.putAll(Collections.singletonMap("k", "v"), -1));
    }

    /**
     * The thrown class must match exactly, so a subclass of the expected type fails. The
     * AssertionError from fail is an Error, not an Exception, so it escapes the catch and fails
     * the test.
     */
    private static void expect(Class<? extends Exception> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }
}
