/*
 * Exposes two JAX-RS PUT operations that change a property of the core bundle's OSGi
 * Configuration: one writes it on this server, the other forwards the same request to a connected
 * server's local operation and relays the answer. Both handlers read services through trackers
 * that onStartup creates and onShutdown stops, so onStartup must run before any request is served.
 * The local handler does its own authorization and accepts calls that
 * CoreModule.isRequestFromOtherBpcServer recognises, which is how the remote handler's forwarded
 * call gets through. Any exception in either handler is logged and turned into an error response
 * rather than thrown to the container.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.es.plugin.ElasticsearchBpcPluginManager;
import de.solnotor.bpc.core.es.plugin.response.ConnectedServer;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;

@Path("configuration")
public class ConfigurationLocalEndpoint {

	private static final Logger LOG = Logger.getLogger(ConfigurationLocalEndpoint.class.getName());

	//
	// module variables
	//
	private final BundleContext bundleContext;

	//
	// services
	//
	private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
	/**
	 * Like the other tracker fields, this stays null until onStartup assigns it.
	 */
	private BpcServicesTracker<ElasticsearchBpcPluginManager> elasticsearchBpcPluginManagerTracker;
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	//
	// constructor
	//
	public ConfigurationLocalEndpoint(BundleContext bundleContext) {
		LOG.info("ConfigurationLocalEndpoint bundleContext="+bundleContext);
		this.bundleContext = bundleContext;
	}

	//
	// module listener
	//
	public void onStartup() {
		LOG.info("onStartup");

		// The handlers dereference these trackers without null checks, so a request that arrives
		// before onStartup fails inside its try block and ends as an error response.
		clientSessionManagerTracker = new BpcServicesTracker<ClientSessionManager>(bundleContext, ClientSessionManager.class);
		elasticsearchBpcPluginManagerTracker = new BpcServicesTracker<ElasticsearchBpcPluginManager>(bundleContext, ElasticsearchBpcPluginManager.class);
		coreBundleConfigurationTracker = new BpcServicesTracker<CoreBundleConfiguration>(bundleContext, CoreBundleConfiguration.class);
		moduleManagerTracker = new BpcServicesTracker<ModuleManager>(bundleContext, ModuleManager.class);
		errorResponseServiceTracker = new BpcServicesTracker<ErrorResponseService>(bundleContext, ErrorResponseService.class);
	}

	public void onShutdown() {
		LOG.info("onShutdown");

		// Receives the endpoint instance itself rather than each tracker, so no tracker field is
		// named here.
		BpcServicesTracker.stopAll(this);
	}

	/****************************************************************
	 * 
	 * local
	 * 
	 ***************************************************************/

	@PUT
	@Produces("application/json")
	@Path("/local/{propertyName}")
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	public Response setLocalProperty(@PathParam("propertyName") String propertyName, @QueryParam("value") String propertyValue, @QueryParam("type") String propertyType, @QueryParam("force") String force, @Context HttpHeaders hh) {
		LOG.info("setLocalProperty propertyName="+propertyName+", value="+propertyValue+", type="+propertyType+", force="+force);

		try {
			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			ElasticsearchBpcPluginManager elasticsearchBpcPluginManager = elasticsearchBpcPluginManagerTracker.getService();
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

			// Unlike setRemoteProperty, which declares its requirement by annotation, this method
			// checks inline. A caller passes with role SERVER_ADMIN, or with right
			// SERVER_SET_LOCAL_PROPERTY, or when the request is recognised as coming from another
			// BPC server. In the last case the session may even be null. For example, a user
			// holding only the right passes, and a user with neither who is not another server is
			// rejected.
			UserSession userSession = clientSessionManager.getUserSession(hh);
			if ((userSession == null || (!userSession.hasRole("SERVER_ADMIN") && !userSession.hasRight("SERVER_SET_LOCAL_PROPERTY"))) && !CoreModule.isRequestFromOtherBpcServer(hh, coreBundleConfiguration, elasticsearchBpcPluginManager)) {
				throw new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "Not allowed to set local server properties", MapUtil.mapOf("requiredRole", "SERVER_ADMIN", "requiredRight", "SERVER_SET_LOCAL_PROPERTY"));
			}

			// Only a force value that Boolean.parseBoolean accepts, which means "true" in any
			// letter case, skips the existence check. "yes", "1" or an absent flag still require
			// that the property exists, while force=true lets any name be written.
			if (StringUtil.isNullOrEmpty(force) || Boolean.parseBoolean(force) != true) {
				// only allow settable properties
				if (!coreBundleConfiguration.existsSystemProperty(propertyName)) {
					throw new SystemException(CoreErrorCode.LOCAL_SETTING_NOT_FOUND, "Did not find the property '${propertyName}'.", MapUtil.mapOf("propertyName", propertyName));
				}
			}

			// The concurrency guard and the audit entries run before the value is written. An
			// audit entry is therefore recorded even when the write below later fails, for example
			// on an unknown type.
			if ("de.solnotor.bpc.core.maintenancemode".equals(propertyName)) {
				CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
				if (coreModule.isMaintenanceModeUpdateAlreadyRunning()) {
					throw new SystemException(CoreErrorCode.LOCAL_SETTING_UPDATE_ALREADY_IN_PROGRESS, "Cannot update the property '${propertyName}' concurrently.", MapUtil.mapOf("propertyName", propertyName));
				}

				// add auditlogs
				if (CoreModule.isRequestFromOtherBpcServer(hh, coreBundleConfiguration, elasticsearchBpcPluginManager)) {
					// Boolean.valueOf returns the shared Boolean.TRUE or Boolean.FALSE instance,
					// so the identity comparison works. "TRUE" in any letter case logs Enabled,
					// and anything else, including a missing value, logs Disabled.
					if (Boolean.valueOf(propertyValue) == Boolean.TRUE) {
						SystemAuditLog.info("MaintenanceModeEnabled", "Requested from other BPC server (Active/Active)");
					} else {
						SystemAuditLog.info("MaintenanceModeDisabled", "Requested from other BPC server (Active/Active)");
					}
				} else {
					if (Boolean.valueOf(propertyValue) == Boolean.TRUE) {
						// userSession is non-null here, because a request not from another server
						// reaches this point only after passing the role or right check with a
						// session.
						UserAuditLog.info(userSession, "MaintenanceModeEnabled", "Requested by using the configuration endpoint (e.g. BPC Frontend)");
					} else {
						UserAuditLog.info(userSession, "MaintenanceModeDisabled", "Requested by using the configuration endpoint (e.g. BPC Frontend)");
					}
				}
			}

			// try to set value
			try {
				Configuration configuration = coreBundleConfiguration.getConfiguration();
				Dictionary<String, Object> properties = configuration.getProperties();
				// A missing, empty or "string" type stores the raw value. The other types parse
				// the value and store its string form, so it is normalised. For example, int "042"
				// becomes "42", float "1" becomes "1.0", and bool "yes" becomes "false". An
				// unknown type throws before any update is made.
				if (StringUtil.isNullOrEmpty(propertyType) || "string".equalsIgnoreCase(propertyType)) {
					properties.put(propertyName, propertyValue);
					configuration.update(properties);
				} else if (Arrays.asList("bool", "boolean").contains(propertyType.toLowerCase())) {
					properties.put(propertyName, String.valueOf(Boolean.parseBoolean(propertyValue)));
					configuration.update(properties);
				} else if (Arrays.asList("int", "integer").contains(propertyType.toLowerCase())) {
					properties.put(propertyName, String.valueOf(Integer.parseInt(propertyValue)));
					configuration.update(properties);
				} else if (Arrays.asList("long").contains(propertyType.toLowerCase())) {
					properties.put(propertyName, String.valueOf(Long.parseLong(propertyValue)));
					configuration.update(properties);
				} else if (Arrays.asList("float").contains(propertyType.toLowerCase())) {
					properties.put(propertyName, String.valueOf(Float.parseFloat(propertyValue)));
					configuration.update(properties);
				} else {
					throw new SystemException(CoreErrorCode.LOCAL_SETTING_INVALID_INPUT, "Unknown property type '${propertyType}' given", MapUtil.mapOf("propertyType", propertyType));
				}
			} catch (NumberFormatException ex) {
				throw new SystemException(CoreErrorCode.LOCAL_SETTING_INVALID_INPUT, "Cannot use the given value for type '${propertyType}'", MapUtil.mapOf("propertyType", propertyType));
			}

			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not set the local property value.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/****************************************************************
	 * 
	 * remote
	 * 
	 ***************************************************************/

	@PUT
	@Produces("application/json")
	@Path("/server/{serverUUID}/{propertyName}")
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "SERVER_ADMIN", right = "SERVER_SET_REMOTE_PROPERTY", message = "Not allowed to set remote server properties")
	public Response setRemoteProperty(@PathParam("serverUUID") String serverUUID, @PathParam("propertyName") String propertyName, @QueryParam("value") String propertyValue, @QueryParam("type") String propertyType, @QueryParam("force") String force, @Context UriInfo uriInfo, @Context HttpHeaders hh) {
		LOG.info("setRemoteProperty serverUUID="+serverUUID+", propertyName="+propertyName+", value="+propertyValue+", type="+propertyType+", force="+force);

		try {
			Client client = ClientBuilder.newClient();

			try {
				ConnectedServer connectedServer = elasticsearchBpcPluginManagerTracker.getService().getConnectedServers().getConnectedServerByUUID(serverUUID);
				
				// build the remote server url, using the scheme of the request url
				String remoteServerUrl = uriInfo.getRequestUri().getScheme() + "://" + connectedServer.getServerAddress() + ":" + connectedServer.getServerHttpPort() + "/cxf/bpc-core/configuration/local";

				// Each part is encoded with URLEncoder as UTF-8, so characters such as '/' or '&'
				// in the name or value cannot split the path or the query.
				remoteServerUrl += "/" + URLEncoder.encode(propertyName, "UTF-8");

				// The '?' is always appended. Each later parameter adds '&' only when something
				// already follows it, and null parameters are left out. For example, value=x and
				// force=true give ".../local/name?value=x&force=true", and no parameters leave a
				// trailing '?'.
				remoteServerUrl += "?";
				if (propertyValue != null) {
					if (!remoteServerUrl.endsWith("?")) {
						remoteServerUrl += "&";
					}
					remoteServerUrl += "value=" + URLEncoder.encode(propertyValue, "UTF-8");
				}

				if (propertyType != null) {
					if (!remoteServerUrl.endsWith("?")) {
						remoteServerUrl += "&";
					}
					remoteServerUrl += "type=" + URLEncoder.encode(propertyType, "UTF-8");
				}
				
				if (force != null) {
					if (!remoteServerUrl.endsWith("?")) {
						remoteServerUrl += "&";
					}
					remoteServerUrl += "force=" + URLEncoder.encode(force, "UTF-8");
				}

				Builder builder = client.target(new URI(remoteServerUrl)).request(MediaType.APPLICATION_JSON);
				// Sends this server's UUID from the core configuration to the remote server with
				// the forwarded request.
				builder.header("X-Active-Active", coreBundleConfigurationTracker.getService().getServerUUID());

				Invocation invocation = builder.build("PUT");

				// The PUT runs asynchronously, and the wait below is bounded. A TimeoutException,
				// or any other failure from get, is caught by the outer catch and becomes an error
				// response.
				Future<Response> response = invocation.submit(Response.class);

				//wait max 60 seconds for response
				Response remoteResponse = response.get(60, TimeUnit.SECONDS);
				byte[] remoteBody = remoteResponse.hasEntity() ? remoteResponse.readEntity(byte[].class) : null;
				// The remote status, media type and raw body bytes are passed through unchanged,
				// so a remote error response reaches the caller as the remote server built it.
				return Response.status(remoteResponse.getStatus()).type(remoteResponse.getMediaType()).entity(remoteBody).build();
			} finally {
				if (client != null) {
					// Runs on every path, including timeouts and failed lookups, so the client
					// created for this request is always closed.
					client.close();
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not set the remote server property value.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}
}
