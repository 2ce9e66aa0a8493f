/*
 * Reports RESOURCE_UNAVAILABLE_IN_RESOURCE_SAVING_MODE when a service is refused; settingName is
 * always the fixed value resource_saving_mode, so the message needs no input from the caller.
 */
package de.solnotor.bpc.module.monitor.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class ResourceUnavailableInResourceSavingModeException extends SystemException {

  public ResourceUnavailableInResourceSavingModeException() {
    super(
      MonitorErrorCode.RESOURCE_UNAVAILABLE_IN_RESOURCE_SAVING_MODE,
      "Service not available with active '${settingName}'",
      MapUtil.mapOf("settingName", "resource_saving_mode")
    );
  }
}
