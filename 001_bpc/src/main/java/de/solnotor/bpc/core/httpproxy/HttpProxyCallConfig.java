package de.solnotor.bpc.core.httpproxy;

import java.util.List;
import java.util.Map;

/**
 * Configuration for a HttpProxyCall (i.e. the base settings)
 *
 */
public interface HttpProxyCallConfig {

    String getBaseUrl();

    boolean isBasicAuthEnabled();

    String getBasicAuthUsername();

    String getBasicAuthPassword();

    /**
     * The unit is defined by the implementation.
     */
    long getTimeout();

    String getProxyServer();

    /**
     * Boxed, so an implementation may return null where no port applies.
     */
    Integer getProxyServerPort();

    boolean isAllowUntrustedConnectionsEnabled();

    /**
     * If "true" the session JWT will be injected into the HTTP call.
     *
     * @return True, when the session JWT is injected into the HTTP call.
     */
    boolean isInjectSessionJwtEnabled();

    /**
     * If "true" the non-hijackable id of the user's session is sent with the HTTP call.
     */
    boolean isSendSessionIdEnabled();

    /**
     * Raw list; the element type is set by the implementation.
     */
    List getHttpHeaderFilters();

    Map<String, String> getAdditionalHttpHeaders();

    /**
     * Adds a header on top of the configured ones. It is the only mutator in this interface.
     */
    void addAdditionalHttpHeader(String httpHeaderName, String httpHeaderValue);
}
