/*
 * Checked exception signalling an absent, empty or unparsable request body.
 */
package de.solnotor.bpc.elasticsearch.plugin.utils;

public class RequestBodyMissingException extends Exception {
    
    public RequestBodyMissingException(String message) {
        super(message);
    }

}
