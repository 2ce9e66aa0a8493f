/*
 * Turns an exception into a 500 response with a JSON body holding a "message" and a "details" map.
 * When the exception has no message, "message" falls back to DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE.
 */
package de.solnotor.bpc.module.ismonitoring;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ExceptionUtils {

    public static final String DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE = "UNEXPECTED";

    private ExceptionUtils() {
    }

    public static Response getErrorResponse(Exception e) {
        return Response.serverError().entity(errorResponseMap(e)).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    public static Map<String, Object> getExceptionAsMap(Exception e) { 
        Map<String, Object> m = new HashMap<>();
        // The value may be null when the exception carries no message.
        m.put("message", e.getMessage());
        return m;
    }

    public static Map<String, Object> errorResponseMap(Exception e){

        String message = e.getMessage() != null ? e.getMessage() : DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE;
        Map<String, Object> details;
        try {
            details = getExceptionAsMap(e);
        } catch (Exception ex) {
            details = null;
        }

        return Map.of("message", message,
                "details", details);    
    }
}
