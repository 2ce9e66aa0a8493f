package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * One recorded failure of the plugin mechanism. Two errors are equal when message and cause
 * (type and message) are equal, whenever they happened, so a repeated error replaces the last one.
 */
public class OpenSearchBpcPluginErrorImpl implements OpenSearchBpcPluginError {

    private final DateTime dateTime = DateTime.now();
    private final String message;
    private final Throwable exception;

    public OpenSearchBpcPluginErrorImpl(String message, Throwable exception) {
        this.message = message;
        this.exception = exception;
    }

    @Override
    public DateTime getDateTime() {
        return dateTime;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OpenSearchBpcPluginErrorImpl other)) return false;
        return Objects.equals(message, other.message) && Objects.equals(causeKey(exception), causeKey(other.exception));
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, causeKey(exception));
    }

    private static String causeKey(Throwable t) {
        return t == null ? null : t.getClass().getName() + ":" + t.getMessage();
    }
}
