/*
 * Gives the scheduled report job the status and BOM collector services and the reporter
 * configuration; the service getters throw ServiceNotFoundException when a service is unavailable.
 */
package de.solnotor.bpc.status.reporter;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.status.reporter.settings.SystemStatusReporterConfiguration;

public interface SystemStatusReporterJobCallback {
  StatusService getStatusService() throws ServiceNotFoundException;

  BomCollectorService getBomCollectorService() throws ServiceNotFoundException;

  SystemStatusReporterConfiguration getReporterConfiguration();
}
