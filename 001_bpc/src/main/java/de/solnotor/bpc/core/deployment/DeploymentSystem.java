package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.multipart.MimeMultipartData;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexData;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexInfo;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StreamUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

/**
 * An instance of this class represents another BPC server (a "deployment_system" backend
 * connection) that a deployment is read from or sent to. Every request authenticates with the
 * connection's API key.
 *
 */
public class DeploymentSystem {

  private static final Logger LOG = Logger.getLogger(DeploymentSystem.class.getName());
  private static final List<Class<? extends Enum<?>>> ERROR_CODE_ENUM_CLASSES = List.of(BpcErrorCode.class, CoreErrorCode.class);
  private final DeploymentSide deploymentSide;
  private final String serverUrl;
  private final String apiKey;
  private Map<String, Object> additionalHttpHeaders;
  /**
   * Created in the constructor and closed only by destroy.
   */
  private Client javaxWsRsClient = null;

  /**
   * This constructor is used to create an instance of this class.
   *
   * @param deploymentSide the side of this deployment
   * @param deploymentSystemConfiguration the configuration of the deployment system backend connection
   */
  public DeploymentSystem(
      DeploymentSide deploymentSide,
      ModuleConfiguration deploymentSystemConfiguration) throws DeploymentSystemException {
    this(deploymentSide,
        deploymentSystemConfiguration.getSettingValue(DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_URL).asString(),
        deploymentSystemConfiguration.getSettingValue(DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_API_KEY).asString(),
        deploymentSystemConfiguration.getSettingValue(DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_ALLOW_UNTRUSTED_CONNECTIONS).asBoolean(false));
  }

