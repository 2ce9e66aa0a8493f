/*
 * Checked exception that wraps a cause and records, when it is constructed, the local date and
 * time from the system clock, readable later through getTimestamp.
 */
package de.solnotor.bpc.core.exception;

import java.time.LocalDateTime;

/**
 * Exception, die den Zeitpunkt ihrer Erzeugung festhält.
 *
 */
public class TimestampedException extends Exception {

    private LocalDateTime timestamp;

    public TimestampedException(Throwable cause) {
        super(cause);
        this.timestamp = LocalDateTime.now();
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }
}
