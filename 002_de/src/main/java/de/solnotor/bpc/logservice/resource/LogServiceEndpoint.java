package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.resource.response.SimpleModuleConfigImpl;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.TimeZoneUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.logservice.LogServiceException;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * JAX-RS endpoint class that handles the HTTP requests (GET, POST, ...) and calls the
 * log service module methods to fulfill the request. The API needs role
 * LOG_SERVICE_USER or appropriate rights.
 */
@Path("log")
public class LogServiceEndpoint
{
  private final static Logger LOG = Logger.getLogger(LogServiceEndpoint.class.getName());

  /**
   * The trackers stay null until onStartup runs. A request handled before that fails with
   * NullPointerException in getLogServiceModule or getCoreModule, which the handler's catch turns
   * into an error response.
   */
  private final BundleContext                             bundleContext;
  private BpcServicesTracker<ModuleManager>               moduleManagerTracker;
  private BpcServicesTracker<ErrorResponseService>        errorResponseServiceTracker;

  public LogServiceEndpoint(BundleContext bundleContext)
  {
    LOG.info("LogServiceEndpoint bundleContext=" + bundleContext);
    this.bundleContext        = bundleContext;
  }

  /**
   * Creates the service trackers that every handler uses to reach the ModuleManager and the
   * ErrorResponseService.
   */
  public void onStartup()
  {
    LOG.info("onStartup");
 
    moduleManagerTracker        = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
  }

  public void onShutdown()
  {
    LOG.info("onShutdown");

    // Receives the endpoint itself rather than the two tracker fields.
    BpcServicesTracker.stopAll(this);
  }

  private LogServiceModule getLogServiceModule()
      throws ServiceNotFoundException, ModuleNotFoundException
  {
    // The cast assumes the module registered as "logservice" is a LogServiceModule. Otherwise a
    // ClassCastException is thrown and becomes an error response in the calling handler.
    return (LogServiceModule) moduleManagerTracker.getService().getModuleById("logservice");
  }

  /**
   * @return the core module
   */
  private CoreModule getCoreModule()
      throws ServiceNotFoundException, ModuleNotFoundException
  {
    // Same assumption for "_core", which must be a CoreModule.
    return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
  }

