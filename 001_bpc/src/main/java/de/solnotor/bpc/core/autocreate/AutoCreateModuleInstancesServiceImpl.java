/*
 * Creates module instances declared in JSON files that BPC bundles ship under the
 * autocreate/moduleinstances folders. Bundles are scanned at startup (every active one), whenever
 * a bundle starts, and when a backend module is loaded; each file names a module, an instance ID,
 * an optional instance type and settings. If the named module is not available yet, the bundle is
 * parked in a queue keyed by module ID and scanned again once that module's loaded event arrives,
 * after which a follow-up event reports that auto creation for the module is done. All scanning
 * and queue access happen under one static lock.
 */
package de.solnotor.bpc.core.autocreate;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.AutoCreateModuleInstancesService;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.module.DefaultModuleConfigurations;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.service.event.Event;

/**
 * Implementation of the {@link AutoCreateModuleInstancesService} interface.
 */
public class AutoCreateModuleInstancesServiceImpl implements AutoCreateModuleInstancesService, BpcService, BundleListener {

	private static final Logger LOGGER = LogManager.getLogger(AutoCreateModuleInstancesServiceImpl.class);
	private static final Set<String> BUNDLE_FOLDERS_TO_LOOK_FOR_FILES = SetUtil.setOf("resources/autocreate/moduleinstances", "autocreate/moduleinstances");
	/**
	 * Static, so it serialises scanning across all instances of this class; the event handler
	 * re-enters it while already holding it, which Java monitors allow.
	 */
	private static final Object PROCESS_BUNDLE_LOCK = new Object();

	private final BundleContext bundleContext;
	private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private final BpcServicesTracker<EventManager> eventManagerTracker;
	private final EventRegistration eventRegistration;
	/**
	 * Maps a module ID to the bundles whose files named that module before it was available;
	 * accessed only under PROCESS_BUNDLE_LOCK.
	 */
	private final Map<String, Set<Bundle>> loadQueue;

	public AutoCreateModuleInstancesServiceImpl(BundleContext bundleContext) {

		LOGGER.info("AutoCreateModuleInstancesServiceImpl bundleContext={}", bundleContext);

		this.bundleContext = bundleContext;
		this.loadQueue = new HashMap<>();
		this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
		this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
		// The listener and event handler are registered before the scan of active bundles, so
		// bundles that start or modules that load in the meantime are still picked up.
		bundleContext.addBundleListener(this);

		this.eventRegistration = new EventRegistration(bundleContext);
		this.eventRegistration.forAnyBackendModuleLoadedEvents(new BackendModuleLoadedEventHandler());

		for (Bundle bundle : bundleContext.getBundles()) {
			if (bundle.getState() == Bundle.ACTIVE) {
				// A null filter means every file in the bundle is processed, whatever module it
				// names.
				this.createModuleInstancesFromBundle(bundle, null);
			}
		}
	}

	@Override
	public BundleContext getBundleContext() {
		return this.bundleContext;
	}

	@Override
	public void shutdownService() {
		// Shutdown undoes the constructor: the bundle listener, event handlers and service
		// trackers are released, and queued bundles are forgotten.
		LOGGER.debug("shutdownService");

		if (this.bundleContext != null) {
			this.bundleContext.removeBundleListener(this);
		}

		this.eventRegistration.unregisterAllEventHandler();
		BpcServicesTracker.stopAll(this);

		this.loadQueue.clear();
	}

