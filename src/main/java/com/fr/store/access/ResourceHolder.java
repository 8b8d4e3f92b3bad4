/*
 * Exposes the one resource an action borrows, typed as Object.
 */
package com.fr.store.access;

public interface ResourceHolder {

    Object getResource();
}
