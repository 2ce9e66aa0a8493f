package de.solnotor.bpc.module.ismonitoring;

/**
 * Checked failure of a monitoring log request: no instance id, no proxy id, or a backend
 * connection that is missing, has no url or may not be used.
 */
public class MonitoringException extends Exception {

    public MonitoringException(String message) {
        super(message);
    }
}
