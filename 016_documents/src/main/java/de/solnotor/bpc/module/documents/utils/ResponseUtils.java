/*
 * Turns an exception into an HTTP 500 JAX-RS response whose body carries the message under both
 * "error" and "message", plus a details map built by getHashMapFromException.
 */
package de.solnotor.bpc.module.documents.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ResponseUtils {

    private static final Logger LOG = Logger.getLogger(ResponseUtils.class.getName());

    private static final String DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE = "UNEXPECTED";

    public static Response getErrorResponse(Exception e) {
        // Map.of rejects null values, so a missing message is replaced by "UNEXPECTED".
        String message = e.getMessage() != null ? e.getMessage() : DEFAULT_UNKNOWN_UNEXPECTED_MESSAGE;

        Map<String, Object> details;

        try {
            details = getHashMapFromException(e);
        } catch (Exception ex) {
            details = null;
        }

        return Response.serverError().entity(Map.of("error", message, "message", message, "details", details)).build();
    }


    public static Map<String, Object> getHashMapFromException(Exception e) {
        Map<String, Object> m = new HashMap<>();

        // HashMap accepts null, so "msg" may hold a null message here.
        m.put("msg", e.getMessage());

        return m;
    }
}
