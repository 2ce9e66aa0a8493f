package de.solnotor.bpc.module.inubitwebapp.resources.utils;

/**
 * Unchecked failure of a proxied web application call whose target url is missing or fails the
 * url check.
 */
public class WebAppException extends RuntimeException {

    public WebAppException(String message) {
        super(message);
    }
}
