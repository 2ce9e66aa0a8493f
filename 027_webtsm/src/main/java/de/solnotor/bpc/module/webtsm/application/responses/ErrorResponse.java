/*
 * Maps exceptions to JAX-RS server-error responses and to small message maps that can be used on
 * their own.
 */
package de.solnotor.bpc.module.webtsm.application.responses;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Turns an exception into a 500 whose entity carries error, message and details.
 */
public class ErrorResponse {

    private static final String DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE = "UNEXPECTED";
    private final Exception e;

    public ErrorResponse(Exception e) {
        this.e = e;
    }

    /**
     * msg may be null when the exception has no message; internalMessage is added only for a
     * non-null custom text.
     */
    public static Map<String, Object> getHashMapFromException(Exception e, String custom) {
        Map<String, Object> m = new HashMap<>();
        m.put("msg", e.getMessage());
        if(custom != null)
            m.put("internalMessage", custom);

        return m;
    }

    public Response get() {
        // Falls back to UNEXPECTED because Map.of rejects null values, so an exception without a
        // message would otherwise throw here.
        String message = e.getMessage() != null ? e.getMessage() : DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE;
        Map<String, Object> details = getHashMapFromException(e, null);
        return Response.serverError().entity(Map.of("error", message, "message", message, "details", details)).build();
    }
}
