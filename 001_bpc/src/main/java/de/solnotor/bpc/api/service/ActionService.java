/*
 * Declares the operations for starting a named action with a payload and request headers, and for
 * stopping one with a raw JSON payload, both on behalf of a user session.
 */
package de.solnotor.bpc.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.api.action.ActionPayload;
import de.solnotor.bpc.api.action.ActionResult;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import javax.ws.rs.core.HttpHeaders;

public interface ActionService {

    /**
     * Starting needs two names, the session, the payload and the headers. The checked exceptions
     * cover failed lookups of a service, module or module instance, JSON processing and proxying,
     * so callers must handle each.
     */
    ActionResult startAction(String name, String actionName, UserSession userSession, ActionPayload actionPayload,
                             HttpHeaders httpHeaders)
            throws IllegalArgumentException, ServiceNotFoundException, JsonProcessingException,
            ModuleNotFoundException, ModuleInstanceNotFoundException, HttpProxyException;

    /**
     * Stopping declares no checked exceptions and takes a JsonNode rather than an ActionPayload.
     */
    ActionResult stopAction(String name, UserSession userSession, JsonNode stopPayload);
}
