/*
 * Loads native agent libraries into the running JVM when the class is first initialized, and
 * exposes a native forced garbage collection wrapped in events. The static block sits after every
 * static field, so the attach class, library list, operating system and vendor are all set when
 * loadNativeLibrary runs. It attaches to its own process, copies each platform-specific agent from
 * the classpath to a temp file, loads it, and then detaches. Calling the empty initialize method
 * only serves to trigger this class initialization.
 */
package com.fr.jvm.assist;

import com.fr.event.EventDispatcher;
import com.fr.invoke.Reflect;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.CommonUtils;
import com.fr.stable.os.AbstractOperatingSystem;
import com.fr.stable.os.Arch;
import com.fr.stable.os.OperatingSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class FineAssist {

    /**
     * Resolved during static initialization, before the static block runs; null when neither
     * attach implementation is on the classpath.
     */
    @SuppressWarnings("unused")
    public static final Class<?> virtualMachineClass = findVirtualMachine();
    /**
     * Resource name prefixes; findAgentPath appends architecture and vendor tags plus the library
     * suffix for the operating system to each one.
     */
    private static final String[] NATIVE_LIBS = new String[]{"FineAssist", "record/recordThread", "record/jvmDeath", "record/recordGC"};
    private static final AbstractOperatingSystem operatingSystem = OperatingSystem.getOperatingSystem();
    private static final String VENDOR = System.getProperty("java.vm.vendor");

    static {
        loadNativeLibrary();
    }

    private static void loadNativeLibrary() {
        String debug = System.getProperty("debug");
        // When the system property debug is exactly "true", nothing is attached or loaded.
        if ("true".equals(debug)) {
            return;
        }

        try {
            // Takes the text before '@' in the runtime name as the process id to attach to, e.g.
            // "12345@host" gives "12345".
            String[] split = ManagementFactory.getRuntimeMXBean().getName().split("@");
            String pid = split[0];
            FineLoggerFactory.getLogger().info("Starting fine assist...");
            Reflect reflectVirtualMachine = Reflect.on(virtualMachineClass).call("attach", pid);
            try {
                for (String nativeLibrary : NATIVE_LIBS) {
                    String agentPath = findAgentPath(nativeLibrary);
                    // A prefix with no matching resource for this platform yields null and is
                    // skipped, and the remaining prefixes still load.
                    if (agentPath != null) {
                        reflectVirtualMachine.call("loadAgentPath", agentPath, null);
                    }
                }
            } finally {
                // Detaching in finally releases the self-attachment even when a load throws.
                reflectVirtualMachine.call("detach");
            }
            FineLoggerFactory.getLogger().info("Fine assist start successfully.");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Fine assist start failed.");
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    private static String findAgentPath(String prefix) throws Exception {
        String suffix;
        String preAgent = "/com/fr/jvm/assist/";

        // Example: prefix "record/recordGC" on 64-bit Linux with a non-IBM VM gives resource
        // "/com/fr/jvm/assist/record/recordGC_x86_64.so". Any architecture other than x86 takes
        // the _x86_64 variant, macOS uses no architecture tag, and unrecognised systems fall back
        // to _x86_64.so.
        if (operatingSystem.getType() == OperatingSystem.LINUX) {
            if (isIBMJvm()) {
                if (Arch.getArch() == Arch.x86) {
                    preAgent += prefix + "_x86_ibm";
                } else {
                    preAgent += prefix + "_x86_64_ibm";
                }
            } else{
                if (Arch.getArch() == Arch.x86) {
                    preAgent += prefix + "_x86";
                } else {
                    preAgent += prefix + "_x86_64";
                }
            }

            suffix = ".so";
        } else if (operatingSystem.getType() == OperatingSystem.MACOS) {
            preAgent += prefix;
            suffix = ".dylib";
        } else if (operatingSystem.getType() == OperatingSystem.WINDOWS) {
            if (Arch.getArch() == Arch.x86) {
                preAgent += prefix + "_x86";
            } else {
                preAgent += prefix + "_x86_64";
            }

            suffix = ".dll";
        } else {
            preAgent += prefix + "_x86_64";
            suffix = ".so";
        }

        return copyResourceToTemp(preAgent, suffix);
    }

    private static String copyResourceToTemp(String preAgent, String suffix) throws Exception {
        // Returns null when the resource is absent, which the loader treats as meaning there is no
        // agent for this platform.
        InputStream inputStream = FineAssist.class.getResourceAsStream(preAgent + suffix);
        if (inputStream == null) {
            return null;
        }

        String tmppath = AccessController.doPrivileged(new GetPropertyAction("java.io.tmpdir"));
        File tmpDir = new File(tmppath);
        FineLoggerFactory.getLogger().info("Temp file path :{}", tmpDir.getAbsolutePath());
        // Ensures the temp directory exists before the temp file is created there.
        CommonUtils.mkdirs(tmpDir);
        File tmpFile = File.createTempFile(preAgent, suffix);

        byte[] buffer = new byte[1024];
        int read;
        FileOutputStream fos = new FileOutputStream(tmpFile);
        while ((read = inputStream.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
        }
        fos.close();
        inputStream.close();
        // The copy is deleted when the JVM exits normally, so it lasts only as long as the process
        // that loaded it.
        tmpFile.deleteOnExit();

        return tmpFile.getAbsolutePath();
    }

    private static Class<?> findVirtualMachine() {
        try {
            // Tries the standard attach class first and then the IBM one; if both are missing it
            // logs an error and returns null.
            return Class.forName("com.sun.tools.attach.VirtualMachine");
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName("com.ibm.tools.attach.VirtualMachine");
            } catch (ClassNotFoundException e1) {
                FineLoggerFactory.getLogger().error("Cannot not find com.sun.tools.attach.VirtualMachine or com.ibm.tools.attach.VirtualMachine.");
            }
        }

        return null;
    }

    private static boolean isIBMJvm() {
        return VENDOR.contains("IBM");
    }

    public static void initialize() {
    }

    public static int doForceGC() {
        // Listeners get BEFORE_GC first, then GC_FAILED for any non-zero native result or
        // GC_SUCCEED for zero; the result is returned unchanged.
        EventDispatcher.fire(ForceGCEvent.BEFORE_GC);

        int result = forceGC();

        if (result != 0) {
            EventDispatcher.fire(ForceGCEvent.GC_FAILED);
        } else {
            EventDispatcher.fire(ForceGCEvent.GC_SUCCEED);
        }

        return result;
    }

    private static native int forceGC();

    public static native int signature();
}
