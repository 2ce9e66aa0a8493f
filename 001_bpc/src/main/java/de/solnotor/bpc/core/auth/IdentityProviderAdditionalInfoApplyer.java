/*
 * Fetches extra organisations, inactive organisations, roles, rights and custom data for a user
 * from an external HTTP endpoint and merges them into the collections given to the constructor.
 * apply calls fetchAdditionalInfos, which POSTs the login name and the current collections as JSON
 * and parses the JSON reply into a map. apply then reads optional array keys from that map, puts
 * the configured prefix in front of each name and adds the resulting objects. The collections are
 * shared with the caller and changed in place. Any failure is logged and swallowed, so entries
 * added before it stay in place.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdentityProviderAdditionalInfoApplyer {

  private static final Logger LOGGER =
      LogManager.getLogger(IdentityProviderAdditionalInfoApplyer.class);

  private final Set<Organisation> organisations;
  private final Set<InactiveOrganisation> inactiveOrganisations;
  private final Set<Role> roles;
  private final Set<Right> rights;
  private final Map<String, Object> customData;

  public IdentityProviderAdditionalInfoApplyer(
      Set<Organisation> organisations,
      Set<InactiveOrganisation> inactiveOrganisations,
      Set<Role> roles,
      Set<Right> rights,
      Map<String, Object> customData) {
    // A null argument is replaced by a new empty collection, so later add and put calls never meet
    // null. A non-null argument is stored as it is, so additions made by apply land in the
    // caller's own collection.
    this.organisations = organisations == null ? new HashSet<>() : organisations;
    this.inactiveOrganisations =
        inactiveOrganisations == null ? new HashSet<>() : inactiveOrganisations;
    this.roles = roles == null ? new HashSet<>() : roles;
    this.rights = rights == null ? new HashSet<>() : rights;
    this.customData = customData == null ? new HashMap<>() : customData;
  }

  /**
   * Returns nothing; results show only through the collections held since construction. Nothing is
   * added when the configuration is null or the URL is empty, because fetchAdditionalInfos then
   * returns null.
   */
  public void apply(IdentityProviderConfiguration idpConfiguration, String loginName) {
    try {
      final Map<String, Object> additionalInfos =
          fetchAdditionalInfos(idpConfiguration, loginName);
      if (additionalInfos != null) {
        // add additional organisations, roles and rights to the session
        final String additionEntriesPrefix =
            idpConfiguration.getFetchAdditionalInfoEntriesPrefix();
        // add additional organisations
        String[] additionalOrganisations =
            MapUtil.getValueAsStringArray(additionalInfos, "organisations", null);
        if (additionalOrganisations != null) {
          for (String additionalOrganisation : additionalOrganisations) {
            String organizationName = additionEntriesPrefix + additionalOrganisation;
            this.organisations.add(OrganisationFactory.getOrganisation(organizationName));
          }
        }
        // add additional inactive organisations
        String[] additionalInactiveOrganisations =
            MapUtil.getValueAsStringArray(additionalInfos, "inactiveOrganisations", null);
        if (additionalInactiveOrganisations != null) {
          for (String additionalInactiveOrganisation : additionalInactiveOrganisations) {
            String organizationName = additionEntriesPrefix + additionalInactiveOrganisation;
            this.inactiveOrganisations.add(
                OrganisationFactory.getInactiveOrganisation(organizationName));
          }
        }
        // add additional roles
        String[] additionalRoles = MapUtil.getValueAsStringArray(additionalInfos, "roles", null);
        if (additionalRoles != null) {
          for (String additionalRole : additionalRoles) {
            String roleName = additionEntriesPrefix + additionalRole;
            // The check runs on the prefixed name, so only a combined name equal to bpcadmin, in
            // any case, is dropped; with prefix "x_" the entry "bpcadmin" becomes "x_bpcadmin" and
            // is accepted.
            if ("bpcadmin".equalsIgnoreCase(roleName)) {
              LOGGER.warn(
                  "adding role {} by additionalUserInfo is forbidden, role is ignored", roleName);
            } else {
              LOGGER.debug("add additional role {}", roleName);
              this.roles.add(RolesFactory.getRole(roleName));
            }
          }
        }
        // add additional rights
        String[] additionalRights = MapUtil.getValueAsStringArray(additionalInfos, "rights", null);
        if (additionalRights != null) {
          for (String additionalRight : additionalRights) {
            String rightName = additionEntriesPrefix + additionalRight;
            LOGGER.debug("add additional right {}", rightName);
            this.rights.add(RightFactory.getRight(rightName));
          }
        }
        // add additional customData
        Map<String, Object> additionalCustomData =
            MapUtil.getValueAsMap(additionalInfos, "customData", null);
        if (additionalCustomData != null) {
          // Existing keys win, so the endpoint can only add new keys. For example, existing
          // {"a":1} and reply {"a":2,"b":3} give {"a":1,"b":3}.
          additionalCustomData.forEach(
              (key, newValue) -> {
                if (!this.customData.containsKey(key)) {
                  this.customData.put(key, newValue);
                }
              });
        }
      }
    } catch (Exception ex) {
      // Catches every Exception, including IdentityProviderException from the fetch and runtime
      // errors from the factories, so login goes on without the extra entries.
      LOGGER.error("Failed to fetch and add additional orgs, roles and rights to user session", ex);
    }
  }

  /**
   * Returns null when there is nothing to fetch (no configuration or no URL). It returns the
   * parsed map on HTTP 200 with a non-empty body and otherwise throws IdentityProviderException.
   */
  private Map<String, Object> fetchAdditionalInfos(
      IdentityProviderConfiguration idpConfiguration, String loginName)
      throws IdentityProviderException {

    LOGGER.info("fetchAdditionalInfos idpConfiguration=..., loginName={}", loginName);

    if (idpConfiguration == null) {
      // return and do nothing
      return null;
    }

    final String additionalInfoUrl = idpConfiguration.getFetchAdditionalInfoUrl();
    if (StringUtil.isNullOrEmpty(additionalInfoUrl)) {
      LOGGER.warn("Not able to fetch additional infos. The URL is not set.");
      return null;
    }
    // The body carries the collections as they are before merging, so the endpoint sees what the
    // user already has.
    Map<String, Object> postData = new HashMap<>();
    postData.put("username", loginName);
    postData.put("organisations", this.organisations);
    postData.put("inactiveOrganisations", this.inactiveOrganisations);
    postData.put("roles", this.roles);
    postData.put("rights", this.rights);

    Client client = null;
    try {
      // A new client is made for each call and closed in the finally block.
      client = RestWebServiceClientFactory.newClient(false);
      // add auth filter, if configured
      final String additionalInfoUrlBasicAuthUsername =
          idpConfiguration.getFetchAdditionalInfoUrlBasicAuthUsername();
      final String additionalInfoUrlBasicAuthPassword =
          idpConfiguration.getFetchAdditionalInfoUrlBasicAuthPassword();
      // Basic authentication is registered only when both username and password are non-empty;
      // with only one set, the request goes out without credentials.
      if (!StringUtil.isNullOrEmpty(additionalInfoUrlBasicAuthUsername)
          && !StringUtil.isNullOrEmpty(additionalInfoUrlBasicAuthPassword)) {
        client.register(
            new BasicHttpAuthenticationFeature(
                additionalInfoUrlBasicAuthUsername, additionalInfoUrlBasicAuthPassword));
      }
      // register Jackson-JSON provider
      client.register(JacksonJsonProvider.class);
      final URI url = new URI(additionalInfoUrl);
      Response response =
          client
              .target(url)
              .request(MediaType.APPLICATION_JSON_TYPE)
              .post(
                  Entity.entity(
                      JsonUtil.convertPojoToJsonString(postData), MediaType.APPLICATION_JSON_TYPE));

      // check the status
      if (response.getStatus() != Response.Status.OK.getStatusCode()) {
        // Any status other than 200 counts as a failure, including other 2xx codes such as 204.
        throw new IdentityProviderException(
            CoreErrorCode.AUTHENTICATION_UNEXPECTED_STATUS_CODE,
            "Bad status code at fetching additional infos during login: '${statusCode}' (expected ${expectedStatusCode})",
            MapUtil.mapOf(
                "statusCode",
                response.getStatus(),
                "expectedStatusCode",
                Response.Status.OK.getStatusCode(),
                "url",
                additionalInfoUrl));
      }

      // read the response entity as string
      final String responseString = response.readEntity(String.class);
      if (StringUtil.isNullOrEmpty(responseString)) {
        // A 200 reply with an empty or missing body is rejected before parsing.
        throw new IdentityProviderException(
            CoreErrorCode.AUTHENTICATION_RESPONSE_MISSING,
            "Getting JSON from additional infos URL failed. Did not received a response from '${url}'",
            MapUtil.mapOf("url", additionalInfoUrl));
      }

      // parse response as json
      return JsonUtil.jsonStringAsMap(responseString);
    } catch (RestWebServiceClientInitException ex) {
      // A failure to create the client is reported with the unexpected-status error code, and the
      // cause is kept.
      throw new IdentityProviderException(
          CoreErrorCode.AUTHENTICATION_UNEXPECTED_STATUS_CODE,
          "Failed to get a new rest web service client to fetch additional infos from '${url}'",
          MapUtil.mapOf("url", additionalInfoUrl),
          ex);
    } catch (IOException ex) {
      // An IOException from the block, for example from the JSON conversions, is reported as an
      // invalid response.
      throw new IdentityProviderException(
          CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID,
          "Getting JSON from additional infos URL failed. Did not received a JSON map response from '${url}'",
          MapUtil.mapOf("url", additionalInfoUrl));
    } catch (URISyntaxException e) {
      // A malformed URL string fails when the URI is built, before any request is sent.
      throw new IdentityProviderException(
          CoreErrorCode.AUTHENTICATION_INVALID_URL,
          "Getting JSON from additional infos URL failed. The configured URL is invalid '${url}'",
          MapUtil.mapOf("url", additionalInfoUrl));
    } finally {
      // client is still null when newClient threw, so there is nothing to close.
      if (client != null) {
        client.close();
      }
    }
  }
}
