/*
 * Checked exception for flextable errors, with or without a message.
 */
package de.solnotor.bpc.module.flextable.application;

public class FTException extends Exception {

    public FTException() {
        super();
    }

    public FTException(String message) {
        super(message);
    }

}
