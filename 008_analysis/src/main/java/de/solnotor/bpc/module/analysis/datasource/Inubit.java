/*
 * Fetches report data from an inubit report endpoint through the HTTP proxy service. getData
 * URL-encodes the report id, builds the report path, and appends each variable as a query
 * parameter. It then sends a GET over the configured connection with the caller's headers and
 * session. The body comes back as a string, and a gzip-encoded body is unzipped and decoded as
 * UTF-8.
 */
package de.solnotor.bpc.module.analysis.datasource;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.StreamUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class Inubit implements DataSource {

    private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;
    private UserSession userSession;
    private HttpHeaders httpHeaders;

    public Inubit(BpcServicesTracker<HttpProxyService> httpProxyServiceTracker, UserSession userSession, HttpHeaders httpHeaders) {
        this.httpProxyServiceTracker = httpProxyServiceTracker;
        this.userSession = userSession;
        this.httpHeaders = httpHeaders;
    }

    @Override
    public String getData(Map dataSetConfig, Map variables) throws Exception {
        String inubitReportId = (String) dataSetConfig.get("inubit_reportId");
        String inubitConnectionId = (String) dataSetConfig.get("inubit_connectionId");

        // URLEncoder uses form encoding, so a space becomes '+'. A missing report id throws
        // NullPointerException.
        inubitReportId = URLEncoder.encode(inubitReportId, StandardCharsets.UTF_8.toString());
        String inubitReportApi = "/ibis/rest/report/reportdata/" + inubitReportId + "?userType=processEngineUser";
        // For example, variables from=["1"] and to=["a b"] give
        // "...?userType=processEngineUser&from=1&to=a+b&". The trailing '&' is always there, even
        // with no variables.
        inubitReportApi = applyVariable(inubitReportApi, variables);
        Response response = ((HttpProxyService) httpProxyServiceTracker.getService()).doGet(inubitConnectionId, inubitReportApi, null, null, httpHeaders, userSession, false);

        String result;
        if (isResponseCompressed(response)) {
            // The raw entity is read as an InputStream only in the gzip case; otherwise JAX-RS
            // converts the body to String.
            result = new String(StreamUtil.unzip((InputStream) response.getEntity()), StandardCharsets.UTF_8);
        } else {
            result = (String) response.readEntity(String.class);
        }

        return result;
    }

    private boolean isResponseCompressed(Response response) {
        // Only the exact, case-sensitive header value "gzip" counts. A missing header returns null
        // and counts as uncompressed.
        if ("gzip".equals(response.getHeaderString(HttpHeaders.CONTENT_ENCODING))) {
            return true;
        }
        return false;
    }

    private String applyVariable(String url, Map variables) throws UnsupportedEncodingException {
        url = url.concat("&");
        for (Object entry : variables.entrySet()) {
            String key = URLEncoder.encode((String) ((Map.Entry) entry).getKey(), StandardCharsets.UTF_8.toString());
            // Only the first value of each variable's list is sent, and an empty list throws
            // IndexOutOfBoundsException.
            String value = URLEncoder.encode((String) ((List) ((Map.Entry) entry).getValue()).get(0), StandardCharsets.UTF_8.toString());
            url = url.concat(key + "=" + value + "&");
        }

        return url;
    }
}
