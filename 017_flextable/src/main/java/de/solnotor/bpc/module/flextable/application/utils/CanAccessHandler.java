/*
 * Asks the monitor service whether a session may access one id within a target instance. The
 * constructor stores the three inputs, and canAccess reads them.
 */
package de.solnotor.bpc.module.flextable.application.utils;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.flextable.FTModule;
import de.solnotor.bpc.module.monitor.api.service.MonitorService;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CanAccessHandler {

  private static final Logger LOG = Logger.getLogger(CanAccessHandler.class.getName());
  String targetInstanceId;
  String id;
  UserSession session;

  public CanAccessHandler(String targetInstanceId, String id, UserSession session) {
    this.targetInstanceId = targetInstanceId;
    this.id = id;
    this.session = session;
  }

  /**
   * Any exception, including one from fetching the monitor service, is logged and becomes false,
   * so callers see an error the same way as a denial.
   */
  public boolean canAccess() {
    try {
      MonitorService monitorService = FTModule.getInstance().getMonitorService();
      // Set.of rejects null, so a null id throws here and ends as false.
      return monitorService.isAccessible(this.targetInstanceId, Set.of(this.id), this.session);
    } catch (Exception e) {
      LOG.log(Level.SEVERE, e,
          () -> "Cant fetch isAccessible in " + this.targetInstanceId + " for " + this.id);
    }
    return false;
  }

}
