package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Role;

import java.util.Objects;

/**
 * A role known by its name, which also serves as its id. Two roles are equal when they are of the
 * same class and carry the same name.
 */
public class RoleImpl implements Role {

    protected final String name;

    /**
     * Use {@link RolesFactory#getRole(String)} to get a Role instance.
     */
    RoleImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && Objects.equals(name, ((RoleImpl) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RoleImpl{" + "name='" + name + '\'' + '}';
    }
}
