/*
 * Binds an XML "identityContext" document in the auth_im_0_1 namespace to a user session through
 * JAXB. The contextId element fills sessionId, a nested user element carries names and email, and
 * the roles, rights and organisations wrappers fill the three string lists. The getters guard
 * against a missing user element by returning null. The conversion methods pass each list through
 * its factory and return null when the list was never filled. toString joins those getter results,
 * so a document without a user still prints.
 */
package de.solnotor.bpc.core.auth.jaas.inubit.response;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "identityContext", namespace = "http://www.solnotor.de/BPC/auth_im_0_1")
public class InubitUser extends AbstractUserSession {

    private static final Logger LOG = Logger.getLogger(InubitUser.class.getName());
    /**
     * Must match the namespace literal in the root annotation; otherwise child elements would not
     * match and their fields would stay unset.
     */
    private static final String INUBIT_BPC_NS = "http://www.solnotor.de/BPC/auth_im_0_1";

    /**
     * The XML element name "contextId" differs from the field name, so the mapping is spelled out.
     */
    @XmlElement(namespace = INUBIT_BPC_NS, name = "contextId")
    private String sessionId;

    /**
     * Filled by JAXB's default date mapping from the element text.
     */
    @XmlElement(namespace = INUBIT_BPC_NS)
    private Date expirationDate;

    /**
     * Stays null when the document has no user element, which is why each name getter checks it
     * first.
     */
    @XmlElement(namespace = INUBIT_BPC_NS)
    private User user;

    @XmlAccessorType(XmlAccessType.FIELD)
    private static class User {
        @XmlElement(namespace = INUBIT_BPC_NS)
        private String firstName;

        @XmlElement(namespace = INUBIT_BPC_NS)
        private String lastName;

        @XmlElement(namespace = INUBIT_BPC_NS)
        private String name;

        @XmlElement(namespace = INUBIT_BPC_NS)
        private String email;
    }

    /**
     * A wrapper such as <roles><role>a</role><role>b</role></roles> becomes ["a", "b"]; the same
     * pattern applies to rights and organisations below.
     */
    @XmlElementWrapper(namespace = INUBIT_BPC_NS, name = "roles")
    @XmlElement(namespace = INUBIT_BPC_NS, name = "role")
    private List<String> inubitRoles;

    @XmlElementWrapper(namespace = INUBIT_BPC_NS, name = "rights")
    @XmlElement(namespace = INUBIT_BPC_NS, name = "right")
    private List<String> inubitRights;

    @XmlElementWrapper(namespace = INUBIT_BPC_NS, name = "organisations")
    @XmlElement(namespace = INUBIT_BPC_NS, name = "organisation")
    private List<String> inubitOrganisations;

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String getFirstName() {
        return user == null ? null : user.firstName;
    }

    @Override
    public String getLastName() {
        return user == null ? null : user.lastName;
    }

    @Override
    public String getLoginName() {
        return user == null ? null : user.name;
    }

    @Override
    public String getEmail() {
        return user == null ? null : user.email;
    }

    @Override
    public String toString() {
        // Without a user element this prints "null, null (null) - " followed by the session id.
        return getLastName() + ", " + getFirstName() + " (" + getLoginName() + ") - " + getSessionId();
    }

    @Override
    protected Set<Role> getConvertedRoles() {
        LOG.log(Level.FINEST, "getConvertedRoles");
        // When no roles were bound, null is handed back to the base class instead of an empty set.
        if (inubitRoles != null) {
            return RolesFactory.getRoles(inubitRoles);
        }

        return null;
    }

    @Override
    protected Set<Right> getConvertedRights() {
        LOG.log(Level.FINEST, "getConvertedRights");
        if (inubitRights != null) {
            return RightFactory.getRights(inubitRights);
        }

        return null;
    }

    @Override
    protected Set<Organisation> getConvertedOrganisations() {
        LOG.log(Level.FINEST, "getConvertedOrganisations");
        if (inubitOrganisations != null) {
            return OrganisationFactory.getOrganisations(inubitOrganisations);
        }

        return null;
    }

}
