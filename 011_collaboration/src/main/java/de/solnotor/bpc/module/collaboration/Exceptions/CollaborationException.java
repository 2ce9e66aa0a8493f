/*
 * Checked exception for collaboration failures, created with or without a message.
 */
package de.solnotor.bpc.module.collaboration.Exceptions;

public class CollaborationException extends Exception {

    public CollaborationException() {
        super();
    }

    public CollaborationException(String msg) {
        super(msg);
    }
}
