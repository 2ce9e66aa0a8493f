/*
 * Maps each demo error to a numeric code and the HTTP status returned for it; SAY_LOUD_FAILED,
 * used by InvalidSayLoudException, yields 400, while UNEXPECTED yields 500.
 */
package de.solnotor.bpc.module.demo;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

public enum DemoModuleErrorCode implements WebErrorCode {

	UNEXPECTED(300000, Response.Status.INTERNAL_SERVER_ERROR),

		SAY_LOUD_FAILED(300010, Response.Status.BAD_REQUEST),

	;
	private final int number;
	private final Response.Status responseStatus;

	DemoModuleErrorCode(int number, Response.Status responseStatus)
	{
		this.number = number;
		this.responseStatus = responseStatus;
	}

	@Override
	public int getNumber()
	{
		return number;
	}

	@Override
	public Response.Status getResponseStatus()
	{
		return responseStatus;
	}
}
