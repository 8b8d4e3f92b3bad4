package com.fr.collections.standalone;

/**
 * Marks a collection kept in this process.
 */
public interface StandaloneObject {
}
