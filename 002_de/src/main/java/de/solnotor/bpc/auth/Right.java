/*
 * A named permission; Jackson writes it as the bare name string and reads it back as a RightImpl.
 */
package de.solnotor.bpc.auth;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE, defaultImpl = RightImpl.class)
public interface Right {

    @JsonValue
    String getName();
}
