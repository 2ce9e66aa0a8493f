package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.Date;
import java.util.concurrent.TimeUnit;

// This class represents a virtual session to allow bpc deployment importing operations.
class DeploymentImporterSession extends AbstractUserSession {

  private final String key;

  /**
   * Every instance gets a new random session id and holds both the BPC admin role and the
   * "solnotorAdmin" role.
   */
  public DeploymentImporterSession() {
    this.key = UUIDGenerator.randomUUID();
    this.roles.add(RolesFactory.getBpcAdminRole());
    this.roles.add(RolesFactory.getRole("solnotorAdmin"));
  }

  @Override
  public String getSessionId() {
    return key;
  }

  @Override
  public String getFirstName() {
    return "Deployment";
  }

  @Override
  public String getLastName() {
    return "Importer";
  }

  @Override
  public String getLoginName() {
    return "[SYSTEM]";
  }

  @Override
  public String getEmail() {
    return null;
  }

  @Override
  public Date getExpirationDate() {
    // Computed on every call, so the returned date always lies 15 minutes after the moment of the
    // call.
    long expire = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
    return new Date(expire);
  }
}
