package de.solnotor.bpc.api.security;

import java.util.List;

/**
 * A service for storing and retrieving the results of security checks.
 * Each {@link CheckResult} has a unique identifier that is contained in each object.
 */
public interface CheckResultStorageService {

    /**
     * Stores the result of a security check.
     * @param result The result to be stored.
     */
    void storeCheckResult(CheckResult result);

    /**
     * Retrieves the results of the most recently processed security checks.
     * @return A list of the most recently processed security check results.
     */
    List<CheckResult> getLatestCheckResults();

}
