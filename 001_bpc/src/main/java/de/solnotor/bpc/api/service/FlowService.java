/*
 * Declares a flow service that resolves a service's module configuration and handles GET, POST,
 * PUT and DELETE requests. Each request method receives the service name, a path, an instance id,
 * URI info, headers and the user session, and returns a Response. Its signatures match the first
 * five methods of HttpProxyService.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public interface FlowService {

    ModuleConfiguration getConfig(String serviceName)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * The HttpHeaders parameter is named components. Lookups can fail at service, module or
     * instance level, and each failure has its own exception.
     */
    Response doGet(String serviceName, String path, String instanceId, UriInfo uriInfo,
                   HttpHeaders components, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * POST and PUT pass the request body as a raw byte array, so callers hand it over unparsed.
     */
    Response doPost(String serviceName, String path, String instanceId,UriInfo uriInfo,
                    HttpHeaders components, UserSession userSession, byte[] bodyArray)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPut(String serviceName, String path, String instanceId,UriInfo uriInfo,
                   HttpHeaders components, UserSession userSession, byte[] bodyArray)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doDelete(String serviceName, String path, String instanceId,UriInfo uriInfo,
                      HttpHeaders components, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;


}
