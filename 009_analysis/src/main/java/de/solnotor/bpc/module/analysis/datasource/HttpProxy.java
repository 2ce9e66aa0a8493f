/*
 * Fetches a data set through the HTTP proxy service: the bpcUrl entry of the data-set config names
 * the proxy id and endpoint path, the request variables are added as query parameters, and the
 * response body comes back as text.
 */
package de.solnotor.bpc.module.analysis.datasource;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.HttpProxyService;

import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class HttpProxy extends AbstractDataSource {
    private final HttpProxyService httpProxyService;
    private final UserSession userSession;
    private final HttpHeaders httpHeaders;

    public HttpProxy(HttpProxyService httpProxyService, UserSession userSession, HttpHeaders httpHeaders) {
        this.httpProxyService = httpProxyService;
        this.userSession = userSession;
        this.httpHeaders = httpHeaders;
    }

    /**
     * A missing or malformed bpcUrl makes parseBpcUrl throw before any request; the caller's
     * headers and session are passed on with the GET.
     */
    @Override
    public String getData(Map dataSetConfig, Map variables) throws Exception {
        String bpcUrl = (String) dataSetConfig.get("bpcUrl");
        String[] parsed = parseBpcUrl(bpcUrl);
        String httpProxyId = parsed[0];
        String endpoint = parsed[1];

        endpoint = applyVariable(endpoint, variables);
        Response response = httpProxyService.doGet(
                httpProxyId,
                endpoint,
                null,
                null,
                httpHeaders,
                userSession);
        return extractResponseEntity(response);
    }
}
