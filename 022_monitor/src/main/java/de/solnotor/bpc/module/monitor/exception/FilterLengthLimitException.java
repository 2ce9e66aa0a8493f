/*
 * Reports a filter longer than the allowed limit under the FILTER_LENGTH_LIMIT code; both numbers
 * go into the parameter map under the same names the message placeholders use.
 */
package de.solnotor.bpc.module.monitor.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class FilterLengthLimitException extends SystemException {

  public FilterLengthLimitException(int filterLengthLimit, int filterLength) {
    super(
      MonitorErrorCode.FILTER_LENGTH_LIMIT,
      "Filter length limit reached. Limit is ${filterLengthLimit}, found ${filterLength}.",
      MapUtil.mapOf(
        "filterLengthLimit", Integer.valueOf(filterLengthLimit),
        "filterLength", Integer.valueOf(filterLength)
      )
    );
  }
}