  /**
   * This constructor is used to create an instance of this class.
   *
   * @param deploymentSide the side of this deployment
   * @param serverUrl the server's URL as scheme://host:port, e.g. https://my-host:8080
   * @param apiKey the API key used single authentication
   */
  public DeploymentSystem(
      DeploymentSide deploymentSide,
      String serverUrl,
      String apiKey,
      boolean allowUntrustedConnections) throws DeploymentSystemException {
    this.deploymentSide = deploymentSide;
    this.serverUrl = serverUrl;
    this.apiKey = apiKey;
    this.additionalHttpHeaders = null;
    try {
      javaxWsRsClient = RestWebServiceClientFactory.newClient(allowUntrustedConnections);
    } catch (Exception ex) {
      // Failures from the client factory are wrapped, so construction fails with a
      // DeploymentSystemException and no client.
      throw new DeploymentSystemException(
          CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, deploymentSide,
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
    // afterwards. Passing null stops the extra headers.
    this.additionalHttpHeaders = additionalHttpHeaders;
  }

  /**
   * This method returns the server URL this {@code DeploymentSystem} instance is associated with.
   *
   * @return returns the {@code DeploymentSystem}'s server URL
   */
  public String getServerUrl() {
    return serverUrl;
  }

  /**
   * Closes the HTTP client; requests made on this instance afterwards fail.
   */
  public void destroy() {
    LOG.info("destroy");
    if (javaxWsRsClient != null) {
      javaxWsRsClient.close();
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
    invocationBuilder.header("X-APIKey", apiKey);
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
   * @throws DeploymentSystemException is thrown in case of an error
   */
  private String httpMethodFromEndpoint(
      String method,
      String endpoint,
      Map<String, Object> queryParams,
      Map<String, Object> additionalHeaders,
      int expectedStatusCode,
      boolean responseIsMandatory) throws DeploymentSystemException {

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
            .reconstructSystemException(r, ERROR_CODE_ENUM_CLASSES);
        if (targetSystemException != null) {
          throw new DeploymentSystemException(
              CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentSystemException(
              CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, deploymentSide,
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
        throw new DeploymentSystemException(
            CoreErrorCode.DEPLOYMENT_SYSTEM_RESPONSE_MISSING, deploymentSide,
            "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_EMPTY_RESPONSE",
            MapUtil.mapOf("endpoint", targetUrl));
      }
      return respString;
    } catch (DeploymentSystemException ex) {
      // Rethrown as is, so the generic catch does not wrap it a second time.
      throw ex;
    } catch (Exception ex) {
      // Timeouts of the 60-second wait, connection failures and exceptions from
      // createInvocationBuilder all end up here, tagged with the endpoint.
      throw new DeploymentSystemException(
          CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_EXCEPTION",
          MapUtil.mapOf("endpoint", targetUrl, "error", ex.getMessage()), ex);
    }
  }

  /**
   * This is a helper function to add all "query" parameters, stored in "queryParams",
   * to a {@code WebTarget}.
   *
   * @param target the {@code WebTarget} to be used
   * @param queryParams the query parameters to be used
   * @return returns the updated {@code WebTarget} containing all query parameters
   *     set as HTTP query parameters
   */
  private WebTarget setQueryParams(WebTarget target, Map<String, Object> queryParams) {
    if (queryParams != null) {
      Iterator iterator = queryParams.keySet().iterator();
      // Every key the iterator yields becomes a query parameter. With {"a": 1, "b": 2}, the
      // target gains both parameters.
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        target = target.queryParam(key, queryParams.get(key));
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
   * @throws DeploymentSystemException is thrown in case of an error
   */
  private String httpPostJsonToEndpoint(
      String endpoint,
      Map<String, Object> queryParams,
      Map<String, Object> additionalHeaders,
      String jsonBody,
      int expectedStatusCode,
      boolean zipped) throws DeploymentSystemException {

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
            .reconstructSystemException(r, ERROR_CODE_ENUM_CLASSES);
        if (targetSystemException != null) {
          throw new DeploymentSystemException(
              CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentSystemException(
              CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, deploymentSide,
              "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_STATUS_CODE",
              MapUtil.mapOf(
                  "endpoint", targetUrl,
                  "statusCode", r.getStatus(),
                  "expectedStatusCode", expectedStatusCode,
                  "response", respString));
        }
      }
      return respString;
    } catch (DeploymentSystemException ex) {
      // Rethrown as is, so the generic catch does not wrap it a second time.
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentSystemException(
          CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, deploymentSide,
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
   * @throws DeploymentSystemException is thrown in case of an error
   */
  private String httpPostToEndpoint(
      String endpoint,
      Map<String, Object> additionalHeaders,
      MimeMultipartData mimeMultipartData,
      int expectedStatusCode) throws DeploymentSystemException {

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
            .reconstructSystemException(r, ERROR_CODE_ENUM_CLASSES);
        if (targetSystemException != null) {
          throw new DeploymentSystemException(
              CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, deploymentSide,
              targetSystemException.getMessage(), targetSystemException.getProperties());
        } else {
          throw new DeploymentSystemException(
              CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, deploymentSide,
              "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_STATUS_CODE",
              MapUtil.mapOf(
                  "endpoint", targetUrl,
                  "statusCode", r.getStatus(),
                  "expectedStatusCode", expectedStatusCode,
                  "response", respString));
        }
      }
      return respString;
    } catch (DeploymentSystemException ex) {
      // Rethrown as is, so the generic catch does not wrap it a second time.
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentSystemException(
          CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, deploymentSide,
          "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_EXCEPTION",
          MapUtil.mapOf("endpoint", targetUrl, "error", ex.getMessage()), ex);
    }
  }

  /**
   * This method retrieves the status information from a target server.
   *
   * @return returns a map containing status information from the target server
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws IOException is thrown in case of an error
   */
  public Map<String, Object> getStatus()
      throws DeploymentSystemException, IOException {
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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws IOException is thrown in case of an error
   */
  public Map<String, Object> getModuleConfigurations()
          throws DeploymentSystemException, IOException {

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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws IOException is thrown in case of an error
   */
  public Map<String, Object> getModuleConfigurationsFromBackup(String snapshotName)
          throws DeploymentSystemException, IOException {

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
          boolean validate) throws JsonProcessingException, DeploymentSystemException {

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
          Map<String, Object> modulesConfigToMigrate) throws JsonProcessingException, DeploymentSystemException {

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
   * @throws DeploymentSystemException is thrown in case of an error
   */
  public MimeMultipartData downloadBundles(List<Number> bundleIDs)
      throws IOException, DeploymentSystemException {
    LOG.info("downloadBundles bundleIDs=" + bundleIDs);
    // The bundle IDs are posted as a JSON array, and an empty body is not rejected before mapping.
    String downloadedBundles = httpPostJsonToEndpoint("/cxf/bpc-deployment/deployment/bundles/download",
            null,
            additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(bundleIDs),
            200,
            false);
    // The response is read as JSON and mapped onto MimeMultipartData.
    return JsonUtil.getInstance().convertJsonStringToPojo(downloadedBundles, MimeMultipartDataImpl.class);
  }

  /**
   * This method sends a MIME Multipart stream containing bundle data.
   *
   * @param bundlesAsMultipartData bundles as MIME Multipart stream
   * @return returns a string containing the importing procedure's status as JSON object
   * @throws DeploymentSystemException is thrown in case of an error
   */
  public String uploadBundles(
          MimeMultipartData bundlesAsMultipartData) throws DeploymentSystemException {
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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public Map<String, IndexInfo> getIndexInfos()
      throws DeploymentSystemException, JsonProcessingException {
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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public DeploymentIndexInfo getDeploymentIndexInfo(String indexName)
      throws DeploymentSystemException, JsonProcessingException {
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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public void prepareIndex(
          String alias,
          DeploymentIndexInfo indexInfo,
          boolean deleteExistingIndex) throws DeploymentSystemException, JsonProcessingException {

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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public DeploymentIndexData downloadFirstIndexBlock(
      String indexNameOrAlias,
      int blockSize)
      throws DeploymentSystemException, JsonProcessingException {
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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public DeploymentIndexData downloadSubsequentIndexBlock(
      String indexNameOrAlias, String scrollId)
      throws DeploymentSystemException, JsonProcessingException {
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
   * @throws DeploymentSystemException is thrown in case of an error
   */
  public void releaseScrollId(String indexNameOrAlias, String scrollId)
      throws DeploymentSystemException {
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
   * @throws DeploymentSystemException is thrown in case of an error
   * @throws JsonProcessingException is thrown in case of an error
   */
  public void uploadIndexData(
      String indexNameOrAlias,
      DeploymentIndexData indexData) throws DeploymentSystemException, JsonProcessingException {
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
    // The API key is always printed as "******", whether or not it is set.
    return "DeploymentSystem{"
        + "deploymentSide=" + deploymentSide
        + ", serverUrl='" + serverUrl + '\''
        + ", apiKey='" + "******" + '\''
        + ", additionalHttpHeaders=" + additionalHttpHeaders
        + '}';
  }
}
