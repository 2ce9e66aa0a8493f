package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;

import java.util.Objects;

/**
 * An organisation / tenant known by its name. Two organisations are equal when they are of the
 * same class and carry the same name, so an active and an inactive organisation never match.
 */
public class OrganisationImpl implements Organisation {

    protected final String name;

    /**
     * Use {@link OrganisationFactory#getOrganisation(String)} to get an Organisation instance.
     */
    OrganisationImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && Objects.equals(name, ((OrganisationImpl) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "OrganisationImpl{" + "name='" + name + '\'' + '}';
    }
}
