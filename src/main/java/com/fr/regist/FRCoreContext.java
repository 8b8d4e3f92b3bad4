package com.fr.regist;

import com.fr.log.FineLoggerFactory;

/**
 * Holds the platform's licence state: read when first asked for and kept until refresh().
 */
public class FRCoreContext {
    private static volatile Boolean licensed;

    public static boolean isLicensed() {
        Boolean state = licensed;
        if (state == null) {
            // No licence source in this tree grants a licence, so the state read is unlicensed.
            state = Boolean.FALSE;
            licensed = state;
        }
        return state;
    }

    /**
     * Discards the licence state held, so that it is read afresh; starts no licence check.
     */
    public static void refresh() {
        licensed = null;
        FineLoggerFactory.getLogger().info("Licence state discarded, to be read afresh");
    }
}
