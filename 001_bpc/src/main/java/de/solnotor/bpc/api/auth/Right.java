package de.solnotor.bpc.api.auth;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Representation of a right in the system
 *
 */
public interface Right {

  /**
   * @return Returns the technical name of this right.
   */
  @JsonValue
  String getName();
  
}
