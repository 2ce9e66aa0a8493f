/*
 * Signals a failed service lookup, carrying a service-not-found code and the requested class name
 * for the message.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ServiceNotFoundException extends SystemException {
  public ServiceNotFoundException(final Class serviceClass) {
    // The serviceClass key matches the template placeholder; a null class throws
    // NullPointerException at getName().
    super(
        BpcErrorCode.SERVICE_NOT_FOUND,
        "Did not find the service for the class '${serviceClass}'.",
        MapUtil.mapOf("serviceClass", serviceClass.getName()));
  }
}
