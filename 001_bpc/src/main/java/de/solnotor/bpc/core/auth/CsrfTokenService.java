/*
 * Contract for deciding whether an HTTP request passes the CSRF check for a session.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.UserSession;

import javax.servlet.http.HttpServletRequest;

public interface CsrfTokenService {
    public boolean isValidRequest(HttpServletRequest httpServletRequest, UserSession userSession);
}
