/*
 * Reports a NO_ACCESS_TO_PROCESSES error at one of three levels of detail: no ids, a single
 * process id, or a set of ids. The id variants put their argument in the parameter map under the
 * key that their message placeholder names.
 */
package de.solnotor.bpc.module.monitor.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.util.Set;

public class ProcessAccessNotAllowedException extends SystemException {

  public ProcessAccessNotAllowedException() {
    super(
      MonitorErrorCode.NO_ACCESS_TO_PROCESSES,
      "Not all processes are accessible."
    );
  }

  public ProcessAccessNotAllowedException(String processId) {
    super(
      MonitorErrorCode.NO_ACCESS_TO_PROCESSES,
      "Missing rights to access the process with the ID: '${processId}'",
      MapUtil.mapOf("processId", processId)
    );
  }

  public ProcessAccessNotAllowedException(Set<String> processIDs) {
    super(
      MonitorErrorCode.NO_ACCESS_TO_PROCESSES,
      "Missing rights to access the processes with the IDs: '${processIDs}'",
      MapUtil.mapOf("processIDs", processIDs)
    );
  }
}
