package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;

import java.util.Objects;

/**
 * A right known by its name. Two rights are equal when they carry the same name.
 */
public class RightImpl implements Right {

    protected final String name;

    /**
     * Use {@link RightFactory#getRight(String)} to get a Right instance.
     */
    RightImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && Objects.equals(name, ((RightImpl) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RightImpl{" + "name='" + name + '\'' + '}';
    }
}
