/*
 * Checked exception whose only state is the message passed to Exception.
 */
package de.solnotor.bpc.module.analysis.modifier;

public class EngineNotFoundException extends Exception {
    public EngineNotFoundException(String message) {
        super(message);
    }
}
