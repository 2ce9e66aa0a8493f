/*
 * Turns exceptions into JAX-RS Responses, optionally using request headers or a context string,
 * and rebuilds a SystemException from a Response using an enum class supplied by the caller.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public interface ErrorResponseService {

    Response responseForException(Exception ex);

    Response responseForException(HttpHeaders httpHeaders, Exception ex);

    Response responseForException(String context, Exception ex);

    <T extends Enum<T>> SystemException reconstructSystemException(Response response, Class<T> enumClass);

}
