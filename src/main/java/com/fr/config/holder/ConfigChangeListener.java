/*
 * accept chooses which Configuration classes' changes make change run.
 */
package com.fr.config.holder;

import com.fr.config.Configuration;

public interface ConfigChangeListener {

    boolean accept(Class<? extends Configuration> configClass);

    void change();
}
