/*
 * Defines a start/stop contract for checkers and a static helper that stops one with logging. stop
 * ignores null and logs the bundle name and the elapsed milliseconds. Any Exception from
 * stopChecker is logged as SEVERE instead of thrown, so a caller can stop several checkers in a
 * row.
 */
package de.solnotor.bpc.core.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public interface Checker {

    Logger LOG = Logger.getLogger(Checker.class.getName());

    void startChecker();

    void stopChecker();

    public static void stop(Checker checker) {
        if (checker != null) {
            final Bundle checkerBundle = FrameworkUtil.getBundle(checker.getClass());
            LOG.info(checkerBundle.getSymbolicName() + ": Stopping the " + checker.getClass().getSimpleName());
            long startTS = System.currentTimeMillis();
            try {
                checker.stopChecker();
                LOG.info(checkerBundle.getSymbolicName() + ": Stopped the " + checker.getClass().getSimpleName() + " in " + (System.currentTimeMillis() - startTS) + "ms");
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, checkerBundle.getSymbolicName() + ": Failed to stop the " + checker.getClass().getSimpleName(), ex);
            }
        }
    }

}
