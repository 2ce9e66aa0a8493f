package de.solnotor.bpc.core.auth.oidc;

/**
 * Builder for Keycloak admin clients.
 */
public class KeycloakAdminClientBuilder {

    private String serverUrl;

    private String realm;

    private String clientId;

    private String username;

    private String password;

    /**
     * Off unless set explicitly.
     */
    private boolean allowUntrustedConnections = false;

    /**
     * Used when connectionTimeoutInSeconds is never called. A value that is set is not
     * range-checked.
     */
    private long connectionTimeoutInSeconds = 60L;


    /**
     * Private, so instances come only from builder().
     */
    private KeycloakAdminClientBuilder() {
    }


    /**
     * Creates a new Keycloak admin client builder instance.
     */
    public static KeycloakAdminClientBuilder builder() {
        // Each call returns a fresh builder, so settings never carry over from one client to the
        // next.
        return new KeycloakAdminClientBuilder();
    }


    /**
     * Sets the Keycloak server URL.
     *
     * @param serverUrl the Keycloak server URL
     * @return this builder
     */
    public KeycloakAdminClientBuilder serverUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }


    /**
     * Sets the Keycloak realm to perform operations on.
     *
     * @param realm the Keycloak realm to perform operations on
     * @return this builder
     */
    public KeycloakAdminClientBuilder realm(String realm) {
        this.realm = realm;
        return this;
    }


    /**
     * Sets the client ID for the admin client.
     *
     * @param clientId the client ID for the admin client
     * @return this builder
     */
    public KeycloakAdminClientBuilder clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }


    /**
     * Sets the username for the admin client.
     *
     * @param username the username for the admin client
     * @return this builder
     */
    public KeycloakAdminClientBuilder username(String username) {
        this.username = username;
        return this;
    }


    /**
     * Sets the password for the admin client.
     *
     * @param password the password for the admin client
     * @return this builder
     */
    public KeycloakAdminClientBuilder password(String password) {
        this.password = password;
        return this;
    }


    /**
     * Sets whether untrusted connections are allowed.
     *
     * @param allowUntrustedConnections if allow untrusted connections
     * @return this builder
     */
    public KeycloakAdminClientBuilder allowUntrustedConnections(boolean allowUntrustedConnections) {
        this.allowUntrustedConnections = allowUntrustedConnections;
        return this;
    }


    /**
     * Sets the connection timeout for the admin client.
     *
     * @param connectionTimeoutInSeconds in seconds
     * @return this builder
     */
    public KeycloakAdminClientBuilder connectionTimeoutInSeconds(long connectionTimeoutInSeconds) {
        this.connectionTimeoutInSeconds = connectionTimeoutInSeconds;
        return this;
    }


    /**
     * Builds a new Keycloak admin client.
     *
     * @return The new {@link KeycloakAdminClient} instance.
     */
    public KeycloakAdminClient build() {

        // The five connection fields are mandatory, and only null is rejected, so an empty string
        // passes. Checks run in this order, so only the first missing field is reported.
        // allowUntrustedConnections and the timeout always have values through their defaults.
        if (serverUrl == null) throw new IllegalStateException("serverUrl required");
        if (realm == null) throw new IllegalStateException("realm required");
        if (clientId == null) throw new IllegalStateException("clientId required");
        if (username == null) throw new IllegalStateException("username required");
        if (password == null) throw new IllegalStateException("password required");

        return new KeycloakAdminClient(
                serverUrl,
                realm,
                clientId,
                username,
                password,
                allowUntrustedConnections,
                connectionTimeoutInSeconds);
    }

}
