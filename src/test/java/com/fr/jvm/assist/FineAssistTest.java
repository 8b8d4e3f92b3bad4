/*
 * Checks the native helper FineAssist: a forced collection must report 0, announce itself through
 * ForceGCEvent listeners in order, and actually clear a weakly held object. The private
 * findAgentPath is reached by reflection. It must copy the bundled library out to a readable file
 * and return null for agents that are not bundled.
 */
package com.fr.jvm.assist;

import com.fr.event.EventDispatcher;
import org.junit.Test;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FineAssistTest {

    @Test
    public void forcedGCFiresBeforeAndSucceed() {
        List<Object> events = new ArrayList<Object>();
        for (ForceGCEvent event : ForceGCEvent.values()) {
            // Every ForceGCEvent constant is subscribed, so the exact list afterwards also proves
            // that no other events fired.
            EventDispatcher.listen(event, (e, param) -> events.add(e));
        }
        // Nothing else holds the array, so a real collection must clear this reference.
        WeakReference<Object> weak = new WeakReference<Object>(new byte[1024]);

        assertEquals(0, FineAssist.doForceGC());
        assertEquals(Arrays.asList(ForceGCEvent.BEFORE_GC, ForceGCEvent.GC_SUCCEED), events);
        assertNull(weak.get());
    }

    @Test
    public void agentPathIsACopyOfTheBundledLibrary() throws Exception {
        Method findAgentPath = FineAssist.class.getDeclaredMethod("findAgentPath", String.class);
        findAgentPath.setAccessible(true);

        String path = (String) findAgentPath.invoke(null, "FineAssist");
        // The file at the returned path must match the packaged resource byte for byte.
        try (InputStream bundled = FineAssist.class.getResourceAsStream("FineAssist_x86_64.so")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(Paths.get(path)));
        }
        // the record agents are not bundled, so they are skipped
        assertNull(findAgentPath.invoke(null, "record/recordGC"));
    }
}
