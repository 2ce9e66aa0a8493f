package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.UserSessionImplDeserializer;
import de.solnotor.bpc.core.deployment.resource.DeploymentData;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexData;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexInfo;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.ObjectMapperPool;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.StreamUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

/**
 * An instance of this class represents a server where
 * a deployment shall be sent to.
 *
 */
public class DeploymentTarget {

  private static final Logger LOG = Logger.getLogger(DeploymentTarget.class.getName());
  private final DeploymentSide deploymentSide;
  private final String serverUrl;
  private final String tenantname;
  private final String username;
  private final String password;
  private final String apiKey;
  private Map<String, Object> additionalHttpHeaders;
  /**
   * Set by login and cleared by logout; they are used only when no API key is set.
   */
  private String sessionCookieName;
  private String sessionCookieValue;
  private UserSession userSession;
  /**
   * Created in the constructor and closed only by logout.
   */
  private Client javaxWsRsClient = null;

  /**
   * This constructor is used to create an instance of this class.
   *
   * @param deploymentSide the side of this deployment
   * @param deploymentTargetSettings the deployment target settings to access the destination server
   */
  public DeploymentTarget(
      DeploymentSide deploymentSide,
      Map<String, Setting> deploymentTargetSettings) throws DeploymentTargetException {
    // Each of the six keys must be present, because a missing key throws a NullPointerException
    // here. "allowUntrustedConnections" must hold a Boolean: it is cast and unboxed, so null or
    // another type throws.
    this(deploymentSide,
        (String) deploymentTargetSettings.get("url").getValue(),
        (String) deploymentTargetSettings.get("tenantname").getValue(),
        (String) deploymentTargetSettings.get("username").getValue(),
        (String) deploymentTargetSettings.get("password").getValue(),
        (String) deploymentTargetSettings.get("api_key").getValue(),
        (boolean) deploymentTargetSettings.get("allowUntrustedConnections").getValue());
  }

