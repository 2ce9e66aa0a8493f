/*
 * Reports a NO_ACCESS_TO_INDEX error for the given index name, passing it in the parameter map
 * under the key index that the message references.
 */
package de.solnotor.bpc.module.monitor.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class IndexAccessNotAllowedException extends SystemException {

  public IndexAccessNotAllowedException(String index) {
    super(
      MonitorErrorCode.NO_ACCESS_TO_INDEX,
      "Access to index '${index}' denied.",
      MapUtil.mapOf("index", index)
    );
  }
}
