package com.fr.module.listener;

import java.util.List;

/**
 * Handles the values collected for a key, and later the values added for it.
 */
public interface StableKeyExecutor<T> {

    void execute(List<T> values);
}
