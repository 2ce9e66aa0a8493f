/*
 * Turns an exception into an HTTP 500 response. The body puts the same message text under both
 * "error" and "message", and adds a "details" map that holds the exception's own message under
 * "msg".
 */
package de.solnotor.bpc.module.collaboration.application.responses;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

public class ErrorResponse {
    private static final String DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE = "UNEXPECTED";
    private final Exception e;

    public ErrorResponse(Exception e) {
        this.e = e;
    }

    private static HashMap<String, Object> getHashMapFromException(Exception e) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("msg", e.getMessage());
        return m;
    }

    public Response get() {
        // A null exception message is replaced by the fixed fallback text, so the "error" and
        // "message" keys get a string even when the exception carries none.
        final String message = e.getMessage() != null ? e.getMessage() : DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE;
        Map<String, Object> details;
        try {
            details = getHashMapFromException(e);
        } catch (Exception ex) {
            details = null;
        }
        return Response.serverError().entity(Map.of("error", message, "message", message, "details", details)).build();
    }
}
