/*
 * Describes a plugin error by its time, message and causing exception.
 */
package de.solnotor.bpc.api.opensearch.plugin;

import org.joda.time.DateTime;

public interface OpenSearchBpcPluginError {
    DateTime getDateTime();

    String getMessage();
    Throwable getException();
}
