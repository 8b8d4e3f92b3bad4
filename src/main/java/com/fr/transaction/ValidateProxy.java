/*
 * Holds one ValidateManager for the whole process, created with the class, so all callers of
 * getInstance share one listener list.
 */
package com.fr.transaction;

public class ValidateProxy {
    private static final ValidateProxy INSTANCE = new ValidateProxy();

    private final ValidateManager validateManager = new ValidateManager();

    public static ValidateProxy getInstance() {
        return INSTANCE;
    }

    public ValidateManager getValidateManager() {
        return validateManager;
    }
}
