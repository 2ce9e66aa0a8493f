/*
 * Presents one API key and its settings map as a user session. The key serves as both session ID
 * and login name. Issue and expiry times, roles, rights and organisations are read from the map on
 * each call under fixed entry names. Call isValid first, because the date accessors cast and parse
 * map entries and throw on missing or malformed values.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.core.utils.StringUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The representation of an API key session.
 */
public class APIKeySession extends AbstractUserSession {
    private static final Logger LOG = Logger.getLogger(APIKeySession.class.getName());

    private final String apiKey;
    private final Map<String, Object> values;

    public APIKeySession(final String apiKey, final Map<String, Object> values) {
        this.apiKey = apiKey;
        // The map is stored as given, so later changes made by the caller show through every
        // getter.
        this.values = values;
    }

    /**
     * @return Indicator, if the session is valid.
     */
    @JsonIgnore
    public boolean isValid() {
        if (StringUtil.isNullOrEmpty(this.apiKey)) {
            return false;
        }
        if (this.values == null) {
            return false;
        }
        // This check runs only after the null check on values, because getIssuedOn dereferences
        // the map. A present but non-string entry throws ClassCastException here instead of
        // returning false.
        if (StringUtil.isNullOrEmpty(getIssuedOn())) {
            return false;
        }
        if (StringUtil.isNullOrEmpty(getExpiresOn())) {
            return false;
        }

        return true;
    }

    /**
     * @return The converted roles.
     */
    @Override
    protected Set<Role> getConvertedRoles() {
        final Object assignedRolesObject = this.values.get("assignedRoles");
        // instanceof also rejects null, so a missing entry returns null rather than an empty set.
        if (assignedRolesObject instanceof List) {
            return RolesFactory.getRoles((List) assignedRolesObject);
        }

        return null;
    }

    /**
     * @return The converted rights.
     */
    @Override
    protected Set<Right> getConvertedRights() {
        final Object assignedRightsObject = this.values.get("assignedRights");
        if (assignedRightsObject instanceof List) {
            return RightFactory.getRights((List) assignedRightsObject);
        }

        return null;
    }

    /**
     * @return The converted organisations.
     */
    @Override
    protected Set<Organisation> getConvertedOrganisations() {
        final Object assignedOrganisationsObject = this.values.get("assignedOrganisations");
        if (assignedOrganisationsObject instanceof List) {
            return OrganisationFactory.getOrganisations((List) assignedOrganisationsObject);
        }

        return null;
    }

    /**
     * @return The API key value.
     */
    @JsonIgnore
    public String getApiKey() {
        return this.apiKey;
    }

    /**
     * @return The values of the API key session.
     */
    @JsonIgnore
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * @return The issued on value.
     */
    @JsonIgnore
    public String getIssuedOn() {
        // The raw entry is cast, so a value of any other type throws ClassCastException.
        return (String) this.values.get("issuedOn");
    }

    /**
     * @return The issued on value as date.
     */
    @JsonIgnore
    public ZonedDateTime getIssuedOnAsDate() {
        // ZonedDateTime.parse needs ISO text with an offset. It throws DateTimeParseException for
        // other text and NullPointerException when the entry is absent.
        return ZonedDateTime.parse(getIssuedOn());
    }

    /**
     * @return The expires on value.
     */
    @JsonIgnore
    public String getExpiresOn() {
        return (String) this.values.get("expiresOn");
    }

    /**
     * @return The expires on value as date.
     */
    @JsonIgnore
    public ZonedDateTime getExpiresOnAsDate() {
        return ZonedDateTime.parse(getExpiresOn());
    }

    @Override
    public String getSessionId() {
        // The key itself is the session ID, so two sessions built from the same key share one ID.
        return this.apiKey;
    }

    @Override
    public String getFirstName() {
        // Fixed names take the place of a person, so every key session reports the name "API Key".
        return "API";
    }

    @Override
    public String getLastName() {
        return "Key";
    }

    @Override
    public String getLoginName() {
        return this.apiKey;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public Date getExpirationDate() {
        // Shifting to the system zone keeps the same instant, so the Date marks the same moment as
        // the stored expiry string.
        return Date.from(getExpiresOnAsDate().withZoneSameInstant(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public String toString() {
        return "APIKeySession{"
                + "apiKey='" + apiKey + "'"
                + ", values=" + values
                + "}";
    }

}
