/*
 * Fetches an inubit report's data through the HTTP proxy service, using the connection id and
 * report id from the data-set config, and returns the response body as text.
 */
package de.solnotor.bpc.module.analysis.datasource;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.HttpProxyService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class Inubit  extends AbstractDataSource {
    private final HttpProxyService httpProxyService;
    private final UserSession userSession;
    private final HttpHeaders httpHeaders;


    public Inubit(HttpProxyService httpProxyService, UserSession userSession, HttpHeaders httpHeaders) {
        this.httpProxyService = httpProxyService;
        this.userSession = userSession;
        this.httpHeaders = httpHeaders;
    }

    @Override
    public String getData(Map dataSetConfig, Map variables) throws Exception {
        // A missing inubit_reportId makes URLEncoder.encode throw a NullPointerException before
        // any request is sent.
        String inubitReportId = (String) dataSetConfig.get("inubit_reportId");
        String inubitConnectionId = (String) dataSetConfig.get("inubit_connectionId");

        // Encoding keeps characters such as a slash or space in the report id inside a single path
        // segment, e.g. a/b becomes a%2Fb.
        inubitReportId = URLEncoder.encode(inubitReportId, StandardCharsets.UTF_8);
        String inubitReportApi = "/ibis/rest/report/reportdata/" + inubitReportId + "?userType=processEngineUser";
        // Variables are appended after the fixed userType parameter, which UriBuilder keeps in the
        // query.
        inubitReportApi = applyVariable(inubitReportApi, variables);

        Response response = this.httpProxyService.doGet(
                inubitConnectionId,
                inubitReportApi,
                null,
                null,
                this.httpHeaders,
                this.userSession
        );

        return extractResponseEntity(response);
    }
}
