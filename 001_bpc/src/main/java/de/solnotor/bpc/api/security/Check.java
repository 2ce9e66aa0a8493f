/*
 * Contract every check implements: description, identifier, weight and maximum score.
 */
package de.solnotor.bpc.api.security;

public interface Check {

    /**
     * One PID shared by all checks; AbstractCheckBpcService listens for updates to it.
     */
    String CONFIGURATION_PID = "de.solnotor.bpc.core.security.checks";

    String getDescription();

    float getWeight();

    String getIdentifier();

    int getMaximumScore();

}
