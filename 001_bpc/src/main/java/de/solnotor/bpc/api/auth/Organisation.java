package de.solnotor.bpc.api.auth;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Representation of an organisation or tenant.
 *
 */
public interface Organisation {
  
  /**
   * Technical name of the default organisation; compared against getName() values.
   */
  static final String DEFAULT = "DEFAULT";

  /**
   * @return Returns the technical name of this organisation / tenant.
   */
  @JsonValue
  String getName();

}
