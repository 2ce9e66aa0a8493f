/*
 * Fetches a data set through the flow service: the bpcUrl entry of the data-set config is split
 * into a flow id and a processor path, the request variables become query parameters on that path,
 * and the body of the GET response is returned as text.
 */
package de.solnotor.bpc.module.analysis.datasource;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.FlowService;

import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class Iguasu extends AbstractDataSource {
    private final FlowService flowService;
    private final UserSession userSession;
    private final HttpHeaders httpHeaders;

    public Iguasu(FlowService flowService, UserSession userSession, HttpHeaders httpHeaders) {
        this.flowService = flowService;
        this.userSession = userSession;
        this.httpHeaders = httpHeaders;
    }

    @Override
    public String getData(Map dataSetConfig, Map variables) throws Exception {
        String bpcUrl = (String) dataSetConfig.get("bpcUrl");
        String[] parsed = parseBpcUrl(bpcUrl);
        String flowId = parsed[0];
        String processorId = parsed[1];

        // Variables go onto the processor path only, never onto the flow id.
        processorId = applyVariable(processorId, variables);
        Response response = flowService.doGet(
                flowId,
                processorId,
                null,
                null,
                httpHeaders,
                userSession);
        return extractResponseEntity(response);
    }
}
