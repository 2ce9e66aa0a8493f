package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.UserSession;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks whether a request belongs to the client its session was bound to, and whether that check
 * is switched on at all.
 */
public interface IpPinningService {

    /**
     * Checks if the request gets a valid one by IP pinning.
     *
     * @param httpServletRequest that should be checked
     * @param userSession        to get the Identification Object
     * @return true if it is a valid request, else false
     */
    boolean isValidRequest(HttpServletRequest httpServletRequest, UserSession userSession);


    /**
     * Returns if the IP Pinning is enabled or disabled.
     *
     * @return true if IP pinning enabled, else false
     */
    boolean isIpPinningEnabled();

}
