/*
 * Declares GET, POST, PUT and DELETE calls to a named flow of a named service on behalf of a user
 * session, each returning a JAX-RS Response; the method set and signatures are the same as those
 * of HttpProxyService.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.httpproxy.HttpProxyException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public interface FlowService {

    /**
     * Each call takes the service and flow names, a suffix string, the request's UriInfo and
     * headers, the session and an excludeServer flag; failures surface as proxy, service, module
     * or module-instance exceptions.
     */
    Response doGet(String serviceName, String flowName, String suffix, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean excludeServer)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Only doPost and doPut carry a byte[] payload; doGet and doDelete take none, so no request
     * body can reach those two.
     */
    Response doPost(String serviceName, String flowName, String suffix, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] payload, boolean excludeServer)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPut(String serviceName, String flowName, String suffix, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] payload, boolean excludeServer)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doDelete(String serviceName, String flowName, String suffix, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean excludeServer)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;
}
