package de.solnotor.bpc.core.service;

/**
 * User name and password for the Basic authentication at OpenSearch.
 */
public class OpenSearchBasicAuthData {

    private final String userName;
    private final String password;

    public OpenSearchBasicAuthData(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
