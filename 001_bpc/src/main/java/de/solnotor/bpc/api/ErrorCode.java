package de.solnotor.bpc.api;

/**
 * An error code: a number that tells one error situation from the others, and its name.
 * The enums that implement it (e.g. BpcErrorCode, CoreErrorCode) give both.
 */
public interface ErrorCode {

    /**
     * The number of this error, sent to clients as "code".
     */
    int getNumber();

    /**
     * The name of this error, sent to clients as "name"; enums answer their constant name.
     */
    String name();

}
