/*
 * Creates User objects. A bare name or principal name serves as both id and display name, with
 * empty first name, last name and email.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.User;

import org.apache.karaf.jaas.boot.principal.UserPrincipal;

public class UserFactory {

    public static User getUser(String username) {
        return getUser(username, username, "", "", "");
    }

    public static User getUser(UserPrincipal userPrincipal) {
        return getUser(userPrincipal.getName());
    }

    public static User getUser(String id, String displayName, String firstName, String lastName, String email) {
        // The id is passed to UserImpl twice.
        return new UserImpl(id, id, displayName, firstName, lastName, email);
    }
}
