package de.solnotor.bpc.api.security;

import java.util.Date;
import java.util.List;

/**
 * Main interface for check results.
 *
 */
public interface CheckResult {

    /**
     * Returns the identifier of the check which produced this check result.
     */
    String getCheckId();

    /**
     * Returns the number of points of this check result.
     */
    int getScore();

    /**
     * Returns the date when the check was executed.
     */
    Date getTimestamp();

    /**
     * A detailed explanation of the check result and what has been considered.
     */
    String getDetailMessage();

    /**
     * A unique identifier for a check result. If the same check is executed multiple times for the same context, the unique identifiers are used to avoid multiple counting.
     */
    String getIdentifier();

    /**
     * List of tags used to describe this check result and its context
     */
    List<String> getTags();

    /**
     * The maximum number of points the check could have given.
     */
    int getMaxScore();

    /**
     * The module whose configuration was checked, or null.
     */
    String getModuleId();

    /**
     * The module instance that was checked, or null.
     */
    String getInstanceId();

}
