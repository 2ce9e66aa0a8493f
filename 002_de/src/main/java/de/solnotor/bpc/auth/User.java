/*
 * Read-only view of a user's id, login name, display name, first and last name, and email.
 */
package de.solnotor.bpc.auth;

public interface User {

    String getId();

    String getUserName();

    String getDisplayName();

    String getFirstName();

    String getLastName();

    String getEmail();
}
