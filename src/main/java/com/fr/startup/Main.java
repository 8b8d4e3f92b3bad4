package com.fr.startup;

import com.fr.jvm.assist.FineAssist;
import com.fr.license.selector.CloudServerLicenseSelector;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.DefaultModule;
import com.fr.module.Module;
import com.fr.module.ModuleRole;
import com.fr.record.RecordActivator;
import com.fr.store.StateServerActivator;

/**
 * 程序入口
 * Builds the module tree, starts it, and stops it when the JVM shuts down.
 */
public class Main {

    public static void main(String[] args) throws InterruptedException {
        FineAssist.initialize();
        CloudServerLicenseSelector.check();

        Module root = build();
        ModuleRole.Root.set(root);
        Runtime.getRuntime().addShutdownHook(new Thread(root::stop, "module-stop"));
        root.start();
        FineLoggerFactory.getLogger().info("Server is up.");
        // Runs until the JVM is told to shut down.
        Thread.currentThread().join();
    }

    /**
     * The root module and its subs, in start order.
     */
    static Module build() {
        return new DefaultModule(RootActivator.class, "root")
                .add(new DefaultModule(WorkspaceRegister.class, "workspace-register"))
                .add(new DefaultModule(StateServerActivator.class, "state-server"))
                .add(new DefaultModule(RecordActivator.class, "record"));
    }

    /**
     * The root's own activator: the root only holds the tree, its subs do the work.
     */
    public static class RootActivator extends Activator {
        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }
    }
}
