/*
 * Wraps a detected system type; for an unrecognised system getType returns null.
 */
package com.fr.stable.os;

public abstract class AbstractOperatingSystem {

    public abstract OperatingSystem getType();
}
