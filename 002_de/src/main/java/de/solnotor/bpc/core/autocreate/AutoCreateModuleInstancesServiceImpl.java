/*
 * Creates module instances declared in JSON files inside bundles and leaves existing ones
 * untouched. Scans run for every bundle already active at construction, for each bundle STARTED
 * event and for each backendModuleLoaded event. Each scan validates the file fields and builds the
 * instance from the module's defaults, overlaid with the file's settings. If the target module is
 * not yet available, the bundle is queued under that module ID in loadQueue. It is rescanned when
 * that module's loaded event arrives. All scans and all loadQueue access run under one static
 * lock.
 */
package de.solnotor.bpc.core.autocreate;

import de.solnotor.bpc.api.AutoCreateModuleInstancesService;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.es.ModuleManagerImpl;
import de.solnotor.bpc.core.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This service automatically creates the module instances, if they do not exist already.
 */
public class AutoCreateModuleInstancesServiceImpl implements AutoCreateModuleInstancesService, BpcService, BundleListener {

    private static final Logger LOG = Logger.getLogger(AutoCreateModuleInstancesServiceImpl.class.getName());
    /**
     * The folders are tried in this order, and only the first one that holds any .json entry is
     * processed for a bundle.
     */
    private static final List<String> BUNDLE_FOLDERS_TO_LOOK_FOR_FILES = Arrays.asList(
            "resources/autocreate/moduleinstances",
            "autocreate/moduleinstances"
    );

    /**
     * The lock is static, so it serializes scans started by the constructor, the bundle listener
     * and the async event handler across every instance of this service.
     */
    private static final Object PROCESS_BUNDLE_LOCK = new Object();

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final ServiceRegistration<EventHandler> coreLoadedModuleEventHandler;

    /**
     * Maps a module ID to the bundles whose files named that module before it could be found. It
     * is a plain HashMap and is only touched while PROCESS_BUNDLE_LOCK is held.
     */
    private final Map<String, Set<Bundle>> loadQueue;


