package de.solnotor.bpc.core.service;

/**
 * Alias of the client key in the Pax Web keystore and its password. A null password means the
 * keystore password.
 */
public class OpenSearchPrivateKeyData {

    private final String alias;
    private final char[] password;

    public OpenSearchPrivateKeyData(String alias, char[] password) {
        this.alias = alias;
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public char[] getPassword() {
        return password;
    }
}
