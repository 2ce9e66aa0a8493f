/*
 * Exposes two PUT operations that write entries of the core bundle's property configuration: one
 * on this server, and one forwarded to a connected server. The remote operation builds a URL to
 * the local operation on the target server, sends this server's UUID in an X-Active-Active header
 * and relays the reply. The local operation authorises the caller, checks that the property
 * exists, audits maintenance-mode changes and stores the value converted to the requested type.
 * Both read their services from trackers created in onStartup, so requests must come after it, and
 * every failure is returned as an error response rather than thrown.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IpPinningService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("configuration")
@Tag(name = "Configuration File API", description = "These are the endpoints to set properties in the BPC related Karaf properties file: `etc/de.solnotor.bpc.core.cfg`")
public class ConfigurationLocalEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(ConfigurationLocalEndpoint.class);

    private final BundleContext bundleContext;

    /**
     * These stay null until onStartup assigns them, and the handlers fetch each service through
     * getService on every request.
     */
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<IpPinningService> ipPinningServiceTracker;

    /**
     * Only stores the bundle context; the trackers are created later in onStartup.
     */
    public ConfigurationLocalEndpoint(BundleContext bundleContext) {
        LOGGER.info("ConfigurationLocalEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker per service the two handlers use; it must run before the first request,
     * because the handlers dereference these fields without null checks.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        ipPinningServiceTracker = new BpcServicesTracker<>(bundleContext, IpPinningService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Releases the trackers through BpcServicesTracker.stopAll, passing the endpoint as a
        // whole instead of each tracker field.
        BpcServicesTracker.stopAll(this);
    }


    /**
     * Authorisation is done inside the method rather than through BpcRoleOrRightRequired, and IP
     * pinning is skipped on BpcEndpoint. The reason is that a request which
     * CoreModule.isRequestFromOtherBpcServer accepts is let through even with no session, no role
     * or right, or a failed pinning check.
     */
    @PUT
    @Path("/local/{propertyName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcEndpoint(skipIpPinningCheck = true)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Sets a property in the local BPC related Karaf properties file.",
            description =
                    "Sets a property in the local BPC related Karaf properties file: `etc/de.solnotor.bpc.core.cfg`.\n\n" +
                    "Required Role and Right:\n\n" +
                    "- Role  : `SERVER_ADMIN`\n" +
                    "- Right : `SERVER_SET_LOCAL_PROPERTY`\n")
    public Response setLocalProperty(@Parameter(description = "the name of the property")
                                     @PathParam("propertyName") String propertyName,
                                     @Parameter(description = "the value of the property")
                                     @QueryParam("value") String propertyValue,
                                     @Parameter(description = "the type of the property")
                                     @QueryParam("type") String propertyType,
                                     @Parameter(description = "by default only existing properties can be updated, set to `true` to add new ones")
                                     @QueryParam("force") String force,
                                     @Context HttpHeaders httpHeaders,
                                     @Context HttpServletRequest servletRequest) {
        LOGGER.info("setLocalProperty propertyName={}, value={}, type={}, force={}", propertyName, propertyValue, propertyType, force);

        try {
            // All four services are fetched before any check, so a service that cannot be obtained
            // aborts the call before anything is written and ends in the outer catch.
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            IpPinningService ipPinningService = ipPinningServiceTracker.getService();

            UserSession userSession = clientSessionManager.getUserSession(servletRequest);
            // The caller is refused only when the session test fails and the request is also not
            // from another BPC server. The session test fails when there is no session, when the
            // session has neither SERVER_ADMIN nor SERVER_SET_LOCAL_PROPERTY, or when IP pinning
            // rejects it. Short-circuit evaluation means hasRole and isValidRequest are never
            // called on a null session.
            if ((userSession == null ||
                    (!userSession.hasRole("SERVER_ADMIN") && !userSession.hasRight("SERVER_SET_LOCAL_PROPERTY")) ||
                    !ipPinningService.isValidRequest(servletRequest, userSession)) &&
                    !CoreModule.isRequestFromOtherBpcServer(
                            httpHeaders, coreBundleConfiguration, openSearchBpcPluginManager)) {
                throw new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED,
                        "Not allowed to set local server properties",
                        MapUtil.mapOf("requiredRole", "SERVER_ADMIN", "requiredRight", "SERVER_SET_LOCAL_PROPERTY"));
            }

            // Unless force parses as true, only existing properties can be written. parseBoolean
            // ignores case, so "TRUE" counts but "yes" or "1" do not. Example: force=yes on an
            // unknown name gives LOCAL_SETTING_NOT_FOUND.
            if ((StringUtil.isNullOrEmpty(force) || Boolean.parseBoolean(force) != Boolean.TRUE)
                    && !coreBundleConfiguration.existsSystemProperty(propertyName)) {
                throw new SystemException(CoreErrorCode.LOCAL_SETTING_NOT_FOUND,
                        "Did not find the property '${propertyName}'.",
                        MapUtil.mapOf("propertyName", propertyName));
            }

            // Maintenance-mode writes are refused while a previous update is still running in the
            // core module. They are audited before the value is stored, so the audit entry exists
            // even if the later type conversion fails.
            if ("de.solnotor.bpc.core.maintenancemode".equals(propertyName)) {
                CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
                if (coreModule.isMaintenanceModeUpdateAlreadyRunning()) {
                    throw new SystemException(CoreErrorCode.LOCAL_SETTING_UPDATE_ALREADY_IN_PROGRESS,
                            "Cannot update the property '${propertyName}' concurrently.",
                            MapUtil.mapOf("propertyName", propertyName));
                }

                if (CoreModule.isRequestFromOtherBpcServer(httpHeaders, coreBundleConfiguration, openSearchBpcPluginManager)) {
                    // Boolean.valueOf returns the cached Boolean.TRUE only for "true" in any case,
                    // so a null or any other value is logged as disabled. On this path userSession
                    // may be null, and only the system audit log, which takes no session, is
                    // written.
                    if (Boolean.valueOf(propertyValue) == Boolean.TRUE) {
                        SystemAuditLog.info("MaintenanceModeEnabled", "Requested from other BPC server (Active/Active)");
                    } else {
                        SystemAuditLog.info("MaintenanceModeDisabled", "Requested from other BPC server (Active/Active)");
                    }
                } else {
                    // A request reaching this branch is not from another server, so it must have
                    // passed the session test, and userSession is non-null here.
                    if (Boolean.valueOf(propertyValue) == Boolean.TRUE) {
                        UserAuditLog.info(userSession, "MaintenanceModeEnabled",
                                "Requested by using the configuration endpoint (e.g. BPC Frontend)");
                    } else {
                        UserAuditLog.info(userSession, "MaintenanceModeDisabled",
                                "Requested by using the configuration endpoint (e.g. BPC Frontend)");
                    }
                }
            }

            try {
                // A null, empty or "string" type stores the raw text. Otherwise the lowercased
                // type is matched against bool/boolean, int/integer, long and float, and the value
                // is parsed into that Java type first. Example: type=Integer with value=42 stores
                // the int 42, while type=double raises LOCAL_SETTING_INVALID_INPUT.
                if (!StringUtil.isNullOrEmpty(propertyType) && !"string".equalsIgnoreCase(propertyType)) {
                    if (SetUtil.setOf("bool", "boolean").contains(propertyType.toLowerCase())) {
                        // parseBoolean never throws: any value other than "true" in any case,
                        // including null, is stored as false.
                        coreBundleConfiguration.setSystemPropertyValue(propertyName, Boolean.parseBoolean(propertyValue));
                    } else if (SetUtil.setOf("int", "integer").contains(propertyType.toLowerCase())) {
                        coreBundleConfiguration.setSystemPropertyValue(propertyName, Integer.parseInt(propertyValue));
                    } else if (SetUtil.setOf("long").contains(propertyType.toLowerCase())) {
                        coreBundleConfiguration.setSystemPropertyValue(propertyName, Long.parseLong(propertyValue));
                    } else if (SetUtil.setOf("float").contains(propertyType.toLowerCase())) {
                        coreBundleConfiguration.setSystemPropertyValue(propertyName, Float.parseFloat(propertyValue));
                    } else {
                        throw new SystemException(CoreErrorCode.LOCAL_SETTING_INVALID_INPUT,
                                "Unknown property type '${propertyType}' given",
                                MapUtil.mapOf("propertyType", propertyType));
                    }
                } else {
                    coreBundleConfiguration.setSystemPropertyValue(propertyName, propertyValue);
                }
            } catch (NumberFormatException ex) {
                throw new SystemException(CoreErrorCode.LOCAL_SETTING_INVALID_INPUT,
                        "Cannot use the given value for type '${propertyType}'",
                        MapUtil.mapOf("propertyType", propertyType));
            }

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Could not set the local property value.", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(httpHeaders)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Forwards the write to setLocalProperty on a connected server and relays its status, media
     * type and body. Access here is the declarative role-or-right check; the receiving server then
     * runs its own checks.
     */
    @PUT
    @Path("/server/{serverUUID}/{propertyName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(
            role = "SERVER_ADMIN",
            right = "SERVER_SET_REMOTE_PROPERTY",
            message = "Not allowed to set remote server properties")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Sets a property in the remote BPC related Karaf properties file.",
            description = "Sets a property in the remote BPC related Karaf properties file: `etc/de.solnotor.bpc.core.cfg`.")
    @ReturnDescription("The response of the remote BPC.")
    public Response setRemoteProperty(@Parameter(description = "the UUID of the remote BPC server")
                                      @PathParam("serverUUID") String serverUUID,
                                      @Parameter(description = "the name of the property")
                                      @PathParam("propertyName") String propertyName,
                                      @Parameter(description = "the value of the property")
                                      @QueryParam("value") String propertyValue,
                                      @Parameter(description = "the type of the property")
                                      @QueryParam("type") String propertyType,
                                      @Parameter(description = "by default only existing properties can be updated, set to `true` to add new ones")
                                      @QueryParam("force") String force,
                                      @Context UriInfo uriInfo,
                                      @Context HttpHeaders hh) {
        LOGGER.info("setRemoteProperty serverUUID={}, propertyName={}, value={}, type={}, force={}", serverUUID,
                propertyName, propertyValue, propertyType, force);

        // Declared outside the inner try so that the finally block can close the client after both
        // success and failure.
        Client client = null;
        try {
            try {
                client = RestWebServiceClientFactory.newClient(false);

                ConnectedServerDTO connectedServer = openSearchBpcPluginManagerTracker.getService()
                        .getConnectedServers()
                        .getConnectedServerByUUID(serverUUID);

                String remoteServerUrl = uriInfo.getRequestUri().getScheme() + "://" +
                        connectedServer.getServerStateInfo().getServerAddress() + ":" +
                        connectedServer.getServerStateInfo().getServerHttpPort() +
                        "/cxf/bpc-core/configuration/local";

                remoteServerUrl = remoteServerUrl + "/" + URLEncoder.encode(propertyName, StandardCharsets.UTF_8);
                // The query starts with "?", and each non-null parameter gets a leading "&" unless
                // it directly follows the "?". With no parameters the URL ends in a bare "?".
                // Example: value "a b", no type and force "true" give ...?value=a+b&force=true,
                // since URLEncoder turns spaces into "+".
                remoteServerUrl = remoteServerUrl + "?";
                if (propertyValue != null) {
                    if (!remoteServerUrl.endsWith("?")) {
                        remoteServerUrl = remoteServerUrl + "&";
                    }
                    remoteServerUrl = remoteServerUrl + "value=" + URLEncoder.encode(propertyValue, StandardCharsets.UTF_8);
                }
                if (propertyType != null) {
                    if (!remoteServerUrl.endsWith("?")) {
                        remoteServerUrl = remoteServerUrl + "&";
                    }
                    remoteServerUrl = remoteServerUrl + "type=" + URLEncoder.encode(propertyType, StandardCharsets.UTF_8);
                }
                if (force != null) {
                    if (!remoteServerUrl.endsWith("?")) {
                        remoteServerUrl = remoteServerUrl + "&";
                    }
                    remoteServerUrl = remoteServerUrl + "force=" + URLEncoder.encode(force, StandardCharsets.UTF_8);
                }

                // This server's UUID travels in the X-Active-Active header. The receiving
                // setLocalProperty accepts a request without a valid session when
                // CoreModule.isRequestFromOtherBpcServer recognises its headers.
                Future<Response> response = client.target(new URI(remoteServerUrl))
                        .request(MediaType.APPLICATION_JSON)
                        .header("X-Active-Active",
                                coreBundleConfigurationTracker.getService().getServerUUID())
                        .build(HttpMethod.PUT)
                        .submit(Response.class);

                // Waits at most 60 seconds; a timeout, an interrupt or a failed remote call
                // surfaces as an exception and ends in the outer catch.
                Response remoteResponse = response.get(60, TimeUnit.SECONDS);
                // The body is copied into a byte array because the finally block closes the client
                // after the return value is built. A reply without an entity is relayed with a
                // null body.
                byte[] remoteBody = remoteResponse.hasEntity() ? remoteResponse.readEntity(byte[].class) : null;
                return Response.status(remoteResponse.getStatus())
                        .type(remoteResponse.getMediaType())
                        .entity(remoteBody)
                        .build();
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        } catch (Exception ex) {
            // URI syntax errors, server lookup failures and timeouts all end here and come back as
            // an error response in the language taken from hh.
            LOGGER.error("Could not set the remote server property value.", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

}
