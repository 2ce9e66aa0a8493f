/*
 * Raised with error code SERVICE_NOT_FOUND when no service is found for a class; the class name
 * fills the ${serviceClass} placeholder, so a null class throws NullPointerException.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * Exceptions wenn ein Service nicht gefunden wird
 *
 */
public class ServiceNotFoundException extends SystemException {

    public ServiceNotFoundException(final Class serviceClass) {
        super(CoreErrorCode.SERVICE_NOT_FOUND,
                "Did not find the service for the class '${serviceClass}'.",
                MapUtil.mapOf("serviceClass", serviceClass.getName()));
    }
}