  /**
   * Query the list of log service instances.
   *
   * @return a list with all log service instances
   */
  @GET
  @Path("/instances")
  @Produces({"application/json"})
  @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_CONFIG_GET_INSTANCES")
  public Response getInstances(
    @Context HttpServletRequest req)
  {
    LOG.info("getInstances");

    try
    {
      // The core maintenance check comes first in every handler. While the core is in maintenance,
      // every request fails with LOG_SERVICE_MAINTENANCE before the module lookup or the
      // certificate check.
      doGlobalMaintenanceModeEnabledCheck();

      final LogServiceModule logServiceModule = getLogServiceModule();

      // The client certificate check runs before the instance lookup, so a caller without a
      // required certificate gets the same error whether or not the named instance exists.
      doClientCertificateAuthCheck(logServiceModule, req);

      List<Map<String, Object>> instances = new ArrayList<>();
      for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values())
      {
        final LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
        // Map.of throws NullPointerException on a null value. That is why missing settings fall
        // back to "" through asString(""). Map.of also gives no fixed key order, so the JSON field
        // order of each entry is not guaranteed.
        instances.add(
          Map.of(
            "id",                 logServiceModuleInstance.getModuleId(),
            "name",               logServiceModuleInstance.getConfiguration().getSettingValue("module_name")
                                    .asString(""),
            "description",        logServiceModuleInstance.getConfiguration().getSettingValue("moduleHeader_description")
                                    .asString(""),
            "maintenanceEnabled", logServiceModuleInstance.isMaintenanceEnabled()
          )
        );
      }

      // The body has the shape {"instances": [...]}. An instance in maintenance is still listed,
      // with maintenanceEnabled set to true.
      return Response.ok(Map.of("instances", instances)).build();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "Get list of log service instances failed.", ex);
      // Every exception, checked or runtime, is turned into an error response through the tracked
      // ErrorResponseService. The handler therefore never lets an exception reach the JAX-RS
      // runtime.
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Get the configuration of the given instance (by id or name).
   *
   * @param instanceIdOrName either instance id or name
   * @param  req the http servlet request to get access to the client certificate,
   *         if the attribute clientCertificateAuthMandatory of the log service config is set to true
   * @return the simple module config of the log service instance
   */
  @GET
  @Path("/instances/{instanceIdOrName}")
  @Produces({"application/json"})
  @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_CONFIG_GET_INSTANCE")
  public Response getInstanceConfig(
    @PathParam("instanceIdOrName") String instanceIdOrName,
    @Context HttpServletRequest req)
  {
    LOG.info("getInstanceConfig instanceIdOrName=" + instanceIdOrName);

    try
    {
      doGlobalMaintenanceModeEnabledCheck();

      final LogServiceModule logServiceModule = getLogServiceModule();

      doClientCertificateAuthCheck(logServiceModule, req);

      // The configuration is returned without the instance maintenance check. It stays readable
      // while the instance is in maintenance or has both logging targets disabled.
      final LogServiceModuleInstance logServiceModuleInstance =
        (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

      return Response.ok(new SimpleModuleConfigImpl(logServiceModuleInstance)).build();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "Get log service instance config failed.", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * roleOrRight = LOG_SERVICE_READ_DATA
   */
  @GET
  @Path("/{instanceIdOrName}")
  @Produces({"application/json"})
  @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_READ_DATA")
  public Response getConfigOrData(
    @PathParam("instanceIdOrName")                               String  instanceIdOrName,
    @QueryParam("timezoneOffset")                                String  timezoneOffset,
    @QueryParam("timezoneName")                                  String  timezoneName,
    @QueryParam("start")                                         Integer start,
    @QueryParam("limit")                                         Integer limit,
    @QueryParam("parentQuery")                                   String  parentQuery,
    @QueryParam("parentFilter")                                  String  parentFilter,
    @QueryParam("parentSort")                                    String  parentSort,
    @QueryParam("childSort")                                     String  childSort,
    @QueryParam("addChilds")          @DefaultValue("true")      boolean addChilds,
      @Context HttpServletRequest req)
  {
    LOG.info("getConfigOrData instanceIdOrName=" + instanceIdOrName);

    try
    {
      doGlobalMaintenanceModeEnabledCheck();

      final LogServiceModule logServiceModule = getLogServiceModule();

      doClientCertificateAuthCheck(logServiceModule, req);

      final LogServiceModuleInstance logServiceModuleInstance =
        (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

      doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

      // The time zone is derived from the optional offset and name query parameters. Both may be
      // absent.
      final String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

      // start and limit are Integer and stay null when not given; they are passed on unchanged.
      // addChilds defaults to true.
      return Response.ok(
        logServiceModule.getLogData(
          logServiceModuleInstance,
          timeZoneId,
          start,
          limit,
          parentQuery,
          parentFilter,
          parentSort,
          childSort,
          addChilds
        )
      ).build();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "Get config or data failed.", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Gets the log parent data identified by an id.
   *
   * @param instanceIdOrName either instance id or name
   * @param parentId the parent id
   * @param req the http servlet request to get access to the client certificate,
   *        if the attribute clientCertificateAuthMandatory of the log service config is set to true
   * @return the requested log data
   * roleOrRight = LOG_SERVICE_READ_DATA
   */
  @GET
  @Path("/{instanceIdOrName}/{parentId}")
  @Produces({"application/json"})
  @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_READ_DATA")
  public Response getData(
    @PathParam("instanceIdOrName") String  instanceIdOrName,
    @PathParam("parentId")         String  parentId,
      @Context HttpServletRequest req)
  {
    LOG.info("getData instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId);

    try
    {
      doGlobalMaintenanceModeEnabledCheck();

      final LogServiceModule logServiceModule = getLogServiceModule();

      doClientCertificateAuthCheck(logServiceModule, req);

      final LogServiceModuleInstance logServiceModuleInstance =
        (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

      doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

      final LogData logData = logServiceModule.getLogData(logServiceModuleInstance, parentId);
      return Response.ok(logData).build();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "Getting the requested log data by parentId failed.", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Gets the log child data identified by a parent id and child id.
   *
   * @param instanceIdOrName either instance id or name
   * @param parentId the parent id
   * @param childId the child id
   * @param req the http servlet request to get access to the client certificate,
   *        if the attribute clientCertificateAuthMandatory of the log service config is set to true
   * @return the requested log data
   * roleOrRight = LOG_SERVICE_READ_DATA
   */
  @GET
  @Path("/{instanceIdOrName}/{parentId}/{childId}")
  @Produces({"application/json"})
  @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_READ_DATA")
  public Response getData(
    @PathParam("instanceIdOrName") String  instanceIdOrName,
    @PathParam("parentId")         String  parentId,
    @PathParam("childId")          String  childId,
      @Context HttpServletRequest req)
  {
    LOG.info("getData instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId + ", childId=" + childId);

    try
    {
      doGlobalMaintenanceModeEnabledCheck();

      final LogServiceModule logServiceModule = getLogServiceModule();

      doClientCertificateAuthCheck(logServiceModule, req);

      final LogServiceModuleInstance logServiceModuleInstance =
        (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

      doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

      final LogData logData = logServiceModule.getLogData(logServiceModuleInstance, parentId, childId);
      return Response.ok(logData).build();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "Getting the requested log data by parentId and childId failed.", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Log to the instance (by id or name) using the request payload containing a log data description object.
   *
   * @param instanceIdOrName either instance id or name
   * @param async whether to log asynchronously
   * @param req the http servlet request to get access to the client certificate,
   *        if the attribute clientCertificateAuthMandatory of the log service config is set to true
   * @param json the request payload containing a log data description in JSON format
   * @return the log action result
   * roleOrRight = LOG_SERVICE_WRITE_DATA
   */
  @POST
  @Path("/{instanceIdOrName}")
  @Produces({"application/json"})
  @Consumes({"application/json"})
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_WRITE_DATA")
  public Response log(
    @PathParam("instanceIdOrName")            String  instanceIdOrName,
    @QueryParam("async")     @DefaultValue("false") boolean async,
    @Context HttpServletRequest req,
    String json)
  {
    LOG.info("log (" + (async ? "asynchron" : "synchron") + ")");

    try
    {
      doGlobalMaintenanceModeEnabledCheck();

      final LogServiceModule logServiceModule = getLogServiceModule();

      doClientCertificateAuthCheck(logServiceModule, req);

      final LogServiceModuleInstance logServiceModuleInstance =
        (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

      doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

      // An absent or empty body is rejected before parsing. It gets VALIDATION_MISSING_INPUT
      // rather than VALIDATION_INVALID_INPUT.
      if (StringUtil.isNullOrEmpty(json))
        throw new LogServiceException(CoreErrorCode.VALIDATION_MISSING_INPUT, "No data to log given");

      final LogData logData;
      try
      {
        logData = JsonUtil.getInstance().convertJsonStringToPojo(json, LogData.class);
      }
      catch (IOException ex)
      {
        // Only IOException from parsing is mapped to VALIDATION_INVALID_INPUT. Any other exception
        // reaches the outer catch unchanged.
        throw new LogServiceException(CoreErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a LogData object. Invalid JSON structure?", ex);
      }

      // A body that parses but carries no entries still counts as missing input. For example,
      // {"entries":[]} is rejected here.
      if (logData == null || logData.entries == null || logData.entries.size() == 0)
        throw new LogServiceException(CoreErrorCode.VALIDATION_MISSING_INPUT, "No JSON data to log given");
      // The index availability check only applies when Elasticsearch logging is on, so a
      // database-only instance skips it. The message fills ${instanceId} with the id or name as
      // the caller sent it, not with getModuleId().
      if (logServiceModuleInstance.isElasticsearchLoggingEnabled() && logServiceModule.areUsedIndicesTemporaryUnavailable(logServiceModuleInstance))
        throw new LogServiceException(
          CoreErrorCode.LOG_SERVICE_MAINTENANCE,
          "The instance '${instanceId}' of the module '${moduleId}' uses an index that is temporary unavailable.",
          MapUtil.mapOf(
            "moduleId",   "logservice",
            "instanceId", instanceIdOrName));

      // The reply is a bare 200 without a body in both synchronous and asynchronous mode.
      logServiceModule.log(async, logServiceModuleInstance, logData);

      return Response.ok().build();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "Logging failed", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Deletes all log data associated to the given parent ids.
   *
   * @param instanceIdOrName either instance id or name
   * @param parentId one or more comma-separated parent ids
   * @param req the http servlet request to get access to the client certificate,
   *        if the attribute clientCertificateAuthMandatory of the log service config is set to true
   * @return the log action result
   * roleOrRight = LOG_SERVICE_DELETE_DATA
   */
  @DELETE
  @Path("/{instanceIdOrName}/{parentId}")
  @Produces({"application/json"})
  @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_DELETE_DATA")
  public Response deleteEntry(
    @PathParam("instanceIdOrName") String instanceIdOrName,
    @PathParam("parentId")         String parentId,
      @Context HttpServletRequest req)
  {
    LOG.info("deleteEntry instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId);

    // Passing null as childId selects the delete-parents path in the private helper.
    return deleteEntry(req, instanceIdOrName, parentId, null);
  }

  /**
   * Deletes all log data associated to the given parent and child ids.
   *
   * @param instanceIdOrName either instance id or name
   * @param parentId a parent id
   * @param childId one or more comma-separated child ids
   * @param req the http servlet request to get access to the client certificate,
   *        if the attribute clientCertificateAuthMandatory of the log service config is set to true
   * @return the log action result
   * roleOrRight = LOG_SERVICE_DELETE_DATA
   */
  @DELETE
  @Path("/{instanceIdOrName}/{parentId}/{childId}")
  @Produces({"application/json"})
  @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
  @BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_DELETE_DATA")
  public Response deleteEntry(
    @PathParam("instanceIdOrName") String instanceIdOrName,
    @PathParam("parentId")         String parentId,
    @PathParam("childId")          String childId,
      @Context HttpServletRequest req)
  {
    LOG.info("deleteEntry instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId + ", childId=" + childId);

    return deleteEntry(req, instanceIdOrName, parentId, childId);
  }

  /**
   * Shared delete logic for both DELETE routes. A null childId means whole parent entries are
   * deleted; otherwise only children of the single parentId are deleted.
   */
  private Response deleteEntry(
    HttpServletRequest req,
    String instanceIdOrName,
    String parentId,
    String childId)
  {
    LOG.info("deleteEntry req=..., moduleManager=..., instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId + ", childId=" + childId);

    try
    {
      doGlobalMaintenanceModeEnabledCheck();

      final LogServiceModule logServiceModule = getLogServiceModule();

      doClientCertificateAuthCheck(logServiceModule, req);

      final LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

      doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

      // Deletion is refused while an Elasticsearch index of the instance is temporarily
      // unavailable. Instances without Elasticsearch logging skip this check.
      if (logServiceModuleInstance.isElasticsearchLoggingEnabled() && logServiceModule.areUsedIndicesTemporaryUnavailable(logServiceModuleInstance))
        throw new LogServiceException(
          CoreErrorCode.LOG_SERVICE_MAINTENANCE,
          "The instance '${instanceId}' of the module '${moduleId}' uses an index that is temporary unavailable.",
          MapUtil.mapOf(
            "moduleId",   "logservice",
            "instanceId", instanceIdOrName));

      if (childId == null)
      {
        // parentId is split at commas, as in "p1,p2", so one request can delete several parents.
        final List<String> parentIDs       = StringUtil.explode(parentId,  ",");
        logServiceModule.deleteEntries(logServiceModuleInstance, parentIDs);
      }
      else
      {
        // Here only childId is split. parentId is passed whole, so all listed children must belong
        // to the same parent.
        final List<String> childIDs       = StringUtil.explode(childId,  ",");
        logServiceModule.deleteChildEntries(logServiceModuleInstance, parentId,  childIDs);
      }

      return Response.ok().build();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "Delete failed.", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  private void doClientCertificateAuthCheck(LogServiceModule logServiceModule, HttpServletRequest req)
    throws LogServiceException
  {
    // The setting defaults to false when absent, so a certificate is only demanded when the module
    // configuration asks for it.
    final boolean isClientCertificateAuthMandatory = logServiceModule.getConfiguration().getSettingValue("clientCertificateAuthMandatory").asBoolean(false);
    if (isClientCertificateAuthMandatory)
    {
      // Without a request there is no way to read a certificate, so the call is refused.
      if (req == null)
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized");

      // This is the standard servlet request attribute holding the client certificate chain of a
      // TLS connection.
      final X509Certificate[]  certs = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate");
      // A null or empty chain are both treated as no certificate.
      if (certs == null || certs.length == 0)
      {
        LOG.info("No mutual client certificate given");
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized (cca)");
      }

      // Each certificate's subject is logged. The method returns normally once at least one
      // certificate is present.
      for (final X509Certificate cert : certs)
        LOG.info("Mutual client certificate given: " + cert.getSubjectX500Principal().getName());
    }
  }

  private void doGlobalMaintenanceModeEnabledCheck()
      throws ServiceNotFoundException, ModuleNotFoundException, LogServiceException
  {
    // Besides the maintenance error, this also throws when the ModuleManager or the core module
    // cannot be found.
    if (getCoreModule().isMaintenanceModeEnabled())
      throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The core is currently in maintenance.");
  }

  /**
   * Rejects requests to an instance that cannot take data. The error messages use getModuleId()
   * for ${instanceId}.
   */
  private void doModuleInstanceMaintenanceModeEnabledCheck(LogServiceModuleInstance logServiceModuleInstance)
    throws LogServiceException
  {
    if (logServiceModuleInstance.isMaintenanceEnabled())
      throw new LogServiceException(
        CoreErrorCode.LOG_SERVICE_MAINTENANCE,
        "The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance.",
        MapUtil.mapOf(
          "moduleId",   "logservice",
          "instanceId", logServiceModuleInstance.getModuleId()));
    // An instance with both Elasticsearch and database logging turned off is reported as in
    // maintenance. It gets the same error code as the explicit maintenance flag, with a message
    // naming both disabled targets.
    if (!logServiceModuleInstance.isElasticsearchLoggingEnabled() && !logServiceModuleInstance.isDatabaseLoggingEnabled())
      throw new LogServiceException(
        CoreErrorCode.LOG_SERVICE_MAINTENANCE,
        "The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance (ES and RDMS logging disabled).",
        MapUtil.mapOf(
          "moduleId",   "logservice",
          "instanceId", logServiceModuleInstance.getModuleId()));
  }
}
