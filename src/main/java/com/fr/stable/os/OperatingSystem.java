package com.fr.stable.os;

import java.util.Locale;

public enum OperatingSystem {
    LINUX, MACOS, WINDOWS;

    /**
     * The system this JVM runs on, from os.name; its type is null for any other system.
     */
    public static AbstractOperatingSystem getOperatingSystem() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        OperatingSystem type = name.startsWith("linux") ? LINUX
                : name.startsWith("mac") ? MACOS
                : name.startsWith("windows") ? WINDOWS : null;
        return new AbstractOperatingSystem() {
            @Override
            public OperatingSystem getType() {
                return type;
            }
        };
    }
}
