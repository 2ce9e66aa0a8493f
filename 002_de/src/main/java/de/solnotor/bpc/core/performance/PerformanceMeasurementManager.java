package de.solnotor.bpc.core.performance;

import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * The PerformanceMeasurementManager service.
 *
 */
public interface PerformanceMeasurementManager {
  
  /**
   * Saves the performance measurement data provided by the given list of measurements.
   *
   * @param sessionId id of the session
   * @param userAgent user agent
   * @param measurements measurement data
   * @throws PerformanceMeasurementException
   * @throws ServiceNotFoundException
   * @throws MaintenanceModeEnabledException if the app runs in maintenance mode !
   */
  void savePerformanceData(String sessionId, String userAgent, List<Map<String, Object>> measurements)
    throws PerformanceMeasurementException, ServiceNotFoundException, MaintenanceModeEnabledException, ModuleNotFoundException;
  
}
