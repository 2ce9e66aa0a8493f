/*
 * Start and stop contract for checkers, with a null-tolerant stop helper that logs the owning
 * bundle's symbolic name and how long stopChecker took.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public interface Checker {

    Logger LOGGER = LogManager.getLogger(Checker.class);

    void startChecker();
    void stopChecker();

    static void stop(Checker checker) {

        if (checker != null) {

            Bundle checkerBundle = FrameworkUtil.getBundle(checker.getClass());
            LOGGER.info("{}: Stopping the {}", checkerBundle.getSymbolicName(), checker.getClass().getSimpleName());

            long startTS =  System.currentTimeMillis();

            try {
                // Exceptions from stopChecker are logged with their stack trace and not rethrown,
                // so a caller stopping several checkers in turn goes on to the next.
                checker.stopChecker();
                LOGGER.info("{}: Stopped the {} in {} ms", checkerBundle.getSymbolicName(), checker.getClass().getSimpleName(), (System.currentTimeMillis() - startTS));
            } catch (Exception ex) {
                LOGGER.error("{}: Failed to stop the {}", checkerBundle.getSymbolicName(), checker.getClass().getSimpleName(), ex);
            }
        }

    }
}
