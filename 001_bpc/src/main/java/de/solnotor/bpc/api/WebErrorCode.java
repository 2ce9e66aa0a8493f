/*
 * Error code that also carries an HTTP response status for web replies.
 */
package de.solnotor.bpc.api;

import javax.ws.rs.core.Response;

public interface WebErrorCode extends ErrorCode {

    Response.Status getResponseStatus();

}
