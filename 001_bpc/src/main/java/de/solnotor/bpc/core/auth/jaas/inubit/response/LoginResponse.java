/*
 * Maps the inubit identity provider's JSON answer to the login and getSession actions onto a
 * session id, user name, expiry and nested user data, bound through Jackson getters and setters.
 * Both classes ignore unknown JSON properties, so extra fields from the provider don't fail
 * parsing. Data and its three lists start out empty, so a response without them still yields empty
 * roles, organisations and rights.
 */
package de.solnotor.bpc.core.auth.jaas.inubit.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * JSON answer of the inubit identity provider to the login and getSession actions: the session id,
 * the user name, the session expiry and the user's data with roles, organisations and rights.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    private String sessionId;
    private String userName;
    private Date expirationDate;
    /**
     * Preset so getData returns an empty Data when the JSON has no data property. An explicit null
     * in the JSON reaches setData and replaces it with null.
     */
    private Data data = new Data();

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Absent lists stay empty, so callers can iterate them without null checks.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private String firstName;
        private String lastName;
        private String email;
        /**
         * Names arrive as plain strings, and each list keeps the order and duplicates of its JSON
         * array. An explicit null for roles, organisations or rights replaces the preset list with
         * null through its setter.
         */
        private List<String> roles = new ArrayList<>();
        private List<String> organisations = new ArrayList<>();
        private List<String> rights = new ArrayList<>();

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public List<String> getRoles() {
            return roles;
        }

        public void setRoles(List<String> roles) {
            this.roles = roles;
        }

        public List<String> getOrganisations() {
            return organisations;
        }

        public void setOrganisations(List<String> organisations) {
            this.organisations = organisations;
        }

        public List<String> getRights() {
            return rights;
        }

        public void setRights(List<String> rights) {
            this.rights = rights;
        }
    }
}
