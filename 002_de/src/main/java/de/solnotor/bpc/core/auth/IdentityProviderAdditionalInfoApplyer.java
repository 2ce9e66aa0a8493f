/*
 * Enriches a user's organisations, roles and rights with entries fetched from an extra HTTP
 * endpoint named in the identity provider configuration. apply posts the login name as JSON
 * through fetchAdditionalInfos, which returns the parsed response map, or null when nothing is
 * configured. apply then adds each listed name, with a configured prefix in front, to the sets
 * handed to the constructor. Those sets are changed in place, so the caller sees the additions
 * after apply returns. Every failure is logged and swallowed, so login goes on with whatever was
 * added.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class IdentityProviderAdditionalInfoApplyer {

    private static final Logger LOG = Logger.getLogger(IdentityProviderAdditionalInfoApplyer.class.getName());

    /**
     * Shared with the caller: apply mutates these same set objects.
     */
    private final Set<Organisation> organisations;
    private final Set<Role> roles;
    private final Set<Right> rights;

    /**
     *
     * @param organisations can be modified from the method apply()
     * @param roles can be modified from the method apply()
     * @param rights can be modified from the method apply()
     */
    public IdentityProviderAdditionalInfoApplyer(Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
        // A null argument gets a new empty set that only this instance holds, so additions of that
        // kind are not visible to the caller.
        this.organisations = organisations == null ? new HashSet<>() : organisations;
        this.roles = roles == null ? new HashSet<>() : roles;
        this.rights = rights == null ? new HashSet<>() : rights;
    }


    /**
     *
     * @param idpConfiguration the identity provider configuration that should be asked for additional infos
     * @param loginName the user login name
     */
    @SuppressWarnings("unchecked")
    public void apply(ModuleConfiguration idpConfiguration, String loginName) {
        try {
            // Returns null when no configuration or URL is given, which makes apply do nothing.
            Map<String, Object> additionalInfos = fetchAdditionalInfos(idpConfiguration, loginName);
            if(additionalInfos != null) {
                // The prefix goes in front of every fetched name; with prefix idp_ and roles
                // [viewer, editor], the roles idp_viewer and idp_editor are added.
                String additionEntriesPrefix = idpConfiguration.getSettingValue("identityProvider.additionalInfoEntriesPrefix").asString();

                // additional fetched organisations
                String[] additionalOrganisations = MapUtil.getValueAsStringArray(additionalInfos, "organisations", null);
                // A missing key yields the null default and the loop is skipped; roles and rights
                // below behave the same way.
                if(additionalOrganisations != null) {
                    for (String additionalOrganisation : additionalOrganisations) {
                        String organizationName = additionEntriesPrefix + additionalOrganisation;
                        organisations.add(OrganisationFactory.getOrganisation(organizationName));
                    }
                }
                // additional fetched roles
                String[] additionalRoles = MapUtil.getValueAsStringArray(additionalInfos, "roles", null);
                if(additionalRoles != null) {
                    for (String additionalRole : additionalRoles) {
                        String roleName = additionEntriesPrefix + additionalRole;
                        LOG.log(Level.FINEST, "add additional role {0}", new Object[]{roleName});
                        roles.add(RolesFactory.getRole(roleName));
                    }
                }
                // additional fetched rights
                String[] additionalRights = MapUtil.getValueAsStringArray(additionalInfos, "rights", null);
                if(additionalRights != null) {
                    for (String additionalRight : additionalRights) {
                        String rightName = additionEntriesPrefix + additionalRight;
                        LOG.log(Level.FINEST, "add additional right {0}", new Object[]{rightName});
                        rights.add(RightFactory.getRight(rightName));
                    }
                }
            }
        } catch (Exception ex) {
            // Catching Exception here means a failed fetch, a bad status or an unparsable body
            // never breaks the login; entries added before the failure stay in the sets.
            LOG.log(Level.SEVERE, "Failed to fetch and add additional orgs, roles and rights to user session", ex);
        }
    }


    /**
     * Calling the identity provider additionalInfoUrl to fetch some custom data to the user session
     *
     * @param idpConfiguration the identity provider configuration that should be asked for additional infos
     * @param loginName the user login name
     * @return null or the result map from the identity provider additionalInfoUrl
     * @throws IdentityProviderException
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fetchAdditionalInfos(ModuleConfiguration idpConfiguration, String loginName) throws IdentityProviderException {
        LOG.info("fetchAdditionalInfos idpConfiguration=..., loginName=" + loginName);
        if (idpConfiguration == null) {
            // no identity provider has set
            // then we skip by returning null
            return null;
        }

        // asString(null) makes an absent URL come back as null, which the empty check treats like
        // an empty setting.
        String additionalInfoUrl = idpConfiguration.getSettingValue("identityProvider.additionalInfoUrl").asString(null);
        if (StringUtil.isNullOrEmpty(additionalInfoUrl)) {
            LOG.warning("Not able to fetch additional infos. The URL is not set in the setting: identityProvider.additionalInfoUrl");
            return null;
        }
        // The request body is a JSON object with a single username field.
        Map<String, Object> postData = new HashMap<>();
        postData.put("username", loginName);
        // Created before the try so that the finally block can close it on every path, including
        // the exceptions thrown below.
        Client client = ClientBuilder.newClient();
        try {
            String additionalInfoUrlBasicAuthUsername = idpConfiguration.getSettingValue("identityProvider.additionalInfoUrlBasicAuthUsername").asString(null);
            String additionalInfoUrlBasicAuthPassword = idpConfiguration.getSettingValue("identityProvider.additionalInfoUrlBasicAuthPassword").asString(null);
            // Basic authentication is added only when both username and password are non-empty;
            // with only one of them set, the request goes out unauthenticated.
            if(!StringUtil.isNullOrEmpty(additionalInfoUrlBasicAuthUsername) && !StringUtil.isNullOrEmpty(additionalInfoUrlBasicAuthPassword)) {
                client.register(new BasicHttpAuthenticationFeature(additionalInfoUrlBasicAuthUsername, additionalInfoUrlBasicAuthPassword));
            }

            // Jackson is registered as the JSON provider, while the request body is already
            // serialised to a string by JsonUtil.
            Response response = client
                .register(JacksonJsonProvider.class)
                .target(new URI(additionalInfoUrl)).request(MediaType.APPLICATION_JSON_TYPE)
                .post(Entity.entity(JsonUtil.getInstance().convertPojoToJsonString(postData), MediaType.APPLICATION_JSON_TYPE));

            // Only exactly 200 is accepted; a 201 or 204 is also reported as an unexpected status,
            // with the actual code, 200 and the URL as parameters.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new IdentityProviderException(
                    CoreErrorCode.AUTHENTICATION_UNEXPECTED_STATUS_CODE,
                    "Bad status code at fetching additional infos during login: '${statusCode}' (expected ${expectedStatusCode})",
                    MapUtil.mapOf("statusCode", (Integer)response.getStatus(), "expectedStatusCode", (Integer)Response.Status.OK.getStatusCode(), "url", additionalInfoUrl)
                );
            }

            // An empty or missing body is treated as an error rather than as an empty map.
            String responseString = response.readEntity(String.class);
            if (StringUtil.isNullOrEmpty(responseString)) {
                throw new IdentityProviderException(
                    CoreErrorCode.AUTHENTICATION_RESPONSE_MISSING,
                    "Getting JSON from additional infos URL failed. Did not received a response from '${url}'",
                    MapUtil.mapOf("url", additionalInfoUrl)
                );
            }

            // An IOException from the JSON conversion or parsing above is caught below and
            // reported as an invalid response.
            return JsonUtil.getInstance().jsonStringAsMap(responseString);

        } catch (IOException ex) {
            throw new IdentityProviderException(
                CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID,
                "Getting JSON from additional infos URL failed. Did not received a JSON map response from '${url}'",
                MapUtil.mapOf("url", additionalInfoUrl)
            );
        } catch (URISyntaxException e) {
            // A URL that java.net.URI cannot parse, for example one containing a space, is
            // reported as an invalid configured URL.
            throw new IdentityProviderException(
                CoreErrorCode.AUTHENTICATION_INVALID_URL,
                "Getting JSON from additional infos URL failed. The configured URL is invalid '${url}'",
                MapUtil.mapOf("url", additionalInfoUrl)
            );
        } finally {
            if (client != null) {
                client.close();
            }
        }

    }
}
