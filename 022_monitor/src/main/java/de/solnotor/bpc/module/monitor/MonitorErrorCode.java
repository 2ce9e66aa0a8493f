package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

/**
 * Error codes for the monitor module.
 */
public enum MonitorErrorCode implements WebErrorCode
{
    /**
     * Unexpected exception.
     */
    UNEXPECTED(100_000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Parameter missing or request data is not correct.
     */
    VALIDATION_MISSING_INPUT(10_000, Response.Status.BAD_REQUEST),

    /**
     * Parameter missing or request data is not correct.
     */
    VALIDATION_INVALID_INPUT(10_010, Response.Status.BAD_REQUEST),

    /**
     * User has no access to the index of the process
     */
    NO_ACCESS_TO_INDEX(10_020, Response.Status.FORBIDDEN),

    /**
     * The length of a filter is limited.
     */
    FILTER_LENGTH_LIMIT(10_021, Response.Status.BAD_REQUEST),

    /**
     * Too many hits requested.
     */
    QUERY_RANGE_LIMIT(10_022, Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE),

    /**
     * CSV or JSON is allowed.
     */
    WRONG_DOWNLOAD_FORMAT(10_023, Response.Status.BAD_REQUEST),

    /**
     * User has no access to the process in runtime
     */
    NO_ACCESS_TO_PROCESSES(10_025, Response.Status.FORBIDDEN),

    /**
     * Data access request error.
     */
    BAD_DATA_ACCESS_REQUEST(10_030, Response.Status.BAD_REQUEST),

    /**
     * Data has invalid format.
     */
    BAD_DATA_INVALID_FORMAT(10_050, Response.Status.BAD_REQUEST),

    /**
     * Resource is not available in the resource saving mode.
     */
    RESOURCE_UNAVAILABLE_IN_RESOURCE_SAVING_MODE(20_000, Response.Status.SERVICE_UNAVAILABLE);


    /**
     * Numbers are distinct across constants: the 10_0xx codes are request and access errors
     * answered with a 4xx status, 20_000 is the resource saving mode, and 100_000 is the
     * catch-all. A new constant needs an unused number.
     */
    private final int number;
    private final Response.Status responseStatus;


    /**
     * Each constant pairs its number with the HTTP status sent to the client. Both are fixed per
     * constant.
     */
    MonitorErrorCode(int number, Response.Status responseStatus)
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
