/*
 * Checked exception whose only state is the message passed to Exception.
 */
package de.solnotor.bpc.module.analysis.exceptions;

public class LocalHostAccessDenied extends Exception {
    public LocalHostAccessDenied(String msg) {
        super(msg);
    }
}
