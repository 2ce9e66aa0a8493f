/*
 * Holds one Keycloak group as read from JSON: its id, name, reported subgroup count and an
 * optional list of nested groups of the same type, so a whole group tree deserializes recursively.
 * Unknown JSON properties are ignored. Only subGroups can change after construction, through its
 * setter, and equals, hashCode and toString all take it into account.
 */
package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakGroupDto {
    private final String id;
    private final String name;
    private final int subGroupCount;
    /**
     * Not final so the list can be replaced after the group is built; may be null when the JSON
     * has no subGroups.
     */
    private List<KeycloakGroupDto> subGroups;

    @JsonCreator
    public KeycloakGroupDto(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("subGroupCount") int subGroupCount,
            @JsonProperty("subGroups") List<KeycloakGroupDto> subGroups) {
        this.id = id;
        this.name = name;
        this.subGroupCount = subGroupCount;
        this.subGroups = subGroups;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSubGroupCount() {
        return subGroupCount;
    }

    public List<KeycloakGroupDto> getSubGroups() {
        return subGroups;
    }

    /**
     * Replacing the list changes equals and hashCode, so a group must not be mutated while it sits
     * in a hash-based collection.
     */
    public void setSubGroups(List<KeycloakGroupDto> subGroups) {
        this.subGroups = subGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        KeycloakGroupDto that = (KeycloakGroupDto) o;

        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && subGroupCount == that.subGroupCount && Objects.equals(subGroups, that.subGroups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, subGroupCount, subGroups);
    }

    @Override
    public String toString() {
        // Prints only the list size, e.g. List<KeyCloakGroupDto>[3], so nested groups are never
        // expanded into the text.
        String subGroupsString = subGroups == null ? "null" : "List<KeyCloakGroupDto>[" + subGroups.size() + "]";
        return "KeycloakGroupDto{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", subGroupCount=" + subGroupCount +
                ", subGroups=" + subGroupsString +
                '}';
    }
}
