/*
 * Adapts an inubit LoginResponse to the AbstractUserSession model. The constructor converts the
 * organisation, role and right lists once, through their factories, into the inherited
 * collections. The getters read straight from the stored response on each call, so those values
 * always come from that one object.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;

import java.util.Date;

public class InubitUserSession extends AbstractUserSession {

    private final LoginResponse loginResponse;

    public InubitUserSession(LoginResponse loginResponse) {
        super();
        this.loginResponse = loginResponse;

        // Requires getData() to be non-null: a response without a data block makes construction
        // throw a NullPointerException before any collection is filled.
        organisations.addAll(OrganisationFactory.getOrganisations(loginResponse.getData().getOrganisations()));
        roles.addAll(RolesFactory.getRoles(loginResponse.getData().getRoles()));
        rights.addAll(RightFactory.getRights(loginResponse.getData().getRights()));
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