	private void createModuleInstancesFromBundle(Bundle bundle, String onlyForThisModuleId) {

		LOGGER.info("createModuleInstancesFromBundle bundle={}, onlyForThisModuleId={}", bundle, onlyForThisModuleId);

		synchronized (PROCESS_BUNDLE_LOCK) {
			String symbolicBundleName = bundle.getSymbolicName();

			if (!BpcBundleUtil.isBpcBundle(bundle)) {
				LOGGER.info("The bundle '{}' is not a BPC-Bundle and can be safely ignored.", symbolicBundleName);
				return;
			}

			// Searches both folder variants for *.json files; a bundle without any stops here.
			Set<URL> urlsToJsonFilesInBundle = BpcBundleUtil.getFilesInBundleAtSpecificFolders(bundle, BUNDLE_FOLDERS_TO_LOOK_FOR_FILES, "*.json");

			if (urlsToJsonFilesInBundle.isEmpty()) {
				LOGGER.info("The bundle '{}' does not have auto create module instances files", symbolicBundleName);
				return;
			}

			try {
				// If either service is unavailable, the ServiceNotFoundException skips every file
				// of this bundle and is only logged.
				ModuleManager moduleManager = this.moduleManagerTracker.getService();
				EventManager eventManager = this.eventManagerTracker.getService();

				for (URL jsonFileUrl : urlsToJsonFilesInBundle) {

					String filePath = jsonFileUrl.getFile();
					Map<String, Object> fileContent = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);

					if (fileContent != null) {
						String moduleId = (String) fileContent.get("moduleId");
						String instanceId = (String) fileContent.get("instanceId");
						String instanceType = (String) fileContent.get("instanceType");
						Map<String, Object> settings = (Map<String, Object>) fileContent.get("settings");

						// moduleId, instanceId and settings are required, and a file missing one
						// of them is skipped with a warning; instanceType may be absent and is
						// then passed on as null.
						if (StringUtil.isNullOrEmpty(moduleId)) {
							LOGGER.warn("Auto create module instances file '{}' does not contain the mandatory field 'moduleId'.", filePath);
							continue;
						}

						if (StringUtil.isNullOrEmpty(instanceId)) {
							LOGGER.warn("Auto create module instances file '{}' does not contain the mandatory field 'instanceId'.", filePath);
							continue;
						}

						if (settings == null) {
							LOGGER.warn("Auto create module instances file '{}' does not contain the mandatory field 'settings'.", filePath);
							continue;
						}

						// Case-insensitive filter, so a file naming 'Foo' is processed when the
						// loaded module is 'foo'.
						if (onlyForThisModuleId == null || onlyForThisModuleId.equalsIgnoreCase(moduleId)) {
							try {
								this.createModuleInstance(moduleManager, eventManager, moduleId, instanceId, instanceType, settings);
							} catch (ModuleNotFoundException ex) {
								// A missing module is not treated as an error: the bundle is
								// queued and rescanned in full when that module's loaded event
								// arrives; queuing the same bundle twice has no extra effect
								// because the queue holds a set.
								LOGGER.warn("The module ID '{}' is either invalid or the module is currently not available. We queue this now.", moduleId);

								if (!this.loadQueue.containsKey(moduleId)) {
									this.loadQueue.put(moduleId, new HashSet<>());
								}
								this.loadQueue.get(moduleId).add(bundle);
							} catch (Exception ex) {
								// Any other failure drops only this file, and the loop continues
								// with the next one.
								LOGGER.error("Failed to auto create a module instance.", ex);									
							}
						}
					}
				}
			} catch (ServiceNotFoundException e) {
				LOGGER.error("Error during auto creation of module instances from the bundle: " + symbolicBundleName, e);
			}
		}
	}

	private void createModuleInstance(ModuleManager moduleManager, EventManager eventManager, String moduleId, String instanceId, String instanceType, Map<String, Object> settings) throws ModuleNotFoundException, SettingException, ModuleInstanceCreateException, LicenseException, ServiceNotFoundException {

		LOGGER.info("createModuleInstance moduleManager=..., eventManager=..., moduleId={}, instanceId={}, instanceType={}, settings=...", moduleId, instanceId, instanceType);

		InstantiableModule instantiableModule = (InstantiableModule) moduleManager.getModuleById(moduleId);
		ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);

		// An existing instance is left as it is, so rescanning a bundle has no effect on instances
		// that were already created.
		if (moduleInstance != null) {
			LOGGER.info("Great, nothing to do ... the '{}' instance with the ID '{}' exists already.", moduleId, instanceId);
		} else {

			LOGGER.info("Creating the '{}' instance with the ID '{}' for the instance type '{}'.", moduleId, instanceId, instanceType);

			ModuleConfiguration moduleInstanceConfiguration = DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, instanceType);

			for (String settingName : settings.keySet()) {
				Setting settingObject = moduleInstanceConfiguration.getSetting(settingName);

				// Only settings that resolve to a SimpleSettingImpl receive the JSON value;
				// anything else, including a null result, is skipped with a warning.
				if (settingObject instanceof SimpleSettingImpl) {
					SimpleSettingImpl setting = (SimpleSettingImpl) settingObject;
					Object givenSettingValue = settings.get(settingName);
					setting.setValue(givenSettingValue);
				} else {
					LOGGER.warn("Skipping unknown setting implementation provided by the module '{}' for the setting '{}'.", moduleId, settingName);
				}
			}

			// Creation, the audit log entry, the module's own callback and the broadcast run in
			// this order, so broadcast listeners learn of the instance only after the module has
			// been told.
			moduleInstance = instantiableModule.createModuleInstance(instanceId, instanceType, moduleInstanceConfiguration);
			SystemAuditLog.info("ModuleInstanceCreated", "Module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + instanceId + ") of module '" + instantiableModule.getModuleName() + "' (" + instantiableModule.getModuleId() + ") created");
			instantiableModule.moduleInstanceCreated(moduleInstance);
			eventManager.broadcast().moduleInstanceCreated(moduleId, instanceId, instanceType);
		}
	}

	/**
	 * An OSGi bundle listener method which delegates the call to the
	 * method createModuleInstancesFromBundle when the bundle has been started.
	 * 
	 * @see #createModuleInstancesFromBundle(Bundle, String)
	 */
	@Override
	public void bundleChanged(BundleEvent event) {

		LOGGER.info("bundleChanged event={}", event);

		// Only STARTED triggers a scan; all other bundle events are ignored.
		if (event.getType() == BundleEvent.STARTED) {
			this.createModuleInstancesFromBundle(event.getBundle(), null);
		}
	}

	private class BackendModuleLoadedEventHandler extends AbstractEventHandler {

		@Override
		public void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
			String moduleId = (String) event.getProperty("moduleId");
			de.solnotor.bpc.api.Module module = (de.solnotor.bpc.api.Module) event.getProperty("module");

			if (moduleId != null && module != null) {

				// The loaded module's own bundle is scanned first, limited to files that name this
				// module ID.
				AutoCreateModuleInstancesServiceImpl.this.createModuleInstancesFromBundle(module.getModuleBundle(), moduleId);

				// first check if there is anything in the queue
				synchronized (PROCESS_BUNDLE_LOCK) {
				if (AutoCreateModuleInstancesServiceImpl.this.loadQueue.containsKey(moduleId)) {

					LOGGER.info("Found queued entries for {}", moduleId);
					Set<Bundle> bundleSet = AutoCreateModuleInstancesServiceImpl.this.loadQueue.get(moduleId);
					try {
						// Iterates over a copy because the replay can add the same bundle to this
						// set again during the loop; the set is emptied afterwards either way.
						for (Bundle bundle : new HashSet<>(bundleSet)) {
							// Queued bundles are rescanned without a filter, so their files for
							// other modules are processed again too, while instances that already
							// exist are skipped.
							AutoCreateModuleInstancesServiceImpl.this.createModuleInstancesFromBundle(bundle, null);
						}
					} catch (Exception e) {
						LOGGER.error("Something went wrong", e);
					} finally {
						bundleSet.clear();
					}
				}
				}

				// Fired whether or not any instance was created, and only after the queue replay
				// has finished.
				AutoCreateModuleInstancesServiceImpl.this.fireAutoCreateOfModuleInstancesDoneEvent(module);
			} else {
				LOGGER.error("Failed to automatically create module instances. Hey BPC-devs, someone changed the properties of the \"de/solnotor/bpc/core/backendModuleLoaded\" event. Please correct this ASAP!");
			}
		}
	}

	private void fireAutoCreateOfModuleInstancesDoneEvent(de.solnotor.bpc.api.Module module) {
		LOGGER.info("fireAutoCreateOfModuleInstancesDoneEvent module=" + module);
		try {
			// A failure to fire is only logged, so the event handler still completes normally.
			this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backendModuleLoadedAndAutoCreateModuleInstancesDone",
							MapUtil.mapOf("moduleId", module.getModuleId(),
											"module", module));
		} catch (Exception ex) {
			LOGGER.warn("Failed to fire the 'auto create of module instances done' event for module '" + module + "'.", ex);
		}
	}
}
