/*
 * Error codes for this module, each pairing a numeric code with the HTTP status exposed through
 * the WebErrorCode interface.
 */
package de.solnotor.bpc.module.webtsm;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

public enum WebtsmErrorCode implements WebErrorCode {

    /**
     * All three configuration errors map to 404 Not Found.
     */
    WEBTSM_INSTANCE_SETTING_API_ID_MISSING(90020, Response.Status.NOT_FOUND),
    WEBTSM_API_CONFIG_MISSING(90030, Response.Status.NOT_FOUND),
    WEBTSM_API_CONFIG_INVALID(90040, Response.Status.NOT_FOUND),

	NOT_IMPLEMENTED(90060, Response.Status.NOT_IMPLEMENTED);

	private final int number;
	private final Response.Status responseStatus;
	
	private WebtsmErrorCode(int number, Response.Status responseStatus) {
		this.number = number;
		this.responseStatus = responseStatus;
	}

	public int getNumber() {
		return this.number;
	}

	public Response.Status getResponseStatus() {
		return responseStatus;
	}
	

}
