/*
 * Turns any exception into an HTTP 500 JSON response whose body holds a top-level message plus a
 * details map built from the exception.
 */
package de.solnotor.bpc.module.tasklist.utils;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ExceptionUtils {
    public static final String DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE = "UNEXPECTED";
    
    private ExceptionUtils() {
    }
    
    public static Response getErrorResponse(Exception e) {
        // serverError() yields status 500; the body is the map from errorResponseMap.
        return Response.serverError().entity(errorResponseMap(e)).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    public static Map<String, Object> getExceptionAsMap(Exception e) {
        Map<String, Object> m = new HashMap<>();
        m.put("message", e.getMessage());

        return m;
    }

    public static Map<String,Object> errorResponseMap(Exception e){
        // The fallback is required because Map.of rejects null values, and many exceptions carry
        // no message.
        String message = e.getMessage() != null ? e.getMessage() : DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE;
        Map<String, Object> details;
        try {
            details = ExceptionUtils.getExceptionAsMap(e);
        } catch (Exception ex) {
            details = null;
        }
        return Map.of(
                "message",message,
                "details", details
        );
    }
}
