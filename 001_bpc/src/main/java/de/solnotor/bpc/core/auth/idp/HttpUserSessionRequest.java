package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.auth.idp.UserSessionRequest;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * User session request built from an HTTP request of the authentication endpoint: its cookies, its
 * headers, its full URI and the posted form parameters (null for a plain session check).
 */
public class HttpUserSessionRequest implements UserSessionRequest {

    private final HttpServletRequest httpServletRequest;
    private final MultivaluedMap<String, String> formParams;

    public HttpUserSessionRequest(HttpServletRequest httpServletRequest, MultivaluedMap<String, String> formParams) {
        this.httpServletRequest = httpServletRequest;
        this.formParams = formParams;
    }

    /**
     * Returns the value of the first cookie with the given name, or null.
     */
    public String getCookieValue(String cookieName) {
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first value of the given form parameter, or null when there is none.
     */
    public String getFormParam(String name) {
        return formParams == null ? null : formParams.getFirst(name);
    }

    public String getHeader(String name) {
        return httpServletRequest.getHeader(name);
    }

    /**
     * The URI the client called, query string included.
     */
    public URI getUri() throws URISyntaxException {
        String queryString = httpServletRequest.getQueryString();
        return new URI(httpServletRequest.getRequestURL() + (queryString == null ? "" : "?" + queryString));
    }
}