  /**
   * This constructor is used to create an instance of this class.
   *
   * @param deploymentSide the side of this deployment
   * @param serverUrl the server's URL as scheme://host:port, e.g. https://my-host:8080
   * @param tenantname the server tenant name
   * @param username the username to login
   * @param password the associated username password
   * @param apiKey the API key used single authentication
   */
  public DeploymentTarget(
      DeploymentSide deploymentSide,
      String serverUrl,
      String tenantname,
      String username,
      String password,
      String apiKey,
      boolean allowUntrustedConnections) throws DeploymentTargetException {
    this.deploymentSide = deploymentSide;
    this.serverUrl = serverUrl;
    this.tenantname = tenantname;
    this.username = username;
    this.password = password;
    this.apiKey = apiKey;
    this.additionalHttpHeaders = null;
    this.sessionCookieName = null;
    this.sessionCookieValue = null;
    this.userSession = null;
    try {
      javaxWsRsClient = RestWebServiceClientFactory.getClient(allowUntrustedConnections);
    } catch (KeyManagementException | NoSuchAlgorithmException ex) {
      // Key-management and algorithm failures from the client factory are wrapped, so construction
      // fails with a DeploymentTargetException and no client.
      throw new DeploymentTargetException(
          CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_CREATE_HTTP_CLIENT", MapUtil.mapOf("error", ex.getMessage()), ex);
    }
  }

  /**
   * Sets additional HTTP headers to be sent with every HTTP request.
   *
   * @param additionalHttpHeaders additional HTTP headers to add to every subsequent HTTP request
   */
  public void setAdditionalHttpHeaders(Map<String, Object> additionalHttpHeaders) {
    // The map itself is stored, not a copy, so later changes to it affect every request sent
    // afterwards. Passing null stops the extra headers. Login never sends them.
    this.additionalHttpHeaders = additionalHttpHeaders;
  }

  /**
   * This method checks whether the API key is used for authentication.
   *
   * @return returns 'true' if the API key is set, 'false' if the regular user authentication
   *         is used
   */
  public boolean isApiKeySet() {
    // A non-empty API key takes precedence over username and password. Login and logout then do
    // nothing, and every request sends the key as X-APIKey instead of the session cookie. Null and
    // "" both count as unset.
    return !StringUtil.isNullOrEmpty(apiKey);
  }

  /**
   * This method returns the server URL this {@code DeploymentTarget} instance is associated with.
   *
   * @return returns the {@code DeploymentTarget}'s server URL
   */
  public String getServerUrl() {
    return serverUrl;
  }

  /**
   * This method returns the tenant name this {@code DeploymentTarget} instance is associated with.
   *
   * @return returns the {@code DeploymentTarget}'s tenant name
   */
  public String getTenantname() {
    return tenantname;
  }

  /**
   * This method returns the username this {@code DeploymentTarget} instance is associated with.
   *
   * @return return the {@code DeploymentTarget}'s username
   */
  public String getUsername() {
    return username;
  }

  /**
   * This method returns the password this {@code DeploymentTarget} instance is associated with.
   *
   * @return returns the {@code DeploymentTarget}'s password
   */
  public String getPassword() {
    return password;
  }

  /**
   * This method returns the {@code UserSession} of the currently logged in user.
   *
   * @return returns a reference to the {@code UserSession}
   */
  public UserSession getUserSession() {
    return userSession;
  }

  /**
   * This method logs a user specified by the given username and password in to a target server
   * specified by the given tenant name.
   * In case of successful login, a cookie containing the session ID is updated.
   *
   * @throws DeploymentTargetException is thrown in case of an error
   */
  public void login() throws DeploymentTargetException {

    LOG.info("login");
    if (isApiKeySet()) {
      // login not necessary, using API key for every request
      return;
    }

    try {
      // create endpoint
      String targetUrl = serverUrl.trim() + "/cxf/bpc-core/authentication";
      // create URL form data
      Form form = new Form();
      form.param("tenantname", tenantname);
      form.param("username", username);
      form.param("password", password);
      // create invocation builder
      WebTarget target = javaxWsRsClient.target(targetUrl);
      // This request is built directly instead of through createInvocationBuilder, so it carries
      // neither session credentials nor the additional HTTP headers.
      Future<Response> response = target.request(MediaType.APPLICATION_FORM_URLENCODED)
          .accept(MediaType.APPLICATION_JSON)
          .buildPost(Entity.form(form))
          .submit(Response.class);
      // wait for response
      Response r = response.get(60, TimeUnit.SECONDS);
      // check HTTP status code
      String respString = r.readEntity(String.class);
      // Only 200 counts as success, so any other status, including other 2xx codes, becomes an
      // exception. The body is read beforehand so it can be quoted in the fallback message.
      if (r.getStatus() != 200) {
        // If the target's error response can be rebuilt as a SystemException, its message and
        // properties are passed on. Otherwise a generic status-code error naming endpoint, status
        // and body is raised.
        SystemException targetSystemException = ErrorResponse
            .reconstructSystemException(r, CoreErrorCode.class);
        if (targetSystemException != null) {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              "CORE_ERROR_DEPLOYMENT_LOGIN_UNEXPECTED_STATUS_CODE",
              MapUtil.mapOf(
                  "endpoint", targetUrl,
                  "statusCode", r.getStatus(),
                  "expectedStatusCode", 200,
                  "response", respString));
        }
      }
      // check response
      if (StringUtil.isNullOrEmpty(respString)) {
        // The body is checked before the cookie, so an empty reply is reported as a missing
        // response even when a cookie was sent.
        throw new DeploymentTargetException(
            CoreErrorCode.DEPLOYMENT_TARGET_RESPONSE_MISSING, deploymentSide,
            "CORE_ERROR_DEPLOYMENT_LOGIN_EMPTY_RESPONSE",
            MapUtil.mapOf("endpoint", targetUrl));
      }
      // get cookie
      String cookieValue = r.getHeaderString("Set-Cookie");
      // getHeaderString joins repeated headers with commas, so the split below expects the server
      // to send a single Set-Cookie header.
      if (StringUtil.isNullOrEmpty(cookieValue)) {
        throw new DeploymentTargetException(
            CoreErrorCode.DEPLOYMENT_TARGET_COOKIE_MISSING, deploymentSide,
            "CORE_ERROR_DEPLOYMENT_LOGIN_COOKIE_MISSING",
            MapUtil.mapOf("endpoint", targetUrl));
      }
      // cut out the cookie value and name
      cookieValue = cookieValue.replaceAll(";HttpOnly", "");
      // With ";HttpOnly" stripped, the header is split at the first '='. For example,
      // "SID=abc=1;HttpOnly" gives name "SID" and value "abc=1". A header without '=' makes
      // indexOf return -1, substring then throws, and the outer catch reports it as an unexpected
      // error.
      sessionCookieName = cookieValue.substring(0, cookieValue.indexOf('='));
      sessionCookieValue = cookieValue.substring(cookieValue.indexOf('=') + 1);
      // save main user session
      ObjectMapper mapper = ObjectMapperPool.getInstance().take();
      try {
        // create a module to deserialize abstract 'UserSession' from the JSON response
        SimpleModule module = new SimpleModule();
        // The custom UserSessionImpl deserializer is registered on the pooled mapper before the
        // login body is read, since that body carries the user session as JSON.
        module.addDeserializer(UserSessionImpl.class, new UserSessionImplDeserializer());
        mapper.registerModule(module);
        // and deserialize
        userSession = mapper.readValue(respString, UserSessionImpl.class);
      } catch (Exception ex) {
        throw new DeploymentTargetException(
            CoreErrorCode.DEPLOYMENT_TARGET_RESPONSE_INVALID, deploymentSide,
            "CORE_ERROR_DEPLOYMENT_LOGIN_DESERIALIZATION_USER_SESSION",
            ex);
      } finally {
        // Returns the mapper to the pool whether or not deserialization succeeded.
        if (mapper != null) {
          ObjectMapperPool.getInstance().restore(mapper);
        }
      }
    } catch (DeploymentTargetException ex) {
      // Exceptions built above are rethrown unchanged so the generic catch below does not rewrap
      // them as unexpected errors.
      throw ex;
    } catch (Exception ex) {
      // Anything else, such as a failed connection, the 60-second wait timing out, or a cookie
      // without '=', becomes DEPLOYMENT_TARGET_UNEXPECTED_ERROR with the cause attached.
      throw new DeploymentTargetException(
          CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_LOGIN_UNEXPECTED_EXCEPTION",
          MapUtil.mapOf("error", ex.getMessage()), ex);
    }
  }

