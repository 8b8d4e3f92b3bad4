package com.fr.store.access;

/**
 * One action against the server, run with a borrowed resource.
 */
public interface AccessActionCallback<T> {

    T doInServer(ResourceHolder holder);
}
