package de.solnotor.bpc.module.tasklist.utils;

/**
 * Checked failure of a tasklist request: no usable backend connection or url, a proxy url that
 * fails the check, or widgets that could not be fetched.
 */
public class InteractionException extends Exception {

    public InteractionException(String message) {
        super(message);
    }
}
