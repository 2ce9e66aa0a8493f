/*
 * Setting whose reading and writing can be limited by role.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.Role;

import java.util.Arrays;
import java.util.List;

public interface RestrictedSetting extends Setting {

  String WRITEABLE_BY_ROLES_KEY = "_writeableByRoles";
  String READABLE_BY_ROLES_KEY = "_readableByRoles";

  /**
   * Arrays.asList lists are fixed-size, so add or remove throws UnsupportedOperationException,
   * though set can still change these shared defaults.
   */
  List<String> DefaultWriteableByRoles = Arrays.asList("bpcadmin", "bpcuser");
  List<String> DefaultReadableByRoles = Arrays.asList("bpcadmin", "bpcuser");

  boolean isWriteableByRoles(List<Role> roles);
  boolean isReadableByRoles(List<Role> roles);

}