    public AutoCreateModuleInstancesServiceImpl(BundleContext bundleContext) {
        LOG.info("AutoCreateModuleInstancesServiceImpl bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;

        this.loadQueue = new HashMap<>();

        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);

        // Listen to all bundle state changes
        bundleContext.addBundleListener(this);

        // Listen to backendModuleLoaded events to create the module instances of each loaded module
        this.coreLoadedModuleEventHandler = bundleContext.registerService(EventHandler.class, new CoreLoadedModuleEventHandler(bundleContext), DictionaryUtil.dictionaryOf(
                EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleLoaded" }
        ));

        // Create the module instances for bundles that are already 'ACTIVE'
        for (Bundle bundle : bundleContext.getBundles()) {
            // Bundles that are already active never deliver a STARTED event to this listener, so
            // each one is scanned here once. A bundle that starts between the listener
            // registration and this loop may be scanned twice; its instances are then found to
            // exist and are skipped.
            if (bundle.getState() == Bundle.ACTIVE) {
                createModuleInstancesFromBundle(bundle, null);
            }
        }
    }


    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }


    @Override
    public void shutdownService() {
        LOG.log(Level.FINEST, "shutdownService");

        if (bundleContext != null) {
            bundleContext.removeBundleListener(this);
        }
        EventManager.unregisterAllEventHandler(this);
        BpcServicesTracker.stopAll(this);
    }


    /**
     * Creates the module instances described by the json files (.json) in the auto create folder of the bundle.
     *
     * @param bundle              The bundle to look for auto create module instances files.
     * @param onlyForThisModuleId If not null, only the files for this module ID are processed.
     */
    private void createModuleInstancesFromBundle(Bundle bundle, String onlyForThisModuleId) {
        LOG.info("createModuleInstancesFromBundle bundle=" + bundle + ", onlyForThisModuleId=" + onlyForThisModuleId);

        // The entire scan, including the loadQueue update, runs under the lock. Java monitors are
        // reentrant, so processEvent can call this method again while it already holds the lock.
        synchronized (PROCESS_BUNDLE_LOCK) {
            String symbolicBundleName = bundle.getSymbolicName();
            if (BpcBundleUtil.isWellKnownSymbolicBundleNameToIgnore(symbolicBundleName)) {
                LOG.info("The bundle '" + symbolicBundleName + "' can be safely ignored");
                return;
            }

            Enumeration<URL> entries = null;
            // findEntries without recursion returns null when a folder has no matching file, so
            // the loop stops at the first folder that yields entries.
            for (String bundleFolderToLookForFiles : BUNDLE_FOLDERS_TO_LOOK_FOR_FILES) {
                entries = bundle.findEntries(bundleFolderToLookForFiles, "*.json", false);
                if (entries != null) {
                    break;
                }
            }
            if (entries == null) {
                LOG.info("The bundle '" + symbolicBundleName + "' does not have auto create module instances files");
                return;
            }

            try {

                // Both services are fetched before any file is read. If either is missing, the
                // ServiceNotFoundException ends this bundle's scan and nothing is queued.
                ModuleManager moduleManager = this.moduleManagerTracker.getService();
                EventManager eventManager = this.eventManagerTracker.getService();

                while (entries.hasMoreElements()) {
                    URL entry = entries.nextElement();
                    String filePath = entry.getFile();

                    // Files that the loader returns as null are skipped without any warning.
                    Map<String, Object> fileContent = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);
                    if (fileContent == null) {
                        continue;
                    }

                    String moduleId = (String) fileContent.get("moduleId");
                    String instanceId = (String) fileContent.get("instanceId");
                    String instanceType = (String) fileContent.get("instanceType");
                    // These casts expect strings for the IDs and a JSON object for settings.
                    // Another type throws ClassCastException outside the per-file try, which
                    // leaves this method and ends the bundle's scan. instanceType is not checked
                    // and may be null.
                    Map<String, Object> settings = (Map<String, Object>) fileContent.get("settings");

                    if (StringUtil.isNullOrEmpty(moduleId)) {
                        LOG.warning("Auto create module instances file '" + filePath + "' does not contain the mandatory field 'moduleId'.");
                        continue;
                    }

                    if (StringUtil.isNullOrEmpty(instanceId)) {
                        LOG.warning("Auto create module instances file '" + filePath + "' does not contain the mandatory field 'instanceId'.");
                        continue;
                    }

                    if (settings == null) {
                        LOG.warning("Auto create module instances file '" + filePath + "' does not contain the mandatory field 'settings'.");
                        continue;
                    }

                    // The module filter runs only after validation, so a malformed file still logs
                    // its warning when another module is targeted. IDs are compared ignoring case.
                    if (onlyForThisModuleId != null && !onlyForThisModuleId.equalsIgnoreCase(moduleId)) {
                        continue;
                    }

                    try {
                        createModuleInstance(moduleManager, eventManager,
                                moduleId, instanceId, instanceType,
                                settings);
                    } catch (ModuleNotFoundException ex) {
                        LOG.log(Level.WARNING, "The module ID '" + moduleId + "' is either invalid or the module is currently not available. We queue this now.");

                        // The whole bundle is queued, not the single file, so a retry rescans all
                        // of its files. The set holds each bundle once per module ID, even when
                        // several of its files name that module.
                        if (!loadQueue.containsKey(moduleId)) {
                            loadQueue.put(moduleId, new HashSet<>());
                        }
                        loadQueue.get(moduleId).add(bundle);

                    } catch (Exception ex) {
                        // Any other failure skips only this file, without queuing, and the loop
                        // continues with the next file.
                        LOG.log(Level.SEVERE, "Failed to auto create a module instance.", ex);
                    }
                }
            } catch (ServiceNotFoundException e) {
                LOG.log(Level.SEVERE, "Error during auto creation of module instances from the bundle: " + symbolicBundleName, e);
            }
        }
    }


    /**
     * If the module instance does not exist, create one with the given input.
     *
     * @param moduleManager      The {@link ModuleManager}
     * @param eventManager       The {@link EventManager}
     * @param moduleId           The module ID where we want to create the instance for.
     * @param instanceId         The instance ID.
     * @param instanceType       The instance type
     * @param givenModuleSetting A map: The keys are the setting names. The values are directly the settings values related to the key.
     */
    @SuppressWarnings("unchecked")
    private void createModuleInstance(ModuleManager moduleManager, EventManager eventManager,
                                      String moduleId, String instanceId, String instanceType,
                                      Map<String, Object> givenModuleSetting)
            throws ModuleNotFoundException, SettingException, ModuleInstanceCreateException, LicenseException, ServiceNotFoundException {
        LOG.info("createModuleInstance moduleManager=..., eventManager=..., moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType + ", settings=...");

        // A ModuleNotFoundException from this lookup reaches the caller, which queues the bundle.
        // A module that is not an InstantiableModule fails the cast, and the caller logs that as a
        // general failure.
        InstantiableModule instantiableModule = (InstantiableModule) moduleManager.getModuleById(moduleId);
        ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);

        // An existing instance is never updated, so changing its JSON file later has no effect on
        // it.
        if (moduleInstance != null) {
            // The module instance to auto create exists already :-)
            LOG.info("Great, the '" + moduleId + "' instance with the ID '"
                    + instanceId + "' exists already.");
        } else {
            // It does not exist. Let's create it ...
            LOG.info("Creating the '" + moduleId + "' instance with the ID '"
                    + instanceId + "' for the instance type '" + instanceType + "'.");

            // The file's values are applied on top of the defaults for the instance type, so any
            // setting the file omits keeps its default.
            ModuleConfiguration moduleInstanceConfiguration =
                    ModuleManagerImpl.getDefaultModuleInstanceConfiguration(instantiableModule, instanceType);

            // Set the settings from the json file
            for (String settingName : givenModuleSetting.keySet()) {
                Setting settingObject = moduleInstanceConfiguration.getSetting(settingName);
                // Only names that the default configuration knows as SimpleSettingImpl are set,
                // with the value as loaded from the JSON. Unknown names and other setting kinds
                // are logged and skipped.
                if (settingObject instanceof SimpleSettingImpl) {
                    SimpleSettingImpl setting = (SimpleSettingImpl) settingObject;

                    Object givenSettingValue = givenModuleSetting.get(settingName);
                    setting.setValue(givenSettingValue);
                } else {
                    LOG.warning("Skipping setting ... failed to find a '" + moduleId + "' instance setting with the name '" + settingName + "'.");
                }
            }

            // The created event is broadcast last, after creation, the audit log entry and the
            // module's own moduleInstanceCreated callback.
            moduleInstance =
                    instantiableModule.createModuleInstance(instanceId, instanceType, moduleInstanceConfiguration);
            SystemAuditLog.info("ModuleInstanceCreated",
                    "Module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + instanceId + ") of module '" + instantiableModule.getModuleName() + "' (" + instantiableModule.getModuleId() + ") created"
            );
            instantiableModule.moduleInstanceCreated(moduleInstance);

            // Call Event
            eventManager.broadcast().moduleInstanceCreated(moduleId, instanceId, instanceType);
        }

    }


    @Override
    public void bundleChanged(BundleEvent event) {
        LOG.info("bundleChanged event=" + event);
        // Only STARTED triggers a scan. Other bundle events leave instances and queue entries as
        // they are.
        if (event.getType() == BundleEvent.STARTED) {
            createModuleInstancesFromBundle(event.getBundle(), null);
        }
    }


    /**
     * Handles the backendModuleLoaded topic registered in the constructor. It uses the outer
     * service's lock, queue and trackers.
     */
    private class CoreLoadedModuleEventHandler extends AsyncEventHandler {

        public CoreLoadedModuleEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }


        @Override
        public void processEvent(Event event) {
            LOG.info(getClass().getSimpleName() + ".processEvent event=...");

            String moduleId = (String) event.getProperty("moduleId");
            de.solnotor.bpc.api.Module module = (de.solnotor.bpc.api.Module) event.getProperty("module");

            // Both event properties are required. Without them nothing is created and the event is
            // logged as malformed.
            if (moduleId != null && module != null) {
                // Let's create all module instances for the module which triggered this event.
                createModuleInstancesFromBundle(module.getModuleBundle(), moduleId);

                // Check if queue has moduleId entries
                synchronized (PROCESS_BUNDLE_LOCK) {
                    // Each bundle queued for this module is rescanned in full without a filter, so
                    // its files for other modules are tried again as well. The nested calls
                    // reenter the lock held here.
                    if (loadQueue.containsKey(moduleId)) {
                        LOG.info("Found queued entries for " + moduleId);
                        Set<Bundle> bundleSet = loadQueue.get(moduleId);
                        try {
                            for (Bundle bundle : bundleSet) {
                                createModuleInstancesFromBundle(bundle, null);
                            }
                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, "Something went wrong", e);
                        }
                        // The key stays in loadQueue with an empty set, so later events for this
                        // ID find nothing to retry.
                        bundleSet.clear();
                    }
                }

                // For any module other than the core, create its module instances defined in the core module bundle
                if (!moduleId.equalsIgnoreCase("_core")) {
                    // The core bundle can hold files for other modules. While _core loads, the
                    // filter skips them, so each one is processed here, filtered to its module,
                    // when that module loads.
                    try {
                        ModuleManager moduleManager = moduleManagerTracker.getService();
                        // The lookup and the cast to CoreModule can fail. Any failure is only
                        // logged, and the steps above are not affected.
                        CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
                        createModuleInstancesFromBundle(coreModule.getModuleBundle(), moduleId);
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Failed to automatically create module instances: Was not able to get the core module.", ex);
                    }
                }


            } else {
                LOG.severe("Failed to automatically create module instances: Hey BPC-devs, someone changed the properties of the \"de/solnotor/bpc/core/backendModuleLoaded\" event. Please correct this ASAP!");
            }
        }
    }
}
