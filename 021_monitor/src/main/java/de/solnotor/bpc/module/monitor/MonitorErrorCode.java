/*
 * Lists the monitor module's error codes, each pairing a numeric code with a matching HTTP status
 * from JAX-RS Response.Status.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

public enum MonitorErrorCode implements WebErrorCode {

	/**
	 * This is the only six-digit code; all the others have five digits.
	 */
	UNEXPECTED(100000, Response.Status.INTERNAL_SERVER_ERROR),

	VALIDATION_MISSING_INPUT(10000, Response.Status.BAD_REQUEST),
	VALIDATION_INVALID_INPUT(10010, Response.Status.BAD_REQUEST),

	/**
	 * The codes from 10020 to 10026 map to 403, 400, 416 or 404, and QUERY_RANGE_LIMIT is the only
	 * one that uses 416.
	 */
	NO_ACCESS_TO_INDEX(10020, Response.Status.FORBIDDEN),
	FILTER_LENGTH_LIMIT(10021, Response.Status.BAD_REQUEST),
	QUERY_RANGE_LIMIT(10022, Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE),
	WRONG_DOWNLOAD_FORMAT(10023, Response.Status.BAD_REQUEST),
	INDEX_MAPPING_NOT_FOUND(10024, Response.Status.NOT_FOUND),
	NO_ACCESS_TO_PROCESSES(10025, Response.Status.FORBIDDEN),
	INDEX_NOT_FOUND(10026, Response.Status.NOT_FOUND),

	RESOURCE_UNAVAILABLE_IN_RESOURCE_SAVING_MODE(20000, Response.Status.SERVICE_UNAVAILABLE);

	private final int number;
	private final Response.Status responseStatus;

	MonitorErrorCode(int number, Response.Status responseStatus) {
		this.number = number;
		this.responseStatus = responseStatus;
	}

	public int getNumber() {
		return number;
	}

	public Response.Status getResponseStatus() {
		return responseStatus;
	}
}
