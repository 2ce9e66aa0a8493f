/*
 * Proxies the current servlet request to the backend, building the target URL from the request and
 * the configured base URL and forwarding the request's body stream.
 */
package de.solnotor.bpc.module.tasklist;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.tasklist.utils.ExceptionUtils;
import de.solnotor.bpc.module.tasklist.utils.InubitProxyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class TasklistProxyHandler extends AbstractRequestHandler {

    private static final Logger LOG = Logger.getLogger(TasklistProxyHandler.class.getName());

    public TasklistProxyHandler(String inubitUrl, HttpServletRequest httpRequest, UserSession session, String accessToken, String instanceId
            ) {
        super(inubitUrl, httpRequest, session, accessToken, instanceId);

    }

    /**
     * Forwards the request with the given HTTP method and returns the backend response, which may
     * be null for an unsupported method. Any exception is logged and converted into an error
     * response by ExceptionUtils instead of propagating.
     */
    public Response getInubitResponse(String method) {
        try {

            return super.handle(InubitProxyUtil.buildInubitUrl(httpRequest, inubitUrl), method, httpRequest.getInputStream());

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception getInubitResponse: ", e);
            return ExceptionUtils.getErrorResponse(e);
        }
    }

}
