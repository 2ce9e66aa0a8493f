/*
 * Supplies the identity under which folder imports run: a system user named "Deployment Importer"
 * with login "[SYSTEM]", no email and the BPC admin role.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class DeploymentImporterSession extends AbstractUserSession {
    private final String key;

    public DeploymentImporterSession() {
        // A new random UUID for each instance, and DeploymentImporter creates one instance for
        // each imported file.
        this.key = UUID.randomUUID().toString();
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

    /**
     * Computed on every call, so the session always reports an expiry 15 minutes after the moment
     * it is asked.
     */
    @Override
    public Date getExpirationDate() {
        // expire 15 minutes from now (timestamp)
        return new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15));
    }

    @Override
    protected Set<Role> getConvertedRoles() {
        Set<Role> roles = new HashSet<>();
        roles.add(RolesFactory.getBpcAdminRole());
        return roles;
    }

    @Override
    protected Set<Right> getConvertedRights() {
        // Returns null rather than an empty set, as does getConvertedOrganisations below.
        return null;
    }

    @Override
    protected Set<Organisation> getConvertedOrganisations() {
        return null;
    }
}
