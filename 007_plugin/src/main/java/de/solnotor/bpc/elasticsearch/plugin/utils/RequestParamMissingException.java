/*
 * Checked exception for a missing request parameter, with a message that names the parameter.
 */
package de.solnotor.bpc.elasticsearch.plugin.utils;

public class RequestParamMissingException extends Exception {

    public RequestParamMissingException(String paramName) {
        super("Request parameter '" + paramName + "' is missing.");
    }

}
