/*
 * Decides, from the documents instance's "organizations" setting, whether the user's organisations
 * are restricted by a name prefix, and lists the session organisations that match it. The
 * constructor runs the check once, so the prefix and flag stay fixed for the object's life.
 */
package de.solnotor.bpc.module.documents.utils;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrganizationRequestHandler {

    private static final Logger LOG = Logger.getLogger(OrganizationRequestHandler.class.getName());

    String instanceId;
    String prefixMatchKey = "prefix_";
    String orgPrefix = null;
    boolean respectPrefixWhitelist = false;
    UserSession session;

    public OrganizationRequestHandler(String instanceId, UserSession session) {
        this.instanceId = instanceId;
        this.session = session;

        handle();
    }

    public boolean isRespectPrefixWhitelist() {
        return respectPrefixWhitelist;
    }

    private void handle() {
        DocumentsModuleInstance dmi = Util.getModuleInstanceById(instanceId);

        List<String> allowedOrganizations = dmi.getAsList(dmi.getSetting("organizations"));

        // A prefix rule applies only when the setting holds exactly one entry; several entries,
        // none, or a null list leave the flag false and orgPrefix null.
        if (allowedOrganizations != null && allowedOrganizations.size() == 1) {
            String org = allowedOrganizations.get(0);

            if (!org.equals("*") && org.startsWith(prefixMatchKey)) {
                // replace strips every occurrence of the key, then trim drops surrounding spaces:
                // "prefix_ acme " becomes "acme".
                orgPrefix = org.replace(prefixMatchKey, "").trim();
                respectPrefixWhitelist = true;

                LOG.log(Level.FINE, "ORG PREFIX DETECTED: {0}", orgPrefix);
            }
        }
    }

    public List<Organisation> getMatchingOrganizations() {
       // Needs a detected prefix: while orgPrefix is null, String.startsWith throws
       // NullPointerException, so check isRespectPrefixWhitelist first.
       String finalOrgPrefix = orgPrefix;
       return session.getOrganisations().stream().filter(org -> org.getName().startsWith(finalOrgPrefix)).toList();
    }

    public List<String> getMatchingOrganizationsAsString() {
        return getMatchingOrganizations().stream().map(Organisation::getName).toList();
    }
}
