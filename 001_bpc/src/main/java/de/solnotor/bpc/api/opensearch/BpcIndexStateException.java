package de.solnotor.bpc.api.opensearch;

/**
 * Checked exception raised by prepareUsing when the alias is a plain index or points to more than
 * one index.
 */
public class BpcIndexStateException extends Exception {

    public BpcIndexStateException(String message) {
        super(message);
    }

    public BpcIndexStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public BpcIndexStateException(Throwable cause) {
        super(cause);
    }

    public BpcIndexStateException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
