/*
 * JAAS callback that holds one tenant string; the value is null until setTenant is called.
 */
package de.solnotor.bpc.auth;

import javax.security.auth.callback.Callback;

public class TenantCallback implements Callback {

    private String tenant;

    public void setTenant(String tenant){this.tenant = tenant;}

    public String getTenant(){return tenant;}
}
