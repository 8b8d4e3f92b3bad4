/*
 * A task that, when run, writes its stored error message to the error log and then calls
 * FRCoreContext.refresh, in that order.
 */
package com.fr.license.selector;

import com.fr.log.FineLoggerFactory;
import com.fr.regist.FRCoreContext;

class CloudServerErrorRefresher implements Runnable {
    final String errorMessage;

    final CloudServerLicenseSelector.CloudServerChecker checker;

    CloudServerErrorRefresher(CloudServerLicenseSelector.CloudServerChecker checker, String errorMessage) {
        this.checker = checker;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        FineLoggerFactory.getLogger().error(errorMessage);
        FRCoreContext.refresh();
    }
}
