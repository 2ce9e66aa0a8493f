package de.solnotor.bpc.api.auth;

/**
 * Representation of a user in the system.
 */
public interface User {

  /**
   * Returns the ID of this user, a separate value from the user name below.
   */
  String getId();
  
  /**
   * @return Returns the user name of this user.
   */
  String getUserName();

  /**
   * @return Returns the display name of this user.
   */
  String getDisplayName();

  /**
   * @return Returns the first name of this user.
   */
  String getFirstName();

  /**
   * @return Returns the last name of this user.
   */
  String getLastName();

  /**
   * @return Returns the email address of this user.
   */
  String getEmail();

}
