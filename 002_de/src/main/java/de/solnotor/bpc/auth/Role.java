/*
 * A named role with a separate id; Jackson writes it as its name and reads it back into a
 * RoleImpl.
 */
package de.solnotor.bpc.auth;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE, defaultImpl = RoleImpl.class)
public interface Role {

    @JsonValue
    String getName();

    String getId();

}
