/*
 * Extends Setting with role checks for reading and writing, plus custom field keys and default
 * role name lists.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.auth.BpcUserRole;
import de.solnotor.bpc.auth.Role;

import java.util.Arrays;
import java.util.List;

public interface RestrictedSetting extends Setting {

    static final String WRITEABLE_BY_ROLES_KEY = "_writeableByRoles";
    static final String READABLE_BY_ROLES_KEY = "_readableByRoles";
    /**
     * Arrays.asList gives fixed-size lists, shared by every user of these defaults.
     */
    static List<String> DefaultWriteableByRoles = Arrays.asList("bpcadmin", BpcUserRole.NAME);
    static List<String> DefaultReadableByRoles = Arrays.asList("bpcadmin", BpcUserRole.NAME);

    boolean isWriteableByRoles(List<Role> roles);

    boolean isReadableByRoles(List<Role> roles);
}
