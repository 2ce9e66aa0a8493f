/*
 * Holds the string keys shared by the module: property names, setting names, HTTP header names
 * with the default JSON content type, and a relative path prefix for repository API calls.
 */
package de.solnotor.bpc.module.webtsm.application.utils;

public class Props {

    public static final String PROPERTY_URL = "url";
    public static final String PROPERTY_USERNAME = "username";
    public static final String PROPERTY_PASSWORD = "password";
    public static final String PROPERTY_APPLICATION = "application";
    public static final String PROPERTY_APIKEY = "apikey";

    public static final String SETTING_API_ID = "api_id";
    public static final String SETTING_MODULE_APIS = "module_apis";

    public static final String HEADER_CSRF_NAME = "X-Csrf-Token";
    public static final String HEADER_API_KEY_NAME = "x-apikey";
    public static final String HEADER_AUTH_NAME = "Authorization";
    public static final String HEADER_ACCEPT_NAME = "Accept";
    public static final String HEADER_CONTENT_TYPE_NAME = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_DEFAULT_VALUE = "application/json";

    /**
     * Relative and ending in a slash, so a segment appended to it needs no separator.
     */
    public static final String HAKOM_API_BASEPATH = "api/repositories/";
}
