package de.solnotor.bpc.core.frontendlogging;

import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * Manages the logging data from the frontend and provides methods to actualize the data.
 *
 */
public interface FrontendLoggingManager {

    /**
     * Saves captured logging data coming from an originating client.
     *
     * @param sessionId   a unique client identifier
     * @param userAgent   a browser information
     * @param logData     the captured logging data
     * @throws FrontendLoggingException     if anything goes wrong while saving the frontend log data
     * @throws ServiceNotFoundException     if an OSGi service can't be found
     * @throws MaintenanceModeEnabledException     if the core bundle maintenance mode is enabled
     */

    void saveFrontendLogData(String sessionId, String userAgent, List<Map<String, String>> logData) throws FrontendLoggingException, ServiceNotFoundException, MaintenanceModeEnabledException;
}