  /**
   * This method logs out a user.
   *
   * @throws DeploymentTargetException is thrown in case of an error
   */
  public void logout() throws DeploymentTargetException {

    LOG.info("logout");

    // Every exit from this try, including the API-key and no-session returns, runs the finally
    // block below. That block closes the client and clears the session fields, so requests made on
    // this instance after logout fail.
    try {

      // return if API key is set
      if (isApiKeySet()) {
        // logout not necessary, using API key for every request
        return;
      }

      // return if no user session
      if (userSession == null) {
        // Without a session there is nothing to end on the server, but the finally block still
        // closes the client.
        return;
      }

      // create endpoint
      String targetUrl = serverUrl.trim() + "/cxf/bpc-core/authentication";
      // create invocation builder
      WebTarget target = javaxWsRsClient.target(targetUrl);
      // Logout sends DELETE to the authentication endpoint with the session cookie, the CSRF token
      // and the additional headers.
      Invocation.Builder invocationBuilder =
          createInvocationBuilder(target, additionalHttpHeaders);
      Future<Response> response = invocationBuilder
          .buildDelete()
          .submit(Response.class);
      // wait for response
      Response r = response.get(60, TimeUnit.SECONDS);
      // check HTTP status code
      String respString = r.readEntity(String.class);
      int expectedStatusCode = 200;
      if (r.getStatus() != expectedStatusCode) {
        SystemException targetSystemException = ErrorResponse
            .reconstructSystemException(r, CoreErrorCode.class);
        if (targetSystemException != null) {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              "CORE_ERROR_DEPLOYMENT_LOGOUT_UNEXPECTED_STATUS_CODE",
              MapUtil.mapOf(
                  "endpoint", targetUrl,
                  "statusCode", r.getStatus(),
                  "expectedStatusCode", expectedStatusCode,
                  "response", respString));
        }
      }
    } catch (DeploymentTargetException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentTargetException(
          CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_LOGOUT_UNEXPECTED_EXCEPTION",
          MapUtil.mapOf("error", ex.getMessage()), ex);
    } finally {
      // close client
      if (javaxWsRsClient != null) {
        // Closing happens even when the logout request itself failed.
        javaxWsRsClient.close();
      }
      // The session state is cleared in every case, so a later request without an API key needs a
      // new login first.
      sessionCookieName = null;
      sessionCookieValue = null;
      userSession = null;
    }
  }

  /**
   * This is a helper method to create an 'Invocation.Builder' object needed for
   * the execution of HTTP requests.
   *
   * @param target the target as 'WebTarget' object to be used for the HTTP requests
   * @param additionalHeaders additional HTTP headers to be used for HTTP requests
   * @return returns the 'Invocation.Builder' object to be used for HTTP requests to the given
   *     target
   */
  private Invocation.Builder createInvocationBuilder(
      WebTarget target,
      Map<String, Object> additionalHeaders) {
    Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
    invocationBuilder.accept(MediaType.APPLICATION_JSON);
    // set authentication
    if (isApiKeySet()) {
      // use the API key
      invocationBuilder.header("X-APIKey", apiKey);
    } else {
      // use the cookies
      invocationBuilder.cookie(sessionCookieName, sessionCookieValue);
      // Without an API key, this needs a prior successful login, because the session cookie and
      // userSession are set only there. A null userSession makes this line throw, and callers wrap
      // that as an unexpected error. The CSRF header carries the first value of the session's
      // "X-Csrf-Token" principal.
      invocationBuilder.header("X-Csrf-Token", userSession.getPrincipals().get("X-Csrf-Token").get(0));
    }
    // add additional http headers
    if (additionalHeaders != null) {
      for (String headerName : additionalHeaders.keySet()) {
        invocationBuilder.header(headerName, additionalHeaders.get(headerName));
      }
    }
    // return the builder
    return invocationBuilder;
  }

  /**
   * This is a helper function performing an HTTP method call to an endpoint.
   *
   * @param method the HTTP method to be used, e.g. "POST", "GET", etc.
   * @param endpoint the endpoint path to be used
   * @param queryParams an optional map of query parameters to be used or 'null'
   * @param additionalHeaders an optional map of additional HTTP headers to be sent or 'null'
   * @param expectedStatusCode the HTTP status code expected for the response
   * @param responseIsMandatory see the return value
   * @return returns the response body as string or an empty string if 'responseIsMandatory' is set
   *     to 'false'
   * @throws DeploymentTargetException is thrown in case of an error
   */
  private String httpMethodFromEndpoint(
      String method,
      String endpoint,
      Map<String, Object> queryParams,
      Map<String, Object> additionalHeaders,
      int expectedStatusCode,
      boolean responseIsMandatory) throws DeploymentTargetException {

    // Only metadata is logged here; request bodies never reach this log line.
    LOG.info("httpMethodFromEndpoint"
        + " method=" + method
        + ", endpoint=" + endpoint
        + ", queryParams=" + queryParams
        + ", additionalHeaders=" + additionalHeaders
        + ", expectedStatusCode=" + expectedStatusCode
        + ", responseIsMandatory=" + responseIsMandatory);

    String targetUrl = serverUrl.trim() + endpoint;
    try {
      // create invocation builder
      WebTarget target = javaxWsRsClient.target(targetUrl);
      // add query parameter
      target = setQueryParams(target, queryParams);
      // create invocation builder
      Invocation.Builder invocationBuilder =
          createInvocationBuilder(target, additionalHeaders);
      // A gzip response is requested, and the body is read through GZipContentUtil instead of
      // readEntity.
      invocationBuilder.acceptEncoding("gzip");
      Future<Response> response = invocationBuilder
          .build(method)
          .submit(Response.class);
      // wait for response
      Response r = response.get(60, TimeUnit.SECONDS);
      // check HTTP status code
      String respString = GZipContentUtil.getContentAsString(r);
      // The status must equal expectedStatusCode exactly; error construction follows the same
      // rules as in login.
      if (r.getStatus() != expectedStatusCode) {
        SystemException targetSystemException = ErrorResponse
            .reconstructSystemException(r, CoreErrorCode.class);
        if (targetSystemException != null) {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_STATUS_CODE",
              MapUtil.mapOf(
                  "endpoint", targetUrl,
                  "statusCode", r.getStatus(),
                  "expectedStatusCode", expectedStatusCode,
                  "response", respString));
        }
      }
      // check response
      if (responseIsMandatory && StringUtil.isNullOrEmpty(respString)) {
        // With responseIsMandatory false, the body is returned as read, without any emptiness
        // check.
        throw new DeploymentTargetException(
            CoreErrorCode.DEPLOYMENT_TARGET_RESPONSE_MISSING, deploymentSide,
            "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_EMPTY_RESPONSE",
            MapUtil.mapOf("endpoint", targetUrl));
      }
      return respString;
    } catch (DeploymentTargetException ex) {
      // Rethrown as is, so the generic catch does not wrap it a second time.
      throw ex;
    } catch (Exception ex) {
      // Timeouts of the 60-second wait, connection failures and exceptions from
      // createInvocationBuilder all end up here, tagged with the endpoint.
      throw new DeploymentTargetException(
          CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_EXCEPTION",
          MapUtil.mapOf("endpoint", targetUrl, "error", ex.getMessage()), ex);
    }
  }

  /**
   * This is a helper function to add the first available "query" parameter, stored in "queryParams",
   * to a {@code WebTarget}.
   *
   * @param target the {@code WebTarget} to be used
   * @param queryParams the query parameters to be used
   * @return returns the updated {@code WebTarget} containing the first supported query parameter
   *     set as HTTP query parameter
   */
  private WebTarget setQueryParams(WebTarget target, Map<String, Object> queryParams) {
    if (queryParams != null) {
      Iterator iterator = queryParams.keySet().iterator();
      // Only the first key the iterator yields becomes a query parameter, and any further entries
      // are not sent. With {"a": 1, "b": 2}, the target gains a single parameter, and which one
      // depends on the map's iteration order.
      if (iterator.hasNext()) {
        String key = (String) iterator.next();
        return target.queryParam(key, queryParams.get(key));
      }
    }
    return target;
  }

  /**
   * This is a helper function performing an HTTP POST method call to an endpoint.
   *
   * @param endpoint the endpoint path to be used
   * @param queryParams an optional map of query parameters to be used or 'null'
   * @param additionalHeaders an optional map of additional HTTP headers to be sent or 'null'
   * @param jsonBody the string containing the JSON object sent with the
   *     HTTP POST request as JSON string
   * @param expectedStatusCode the HTTP status code expected for the response
   * @param zipped indicates whether the uploaded json string shall be zipped
   * @return the response as string
   * @throws DeploymentTargetException is thrown in case of an error
   */
  private String httpPostJsonToEndpoint(
      String endpoint,
      Map<String, Object> queryParams,
      Map<String, Object> additionalHeaders,
      String jsonBody,
      int expectedStatusCode,
      boolean zipped) throws DeploymentTargetException {

    // The JSON body is logged as "..." so payloads are kept out of the log.
    LOG.info("httpPostJsonToEndpoint"
        + " endpoint=" + endpoint
        + ", queryParams=" + queryParams
        + ", additionalHeaders=" + additionalHeaders
        + ", jsonBody=..."
        + ", expectedStatusCode=" + expectedStatusCode
        + ", zipped=" + zipped);

    Entity<?> entity;
    String targetUrl = serverUrl.trim() + endpoint;
    try {
      // create invocation builder
      WebTarget target = javaxWsRsClient.target(targetUrl);
      // add query parameter
      target = setQueryParams(target, queryParams);
      // create invocation builder
      Invocation.Builder invocationBuilder =
          createInvocationBuilder(target, additionalHeaders);
      // check, if content shall be zipped
      if (zipped) {
        // The (String) null cast selects the Variant constructor that takes a language string
        // rather than the Locale one. The "gzip" encoding labels the compressed JSON body with a
        // gzip content encoding.
        entity = Entity.entity(StreamUtil.gzip(jsonBody), new Variant(
            MediaType.APPLICATION_JSON_TYPE, (String) null, "gzip"));
      } else {
        // The uncompressed path sends the JSON string as an application/json entity.
        entity = Entity.json(jsonBody);
      }
      Future<Response> response = invocationBuilder
          .buildPost(entity)
          .submit(Response.class);
      // wait for response
      Response r = response.get(60, TimeUnit.SECONDS);
      // check HTTP status code
      String respString = r.readEntity(String.class);
      // Only the exact expected status is accepted, and the response body is not required to be
      // non-empty here.
      if (r.getStatus() != expectedStatusCode) {
        SystemException targetSystemException = ErrorResponse
            .reconstructSystemException(r, CoreErrorCode.class);
        if (targetSystemException != null) {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_STATUS_CODE",
              MapUtil.mapOf(
                  "endpoint", targetUrl,
                  "statusCode", r.getStatus(),
                  "expectedStatusCode", expectedStatusCode,
                  "response", respString));
        }
      }
      return respString;
    } catch (DeploymentTargetException ex) {
      // Rethrown as is, so the generic catch does not wrap it a second time.
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentTargetException(
          CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_EXCEPTION",
          MapUtil.mapOf("endpoint", targetUrl, "error", ex.getMessage()), ex);
    }
  }

  /**
   * This is a helper function performing an HTTP POST method call to an endpoint.
   *
   * @param endpoint the endpoint path to be used
   * @param additionalHeaders an optional map of additional HTTP headers to be sent or 'null'
   * @param mimeMultipartData the MIME Part data to be sent
   * @param expectedStatusCode the HTTP status code expected for the response
   * @return the response as string
   * @throws DeploymentTargetException is thrown in case of an error
   */
  private String httpPostToEndpoint(
      String endpoint,
      Map<String, Object> additionalHeaders,
      MimeMultipartData mimeMultipartData,
      int expectedStatusCode) throws DeploymentTargetException {

    LOG.info("httpPostJsonToEndpoint"
        + " endpoint=" + endpoint
        + ", additionalHeaders=" + additionalHeaders
        + ", mimeMultipartData=..."
        + ", expectedStatusCode=" + expectedStatusCode);

    String targetUrl = serverUrl.trim() + endpoint;
    try {
      // create invocation builder
      WebTarget target = javaxWsRsClient.target(targetUrl);
      // create invocation builder
      Invocation.Builder invocationBuilder =
          createInvocationBuilder(target, additionalHeaders);

      // create entity
      Entity<byte[]> entity = Entity.entity(
          mimeMultipartData.getBodyBytes(), mimeMultipartData.getContentType());
      // The body bytes are posted with the content type MimeMultipartData supplies, and no query
      // parameters are set on this path.
      Future<Response> response = invocationBuilder
          .buildPost(entity)
          .submit(Response.class);
      // wait for response
      Response r = response.get(60, TimeUnit.SECONDS);
      // check HTTP status code
      String respString = r.readEntity(String.class);
      if (r.getStatus() != expectedStatusCode) {
        SystemException targetSystemException = ErrorResponse
            .reconstructSystemException(r, CoreErrorCode.class);
        if (targetSystemException != null) {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentTargetException(
              CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_STATUS_CODE, deploymentSide,
              "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_STATUS_CODE",
              MapUtil.mapOf(
                  "endpoint", targetUrl,
                  "statusCode", r.getStatus(),
                  "expectedStatusCode", expectedStatusCode,
                  "response", respString));
        }
      }
      return respString;
    } catch (DeploymentTargetException ex) {
      // Rethrown as is, so the generic catch does not wrap it a second time.
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentTargetException(
          CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_EXCEPTION",
          MapUtil.mapOf("endpoint", targetUrl, "error", ex.getMessage()), ex);
    }
  }

  /**
   * This method retrieves the status information from a target server.
   *
   * @return returns a map containing status information from the target server
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws IOException is thrown in case of an error
   */
  public Map<String, Object> getStatus()
      throws DeploymentTargetException, IOException {
    LOG.info("getStatus");
    // The body is mandatory, so an empty reply raises RESPONSE_MISSING before any JSON parsing.
    String resp = httpMethodFromEndpoint("GET",
        "/cxf/bpc-core/status", null, additionalHttpHeaders, 200, true);
    return JsonUtil.getInstance().jsonStringAsMap(resp);
  }

  /**
   * This method exports the module configurations from a target server.
   *
   * @return the module configurations as JSON-compatible Map
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws IOException is thrown in case of an error
   */
  public Map<String, Object> getModuleConfigurations()
          throws DeploymentTargetException, IOException {

    LOG.info("getModuleConfigurations");
    String resp = httpMethodFromEndpoint("GET",
            "/cxf/bpc-core/configuration", null, additionalHttpHeaders, 200, true);
    return JsonUtil.getInstance().jsonStringAsMap(resp);
  }

  /**
   * This method exports the module configurations from a target server which are stored
   * in a backup.
   *
   * @return the module configuration backup as JSON-compatible Map
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws IOException is thrown in case of an error
   */
  public Map<String, Object> getModuleConfigurationsFromBackup(String snapshotName)
          throws DeploymentTargetException, IOException {

    LOG.info("getModuleConfigurationsFromBackup"
            + " snapshotName=" + snapshotName);

    // The snapshot name is appended to the path as given.
    String resp = httpMethodFromEndpoint("GET",
            "/cxf/bpc-core/configuration/backups/export/" + snapshotName, null, additionalHttpHeaders, 200, true);
    return JsonUtil.getInstance().jsonStringAsMap(resp);
  }

  /**
   * This method sends deployment data to a target server.
   *
   * @param deploymentData the actual deployment data to upload
   * @param enableMaintenanceMode enable maintenance mode before the deployment is uploaded
   * @param validate validate the uploaded module configurations further
   * @return the response string containing status information details of the updated configuration
   */
  public String uploadDeploymentData(
          DeploymentData deploymentData,
          boolean enableMaintenanceMode,
          boolean validate) throws JsonProcessingException, DeploymentTargetException {

    LOG.info("uploadDeploymentData"
        + " deploymentData=..."
            + ", enableMaintenanceMode=" + enableMaintenanceMode
            + ", validate=" + validate);
    // Both flags go through setQueryParams, so see that method for how the map is applied.
    return httpPostJsonToEndpoint("/cxf/bpc-deployment/deployment/import",
            MapUtil.mapOf("enableMaintenanceMode", enableMaintenanceMode, "validate", validate),
        additionalHttpHeaders,
        JsonUtil.getInstance().convertPojoToJsonString(deploymentData),
        200,
        false);
  }

  /**
   * This method sends module configurations whose database schemas shall get migrated
   * after them being successfully deployed.
   *
   * @param modulesConfigToMigrate Map containing the module configurations to be migrated
   * @return the response string containing status information details of the updated configuration
   */
  public String migrateModulesConfig(
          Map<String, Object> modulesConfigToMigrate) throws JsonProcessingException, DeploymentTargetException {

    LOG.info("migrateModulesConfig modulesConfigToMigrate=...");
    return httpPostJsonToEndpoint("/cxf/bpc-deployment/deployment/migrate",
            null,
            additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(modulesConfigToMigrate),
            200,
            false);
  }

  /**
   * This method retrieves the bundles as a MIME Multipart stream from
   * a target server.
   *
   * @param bundleIDs the bundle IDs to download
   * @return returns a stream containing the requested bundles
   * @throws IOException is thrown in case of an error
   * @throws DeploymentTargetException is thrown in case of an error
   */
  public MimeMultipartData downloadBundles(List<Number> bundleIDs)
      throws IOException, DeploymentTargetException {
    LOG.info("downloadBundles bundleIDs=" + bundleIDs);
    // The bundle IDs are posted as a JSON array, and an empty body is not rejected before mapping.
    String downloadedBundles = httpPostJsonToEndpoint("/cxf/bpc-deployment/deployment/bundles/download",
            null,
            additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(bundleIDs),
            200,
            false);
    // The response is read as JSON and mapped onto MimeMultipartData.
    return JsonUtil.getInstance().convertJsonStringToPojo(downloadedBundles, MimeMultipartData.class);
  }

  /**
   * This method sends a MIME Multipart stream containing bundle data.
   *
   * @param bundlesAsMultipartData bundles as MIME Multipart stream
   * @return returns a string containing the importing procedure's status as JSON object
   * @throws DeploymentTargetException is thrown in case of an error
   */
  public String uploadBundles(
          MimeMultipartData bundlesAsMultipartData) throws DeploymentTargetException {
    LOG.info("uploadBundles bundlesAsMultipartData=...");
    return httpPostToEndpoint("/cxf/bpc-deployment/deployment/bundles/import",
            additionalHttpHeaders,
            bundlesAsMultipartData,
            200);
  }

  /**
   * This method gets the indices to be deployed from a target server.
   *
   * @return returns a map containing information about all indices being
   *     possible to be deployed
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public Map<String, IndexInfo> getIndexInfos()
      throws DeploymentTargetException, JsonProcessingException {
    LOG.info("getIndexInfos");
    String resp = httpMethodFromEndpoint("GET",
        "/cxf/bpc-deployment/deployment/indices", null, additionalHttpHeaders, 200, true);
    ObjectMapper mapper = ObjectMapperPool.getInstance().take();
    try {
      // The TypeReference keeps the generic type, so each value becomes an IndexInfo instead of a
      // plain map.
      return mapper.readValue(resp, new TypeReference<Map<String, IndexInfo>>() {
      });
    } finally {
      if (mapper != null) {
        // The mapper is restored to the pool even when parsing throws.
        ObjectMapperPool.getInstance().restore(mapper);
      }
    }
  }

  /**
   * This method gets the data import/export information for a given index.
   *
   * @param indexName the index as string
   * @return returns the index information obtained from the response
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public DeploymentIndexInfo getDeploymentIndexInfo(String indexName)
      throws DeploymentTargetException, JsonProcessingException {
    LOG.info("getDeploymentIndexInfo indexName=" + indexName);
    // URLEncoder applies form encoding: "my index/a" becomes "my+index%2Fa", which keeps the name
    // in a single path segment.
    String resp = httpMethodFromEndpoint("GET",
        "/cxf/bpc-deployment/deployment/index/"
            + URLEncoder.encode(indexName, StandardCharsets.UTF_8) + "/info",
        null, additionalHttpHeaders, 200, true);
    ObjectMapper mapper = ObjectMapperPool.getInstance().take();
    try {
      return mapper.readValue(resp,
          new TypeReference<DeploymentIndexInfo>() {
          });
    } finally {
      if (mapper != null) {
        ObjectMapperPool.getInstance().restore(mapper);
      }
    }
  }

  /**
   * This method triggers the creation of a combination of index
   * and alias object on a given target server.
   *
   * @param alias the name of the alias the index shall be added to
   * @param indexInfo the information about the index to create
   * @param deleteExistingIndex optional flag controlling the deletion of an already existing index and alias,
   *     if set to 'true'
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public void prepareIndex(
          String alias,
          DeploymentIndexInfo indexInfo,
          boolean deleteExistingIndex) throws DeploymentTargetException, JsonProcessingException {

    LOG.info("prepareIndex alias=" + alias + ", indexInfo=" + indexInfo + ", deleteExistingIndex=" + deleteExistingIndex);
    // The boolean flag is sent as the delete_existing query parameter, and the index info body is
    // gzip-compressed because the last argument is true.
    httpPostJsonToEndpoint("/cxf/bpc-deployment/deployment/index/"
            + URLEncoder.encode(alias, StandardCharsets.UTF_8) + "/prepare",
        Map.of("delete_existing", deleteExistingIndex),
        additionalHttpHeaders,
        JsonUtil.getInstance().convertPojoToJsonString(indexInfo),
        200,
        true);
  }

  /**
   * This method downloads the first index block of an index from the
   * target server.
   *
   * @param indexNameOrAlias name or alias of the index to download
   * @param blockSize number of documents to download per block
   * @return returns an object containing the index data obtained
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public DeploymentIndexData downloadFirstIndexBlock(
      String indexNameOrAlias,
      int blockSize)
      throws DeploymentTargetException, JsonProcessingException {
    LOG.info("downloadFirstIndexBlock"
        + " indexNameOrAlias=" + indexNameOrAlias
        + ", blockSize=" + blockSize);
    // blocksize is the only query parameter, so it is always the one setQueryParams applies.
    String resp = httpMethodFromEndpoint("GET",
        "/cxf/bpc-deployment/deployment/index/"
            + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/download",
        MapUtil.mapOf("blocksize", blockSize),
        additionalHttpHeaders, 200, true);
    ObjectMapper mapper = ObjectMapperPool.getInstance().take();
    try {
      return mapper.readValue(resp,
          new TypeReference<DeploymentIndexData>() {
          });
    } finally {
      if (mapper != null) {
        ObjectMapperPool.getInstance().restore(mapper);
      }
    }
  }

  /**
   * This method downloads a subsequent index block of an index from the
   * target server which has come till by scrolling over an index.
   *
   * @param indexNameOrAlias name or alias of the index to download
   * @param scrollId scroll ID to use
   * @return returns an object containing the index data obtained
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public DeploymentIndexData downloadSubsequentIndexBlock(
      String indexNameOrAlias, String scrollId)
      throws DeploymentTargetException, JsonProcessingException {
    LOG.info("downloadSubsequentIndexBlock"
        + " indexNameOrAlias=" + indexNameOrAlias
        + ", scrollId=" + scrollId);
    // The scroll ID is appended as its own path segment after "/download/".
    String resp = httpMethodFromEndpoint("GET",
        "/cxf/bpc-deployment/deployment/index/"
            + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/download/" + scrollId,
        null, additionalHttpHeaders, 200, true);
    ObjectMapper mapper = ObjectMapperPool.getInstance().take();
    try {
      return mapper.readValue(resp,
          new TypeReference<DeploymentIndexData>() {
          });
    } finally {
      if (mapper != null) {
        ObjectMapperPool.getInstance().restore(mapper);
      }
    }
  }

  /**
   * This method releases a scroll ID.
   *
   * @param indexNameOrAlias index name or alias
   * @param scrollId scroll ID to release
   * @throws DeploymentTargetException is thrown in case of an error
   */
  public void releaseScrollId(String indexNameOrAlias, String scrollId)
      throws DeploymentTargetException {
    LOG.info("releaseScrollId indexNameOrAlias=" + indexNameOrAlias
        + ", scrollId=" + scrollId);
    // This is a DELETE on the same path as the subsequent-block download; it expects 200 and
    // accepts an empty body.
    httpMethodFromEndpoint("DELETE",
        "/cxf/bpc-deployment/deployment/index/"
            + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/download/" + scrollId,
        null, additionalHttpHeaders, 200, false);
  }

  /**
   * This method uploads index data to a given target server.
   *
   * @param indexNameOrAlias name or alias of the index to upload
   * @param indexData the index data to import
   * @throws DeploymentTargetException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public void uploadIndexData(
      String indexNameOrAlias,
      DeploymentIndexData indexData) throws DeploymentTargetException, JsonProcessingException {
    LOG.info("uploadIndexData"
        + " indexNameOrAlias=" + indexNameOrAlias
        + ", indexData=...");
    // Only indexData.getData() is serialized and sent, gzip-compressed.
    httpPostJsonToEndpoint("/cxf/bpc-deployment/deployment/index/"
            + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/upload",
        null,
        additionalHttpHeaders,
        JsonUtil.getInstance().convertPojoToJsonString(indexData.getData()),
        200,
        true);
  }

  @Override
  public String toString() {
    // Password and API key are always printed as "******", whether or not they are set.
    return "DeploymentTarget{"
        + "deploymentSide=" + deploymentSide
        + ", serverUrl='" + serverUrl + '\''
        + ", tenantname='" + tenantname + '\''
        + ", username='" + username + '\''
        + ", password='" + "******" + '\''
        + ", apiKey='" + "******" + '\''
        + ", additionalHttpHeaders=" + additionalHttpHeaders
        + '}';
  }
}
