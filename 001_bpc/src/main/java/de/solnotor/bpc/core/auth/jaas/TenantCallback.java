/*
 * Carries a tenant string through JAAS callback handling via its setter and getter.
 */
package de.solnotor.bpc.core.auth.jaas;

import javax.security.auth.callback.Callback;

public class TenantCallback implements Callback {

  private String tenant;

  public void setTenant(String tenant) {
    this.tenant = tenant;
  }

  public String getTenant() {
    return tenant;
  }
}
