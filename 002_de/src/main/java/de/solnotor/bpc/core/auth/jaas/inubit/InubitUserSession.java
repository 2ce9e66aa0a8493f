/*
 * Presents an already parsed LoginResponse as an AbstractUserSession by delegating every getter to
 * it. Session id, login name and expiration date come from the response itself. Names and email
 * come from its data block. Role, right and organisation names go through the matching factories
 * on each call, and nothing is cached. The wrapped response is set only in the constructor, so the
 * session reflects exactly what that response holds.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;

import java.util.Date;
import java.util.Set;

public class InubitUserSession extends AbstractUserSession {

    /**
     * Package-private and not final; every getter below reads through it, so replacing it changes
     * what the session reports.
     */
    LoginResponse loginResponse;

    public InubitUserSession(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    @Override
    protected Set<Role> getConvertedRoles() {
        // The factory turns the raw role names into a new set on every call; the results are not
        // stored.
        return RolesFactory.getRoles(loginResponse.getData().getRoles());
    }

    @Override
    protected Set<Right> getConvertedRights() {
        return RightFactory.getRights(loginResponse.getData().getRights());
    }

    @Override
    protected Set<Organisation> getConvertedOrganisations() {
        return OrganisationFactory.getOrganisations(loginResponse.getData().getOrganisations());
    }

    @Override
    public String getSessionId() {
        return loginResponse.getSessionId();
    }

    @Override
    public String getFirstName() {
        return loginResponse.getData().getFirstName();
    }

    @Override
    public String getLastName() {
        return loginResponse.getData().getLastName();
    }

    @Override
    public String getLoginName() {
        return loginResponse.getUserName();
    }

    @Override
    public String getEmail() {
        return loginResponse.getData().getEmail();
    }

    @Override
    public Date getExpirationDate() {
        return loginResponse.getExpirationDate();
    }
}
