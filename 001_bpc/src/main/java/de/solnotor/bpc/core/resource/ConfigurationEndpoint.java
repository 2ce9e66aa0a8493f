/*
 * Serves the REST resource under "configuration": it reads the global, module and module-instance
 * configuration, writes and deletes settings, creates and deletes module instances, proposes new
 * instance IDs and runs connection tests. onStartup opens the OSGi service trackers that every
 * handler reads its ModuleManager, EventManager, OpenSearchService, CoreBundleConfiguration and
 * ErrorResponseService from, so it must run before the first request. State-changing handlers
 * first check rights through the UserSession, may ask the "_core" module for a configuration
 * snapshot, then apply the change, write the user audit log and broadcast an event. A module-level
 * read or write can also arrive on an instance path by using "noinstance" as the instance ID.
 * Every request handler catches all exceptions and turns them into an ErrorResponse localized from
 * the request headers.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.core.resource.response.UserSessionBasedGlobalConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleInstanceConfigImpl;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

/**
 * Holds no per-request state, only the BundleContext and the service trackers built from it, so
 * one instance can serve concurrent requests.
 */
@Path("configuration")
public class ConfigurationEndpoint {

	private final static Logger LOG = Logger.getLogger(ConfigurationEndpoint.class.getName());
	private final BundleContext bundleContext;

