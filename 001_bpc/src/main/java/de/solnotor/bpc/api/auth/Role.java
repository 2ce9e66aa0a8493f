package de.solnotor.bpc.api.auth;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Representation of a role in the system
 *
 */
public interface Role {

  /**
   * @return Returns the name of this role
   */
  @JsonValue
  String getName();

  /**
   * @return Returns the ID of this role
   */
  String getId();

}
