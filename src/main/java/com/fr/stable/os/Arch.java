package com.fr.stable.os;

public enum Arch {
    x86, x86_64, aarch64;

    /**
     * The processor architecture of this JVM, from os.arch; null for any other.
     */
    public static Arch getArch() {
        String arch = System.getProperty("os.arch");
        if (arch.matches("x86|i[3-6]86")) {
            return x86;
        }
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            return x86_64;
        }
        return arch.equals("aarch64") || arch.equals("arm64") ? aarch64 : null;
    }
}
