package com.fr.stable;

import java.io.File;

public class CommonUtils {

    /**
     * Makes the folder and its missing parents; true when it exists afterwards.
     */
    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
