/*
 * Holds one API key together with its descriptive fields, validity window and assigned
 * organisations, roles and rights. of builds an instance from a settings map. Missing text fields
 * become null, and missing or non-list assignment entries become empty sets through the three
 * create helpers and the auth factories. Dates stay as strings and are parsed with
 * ZonedDateTime.parse each time isNotActive, isExpired or a date getter is called. The id is
 * derived from the key by generateId.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class APIKey {
    /**
     * Raw key text. It is the identity used by hashCode and by APIKeys lookups, and the input of
     * generateId.
     */
    private final String key;
    private final String name;
    private final String description;
    /**
     * Issue and expiry moments as zoned date-time text in the form ZonedDateTime.parse accepts. An
     * unparsable value only shows up when a date method is called.
     */
    private final String issuedOn;
    private final String issuedFor;
    private final String issuedBy;
    private final String expiresOn;
    private final Set<Organisation> assignedOrganisations;
    private final Set<Role> assignedRoles;
    private final Set<Right> assignedRights;


    /**
     * The same key always yields the same id: "API-" followed by the first seven characters of
     * StringUtil.toSHA1's result, eleven characters in all.
     */
    public static String generateId(String apiKey) {
        return "API-" + StringUtil.toSHA1(apiKey).substring(0, 7);
    }

    public static APIKey of(String key, Map<String, Object> values) {
        return new APIKey(key,
                MapUtil.getValueAsString(values, "name", null),
                MapUtil.getValueAsString(values, "description", null),
                MapUtil.getValueAsString(values, "issuedOn", null),
                MapUtil.getValueAsString(values, "issuedFor", null),
                MapUtil.getValueAsString(values, "issuedBy", null),
                MapUtil.getValueAsString(values, "expiresOn", null),
                createAssignedOrganisations(MapUtil.getValueAsObject(values, "assignedOrganisations", null)),
                createAssignedRoles(MapUtil.getValueAsObject(values, "assignedRoles", null)),
                createAssignedRights(MapUtil.getValueAsObject(values, "assignedRights", null))
        );
    }

    private static Set<Organisation> createAssignedOrganisations(Object assignedOrganisationsObject) {
        Set<Organisation> result = new HashSet<>();
        // Any value that is not a List, including null, leaves the set empty instead of failing.
        if (assignedOrganisationsObject instanceof List) {
            result.addAll(OrganisationFactory.getOrganisations((List) assignedOrganisationsObject));
        }
        return result;
    }

    private static Set<Role> createAssignedRoles(Object assignedRolesObject) {
        Set<Role> result = new HashSet<>();
        if (assignedRolesObject instanceof List) {
            result.addAll(RolesFactory.getRoles((List) assignedRolesObject));
        }
        return result;
    }

    private static Set<Right> createAssignedRights(Object assignedRightsObject) {
        Set<Right> result = new HashSet<>();
        if (assignedRightsObject instanceof List) {
            result.addAll(RightFactory.getRights((List) assignedRightsObject));
        }
        return result;
    }

    /**
     * Stores the given sets as they are, so later changes to them, by the caller or through the
     * getters, show in this key.
     */
    public APIKey(String key, String name, String description, String issuedOn, String issuedFor, String issuedBy, String expiresOn, Set<Organisation> assignedOrganisations, Set<Role> assignedRoles, Set<Right> assignedRights) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.issuedOn = issuedOn;
        this.issuedFor = issuedFor;
        this.issuedBy = issuedBy;
        this.expiresOn = expiresOn;
        this.assignedOrganisations = assignedOrganisations;
        this.assignedRoles = assignedRoles;
        this.assignedRights = assignedRights;
    }

    /**
     * Checks only that the key and both dates are non-empty. It does not parse the dates, so a key
     * can pass here and still throw from isExpired.
     */
    public boolean isValid() {
        if (StringUtil.isNullOrEmpty(getKey())) {
            return false;
        }
        if (StringUtil.isNullOrEmpty(getIssuedOn())) {
            return false;
        }
        if (StringUtil.isNullOrEmpty(getExpiresOn())) {
            return false;
        }
        return true;
    }

    public boolean isNotActive() {
        return isNotActive(ZonedDateTime.now());
    }

    public boolean isNotActive(ZonedDateTime currentDateTime) {
        // The test is strict, so at the exact issue instant the key already counts as active.
        return currentDateTime.isBefore(getIssuedOnAsDate());
    }

    public boolean isExpired() {
        return isExpired(ZonedDateTime.now());
    }

    public boolean isExpired(ZonedDateTime currentDateTime) {
        // The test is strict, so at the exact expiry instant the key is not yet expired. The
        // comparison is by instant, so different zone offsets in the stored text and the current
        // time do not change the result.
        return currentDateTime.isAfter(getExpiresOnAsDate());
    }

    public String getId() {
        return APIKey.generateId(this.key);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIssuedOn() {
        return issuedOn;
    }

    public ZonedDateTime getIssuedOnAsDate() {
        // Throws NullPointerException for a null issuedOn and DateTimeParseException for text that
        // ZonedDateTime.parse cannot read, such as text without an offset.
        return ZonedDateTime.parse(getIssuedOn());
    }

    public String getIssuedFor() {
        return issuedFor;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public String getExpiresOn() {
        return expiresOn;
    }

    public ZonedDateTime getExpiresOnAsDate() {
        return ZonedDateTime.parse(getExpiresOn());
    }

    public Date getExpirationDate() {
        // Changing the zone keeps the instant, so the Date marks the same moment as expiresOn
        // whatever the system zone is.
        return Date.from(getExpiresOnAsDate().withZoneSameInstant(ZoneId.systemDefault()).toInstant());
    }

    public Set<Organisation> getAssignedOrganisations() {
        return assignedOrganisations;
    }

    public Set<Role> getAssignedRoles() {
        return assignedRoles;
    }

    public Set<Right> getAssignedRights() {
        return assignedRights;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        APIKey apiKey = (APIKey) o;
        return Objects.equals(key, apiKey.key)
                && Objects.equals(name, apiKey.name)
                && Objects.equals(description, apiKey.description)
                && Objects.equals(issuedOn, apiKey.issuedOn)
                && Objects.equals(issuedFor, apiKey.issuedFor)
                && Objects.equals(issuedBy, apiKey.issuedBy)
                && Objects.equals(expiresOn, apiKey.expiresOn)
                && Objects.equals(assignedOrganisations, apiKey.assignedOrganisations)
                && Objects.equals(assignedRoles, apiKey.assignedRoles)
                && Objects.equals(assignedRights, apiKey.assignedRights);
    }

    @Override
    public int hashCode() {
        // Only the key is hashed. This stays consistent with equals, which also requires equal
        // keys, while the other fields still decide equality.
        return Objects.hash(key);
    }
}
