package com.fr.module.extension;

/**
 * An activator that prepares before any module of its tree starts.
 */
public interface Prepare {

    void prepare();
}
