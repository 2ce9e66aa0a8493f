/*
 * Holds user data as read from an identity provider. The package-private constructor sets all six
 * string fields once, each getter returns its field unchanged, and toString prints every field.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.User;

/**
 * Plain user data as read from an identity provider.
 */
public class UserImpl implements User {

    /**
     * Kept apart from userName. getId returns this value and getUserName returns the other, so the
     * two are never interchangeable.
     */
    private final String id;
    private final String userName;
    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String email;

    /**
     * Use {@link UserFactory} to get a User instance.
     */
    UserImpl(String id, String userName, String displayName, String firstName, String lastName, String email) {
        // No argument is checked, so any field may be null and its getter then returns null.
        this.id = id;
        this.userName = userName;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Lists every field including the email, so logging a user writes all of its personal
        // data.
        return "UserImpl{" + "id='" + id + '\'' + ", userName='" + userName + '\'' + ", displayName='" + displayName + '\''
                + ", firstName='" + firstName + '\'' + ", lastName='" + lastName + '\'' + ", email='" + email + '\'' + '}';
    }
}
