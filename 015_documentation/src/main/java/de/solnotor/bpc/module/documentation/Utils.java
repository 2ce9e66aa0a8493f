/*
 * Static helpers that turn an exception into a JSON server-error response holding its message and
 * a details map.
 */
package de.solnotor.bpc.module.documentation;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class Utils {

    public static final String DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE = "UNEXPECTED";

    private Utils() {
    }

    public static Map<String, Object> getExceptionAsMap(Exception ex) {
        Map<String, Object> map = new HashMap<>();
        map.put("msg", ex.getMessage());
        return map;
    }

    /**
     * Map.of rejects null values, so message falls back to "UNEXPECTED" and details to "-1". The
     * inner map comes from getExceptionAsMap, which uses a HashMap, so its "msg" entry may still
     * be null.
     */
    public static Map<String, Object> errorResponseMap(Exception ex) {
        String message = ex.getMessage() != null
                ? ex.getMessage()
                : DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE;
        Map<String, Object> details;
        try {
            details = getExceptionAsMap(ex);
        } catch (Exception e) {
            details = null;
        }
        return Map.of("message", message, "details", details == null ? "-1" : details);
    }

    /**
     * Builds a server error response carrying the exception's message and details.
     *
     * @param ex exception
     * @return jax response
     */
    public static Response getErrorResponse(Exception ex) {
        // Always answers with status 500, whatever exception is given.
        return Response.serverError().entity(errorResponseMap(ex)).type(MediaType.APPLICATION_JSON).build();
    }
}