	/**
	 * These trackers stay null until onStartup assigns them; handlers call getService() on each
	 * request instead of keeping a service reference between requests.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<EventManager> eventManagerTracker;
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
	private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public ConfigurationEndpoint(BundleContext bundleContext) {
		LOG.info("ConfigurationEndpoint bundleContext=" + bundleContext);
		this.bundleContext = bundleContext;
	}

	/**
	 * Creates one tracker per service type this endpoint uses; a request handled before this call
	 * would find the tracker fields null and fail inside its try block.
	 */
	public void onStartup() {
		LOG.info("onStartup");
		moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
		eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
		coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
		openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	/**
	 * Passes this endpoint to BpcServicesTracker.stopAll as the counterpart of the trackers opened
	 * in onStartup.
	 */
	public void onShutdown() {
		LOG.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Returns the global configuration as seen by the signed-in user as indented JSON. The index
	 * info for the alias "bpc-configuration" comes from OpenSearchService and is handed, together
	 * with the module manager, the session and fixed boolean flags, to
	 * UserSessionBasedGlobalConfigImpl, which the JSON writer serializes.
	 */
	@Produces({MediaType.APPLICATION_JSON})
	@GET
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcUserSessionRequired()
	public Response getConfiguration(@Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("getConfiguration");
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			BpcIndexInfo fromIndex = openSearchServiceTracker.getService().getBpcIndexInfoUsingIndexAlias("bpc-configuration");
			GlobalConfig globalConfig = new UserSessionBasedGlobalConfigImpl(moduleManager, fromIndex, userSession, true, false, false, true, true, true, false);
			return Response.ok(globalConfig).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get configuration failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	@Produces({MediaType.APPLICATION_JSON})
	@GET
	@Path("/init")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	public Response getInitConfiguration(@Context HttpHeaders hh, @Context HttpServletRequest req) {
		LOG.info("getInitConfiguration");
		try {
			// The cast assumes the module registered as "_core" is a CoreModule; a different type
			// raises ClassCastException, which the catch turns into an error response.
			CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
			ModuleConfiguration coreModuleConfig = coreModule.getConfiguration();
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
			Map<String, Object> settingMap = new HashMap<>();
			// The argument of asBoolean/asString is the fallback value: the tenant field and the
			// language selector default to true, the reset option defaults to false, and the text
			// settings default to null.
			settingMap.put("login_showTenant", coreModuleConfig.getSettingValue("login_showTenant").asBoolean(true));
			settingMap.put("login_tenantDefaultValue", coreModuleConfig.getSettingValue("login_tenantDefaultValue").asString(null));
			settingMap.put("theme_name", coreModuleConfig.getSettingValue("theme_name").asString(null));
			settingMap.put("login_welcomeMsg", coreModuleConfig.getSettingValue("login_welcomeMsg").asString(null));
			settingMap.put("welcomeNotification", coreModuleConfig.getSettingValue("welcomeNotification").asString(null));
			settingMap.put("login_title", coreModuleConfig.getSettingValue("login_title").asString(null));
			settingMap.put("login_showReset", coreModuleConfig.getSettingValue("login_showReset").asBoolean(false));
			settingMap.put("browser_title", coreModuleConfig.getSettingValue("browser_title").asString(null));
			// These three entries come from the bundle configuration, not from the core module's
			// settings.
			settingMap.put("core_name", coreBundleConfiguration.getBpcName());
			settingMap.put("maintenanceMode_enabled", coreBundleConfiguration.isMaintenanceModeEnabled());
			settingMap.put("maintenanceMode_message", coreBundleConfiguration.getMaintenanceModeMessage());
			settingMap.put("login_defaultLanguage", coreModuleConfig.getSettingValue("login_defaultLanguage").asString(null));
			settingMap.put("login_showLanguageSelector", coreModuleConfig.getSettingValue("login_showLanguageSelector").asBoolean(true));
			settingMap.put("baseUrl", coreModuleConfig.getSettingValue("baseUrl").asString(null));
			settingMap.put("moduleUrl", coreModuleConfig.getSettingValue("moduleUrl").asString(null));
			// login_redirectUrl is present only when the core module's identity provider is a
			// UserFlowIdentityProvider. The URI is built from the URL of this request. For an OIDC
			// identity provider, the auth state cookie ties that login to this browser.
			NewCookie authStateCookie = null;
			if (coreModule.getIdentityProvider() instanceof UserFlowIdentityProvider) {
				URI loginRedirectUrl = ((UserFlowIdentityProvider) coreModule.getIdentityProvider()).createAuthenticationRequestURI(req.getRequestURL().toString());
				settingMap.put("login_redirectUrl", loginRedirectUrl);
				if (coreModule.getIdentityProvider() instanceof OidcIdentityProvider)
					authStateCookie = ((OidcIdentityProvider) coreModule.getIdentityProvider()).createAuthStateCookie(loginRedirectUrl);
			}
			settingMap.put("gui_favIcon", coreModuleConfig.getSettingValue("gui_favIcon").asString(null));
			// The cookie, when there is one, travels on the same response as the redirect URL it
			// was created for, so the browser already holds it when it follows that URL.
			return authStateCookie == null ? Response.ok(settingMap).build() : Response.ok(settingMap).cookie(authStateCookie).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get init configuration failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Proposes an instance ID for a new instance of an instantiable module after checking the
	 * module and the requested instance type. Nothing is created, stored or reserved here; the
	 * answer echoes moduleId and instanceType and adds the new ID.
	 */
	@GET
	@Path("/{moduleId}/{instanceType}/newInstanceId")
	@Produces({MediaType.APPLICATION_JSON})
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcUserSessionRequired()
	public Response getNewModuleInstanceId(@PathParam("moduleId") String moduleId, @PathParam("instanceType") String instanceType, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("getNewModuleInstanceId moduleId=" + moduleId);
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			// getModule may return null for an unknown ID, which the first branch handles; the
			// other handlers use getModuleById instead.
			Module module = moduleManager.getModule(moduleId);
			if (module == null) {
				// no module found using that moduleId
				Set<String> moduleIDsOfLoadedInstantiableModules = new HashSet<>();
				Map<String, Module> loadedModules = moduleManager.getLoadedModules();
				for (Module loadedModule : loadedModules.values()) {
					if (loadedModule instanceof InstantiableModule) {
						moduleIDsOfLoadedInstantiableModules.add(loadedModule.getModuleId());
					}
				}
				throw new SystemException(
						BpcErrorCode.MODULE_NOT_FOUND,
						"Please use the ID of one of the loaded and instantiable modules: ${loadedInstantiableModules}",
						MapUtil.mapOf("loadedInstantiableModules", StringUtil.implode(", ", moduleIDsOfLoadedInstantiableModules)));
			} else if (!(module instanceof InstantiableModule)) {
				// the ID is of a Module but no InstantiableModule
				throw new ModuleNotInstantiableException(moduleId);
			} else if (!userSession.hasLoadModuleRight(module)) {
				throw new ModuleNotFoundException(moduleId);
			}
			InstantiableModule instantiableModule = (InstantiableModule) module;
			// A null array means the module declares no instance types; then only the literal
			// "none" is accepted as instanceType.
			String[] instanceTypes = instantiableModule.getSupportedInstanceTypes();
			if (instanceTypes != null) {
				// Set.of throws if the array holds duplicates or null entries; the catch block
				// turns that into an error response.
				Set<String> its = Set.of(instanceTypes);
				// Example: supported types {"smtp", "imap"} and a request for "pop" fail with the
				// message listing "smtp, imap".
				if (!its.contains(instanceType)) {
					throw new SystemException(
							BpcErrorCode.MODULE_NOT_FOUND,
							"Please use one of the instance types the module '${moduleId}' supports: ${instanceTypes}",
							MapUtil.mapOf("moduleId", moduleId, "instanceTypes", StringUtil.implode(", ", instanceTypes)));
				}
			} else {
				if (!instanceType.equals("none")) {
					throw new SystemException(
							BpcErrorCode.MODULE_NOT_FOUND,
							"Please use 'none' as instance type.");
				}
			}
			// The ID is the current time in milliseconds since the epoch, sent as a decimal
			// string, for example 1234 becomes "1234".
			long instanceId = System.currentTimeMillis();
			Map<String, Object> resp = new HashMap<>();
			resp.put("moduleId", moduleId);
			resp.put("instanceType", instanceType);
			resp.put("instanceId", "" + instanceId);
			return Response.ok(resp).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get new module instance id failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Shared by both GET routes for module-level configuration. The module returned by
	 * getModuleById goes straight to hasLoadModuleRight, and the response body is a session-based
	 * view of the module configuration built with fixed flags.
	 */
	private Response _getModuleConfiguration(String moduleId, ModuleManager moduleManager, UserSession userSession) throws ModuleNotFoundException {
		LOG.info("_getModuleConfiguration moduleId=" + moduleId + ", moduleManager=..., userSession=...");

		moduleId = cleanUpModuleId(moduleId);
		Module module = moduleManager.getModuleById(moduleId);
		if (!userSession.hasLoadModuleRight(module)) {
			throw new ModuleNotFoundException(moduleId);
		}
		return Response.ok(new UserSessionBasedModuleConfigImpl(module, userSession, true, false, false, true, false)).build();
	}

	/**
	 * Reads one instance's configuration. Checks run in this order: the module must be
	 * instantiable, the user needs the load right on the module, then the use right on the
	 * instance. A missing right gives a "not found" exception rather than an access error.
	 */
	private Response _getModuleInstanceConfiguration(String moduleId, String moduleInstanceId, String format, ModuleManager moduleManager, UserSession userSession) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException, ValidationException {
		LOG.info("_getModuleConfiguration moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", format=" + format + ", moduleManager=..., userSession=...");

		moduleId = cleanUpModuleId(moduleId);
		Module module = moduleManager.getModuleById(moduleId);
		// This check comes before the load-right check, so for a module that is not instantiable a
		// user without the load right still gets ModuleNotInstantiableException.
		if (!(module instanceof InstantiableModule)) {
			throw new ModuleNotInstantiableException(moduleId);
		}
		if (!userSession.hasLoadModuleRight(module)) {
			throw new ModuleNotFoundException(moduleId);
		}
		ModuleInstance moduleInstance = ((InstantiableModule) module).getModuleInstanceById(moduleInstanceId);
		if (!userSession.hasUseModuleInstanceRight(moduleInstance)) {
			throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
		}
		// A null format returns the JSON inline. "json" returns the same body as a download. Any
		// other value, even "JSON", is rejected as invalid input.
		if (format != null) {
			if (format.equals("json")) {
				// The download file name joins module and instance ID, for example module "mail"
				// and instance "42" give "mail_42.json".
				return Response.ok(new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession, false, false)).header("Content-Disposition", "attachment; filename=" + moduleId + "_" + moduleInstanceId + ".json").build();
			} else {
				throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Invalid download format given");
			}
		}
		return Response.ok(new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession, false, false)).build();
	}

	/**
	 * GET of a module's own configuration, without an instance.
	 */
	@Produces({MediaType.APPLICATION_JSON})
	@GET
	@Path("/{moduleId}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcUserSessionRequired()
	public Response getModuleConfiguration(@PathParam("moduleId") String moduleId, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("getModuleConfiguration moduleId=" + moduleId);
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			return _getModuleConfiguration(moduleId, moduleManager, userSession);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get module configuration failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * GET of an instance configuration; the reserved instance ID "noinstance" reads the module's
	 * own configuration instead, so "/mail/noinstance" answers like "/mail". The format query
	 * parameter only matters on the instance path.
	 */
	@Produces({MediaType.APPLICATION_JSON})
	@GET
	@Path("/{moduleId}/{moduleInstanceId}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcUserSessionRequired()
	public Response getModuleConfiguration(
			@PathParam("moduleId") String moduleId,
			@PathParam("moduleInstanceId") String moduleInstanceId,
			@QueryParam("format") String format,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOG.info("getModuleConfiguration moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", format=" + format);
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			if ("noinstance".equals(moduleInstanceId)) {
				return _getModuleConfiguration(moduleId, moduleManager, userSession);
			} else {
				return _getModuleInstanceConfiguration(moduleId, moduleInstanceId, format, moduleManager, userSession);
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get module instance configuration failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Writes settings on a module itself. Checks run first: load right on the module, then write
	 * access to exactly the given settings. Stored passwords are merged back, optional validation
	 * runs, an optional snapshot is taken, and only then are the settings stored. The audit entry
	 * records masked old and new values, and a moduleUpdated event is broadcast.
	 */
	private Response _setModuleConfiguration(String moduleId, List<Setting> settings, boolean force, UserSession userSession, HttpHeaders hh, ModuleManager moduleManager, EventManager eventManager) throws ModuleNotFoundException, SettingException, ValidationException, ServiceNotFoundException {
		LOG.info("_setModuleConfiguration moduleId=" + moduleId + ", settings=..., force=" + force + ", userSession=..., hh=..., moduleManager=..., eventManager=...");

		moduleId = cleanUpModuleId(moduleId);

		if (settings == null) {
			throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No 'settings' given");
		}
		Module module = moduleManager.getModuleById(moduleId);
		if (!userSession.hasLoadModuleRight(module)) {
			throw new ModuleNotFoundException(moduleId);
		}
		if (!userSession.hasWriteAccessToSettings(module, settings)) {
			throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to change the setting(s) of module '${moduleId}'.", MapUtil.mapOf("moduleId", moduleId));
		}
		Collection<Setting> existingSettings = module.getConfiguration().getSettings().values();
		// unmaskPasswords runs against the stored settings before anything reads the incoming
		// values, so validation, the audit record and the stored values all see its result.
		new MaskPasswords().unmaskPasswords(existingSettings, settings);
		// The stored values of the same setting names are captured before the update loop changes
		// them; they become the "old" side of the audit entry.
		Collection<Setting> oldSettings = module.getConfiguration().getSettingsByName(new SettingsImpl(settings).getNames()).asList();
		Collection<Setting> newSettings = new ArrayList<>(settings);
		List<FrontendWarningException> frontendWarnings = null;
		// force=true skips validation completely. Without force, validation returns warnings
		// instead of stopping the write, and the settings are stored in both cases.
		if (!force) {
			frontendWarnings = moduleManager.validateModuleSettings(moduleId, existingSettings, settings);
		}
		// The snapshot is taken before any setting is written, so it holds the state from before
		// this change. It is only taken when backups on changes are enabled and the core module
		// rates these settings as needing one.
		CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
		if (coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings)) {
			coreModule.createBpcConfigurationSnapshot(userSession);
		}
		// Each incoming setting gets this module's ID and the instance ID "noinstance" before it
		// is stored, replacing whatever the client sent in those fields.
		for (Setting setting : settings) {
			setting.setModuleId(moduleId);
			setting.setInstanceId("noinstance");
			module.getConfiguration().updateSetting(setting);
		}
		UserAuditLog.info(userSession, "ModuleUpdated", "Settings of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") updated: " + StringUtil.implode(", ", new SettingsImpl(settings).getNames()),
				JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(oldSettings), null),
				JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(newSettings), null)
		);
		eventManager.broadcast().moduleUpdated(moduleId);
		// Warnings do not undo the write: the client gets 200 with the localized warnings map, and
		// without warnings an empty 200.
		if (frontendWarnings != null && !frontendWarnings.isEmpty()) {
			return Response.status(Status.OK)
					.type(MediaType.APPLICATION_JSON)
					.entity(FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh))
					.build();
		}
		return Response.ok().build();
	}

	/**
	 * Creates the instance when no instance with this ID exists yet, otherwise updates its
	 * settings. A new ID must not match any module ID, must not already be used by another loaded
	 * instantiable module, and needs the create right. An existing instance needs the use right
	 * and write access to the given settings. Validation, the snapshot, the audit entry, the
	 * module callback and the event broadcast follow the same order as in the module-level write.
	 */
	private Response _setModuleInstanceConfiguration(String moduleId, String moduleInstanceId, String instanceType, boolean force, List<Setting> settings, UserSession userSession, HttpHeaders hh, ModuleManager moduleManager, EventManager eventManager) throws ModuleNotFoundException, ModuleNotInstantiableException, LicenseException, ValidationException, ModuleInstanceCreateException, SettingException, ModuleInstanceNotFoundException, ServiceNotFoundException {
		LOG.info("setModuleInstanceConfiguration moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", force=" + force + ", settings=..., userSession=..., hh=..., moduleManager=..., eventManager=...");
		moduleId = cleanUpModuleId(moduleId);
		Module module = moduleManager.getModuleById(moduleId);
		if (!userSession.hasLoadModuleRight(module)) {
			throw new ModuleNotFoundException(moduleId);
		}
		if (!(module instanceof InstantiableModule)) {
			throw new ModuleNotInstantiableException(moduleId);
		}
		InstantiableModule instantiableModule = (InstantiableModule) module;
		ModuleInstance moduleInstance = instantiableModule.getModuleInstance(moduleInstanceId);
		// The new instance ID is compared without case against every module in getAllModules, not
		// only the loaded ones. Example: with a module "mail", the instance ID "MAIL" is rejected.
		if (moduleInstance == null) {
			Map<String, Module> allModules = moduleManager.getAllModules();
			for (String idOfModule : allModules.keySet()) {
				if (idOfModule.equalsIgnoreCase(moduleInstanceId)) {
					throw new ModuleInstanceCreateException(
							"Failed to create the instance '${instanceId}' of module '${moduleId}'. The used instance ID must no be the same as a module ID.",
							MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
				}
			}
		}
		// Creating needs the create right on the module; updating an existing instance does not
		// check this right.
		if (moduleInstance == null && !userSession.hasCreateModuleInstancesRight(instantiableModule)) {
			throw new ModuleInstanceCreateException(
					"Failed to create the instance '${instanceId}' of module '${moduleId}'. Access right missing.",
					MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
		}
		// Other loaded instantiable modules are searched for an instance with the same ID,
		// skipping this module itself, so an instance ID is used by at most one such module.
		// Example: if module "ldap" already has instance "main", creating "main" for "mail" fails.
		if (moduleInstance == null) {
			Map<String, Module> loadedModules = moduleManager.getLoadedModules();
			for (Module m : loadedModules.values()) {
				if (m instanceof InstantiableModule && !m.getModuleId().equalsIgnoreCase(moduleId)) {
					// instance id already used by another module
					InstantiableModule im = (InstantiableModule) m;
					if (im.getModuleInstance(moduleInstanceId) != null) {
						throw new ModuleInstanceCreateException(
								"Failed to create the instance '${instanceId}' of module '${moduleId}'. A '${otherModuleId}' instance uses this id already.",
								MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId, "otherModuleId", m.getModuleId()));
					}
				}
			}
		}
		// Existing instances need the use right; without it the error is "instance not found", as
		// if the ID did not exist.
		if (moduleInstance != null && !userSession.hasUseModuleInstanceRight(moduleInstance)) {
			throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
		}
		// Write access to the given settings is only checked for an existing instance; for a new
		// one the create right checked above is what permits it.
		if (moduleInstance != null && !userSession.hasWriteAccessToSettings(moduleInstance, settings)) {
			throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to change the setting(s) of instance '${instanceId}' of module '${moduleId}'.", MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
		}
		// For a new instance there are no stored settings, so existingSettings stays null, no
		// passwords are merged back, and null goes to the validator.
		Collection<Setting> existingSettings = null;
		if (moduleInstance != null) {
			existingSettings = moduleInstance.getConfiguration().getSettings().values();
			new MaskPasswords().unmaskPasswords(existingSettings, settings);
		}
		// oldSettings is null when creating; only the update branch writes it to the audit log.
		Collection<Setting> oldSettings = (moduleInstance == null ? null : moduleInstance.getConfiguration().getSettingsByName(new SettingsImpl(settings).getNames()).asList());
		Collection<Setting> newSettings = new ArrayList<>(settings);
		// On update a missing instanceType query parameter falls back to the stored type. On
		// create it stays as the client sent it, possibly null.
		if (instanceType == null && moduleInstance != null) {
			instanceType = moduleInstance.getInstanceType();
		}
		List<FrontendWarningException> frontendWarnings = null;
		if (!force) {
			frontendWarnings = moduleManager.validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType, existingSettings, settings);
		}
		CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
		if (coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings)) {
			coreModule.createBpcConfigurationSnapshot(userSession);
		}
		ResponseBuilder positiveResponseBuild = Response.ok();
		// The incoming settings become the whole initial configuration of the new instance. The
		// audit entry for a creation records no setting values. The owning module is told about
		// the new instance before the event is broadcast.
		if (moduleInstance == null) {
			// create new module instance
			ModuleConfiguration instanceModuleConfiguration = new SimpleModuleConfig(settings);
			moduleInstance = instantiableModule.createModuleInstance(moduleInstanceId, instanceType, instanceModuleConfiguration);
			positiveResponseBuild.status(Status.CREATED);
			UserAuditLog.info(userSession, "ModuleInstanceCreated", "Module instance '" + getModuleInstanceName(moduleInstance) + "' (" + moduleInstanceId + ") of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") created");
			instantiableModule.moduleInstanceCreated(moduleInstance);
			eventManager.broadcast().moduleInstanceCreated(moduleId, moduleInstanceId, instanceType);
		} else {
			// update instance
			for (Setting setting : settings) {
				setting.setModuleId(moduleId);
				setting.setInstanceId(moduleInstanceId);
				moduleInstance.getConfiguration().updateSetting(setting);
			}
			UserAuditLog.info(userSession, "ModuleInstanceUpdated", "Settings of module instance '" + getModuleInstanceName(moduleInstance) + "' (" + moduleInstanceId + ") of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") updated: " + StringUtil.implode(", ", new SettingsImpl(settings).getNames()),
					JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(oldSettings), null),
					JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(newSettings), null)
			);
			instantiableModule.moduleInstanceUpdated(moduleInstance);
			eventManager.broadcast().moduleInstanceUpdated(moduleId, moduleInstanceId, instanceType);
		}
		// As in the module-level write, warnings come back with status 200 after the change has
		// already been applied.
		if (frontendWarnings != null && !frontendWarnings.isEmpty()) {
			return Response.status(Status.OK)
					.type(MediaType.APPLICATION_JSON)
					.entity(FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh))
					.build();
		}
		return Response.ok().build();
	}

	/**
	 * POST of module-level settings. The JSON body is a list of SimpleSettingImpl, copied into a
	 * List<Setting>; a missing body makes the copy throw, which the catch turns into an error
	 * response. force defaults to false.
	 */
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@POST
	@Path("/{moduleId}")
	@BpcUserSessionRequired()
	public Response setModuleConfiguration(
			@PathParam("moduleId") String moduleId,
			List<SimpleSettingImpl> simpleSettings,
			@QueryParam("force") @DefaultValue("false") boolean force,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOG.info("setModuleConfiguration moduleId=" + moduleId);
		try {
			List<Setting> settings = new ArrayList<>(simpleSettings);
			ModuleManager moduleManager = moduleManagerTracker.getService();
			EventManager eventManager = eventManagerTracker.getService();
			return _setModuleConfiguration(moduleId, settings, force, userSession, hh, moduleManager, eventManager);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Set module configuration failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * POST to an instance path. "noinstance" writes the module's own settings, ignoring
	 * instanceType; any other ID creates or updates that instance.
	 */
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@POST
	@Path("/{moduleId}/{moduleInstanceId}")
	@BpcUserSessionRequired()
	public Response setModuleInstanceConfiguration(@PathParam("moduleId") String moduleId, @PathParam("moduleInstanceId") String moduleInstanceId, @QueryParam("instanceType") String instanceType, @QueryParam("force") @DefaultValue("false") boolean force, List<SimpleSettingImpl> simpleSettings, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("setModuleInstanceConfiguration moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType);
		try {
			List<Setting> settings = new ArrayList<>(simpleSettings);
			ModuleManager moduleManager = moduleManagerTracker.getService();
			EventManager eventManager = eventManagerTracker.getService();
			if ("noinstance".equals(moduleInstanceId)) {
				return _setModuleConfiguration(moduleId, settings, force, userSession, hh, moduleManager, eventManager);
			} else {
				return _setModuleInstanceConfiguration(moduleId, moduleInstanceId, instanceType, force, settings, userSession, hh, moduleManager, eventManager);
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Set module instance configuration failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Deletes one setting, chosen by name, from a module or from one of its instances, then tells
	 * the parent module about a changed instance.
	 */
	@DELETE
	@Path("/{moduleId}/{moduleInstanceId}/settings/{settingName}")
	@BpcUserSessionRequired()
	public Response deleteModuleSetting(@PathParam("moduleId") String moduleId, @PathParam("moduleInstanceId") String moduleInstanceId, @PathParam("settingName") String settingName, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("deleteModuleSetting moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId);
		try {
			moduleId = cleanUpModuleId(moduleId);
			ModuleManager moduleManager = moduleManagerTracker.getService();
			Module module = moduleManager.getModuleById(moduleId);
			if (!userSession.hasLoadModuleRight(module)) {
				throw new ModuleNotFoundException(moduleId);
			}
			// The target changes from the module to the instance only when the module is
			// instantiable and the path ID is not the "no instance" marker; for a module that is
			// not instantiable the instance ID in the path is ignored. The assignment works
			// because a ModuleInstance is also a Module.
			if (module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId)) {
				module = ((InstantiableModule) module).getModuleInstanceById(moduleInstanceId);
				if (!userSession.hasUseModuleInstanceRight((ModuleInstance) module)) {
					throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
				}
			}
			// The setting is fetched from the target's configuration by name; the write-access
			// check and the backup decision both use this stored setting, not a value from the
			// request.
			Setting targetSetting = module.getConfiguration().getSetting(settingName);
			if (!userSession.hasWriteAccessToSetting(module, targetSetting)) {
				throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to delete the setting of module '${moduleId}'.", MapUtil.mapOf("moduleId", moduleId));
			}
			CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
			if (coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(Collections.singletonList(targetSetting))) {
				coreModule.createBpcConfigurationSnapshot(userSession);
			}
			// deleteSetting removes the setting, writes the audit entry and broadcasts the event;
			// for an instance, this handler then also calls moduleInstanceUpdated on the parent
			// module.
			deleteSetting(userSession, module, targetSetting);
			if (module instanceof ModuleInstance) {
				ModuleInstance moduleInstance = (ModuleInstance) module;
				moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
			}
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Delete module setting failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Same as the single-setting delete, but the settings to remove come from the JSON body, and
	 * write access is checked for the whole list at once before anything is removed.
	 */
	@DELETE
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/{moduleId}/{moduleInstanceId}/settings")
	@BpcUserSessionRequired()
	public Response deleteModuleSettings(@PathParam("moduleId") String moduleId, @PathParam("moduleInstanceId") String moduleInstanceId, List<SimpleSettingImpl> simpleSettings, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("deleteModuleSettings moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId);
		try {
			moduleId = cleanUpModuleId(moduleId);
			List<Setting> settings = new ArrayList<>(simpleSettings);
			ModuleManager moduleManager = moduleManagerTracker.getService();
			Module module = moduleManager.getModuleById(moduleId);
			if (!userSession.hasLoadModuleRight(module)) {
				throw new ModuleNotFoundException(moduleId);
			}
			if (module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId)) {
				module = ((InstantiableModule) module).getModuleInstanceById(moduleInstanceId);
				if (!userSession.hasUseModuleInstanceRight((ModuleInstance) module)) {
					throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
				}
			}
			if (!userSession.hasWriteAccessToSettings(module, settings)) {
				throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to delete the setting(s) of module '${moduleId}'.", MapUtil.mapOf("moduleId", moduleId));
			}
			CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
			if (coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings)) {
				coreModule.createBpcConfigurationSnapshot(userSession);
			}
			// Each setting is removed, audited and broadcast on its own. If one removal throws,
			// the ones already removed stay removed, and the parent callback after the loop does
			// not run.
			for (Setting setting : settings) {
				deleteSetting(userSession, module, setting);
			}
			if (module instanceof ModuleInstance) {
				ModuleInstance moduleInstance = (ModuleInstance) module;
				moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
			}
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Delete module setting failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Deletes an instance. The user needs the load right on the module, and the use and delete
	 * rights on the instance. Then the instance is removed, audited, reported to its module and
	 * broadcast.
	 */
	@DELETE
	@Path("/{moduleId}/{moduleInstanceId}")
	@BpcUserSessionRequired()
	public Response deleteModuleInstance(@PathParam("moduleId") String moduleId, @PathParam("moduleInstanceId") String moduleInstanceId, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("deleteModuleInstance moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId);
		try {
			moduleId = cleanUpModuleId(moduleId);
			ModuleManager moduleManager = moduleManagerTracker.getService();
			EventManager eventManager = eventManagerTracker.getService();
			Module module = moduleManager.getModuleById(moduleId);
			if (!userSession.hasLoadModuleRight(module)) {
				throw new ModuleNotFoundException(moduleId);
			}
			if (!(module instanceof InstantiableModule)) {
				throw new ModuleNotInstantiableException(moduleId);
			}
			InstantiableModule instantiableModule = (InstantiableModule) module;
			ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);
			if (!userSession.hasUseModuleInstanceRight(moduleInstance)) {
				throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
			}
			// A missing delete right is also reported as "instance not found", so it gives the
			// same answer as a missing use right or an unknown ID.
			if (!userSession.hasDeleteModuleInstancesRight(moduleInstance)) {
				throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
			}
			CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
			// Unlike the setting handlers, no isBpcConfigurationIndexBackupNecessary check is made
			// here: with backups on changes enabled, every instance deletion takes a snapshot
			// first.
			if (coreModule.isBpcConfigurationIndexBackupOnChangesEnabled()) {
				coreModule.createBpcConfigurationSnapshot(userSession);
			}
			moduleInstance.deleteInstance();
			// The name is read after deleteInstance; if that read fails, getModuleInstanceName
			// returns "" and the audit message shows empty quotes.
			UserAuditLog.info(userSession, "ModuleInstanceDeleted", "Module instance '" + getModuleInstanceName(moduleInstance) + "' (" + moduleInstanceId + ") of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") deleted");
			instantiableModule.moduleInstanceDeleted(moduleInstance);
			eventManager.broadcast().moduleInstanceDeleted(moduleId, moduleInstanceId);
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Delete module instance failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Runs the module manager's connection test for an existing instance. The JSON body is a
	 * free-form map of test input. The request's UriInfo, session and headers are added to it
	 * before it is passed on. Success is an empty 200; a failed test arrives as an exception and
	 * leaves as an error response.
	 */
	@POST
	@Path("/test/{moduleId}/{moduleInstanceId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcUserSessionRequired()
	public Response testModuleInstance(
			@PathParam("moduleId") String moduleId,
			@PathParam("moduleInstanceId") String moduleInstanceId,
			@Context UriInfo uriInfo,
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			Map<String, Object> testData) {
		LOG.info("testModuleInstance moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId);
		try {
			moduleId = cleanUpModuleId(moduleId);
			// prepare testData
			testData.put("___uriInfo___", uriInfo);
			testData.put("___userSession___", userSession);
			testData.put("___httpHeaders___", hh);
			ModuleManager moduleManager = moduleManagerTracker.getService();
			Module module = moduleManager.getModuleById(moduleId);
			if (!userSession.hasLoadModuleRight(module)) {
				throw new ModuleNotFoundException(moduleId);
			}
			if (!(module instanceof InstantiableModule)) {
				throw new ModuleNotInstantiableException(moduleId);
			}
			InstantiableModule instantiableModule = (InstantiableModule) module;
			ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);
			if (!userSession.hasUseModuleInstanceRight(moduleInstance)) {
				throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
			}
			// The map passed here is the same object the client sent, now with the reserved
			// entries added.
			moduleManager.performConnectionTest(moduleInstance, testData);
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Connection testing the module instance failed.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Returns the ID unchanged; every handler that looks up a module by path ID passes the ID
	 * through here first, except getNewModuleInstanceId.
	 */
	private String cleanUpModuleId(String moduleId) {
		return moduleId;
	}

	/**
	 * Removes one setting from a module's or instance's configuration, writes an audit entry with
	 * the masked removed value as the old state and null as the new state, then broadcasts a
	 * module or instance event. The setting is removed first, so a failing removal produces
	 * neither audit entry nor event.
	 */
	private void deleteSetting(UserSession userSession, Module module, Setting setting) throws SettingException, ServiceNotFoundException {
		LOG.log(Level.FINEST, "deleteSetting");
		String settingName = setting.getName();
		String moduleId = module.getModuleId();
		module.getConfiguration().removeSetting(setting);
		EventManager eventManager = eventManagerTracker.getService();
		// The event kind depends on the target: a plain module gets moduleSettingDeleted, an
		// instance gets moduleInstanceSettingDeleted with its parent's ID and its instance type.
		if (!(module instanceof ModuleInstance)) {
			UserAuditLog.info(
					userSession,
					"ModuleSettingDeleted",
					"Setting of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") deleted: " + settingName,
					JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(Collections.singletonList(setting)), null),
					null);
			eventManager.broadcast().moduleSettingDeleted(moduleId, settingName);
		} else {
			// For an instance, the value its own getModuleId returns is passed as the instance ID,
			// and the parent module's ID is passed as the module ID.
			String parentModuleId = ((ModuleInstance) module).getParentModule().getModuleId();
			UserAuditLog.info(
					userSession,
					"ModuleInstanceSettingDeleted",
					"Setting of module instance '" + getModuleInstanceName((ModuleInstance) module) + "' (" + moduleId + ") and module '" + module.getModuleName() + "' (" + parentModuleId + ") deleted: " + settingName,
					JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(Collections.singletonList(setting)), null),
					null);
			eventManager.broadcast().moduleInstanceSettingDeleted(parentModuleId, moduleId, ((ModuleInstance) module).getInstanceType(), settingName);
		}
	}

	/**
	 * Never throws: any failure, including a null instance, yields "".
	 */
	public static String getModuleInstanceName(ModuleInstance moduleInstance) {
		try {
			return getModuleInstanceName(moduleInstance.getConfiguration());
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Reads the "module_name" setting. A missing setting, or any other exception, yields "". A
	 * setting whose value is null yields the text "null", because String.valueOf turns a null
	 * object into that string.
	 */
	public static String getModuleInstanceName(ModuleConfiguration moduleInstanceConfiguration) {
		try {
			return String.valueOf(moduleInstanceConfiguration.getSetting("module_name").getValue());
		} catch (Exception ex) {
			return "";
		}
	}
}
