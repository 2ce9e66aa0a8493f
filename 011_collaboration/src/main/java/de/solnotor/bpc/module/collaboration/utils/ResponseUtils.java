/*
 * Builds JAX-RS error responses with a given or default status and an optional JSON-style error
 * body.
 */
package de.solnotor.bpc.module.collaboration.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ResponseUtils {
    private static final Logger LOG = Logger.getLogger(ResponseUtils.class.getName());


    private ResponseUtils() {
        throw new IllegalStateException("Utility class");
    }


    public static Response ErrorResponse(Response.Status errorStatus, String errorMessage){

        // A message that is neither null nor empty is logged at warning level and returned as
        // {success=false, error=message}. Otherwise the response carries only the status, with no
        // entity.
        if(errorMessage != null && errorMessage.length() > 0){

            LOG.warning(errorMessage);

            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", errorMessage);
            return Response.status(errorStatus).entity(errorResponse).build();

        } else {
            return Response.status(errorStatus).build();
        }

    }

    /**
     * Status-only response with no body.
     */
    public static Response ErrorResponse(Response.Status errorStatus) {
        return ErrorResponse(errorStatus, null);

    }




    /**
     * Defaults to 500 Internal Server Error with no body.
     */
    public static Response ErrorResponse() {

        return ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, null);

    }

}
