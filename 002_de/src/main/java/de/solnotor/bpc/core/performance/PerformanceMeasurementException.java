/*
 * Reports failures while processing performance measurement data; each constructor passes an
 * ErrorCode, plus an optional message, property map and cause, unchanged to SystemException.
 */
package de.solnotor.bpc.core.performance;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Exception raised if any error occurs during processing performance measurement data.
 */
public class PerformanceMeasurementException extends SystemException {
  
  public PerformanceMeasurementException(ErrorCode errorCode) {
    super(errorCode);
  }
  
  
  public PerformanceMeasurementException(ErrorCode errorCode, String message) {
    super(errorCode, message);
  }
  
  
  /**
   * The measurement manager uses this form with a message containing ${index} and a map whose
   * index entry names the alias.
   */
  public PerformanceMeasurementException(ErrorCode errorCode, String message, Map<String, Object> props) {
    super(errorCode, message, props);
  }
  
  
  public PerformanceMeasurementException(ErrorCode errorCode, Throwable cause) {
    super(errorCode, cause);
  }
  
  
  public PerformanceMeasurementException(ErrorCode errorCode, String message, Throwable cause) {
    super(errorCode, message, cause);
  }
  
  
  public PerformanceMeasurementException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
    super(errorCode, message, props, cause);
  }
  
}
