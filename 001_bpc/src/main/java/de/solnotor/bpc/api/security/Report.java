package de.solnotor.bpc.api.security;

import java.util.List;

/**
 * Represents all Security Checks that have been run and how they performed!
 */
public interface Report {

    /**
     * Aggregate score over all the check results in this report.
     */
    double getTotalScore();

    List<CheckResult> getCheckResults();

}
