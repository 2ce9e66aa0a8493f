package de.solnotor.bpc.core.replicator.shadowcopy;

/**
 * Unchecked failure of a shadow copy run; ShadowCopyTask throws it out of performShadowCopy and
 * execute.
 */
public class ShadowCopyException extends RuntimeException {

    public ShadowCopyException(String message) {
        super(message);
    }

    public ShadowCopyException(String message, Throwable cause) {
        super(message, cause);
    }
}
