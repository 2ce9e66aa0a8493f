package de.solnotor.bpc.core.auth.jaas;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * JAAS principal for a BPC right, next to Karaf's role, group and user principals. JaasSession turns
 * it into a Right of the session.
 */
public class RightPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public RightPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RightPrincipal && Objects.equals(name, ((RightPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RightPrincipal[" + name + "]";
    }
}
