package de.solnotor.bpc.core.utils;

/**
 * Component with an explicit start and stop lifecycle.
 */
public interface Checker {

    /**
     * start's the checker
     */
    void startChecker();

    /**
     * stop's the checker
     */
    void stopChecker();
}
