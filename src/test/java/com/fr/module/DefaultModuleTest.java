/*
 * Checks the lifecycle of a DefaultModule tree whose activators write to a shared log. Start
 * prepares every module and then starts them depth-first, while stop runs in the reverse order.
 * The tests also cover starting and stopping a single subtree, looking up singletons upward or
 * leftward, collecting mutables rightward, and a module role that answers empty while no root
 * fills it. The static log, the instance map and the role are cleared after each test.
 */
package com.fr.module;

import com.fr.module.extension.Prepare;
import com.fr.stable.lifecycle.LifecycleEvent;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DefaultModuleTest {
    /**
     * Shared with the activators. Each entry is "<phase> <module name>", so the tests compare the
     * exact order of calls.
     */
    private static final List<String> LOG = new ArrayList<String>();
    /**
     * Filled by the Rec constructor, so a test can reach the activator that a module created,
     * found by its class.
     */
    private static final Map<Class, Activator> MADE = new HashMap<Class, Activator>();

    static class Rec extends Activator implements Prepare {
        Rec() {
            MADE.put(getClass(), this);
        }

        public void prepare() {
            LOG.add("prepare " + getModule().getName());
        }

        public void start() {
            LOG.add("start " + getModule().getName());
        }

        public void stop() {
            LOG.add("stop " + getModule().getName());
        }
    }

    static class Top extends Rec {
    }

    static class A extends Rec {
    }

    static class A1 extends Rec {
    }

    static class B extends Rec {
    }

    /**
     * Root → (a → a1), b; the root's tag names ModuleRole.Root in other case.
     */
    private static DefaultModule tree() {
        // Pre-order is ROOT, a, a1, b. The expected start logs follow this order, and stop logs
        // run it backwards.
        return new DefaultModule(Top.class, "ROOT")
                .add(new DefaultModule(A.class, "a").add(new DefaultModule(A1.class, "a1")))
                .add(new DefaultModule(B.class, "b"));
    }

    @After
    public void tearDown() {
        LOG.clear();
        MADE.clear();
        // Roles are static, so a root set by one test would otherwise still be set in the next.
        ModuleRole.clear();
    }

    @Test
    public void preparesAllThenStartsInTreeOrderStopsInReverseAndSetsRoles() {
        DefaultModule root = tree();
        List<LifecycleEvent> heard = new ArrayList<LifecycleEvent>();
        // once returns the module, so the two listeners chain. The final heard list shows that
        // each fires only on its first event.
        root.once(LifecycleEvent.STARTED, heard::add).once(LifecycleEvent.STOPPED, heard::add);
        root.start();
        try {
            assertEquals(asList("prepare ROOT", "prepare a", "prepare a1", "prepare b",
                    "start ROOT", "start a", "start a1", "start b"), LOG);
            assertTrue(root.getSub("b").isRunning());
            assertSame(root, ModuleRole.Root.getRoot());
        } finally {
            root.stop();
        }
        // The first 8 entries are the four prepares and four starts, so the sublist holds only the
        // stops: b, a1, a, ROOT.
        assertEquals(asList("stop b", "stop a1", "stop a", "stop ROOT"), LOG.subList(8, LOG.size()));
        assertFalse(root.isRunning());
        assertTrue(ModuleRole.Root.isAbsent());

        // a restart prepares nothing again; once-listeners do not hear it
        LOG.clear();
        root.start();
        root.stop();
        assertEquals("start ROOT", LOG.get(0));
        assertEquals(asList(LifecycleEvent.STARTED, LifecycleEvent.STOPPED), heard);
    }

    @Test
    public void startSubAndStopSubTouchOnlyThatSubtree() {
        DefaultModule root = tree();
        Module a = root.getSub("a");
        // Only a1 is prepared and started, and its parent a stays stopped.
        MADE.get(A.class).startSub(A1.class);
        assertEquals(asList("prepare a1", "start a1"), LOG);
        assertTrue(a.getSub("a1").isRunning());
        assertFalse(a.isRunning());

        LOG.clear();
        root.start();
        // a1 is already prepared and running, so the later root start neither prepares nor starts
        // it again.
        assertEquals(asList("prepare ROOT", "prepare a", "prepare b", "start ROOT", "start a", "start b"), LOG);

        LOG.clear();
        MADE.get(A.class).stopSub(A1.class);
        assertFalse(a.getSub("a1").isRunning());
        assertTrue(a.isRunning());
        root.stop();
        // a1 was stopped by stopSub, so it logs first. root.stop then logs the rest in reverse
        // tree order and skips a1.
        assertEquals(asList("stop a1", "stop b", "stop a", "stop ROOT"), LOG);
    }

    @Test
    public void singletonsFoundUpThroughAncestorsAndLeftNearestFirst() {
        DefaultModule root = tree();
        Module a = root.getSub("a");
        Module b = root.getSub("b");
        root.setSingleton(String.class, "root");
        a.setSingleton(Integer.class, 1);
        a.setSingleton(String.class, "a");
        a.getSub("a1").setSingleton(String.class, "a1");

        // upFind walks only parent links: b to ROOT. a's Integer is on a sibling branch, so it is
        // not found.
        assertEquals("root", b.upFindSingleton(String.class));
        assertNull(b.upFindSingleton(Integer.class));
        // leftFind searches the modules before b in tree order, nearest first. a1 sits just before
        // b and wins the String lookup, and a supplies the Integer that a1 lacks. From a itself,
        // its own "a" is found first.
        assertEquals("a1", b.leftFindSingleton(String.class));
        assertEquals(Integer.valueOf(1), b.leftFindSingleton(Integer.class));
        assertEquals("a", a.leftFindSingleton(String.class));
    }

    @Test
    public void mutablesCollectRightwardsAndReachRegisteredExecutors() {
        StableKey<String> key = new StableKey<String>("default-module-test");
        DefaultModule root = tree();
        Module a = root.getSub("a");
        root.getSub("b").addMutable(key, "b");
        a.getSub("a1").addMutable(key, "a1");
        a.addMutable(key, "a", "a2");
        root.addMutable(key, "root");

        // The rightward collection follows pre-order from the node onward. From the root that is
        // root, a (both values), a1, b. From a1 it is only a1 and b.
        assertEquals(asList("root", "a", "a2", "a1", "b"), root.rightCollectMutable(key));
        assertEquals(asList("a1", "b"), a.getSub("a1").rightCollectMutable(key));

        List<String> heard = new ArrayList<String>();
        // register returns the current rightward values from a. When b later adds "later", the
        // registered executor receives it too, so heard ends with the full list.
        assertEquals(asList("a", "a2", "a1", "b"), MADE.get(A.class).register(key, heard::addAll));
        root.getSub("b").addMutable(key, "later");
        assertEquals(asList("a", "a2", "a1", "b", "later"), heard);
    }

    @Test
    public void roleParsesTagsAndAnswersEmptyWhileAbsent() {
        // Shown here, parse takes the hyphenated tags whatever their case. The unhyphenated name,
        // an empty string and null all give null.
        assertSame(ModuleRole.ServerRoot, ModuleRole.parse("Server-ROOT"));
        assertSame(ModuleRole.WorkspaceProvider, ModuleRole.parse("workspace-provider"));
        assertNull(ModuleRole.parse("ServerRoot"));
        assertNull(ModuleRole.parse(""));
        assertNull(ModuleRole.parse(null));

        // While no root is set, the role starts nothing, stores nothing and answers with "", null
        // or false.
        ModuleRole role = ModuleRole.WorkspaceProvider;
        role.start();
        role.addMutable(new StableKey<String>("absent"), "x");
        assertEquals("", role.getName());
        assertNull(role.getSub("a"));
        assertNull(role.rightCollectMutable(new StableKey<String>("absent")));
        assertFalse(role.isRunning());
        assertNull(role.once(LifecycleEvent.STARTED, event -> { }));
    }
}
