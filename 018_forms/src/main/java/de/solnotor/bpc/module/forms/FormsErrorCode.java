/*
 * Error codes for the forms module, each pairing a numeric code with the HTTP status used in
 * responses. Form problems use codes in the 400xx range and persistence problems use the 401xx
 * range.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

public enum FormsErrorCode implements WebErrorCode {

	/**
	 * A failed validation maps to 400 Bad Request, while a missing form maps to 404 Not Found.
	 */
	FORM_VALIDATION_FAILED(40010, Response.Status.BAD_REQUEST),
	FORM_NOT_FOUND(40020, Response.Status.NOT_FOUND),

	PERSISTENCE_LAYER_OPENSEARCH_GENERAL_ERROR(40100, Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * A missing index reports 404 Not Found, even though it is a persistence-layer error like the
	 * 500 entry above it.
	 */
	PERSISTENCE_LAYER_OPENSEARCH_INDEX_NOT_FOUND(40110, Response.Status.NOT_FOUND)
	;
	
	private final int number;
	private final Response.Status responseStatus;
	
	private FormsErrorCode(int number, Response.Status responseStatus) {
		this.number = number;
		this.responseStatus = responseStatus;
	}
	
	@Override
	public int getNumber() {
		return number;
	}

	@Override
	public Response.Status getResponseStatus() {
		return responseStatus;
	}
	
}
