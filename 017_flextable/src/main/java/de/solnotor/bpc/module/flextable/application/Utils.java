package de.solnotor.bpc.module.flextable.application;

import java.util.Map;

/**
 * The error map that flextable responses carry, and the name of the module setting for a custom
 * proxy header.
 */
public class Utils {

    public static final String SETTING_CUSTOM_PROXY_HEADER_NAME = "customProxyHeaderName";

    private Utils() {
    }

    /**
     * The message ("UNEXPECTED" when the exception has none) and, as details, the message.
     */
    public static Map<String, Object> errorResponseMap(Exception ex) {
        String message = ex.getMessage() != null ? ex.getMessage() : "UNEXPECTED";
        return Map.of("message", message, "details", Map.of("msg", message));
    }
}
