/*
 * Creates UserImpl values; the name-only and principal forms reuse the one name as id, user name
 * and display name.
 */
package de.solnotor.bpc.auth;

import org.apache.karaf.jaas.boot.principal.UserPrincipal;

public class UserFactory {

    public static User getUser(String username) {
        // First name, last name and email become empty strings, so "u1" gives "u1" for id, user
        // name and display name.
        return getUser(username, username, username, "", "", "");
    }

    public static User getUser(UserPrincipal userPrincipal) {
        return getUser(userPrincipal.getName());
    }


    public static User getUser(String id, String userName, String displayName, String firstName, String lastName, String email) {
        return new UserImpl(id, userName, displayName, firstName, lastName, email);
    }
}
