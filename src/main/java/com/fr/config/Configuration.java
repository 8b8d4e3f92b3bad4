package com.fr.config;

import com.fr.transaction.ValidateProxy;

/**
 * A settings singleton. Each setter calls changed(), which tells the listeners that accept this
 * class.
 */
public abstract class Configuration {

    protected void changed() {
        ValidateProxy.getInstance().getValidateManager().fireChange(getClass());
    }
}
