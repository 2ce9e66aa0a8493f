/*
 * Declares a proxy that resolves a service's module configuration and handles GET, POST, PUT,
 * DELETE, OPTIONS and PATCH requests for a service, path and instance id. Each request carries the
 * URI info, headers and user session, and returns a Response. Every method declares the same
 * lookup exceptions for a missing service, module or instance. Every request method also declares
 * HttpProxyException.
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

public interface HttpProxyService {

    /**
     * Only reads configuration, so it declares the lookup exceptions but not HttpProxyException.
     */
    ModuleConfiguration getConfig(String serviceName)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doGet(String serviceName, String path, String instanceId, UriInfo uriInfo,
                   HttpHeaders components, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Methods that carry a body (POST, PUT, PATCH) take it as a byte array; GET, DELETE and
     * OPTIONS take none.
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

    /**
     * OPTIONS and PATCH exist here but not in FlowService, so code switching between the two must
     * not rely on them.
     */
    Response doOptions(String serviceName, String path, String instanceId, UriInfo uriInfo, HttpHeaders components, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPatch(String serviceName, String path, String instanceId, UriInfo uriInfo, HttpHeaders components, UserSession userSession, byte[] bodyArray)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

}
