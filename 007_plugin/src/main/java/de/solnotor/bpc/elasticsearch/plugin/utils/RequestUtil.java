package de.solnotor.bpc.elasticsearch.plugin.utils;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.rest.RestRequest;

public class RequestUtil {
    
    /**
     * Gets a mandatory parameter from a REST request. If the parameter is missing a RequestParamMissingException is thrown.
     * @param request The HTTP request.
     * @param paramName The name of the mandatory parameter.
     * @return The parameter of the HTTP request.
     * @throws RequestParamMissingException When the parameter is missing.
     */
    public static String getMandatoryQueryParamAsString(RestRequest request, String paramName) throws RequestParamMissingException {
        // An empty value is treated the same as an absent parameter. Both throw.
        String paramValue = request.param(paramName, null);
        if (paramValue == null || paramValue.length() == 0) {
            throw new RequestParamMissingException(paramName);
        }
        else {
            return paramValue;
        }
    }
    
    /**
     * Gets the content from the body of a HTTP request directly as string.
     * @param request The HTTP request.
     * @return The body of the HTTP request as string.
     * @throws RequestBodyMissingException Is thrown when the request has no body.
     */
    public static String getMandatoryBodyAsString(RestRequest request) throws RequestBodyMissingException {
        // A null request is accepted and reported as a missing body.
        if (request == null || !request.hasContent()) {
            throw new RequestBodyMissingException("The content in the request body is missing.");
        }
        else {
            // The body is always decoded as UTF-8, whatever charset the request declares.
            return request.content().utf8ToString();
        }
    }
    
    /**
     * Gets the body of the HTTP request as a map. If the request has no body or the body is not a valid JSON then a RequestBodyMissingException is thrown.
     * @param request The HTTP request.
     * @return The body of the HTTP request as map.
     * @throws RequestBodyMissingException Is thrown when the request has no body or the body is not a valid JSON.
     */
    public static Map<String, Object> getMandatoryJsonBodyAsMap(RestRequest request) throws RequestBodyMissingException {
        if (request == null || !request.hasContent()) {
            throw new RequestBodyMissingException("The content in the request body is missing.");
        }
        try {
            // Any IOException, including malformed JSON, becomes the same checked exception with a
            // fixed message. The original cause is not kept.
            Map<String, Object> map = JsonUtil.asMap(request.content().utf8ToString());
            if (map == null) {
                throw new RequestBodyMissingException("The content in the request body is empty.");
            }
            return map;
        }
        catch (IOException ex) {
            throw new RequestBodyMissingException("The content in the request body is not a valid JSON.");
        }
    }
}
