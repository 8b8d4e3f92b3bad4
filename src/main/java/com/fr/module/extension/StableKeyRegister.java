/*
 * Registers an executor for a key and returns a list typed like that key's values.
 */
package com.fr.module.extension;

import com.fr.module.StableKey;
import com.fr.module.listener.StableKeyExecutor;

import java.util.List;

public interface StableKeyRegister {

    <T> List<T> register(StableKey<T> key, StableKeyExecutor<T> executor);
}
