/*
 * Declares one operation: storing a batch of frontend performance measurements tagged with a
 * session and a user agent.
 */
package de.solnotor.bpc.core.performance;

import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * This service is for collecting Performance measurement data from frontend.
 */
public interface PerformanceMeasurementManager
{
    /**
     * Each map in measurements becomes one stored record; a refused or failed save is reported by
     * the declared exceptions.
     */
    void savePerformanceData(String sessionId, String userAgent, List<Map<String, Object>> measurements) throws PerformanceMeasurementException, ServiceNotFoundException, MaintenanceModeEnabledException, ModuleNotFoundException;
}
