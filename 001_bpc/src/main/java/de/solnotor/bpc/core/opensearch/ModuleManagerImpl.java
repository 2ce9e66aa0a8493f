/*
 * Keeps the registry of loaded modules plus a queue of modules waiting for a license, loads each
 * module's configuration through a persistence handler built from tracked OSGi services, and wires
 * setting changes back into storage and events. Loading, unloading and reloading change the shared
 * map and queue only while holding one static lock, and fire the module loaded, unloaded or
 * reloaded events only after leaving it. License events move licensed modules between map and
 * queue: expiry takes them out of the map into the queue, and a newly set real license loads the
 * queue. Broadcast websocket messages re-read module or instance configuration, and per-setting
 * moduleUpdated events follow. Setting validation and connection tests are forwarded to their own
 * registries.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.NoSuitableConnectionTesterFoundException;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceExistsAlreadyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.NoLicense;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;

/**
 * Combines the module manager contract, the OSGi ManagedService callback (left empty below), the
 * persistence callback that every ModuleConfigurationImpl created here receives as `this`, and the
 * service lifecycle hooks.
 */
public class ModuleManagerImpl implements
        ModuleManager,
        ManagedService,
        ModuleConfigurationPersistenceCallback,
        BpcService {

    private static final Logger LOG = Logger.getLogger(ModuleManagerImpl.class.getName());

    /**
     * Index whose model version getModelVersionOfBpcConfigurationIndex reports.
     */
    public static final String BPC_CONFIG_INDEX = "bpc-configuration";

    private final BundleContext bundleContext;

    /**
     * Trackers resolve their service on each getService call, which is declared to throw
     * ServiceNotFoundException; that is why so many methods here declare it.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    private final BpcServicesTracker<EventManager> eventManagerTracker;

    private final BpcServicesTracker<PasswordEncryptorService> passwordEncryptorServiceTracker;

    private final BpcServicesTracker<LicenseService> licenseServiceTracker;

    /**
     * Holds the two license handler registrations made in the constructor, so shutdownService can
     * remove them together.
     */
    private final EventRegistration eventRegistration;

    /**
     * Loaded modules keyed by module id; every read and write here happens inside a block
     * synchronized on ACCESS_MODULES_LOCK, directly or through a notSycnhronized_ helper called
     * from one.
     */
    private final Map<String, Module> modules;

    /**
     * Licensed modules that arrived while no license was set, or were taken out of the map when
     * the license expired; being a set, queuing the same module object twice leaves one entry.
     */
    private final Set<Module> moduleLoadQueue;

    /**
     * Registry that validateModuleSettings and validateModuleInstanceSettings delegate to.
     */
    private final SettingValidators settingValidators;

    /**
     * Registry that performConnectionTest delegates to.
     */
    private final ConnectionTesters connectionTesters;


    /**
     * <p/>
     * Locks access to {@link ModuleManagerImpl#modules} and {@link ModuleManagerImpl#moduleLoadQueue}.
     * <p/>
     */
    private static final Object ACCESS_MODULES_LOCK = new Object();


    /**
     * Starts with an empty map and queue, so no module is loaded until loadModule is called; the
     * license handlers are inner classes and therefore act on this instance's map and queue.
     */
    public ModuleManagerImpl(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.modules = new HashMap<>();
        this.moduleLoadQueue = new HashSet<>();
        this.settingValidators = new SettingValidators();
        this.connectionTesters = new ConnectionTesters();
        this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.passwordEncryptorServiceTracker = new BpcServicesTracker<>(bundleContext, PasswordEncryptorService.class);

        /*
            Register for events
        */
        eventRegistration = new EventRegistration(bundleContext);
        // Changed and expired license events drive the moves between modules and moduleLoadQueue
        // done by the two handler classes below.
        eventRegistration.forLicenseChangedEvents(new LicenseChangedEventHandler());
        eventRegistration.forLicenseExpiredEvents(new LicenseExpiredEventHandler());
    }


    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // The order matters: modules are unloaded while the event manager tracker still runs,
        // because each unload fires an event through it, and the trackers are stopped last.
        LOG.info("shutdownService");
        settingValidators.destroy();
        connectionTesters.destroy();

        // unload all modules
        unloadAllModules();

        // remove event registrations
        eventRegistration.unregisterAllEventHandler();

        // stop all trackers
        BpcServicesTracker.stopAll(this);
    }


    @Override
    public int getModelVersionOfBpcConfigurationIndex() throws ServiceNotFoundException {
        // Asks the tracked OpenSearch service for the model version of the configuration index;
        // fails with ServiceNotFoundException if the service cannot be obtained.
        return openSearchServiceTracker.getService().getModelVersion(BPC_CONFIG_INDEX);
    }

    /**
     * A fresh handler is built on every call from whatever services the trackers currently hold,
     * so callers never keep one; either lookup can throw.
     */
    private ModuleConfigurationPersistenceHandler getPersistenceHandler() throws ServiceNotFoundException {
        return new ModuleConfigurationPersistenceHandler(openSearchServiceTracker.getService() , passwordEncryptorServiceTracker.getService());
    }

    @Override
    @NotNull
    public List<SettingValidator> getSettingValidators() {
        // Returns whatever list the registry gives; the @NotNull contract means callers need no
        // null check.
        return settingValidators.getAll();
    }

    @Override
    public void setSettingValidator(SettingValidator settingValidator) {
        LOG.info("setSettingValidator: " + settingValidator);
        // Registers a validator; validation calls that follow include it.
        settingValidators.set(settingValidator);
    }

    @Override
    public void removeSettingValidator(SettingValidator settingValidator) {
        LOG.info("removeSettingValidator: " + settingValidator);
        settingValidators.remove(settingValidator);
    }

    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        LOG.info("validateModuleSettings moduleId=" + moduleId + ", existingSettings=...." + ", settings=...");
        // Both overloads forward unchanged to the registry; the log line leaves out setting
        // contents, since settings may hold values that should not be logged.
        return settingValidators.validateModuleSettings(moduleId, existingSettings, settings);
    }

    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existingSettings, Settings settings) throws ValidationException {
        LOG.info("validateModuleSettings moduleId=" + moduleId + ", existingSettings=...." + ", settings=...");
        return settingValidators.validateModuleSettings(moduleId, existingSettings, settings);
    }

    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        LOG.info("validateModuleInstanceSettings moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", existingSettings=...." + ", settings=...");
        // Instance validation also passes the instance id and type, so validators can tell
        // instances apart.
        return settingValidators.validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType, existingSettings, settings);
    }

    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Settings existingSettings, Settings settings) throws ValidationException {
        LOG.info("validateModuleInstanceSettings moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", existingSettings=...." + ", settings=...");
        return settingValidators.validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType, existingSettings, settings);
    }

    @Override
    @NotNull
    public List<ConnectionTester> getConnectionTesters() {
        // Lists the testers currently registered.
        return connectionTesters.getAll();
    }

    @Override
    public void setConnectionTester(ConnectionTester connectionTester) {
        LOG.info("setConnectionTester: " + connectionTester);
        // Registers a tester that performConnectionTest can choose from.
        connectionTesters.set(connectionTester);
    }

    @Override
    public void removeConnectionTester(ConnectionTester connectionTester) {
        LOG.info("removeConnectionTester: " + connectionTester);
        connectionTesters.remove(connectionTester);
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, final Map<String, Object> testData) throws NoSuitableConnectionTesterFoundException, ConnectionTestException {
        LOG.info("performConnectionTest moduleInstance=..., testData=...");
        // The registry chooses the tester for the instance; failure reaches the caller as
        // NoSuitableConnectionTesterFoundException or ConnectionTestException.
        connectionTesters.performConnectionTest(moduleInstance, testData);
    }


    /**
     * Event delivery never fails a load: any exception, including a missing event manager, is
     * logged as a warning and swallowed. The payload carries the module id and the module object.
     */
    private void fireBackendModuleLoadedEvent(final Module module) {
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backendModuleLoaded", DictionaryUtil.dictionaryOf(
                    "moduleId", module.getModuleId(),
                    "module", module
            ));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to fire the module loaded event for module '" + module + "'.", ex);
        }
    }

    /**
     * Unlike the loaded and reloaded events, the payload holds only the module id, not the module
     * object.
     */
    private void fireBackendModuleUnloadedEvent(final Module module) {
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backendModuleUnloaded", DictionaryUtil.dictionaryOf(
                    "moduleId", module.getModuleId()
            ));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to fire the module unloaded event for module '" + module + "'.", ex);
        }
    }

    /**
     * Same payload as the loaded event; fired once per module after reloadAllModules has left the
     * lock.
     */
    private void fireBackendModuleReloadedEvent(final Module module) {
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backendModuleReloaded", DictionaryUtil.dictionaryOf(
                    "moduleId", module.getModuleId(),
                    "module", module
            ));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to fire the module reloaded event for module '" + module + "'.", ex);
        }
    }


    /**
     * Handles license expiry by taking every licensed module out of the loaded map and into the
     * queue, keeping the object so a later license change can load it again.
     */
    private class LicenseExpiredEventHandler extends AbstractEventHandler {

        @Override
        protected void processEvent(final Event event) {

            LOG.info(getClass().getSimpleName() + ".processEvent event=...");

            /*
                Remove every loaded module which needs a license from the loaded modules and add it to the
                module load queue, so it gets loaded again when a new license is set.
            */
            try {
                // Modules are gathered first and removed in a second loop, because removing from
                // modules while iterating modules.values() would throw
                // ConcurrentModificationException.
                List<Module> modulesToUnload = new ArrayList<>();
                synchronized (ACCESS_MODULES_LOCK) {
                    for (final Module module : modules.values()) {
                        // Core, backend connection and replication modules stay loaded through
                        // expiry.
                        if (!isCantLiveWithoutModule(module)) {
                            modulesToUnload.add(module);
                        }
                    }
                    for (final Module moduleToUnload : modulesToUnload) {
                        LOG.info("License expired ... unloading module : " + moduleToUnload);
                        // The module is removed from the map without destroy being called, unlike
                        // notSycnhronized_unloadModule, and placed in the queue.
                        modules.remove(moduleToUnload.getModuleId());
                        moduleLoadQueue.add(moduleToUnload);
                    }
                }

                // fire the unloaded events AFTER the module unloads (outside of the synchronized section)
                for (final Module moduleToUnload : modulesToUnload) {
                    // Listeners are told after the lock is released, so a listener that calls back
                    // into this manager does not run while the lock is held.
                    fireBackendModuleUnloadedEvent(moduleToUnload);
                }
            } catch (Exception ex) {
                // Any failure ends the whole pass; modules already moved stay moved.
                LOG.log(Level.SEVERE, "License expired ... failed to unload modules.", ex);
            }
        }
    }

    /**
     * Handles license changes by loading every queued module, unless the new license is the
     * NoLicense placeholder.
     */
    private class LicenseChangedEventHandler extends AbstractEventHandler {

        @Override
        protected void processEvent(final Event event) {

            LOG.info(getClass().getSimpleName() + ".processEvent event=...");

            /*
                Unless no license is set, load every module that is waiting for a license to be set.
            */
            License license = (License) event.getProperty("license");
            // Only a NoLicense instance stops loading; a missing "license" property is not an
            // instance of NoLicense, so loading still goes ahead.
            if (license instanceof NoLicense) {
                /*
                    No license set => do nothing and wait with loading of modules, until a
                    valid one is set.
                */
                return;
            }

            // Collects the modules that actually loaded so their events can be fired after the
            // lock is released.
            List<Module> loadedModules = new ArrayList<>();
            synchronized (ACCESS_MODULES_LOCK) {
                for (Module m : moduleLoadQueue) {
                    try {
                        // Each queued module is loaded on its own; notSycnhronized_loadModule
                        // returns null when it queues the module again instead of loading it, and
                        // a failure is logged so the other modules still load.
                        Module loadedModule = notSycnhronized_loadModule(m);
                        if (loadedModule != null) {
                            loadedModules.add(loadedModule);
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "License changed ... failed to load queued module '" + m + "'.", ex);
                    }
                }
                // The queue is emptied after the pass whatever happened, so a module that failed
                // here is not retried on the next license change.
                moduleLoadQueue.clear();
            }

            // send the module loaded events AFTER the modules were loaded (outside of the synchronized section)
            for (Module loadedModule : loadedModules) {
                // One loaded event per module that loaded, sent outside the lock.
                fireBackendModuleLoadedEvent(loadedModule);
            }
        }
    }


    /**
     * Passes a license object straight to the license service; apart from the two log lines it
     * does nothing else.
     */
    public void setLicense(final License license) throws LicenseException,
            SettingException,
            ServiceNotFoundException
    {
        LOG.log(Level.INFO , "Got deprecated licence: " + license);
        LOG.warning("****** You are using an outdated license file. Please contact the Examplecorp support to get a new one. ******");
        licenseServiceTracker.getService().setLicense(license);
    }


    /**
     * For an instance, its own module id serves as the instance id, and the parent module's id
     * names the module the stored settings belong to.
     */
    @Override
    public void deleteModuleInstance(final ModuleInstance moduleInstance) throws ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("deleteModuleInstance moduleInstance=" + moduleInstance);
        final String moduleId = moduleInstance.getParentModule().getModuleId();
        final String instanceId = moduleInstance.getModuleId();
        getPersistenceHandler().deleteModuleInstance(moduleId, instanceId);
    }

    @Override
    public void deleteModuleInstance(final String moduleId, final String instanceId) throws ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("deleteModuleInstance moduleId=" + moduleId + ", instanceId=" + instanceId);
        // Deletes the stored instance by id; modules held in memory are not touched here.
        getPersistenceHandler().deleteModuleInstance(moduleId, instanceId);
    }

    @Override
    public Map<String, Module> getLoadedModules() {
        // Returns a copy, so callers can iterate without holding the lock and without seeing later
        // loads or unloads.
        synchronized (ACCESS_MODULES_LOCK) {
            return new HashMap<>(modules);
        }
    }

    @Override
    public Map<String, Module> getAllModules() {
        // Combines loaded and queued modules; queued entries are put after putAll, so a queued
        // module whose id matches a loaded one replaces it in the result.
        final Map<String, Module> allModules;
        synchronized (ACCESS_MODULES_LOCK) {
            allModules = new HashMap<>();
            allModules.putAll(modules);
            for (Module moduleFromQueue : moduleLoadQueue) {
                allModules.put(moduleFromQueue.getModuleId(), moduleFromQueue);
            }
        }
        return allModules;
    }

    @Override
    public Module getModule(String moduleId) {
        synchronized (ACCESS_MODULES_LOCK) {
            // Returns null when the module is not loaded; queued modules are not found here.
            return modules.get(moduleId);
        }
    }

    @Override
    @NotNull
    public Module getModuleById(final String moduleId) throws ModuleNotFoundException {
        synchronized (ACCESS_MODULES_LOCK) {
            // Same lookup as getModule, but a missing module throws ModuleNotFoundException
            // instead of returning null, which the broadcast handlers depend on.
            Module result = modules.get(moduleId);
            if (result == null) {
                throw new ModuleNotFoundException(moduleId);
            }
            return result;
        }
    }

    @Override
    @NotNull
    public <T> T getModuleByClass(final Class<T> clazz) throws ModuleNotFoundException {
        // Returns the first loaded module of the given type in HashMap iteration order; if several
        // match, which one comes back is not defined.
        synchronized (ACCESS_MODULES_LOCK) {
            for (final Module module : modules.values()) {
                if (clazz.isInstance(module)) {
                    return clazz.cast(module);
                }
            }
            // The exception carries the class name, since there is no module id to report.
            throw new ModuleNotFoundException(clazz.getName());
        }
    }

    @Override
    @Deprecated(since = "4.0.0" , forRemoval = true)
    public ModuleConfiguration getModuleConfiguration(final String moduleId) {
        // Reads the configuration attached when the module was loaded; only loaded modules are
        // found.
        return getModule(moduleId).getConfiguration();
    }

    @Override
    public Map<String, ModuleConfiguration> getModuleInstanceConfiguration(final InstantiableModule module) throws SettingException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("getModuleInstanceConfiguration: " + module.getModuleId());
        /*
            Map:
                Key:   instanceId
                value: ModuleConfiguration
        */
        Map<String, ModuleConfiguration> result = new HashMap<>();
        // One handler serves every read in the loop below.
        ModuleConfigurationPersistenceHandler persistenceHandler = getPersistenceHandler();
        String moduleId = module.getModuleId();
        // Reads each stored instance id, then its settings; for example, ids {a, b} lead to two
        // settings reads and, with instance types, two type reads.
        Set<String> instanceIDs = persistenceHandler.readModuleInstanceIDs(moduleId);
        for (String instanceId : instanceIDs) {
            /*
                Instance settings
            */
            Map<String, Setting> instanceSettings = persistenceHandler.readModuleSettings(moduleId, instanceId);
            // Modules that use no instance types get the fixed type "none" and no type is read
            // from storage.
            String instanceType = module.usesInstanceTypes() ? persistenceHandler.readInstanceType(moduleId, instanceId) : "none";
            // Passing `this` makes later changes to this configuration call
            // onSettingAddedOrUpdated and onSettingRemoved on this manager.
            result.put(instanceId, new ModuleConfigurationImpl(module, instanceId, instanceType, instanceSettings, this));
        }
        return result;
    }


    /**
     * Core, backend connection and replication modules load without a license and stay loaded when
     * it expires; every other module needs a license.
     */
    public static boolean isCantLiveWithoutModule(final Module module) {
        return module instanceof CoreModule || module instanceof BackendConnectionsModule || module instanceof ReplicationModule;
    }

    @Override
    public void loadModule(final Module module) throws SettingException, ServiceNotFoundException {

        LOG.info("loadModule : " + module.getModuleId());

        Module loadedModule;
        synchronized (ACCESS_MODULES_LOCK) {
            // The load runs under the lock; the event is fired afterwards, outside it.
            loadedModule = notSycnhronized_loadModule(module);
        }

        // loadedModule is null if the module was added to the load queue until a license is set
        if (loadedModule != null) {
            // When loadedModule is not null it is the same object as module, so the event carries
            // the argument.
            fireBackendModuleLoadedEvent(module);
        }
    }

    /**
     * The caller must hold ACCESS_MODULES_LOCK; the method reads and writes modules and
     * moduleLoadQueue without locking them itself.
     */
    private Module notSycnhronized_loadModule(final Module module) throws SettingException, ServiceNotFoundException {

        LOG.info("notSycnhronized_loadModule : " + module.getModuleId());

        /*
            1) If there is no license set and it is a module which needs a license (not Core Module...)
            => Add it to the module load queue and load it when the license is set.
        */
        if (!isCantLiveWithoutModule(module) && !licenseServiceTracker.getService().isLicenseSet()) {
            LOG.warning("Due to missing license (at the moment) the '" + module.getModuleId() + "' module gets added to a queue until a license is set.");
            // Returning null tells callers the module was queued, not loaded, so they fire no
            // loaded event.
            moduleLoadQueue.add(module);
            return null;
        }

        /*
            2) Otherwise: Load the module and store the settings, if necessary
                a) register module in internal map
                b) load module configuration with callback and persistence, if necessary
                c) assign configuration to module
        */

        // a)
        modules.put(module.getModuleId(), module);

        // b)
        ModuleConfiguration moduleConfig = loadModuleConfiguration(module);
        // The module is already in the map from step a, so if reading or saving the configuration
        // throws, it stays registered without a new configuration set.
        moduleConfig = manageConfigurationPersistence(module, moduleConfig);

        // c)
        module.setConfiguration(moduleConfig);

        LOG.info("ready loadModule : " + module.getModuleId());

        return module;
    }


    /**
     * Reads settings through readModuleSettings(Module), which uses the "noinstance" key for a
     * plain module and the parent and own ids for an instance; nothing is saved here.
     */
    private ModuleConfiguration loadModuleConfiguration(final Module module) throws SettingException, ServiceNotFoundException {
        LOG.fine("loadModuleConfiguration module=" + module.getModuleId());
        Map<String, Setting> moduleSettings = readModuleSettings(module);
        return new ModuleConfigurationImpl(module, moduleSettings, this);
    }


    /**
     * Builds an instance configuration from the stored settings of one instance, keeping the given
     * type; used by the instance created and updated broadcast handlers.
     */
    public ModuleConfiguration loadModuleInstanceConfiguration(final InstantiableModule instantiableModule, final String instanceId, final String instanceType) throws SettingException, ServiceNotFoundException {
        LOG.fine("loadModuleInstanceConfiguration instantiableModule=" + instantiableModule + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        Map<String, Setting> moduleInstanceSettings = readModuleSettings(instantiableModule, instanceId);
        return new ModuleConfigurationImpl(instantiableModule, instanceId, instanceType, moduleInstanceSettings, this);
    }


    /**
     * Repeats steps b and c of loading, reading and saving the configuration and attaching it,
     * without a license check and without touching the map.
     */
    private void reloadModule(final Module module) throws SettingException, ServiceNotFoundException {
        LOG.info("reloadModule: " + module.getModuleId());
        ModuleConfiguration moduleConfig = loadModuleConfiguration(module);
        moduleConfig = manageConfigurationPersistence(module, moduleConfig);
        module.setConfiguration(moduleConfig);
    }

    @Override
    public void reloadAllModules() throws SettingException, ServiceNotFoundException {
        LOG.info("reloadAllModules");
        List<Module> reloadedModules = new ArrayList<>();
        synchronized (ACCESS_MODULES_LOCK) {
            // The core module is expected under the id "_core" and is reloaded before any other
            // module.
            Module coreModule = modules.get("_core");
            reloadModule(coreModule);
            reloadedModules.add(coreModule);

            for (Module module : modules.values()) {
                // Case-insensitive match, so the core module is not reloaded a second time in this
                // loop.
                if (!"_core".equalsIgnoreCase(module.getModuleId())) { // the Core Module is reloaded before all other modules
                    reloadModule(module);
                    reloadedModules.add(module);
                }
            }

            ((CoreModule)coreModule).refreshIdentityProvider();
        }

        // fire the module reloaded events AFTER the modules have been reloaded (outside of the synchronized section)
        for (Module reloadedModule : reloadedModules) {
            // A throw from any reloadModule above leaves this method before this loop, so no
            // reloaded event is sent in that case.
            fireBackendModuleReloadedEvent(reloadedModule);
        }
    }


    @Override
    public ModuleConfiguration manageConfigurationPersistence(final Module module, final ModuleConfiguration moduleConfiguration) throws SettingException {
        // Makes sure the configuration is a ModuleConfigurationImpl bound to this manager, and
        // writes all its settings to storage.
        LOG.log(Level.INFO , "manageConfigurationPersistence {0} - {1}", new Object[]{module, moduleConfiguration});

        ModuleConfiguration managedConfig;
        if (moduleConfiguration instanceof ModuleConfigurationImpl) {
            managedConfig = moduleConfiguration; // no need to create a new ModuleConfiguration
        } else {
            // A foreign ModuleConfiguration is copied into a ModuleConfigurationImpl with `this`
            // as callback, so later setting changes reach storage through this manager.
            managedConfig = new ModuleConfigurationImpl(module, moduleConfiguration.getSettings(), this);
        }

        try {
            // Saves every setting of the configuration and returns the configuration the module
            // should use.
            getPersistenceHandler().saveSettings(managedConfig.getSettings().values());
            return managedConfig;
        } catch (ServiceNotFoundException ex) {
            // A missing service becomes a SettingException with code SERVICE_NOT_FOUND, keeping
            // the original message under "error".
            throw new SettingException(BpcErrorCode.SERVICE_NOT_FOUND, "Failed to get the required services.", MapUtil.mapOf(
                    "error" , ex.getMessage()
            ), ex);
        }
    }

    private void unloadAllModules() {

        LOG.info("unloadAllModules");
        List<Module> unloadedModules = new ArrayList<>();

        synchronized (ACCESS_MODULES_LOCK) {
            // Iterates a copy of the values, because notSycnhronized_unloadModule removes entries
            // from modules during the loop.
            for (final Module module : new ArrayList<>(modules.values())) {
                Module unloadedModule = notSycnhronized_unloadModule(module);
                if (unloadedModule != null) {
                    // Only modules actually destroyed and removed are collected; ones whose
                    // destroy failed get no unloaded event.
                    unloadedModules.add(module);
                }
            }
        }

        // fire the module unloaded events outside of the synchronized section
        for (Module unloadedModule : unloadedModules) {
            fireBackendModuleUnloadedEvent(unloadedModule);
        }
    }

    @Override
    public void unloadModule(final Module module) {

        LOG.info("unloadModule module=" + module);

        Module unloadedModule;
        synchronized (ACCESS_MODULES_LOCK) {
            // Unloads under the lock and fires the unloaded event outside it.
            unloadedModule = notSycnhronized_unloadModule(module);
        }

        // send the event AFTER the module unloaded successfully and only if no error occured (outside of the synchronized section)
        if (unloadedModule != null) {
            fireBackendModuleUnloadedEvent(module);
        }
    }

    /**
     * The caller must hold ACCESS_MODULES_LOCK. Returns the module only when it was loaded and
     * destroy succeeded; a null argument, a module that is not loaded, or an exception all give
     * null.
     */
    private Module notSycnhronized_unloadModule(final Module module) {
        LOG.info("notSycnhronized_unloadModule module=" + module);
        if (module != null) {
            try {
                if (!modules.containsKey(module.getModuleId())) {
                    LOG.info("The module '" + module + "' is already unloaded.");
                    return null;
                } else {
                    // destroy runs before remove, so a module whose destroy throws stays in the
                    // map and counts as still loaded.
                    module.destroy();
                    modules.remove(module.getModuleId());
                    return module;
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to unload the module: " + module, ex);
                return null;
            }
        }
        return null;
    }


    @Override
    public Map<Module, List<ModuleInstance>> getModulesAndModuleInstancesForUserSession(final String onlyForThisModuleId, final UserSession userSession) {
        // A null session gives null, not an empty map; callers must handle both.
        if (userSession == null) {
            return null;
        }
        Map<Module, List<ModuleInstance>> result = new HashMap<>();
        synchronized (ACCESS_MODULES_LOCK) {
            for (Module module : modules.values()) {
                String moduleId = module.getModuleId();
                // A null filter id selects every loaded module; the session must also hold the
                // load right for that module id, e.g. filter "m" with a right only for "n" gives
                // an empty map.
                if ((onlyForThisModuleId == null || onlyForThisModuleId.equals(moduleId)) && userSession.hasLoadModuleRight(moduleId)) {
                    List<ModuleInstance> instances = new ArrayList<>();
                    if (module instanceof InstantiableModule) {
                        InstantiableModule instantiableModule = (InstantiableModule) module;
                        // Only instantiable modules contribute instances; every other module maps
                        // to an empty list.
                        instances.addAll(instantiableModule.getUseableModuleInstances(userSession));
                    }
                    result.put(module, instances);
                }
            }
        }
        return result;
    }


    /**
     * The configuration-admin dictionary is ignored, so updates pushed through ManagedService
     * change nothing.
     */
    @Override
    public void updated(final Dictionary d) throws ConfigurationException {
        /*
            Not used at the moment
        */
    }


    @Override
    @NotNull
    public Set<String> readModuleInstanceIDs(final String moduleId, final String instanceType) throws ServiceNotFoundException, OpenSearchRelatedException {
        LOG.fine("readModuleInstanceIDs moduleId=" + moduleId + ", instanceType=" + instanceType);
        // Forwards to a freshly built persistence handler, filtering by instance type.
        return getPersistenceHandler().readModuleInstanceIDs(moduleId, instanceType);
    }


    @Override
    public Map<String, Setting> readModuleSettings(final String moduleId, final String instanceId, final String instanceType) throws ServiceNotFoundException, SettingException {
        LOG.info("readModuleSettings moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        // Reads one instance's settings including its type; each call builds a new persistence
        // handler.
        return getPersistenceHandler().readModuleSettings(moduleId, instanceId, instanceType);
    }

    @Override
    public Map<String, Setting> readModuleSettings(final String moduleId, final String instanceId) throws ServiceNotFoundException, SettingException {
        LOG.log(Level.INFO , "readModuleSettings moduleId=" + moduleId + ", instanceId=" + instanceId);
        // Reads by module and instance id, with no type.
        return getPersistenceHandler().readModuleSettings(moduleId, instanceId);
    }

    public Map<String, Setting> readModuleSettings(final InstantiableModule instantiableModule, final String instanceId) throws ServiceNotFoundException, SettingException {
        LOG.log(Level.INFO , "readModuleSettings instantiableModule=" + instantiableModule + ", instanceId=" + instanceId);
        // Same read keyed by the module's own id; used for instance configurations.
        return getPersistenceHandler().readModuleSettings(instantiableModule.getModuleId() , instanceId);
    }

    @Override
    public Map<String, Setting> readModuleSettings(final Module module) throws ServiceNotFoundException, SettingException {
        LOG.info("readModuleSettings module=" + module);
        String moduleId;
        String instanceId;
        if (module instanceof ModuleInstance) {
            ModuleInstance moduleInstance = (ModuleInstance) module;
            moduleId = moduleInstance.getParentModule().getModuleId();
            instanceId = moduleInstance.getModuleId();
        } else {
            moduleId = module.getModuleId();
            // Module-level settings are stored under the instance id "noinstance"; an instance "x"
            // of module "m" is read as ("m", "x") instead.
            instanceId = "noinstance";
        }
        return getPersistenceHandler().readModuleSettings(moduleId, instanceId);
    }

    @Override
    public void onSettingRemoved(Setting setting, final ModuleConfiguration initiatedByModuleConfiguration) throws SettingException {
        // Called by a ModuleConfigurationImpl when one of its settings is removed; the setting is
        // deleted from storage and, unlike an add, no event is fired.
        LOG.fine("onSettingRemoved setting=..., initiatedByModuleConfiguration=...");
        try {
            getPersistenceHandler().deleteSetting(setting);
        } catch (ServiceNotFoundException ex) {
            throw new SettingException(BpcErrorCode.SERVICE_NOT_FOUND, "Failed to get the required services.", MapUtil.mapOf(
                    "error", ex.getMessage()
            ), ex);
        }
    }

    @Override
    public void onSettingAddedOrUpdated(Setting setting, final ModuleConfiguration initiatedByModuleConfiguration) throws SettingException {
        LOG.fine("onSettingAddedOrUpdated setting=..., initiatedByModuleConfiguration=...");
        try {
            // saveSetting reports whether a write was needed; only then is a moduleUpdated event
            // fired, so saving an unchanged setting stays silent.
            boolean ifWasNecessaryToPersistSetting = getPersistenceHandler().saveSetting(setting);
            if (ifWasNecessaryToPersistSetting) {
                fireModuleUpdatedEventForCreatedOrUpdatedSetting(setting);
            }
        } catch (ServiceNotFoundException ex) {
            // Turns a missing service into a SettingException with code SERVICE_NOT_FOUND, as
            // manageConfigurationPersistence does.
            throw new SettingException(BpcErrorCode.SERVICE_NOT_FOUND, "Failed to get the required services.", MapUtil.mapOf(
                    "error", ex.getMessage()
            ), ex);
        }
    }


    private void fireModuleUpdatedEventForCreatedOrUpdatedSetting(final Setting setting) {

        LOG.info("fireModuleUpdatedEventForCreatedOrUpdatedSetting setting="
                + setting);

        // A null setting produces no event, only the log line above.
        if (setting != null) {
            final String moduleId = setting.getModuleId();
            final String instanceId = setting.getInstanceId();
            final String instanceType = setting.getInstanceType();
            final String settingName = setting.getName();
            LOG.info("Sending moduleUpdated Event for created/updated setting: name=" + settingName
                    + ", moduleId=" + moduleId
                    + ", instanceId=" + instanceId
                    + ", instanceType=" + instanceType
            );
            try {
                // The payload holds the setting's ids, a type of "none" when the setting has none,
                // and the setting passed through MaskPasswords as a one-element list so password
                // values are masked; any failure is logged, not thrown.
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/Configuration/moduleUpdated", DictionaryUtil.dictionaryOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId,
                        "moduleInstanceType", instanceType == null ? "none" : instanceType,
                        "settingName", settingName,
                        "setting", new MaskPasswords().maskPasswords(Arrays.asList(setting))
                ));
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to send moduleUpdated event for the setting:" + setting, ex);
            }
        }
    }


    /**
     * <p/>
     * Creates an updated event for every setting which is different in newConfiguration (in comparison to oldConfiguration) or
     * which does not exist in the oldConfiguration if the oldConfiguration is not null. If the oldConfiguration is null
     * then for all settings in newConfiguration the updated event for the setting will be sent, as well.
     * <p/>
     */
    private void fireModuleUpdatedEventsForCreatedOrUpdatedSettings(final ModuleConfiguration oldConfiguration, final ModuleConfiguration newConfiguration) {

        LOG.info("fireModuleUpdatedEventsForCreatedOrUpdatedSettings oldConfiguration=..., newConfiguration=...");

        if (oldConfiguration == null) {

            /*
                Without an old configuration, every setting in the newConfiguration is new.
            */
            for (final Setting setting : newConfiguration.getSettings().values()) {
                fireModuleUpdatedEventForCreatedOrUpdatedSetting(setting);
            }

        } else {

            /*
                Compare every setting in the new ModuleConfiguration with the old one and fire the
                updated event for the new or changed ones.
            */
            Map<String, Setting> oldSettings = oldConfiguration.getSettings();
            Map<String, Setting> newSettings = newConfiguration.getSettings();
            // Only keys present in the new configuration are walked, so a setting that vanished
            // fires nothing. E.g. old {a=1, b=2}, new {a=1, b=5, c=3}: b fires as changed, c as
            // new, a stays silent.
            for (String settingName : newSettings.keySet()) {
                try {
                    Setting oldSetting = oldSettings.get(settingName);
                    Setting newSetting = newSettings.get(settingName);
                    if (ModuleConfigurationPersistenceHandler.settingsAreDifferent(oldSetting, newSetting)) {
                        fireModuleUpdatedEventForCreatedOrUpdatedSetting(newSetting);
                    }
                } catch (SettingException ex) {
                    // A failed comparison for one setting is logged and the loop goes on with the
                    // next one.
                    LOG.log(Level.SEVERE, "Failed to fire a settings created or updated event.", ex);
                }
            }
        }
    }


    public void handleOpenSearchBpcPluginBroadcastWebsocketMessage(final BroadcastWebsocketMessage broadcastWebsocketMessage) {

        LOG.info("handleOpenSearchBpcPluginBroadcastWebsocketMessage broadcastWebsocketMessage=" + broadcastWebsocketMessage);

        try {
            // Routes by matching the message type against BroadcastImpl.BroadcastType names; any
            // other type is ignored.
            Map<String, Object> data = broadcastWebsocketMessage.getData();
            if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleInstanceDeleted.name())) {
                // Data values are cast to String; a value of another type throws
                // ClassCastException, which the catch below logs.
                onBroadcastMessageModuleInstanceDeleted((String) data.get("moduleId"), (String) data.get("moduleInstanceId"));
            } else if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleInstanceUpdated.name())) {
                onBroadcastMessageModuleInstanceUpdated((String) data.get("moduleId"), (String) data.get("moduleInstanceId"), (String) data.get("moduleInstanceType"));
            } else if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleInstanceCreated.name())) {
                onBroadcastMessageModuleInstanceCreated((String) data.get("moduleId"), (String) data.get("moduleInstanceId"), (String) data.get("moduleInstanceType"));
            } else if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleUpdated.name())) {
                onBroadcastMessageModuleUpdated((String) data.get("moduleId"));
            }

        } catch (final Throwable t) {
            LOG.log(Level.SEVERE, "Could not process the broadcast websocket message: " + broadcastWebsocketMessage, t);
        }
    }


    /**
     * Handles a deleted instance: the module must be loaded and instantiable and the instance must
     * exist, otherwise one of the declared exceptions is thrown and logged by the dispatcher.
     */
    private void onBroadcastMessageModuleInstanceDeleted(final String moduleId, final String instanceId) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException {

        LOG.info("onBroadcastMessageModuleInstanceDeleted moduleId=" + moduleId + ", instanceId=" + instanceId);

        Module module = getModuleById(moduleId);
        if (!(module instanceof InstantiableModule)) {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(instanceId); // will throw an exception if the instance does not exist in the module
        // The instance is deleted first and the module is told afterwards, so the notification
        // refers to an instance that is already gone.
        moduleInstance.deleteInstance();
        instantiableModule.moduleInstanceDeleted(moduleInstance);
    }


    /**
     * Handles an updated instance: its settings are re-read from storage and replace the instance
     * configuration, and nothing is saved back.
     */
    private void onBroadcastMessageModuleInstanceUpdated(final String moduleId, final String instanceId, final String instanceType) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException, ModuleConfigurationNotFoundException, SettingException, ServiceNotFoundException {

        LOG.info("onBroadcastMessageModuleInstanceUpdated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);

        Module module = getModuleById(moduleId);
        if (!(module instanceof InstantiableModule)) {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(instanceId); // will throw an exception if the instance does not exist in the module
        // The new configuration is read before the old one is swapped out, so a failed read leaves
        // the instance unchanged.
        ModuleConfiguration moduleInstanceConfiguration = loadModuleInstanceConfiguration(instantiableModule, instanceId, instanceType);
        ModuleConfiguration oldModuleInstanceConfiguration = moduleInstance.getConfiguration(); // keep the old configuration to compare it with the new one
        moduleInstance.setConfiguration(moduleInstanceConfiguration);
        // The module is notified after the new configuration is attached, so it sees the updated
        // values.
        instantiableModule.moduleInstanceUpdated(moduleInstance);

        /*
            After the configuration update, fire a moduleUpdated event for every setting which is new or updated.
        */
        fireModuleUpdatedEventsForCreatedOrUpdatedSettings(oldModuleInstanceConfiguration, moduleInstanceConfiguration);
    }


    /**
     * Handles a created instance: it builds the instance from stored settings, refusing if the
     * module already holds that id.
     */
    private void onBroadcastMessageModuleInstanceCreated(final String moduleId, final String instanceId, final String instanceType) throws LicenseException, ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceExistsAlreadyException, ModuleInstanceCreateException, ModuleConfigurationNotFoundException, SettingException, ServiceNotFoundException {

        LOG.info("onBroadcastMessageModuleInstanceCreated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);

        Module module = getModuleById(moduleId);
        if (!(module instanceof InstantiableModule)) {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        // getModuleInstance is used instead of getModuleInstanceById because a missing instance is
        // the expected case here; a non-null result means a duplicate.
        ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);
        if (moduleInstance != null) {
            throw new ModuleInstanceExistsAlreadyException(moduleId, instanceId);
        }
        ModuleConfiguration moduleInstanceConfiguration = loadModuleInstanceConfiguration(instantiableModule, instanceId, instanceType);
        // The instance is created with its configuration already loaded, then the module is
        // notified.
        moduleInstance = instantiableModule.createModuleInstance(instanceId, instanceType, moduleInstanceConfiguration);
        instantiableModule.moduleInstanceCreated(moduleInstance);

        /*
            After the instance creation, fire a moduleUpdated event for every setting of the new instance.
        */
        fireModuleUpdatedEventsForCreatedOrUpdatedSettings(null, moduleInstanceConfiguration);
    }


    /**
     * Handles an updated module by re-reading its module-level settings; unlike reloadModule,
     * nothing is saved back and no reloaded event is fired.
     */
    private void onBroadcastMessageModuleUpdated(final String moduleId) throws ModuleNotFoundException, SettingException, ServiceNotFoundException {

        LOG.info("onBroadcastMessageModuleUpdated moduleId=" + moduleId);

        Module module = getModuleById(moduleId);
        // The module must be loaded; getModuleById throws otherwise, and the dispatcher logs it.
        ModuleConfiguration moduleConfiguration = loadModuleConfiguration(module);
        ModuleConfiguration oldModuleConfiguration = module.getConfiguration(); // keep the old configuration to compare it with the new one
        module.setConfiguration(moduleConfiguration);

        /*
            After the configuration update, fire a moduleUpdated event for every setting which is new or updated.
        */
        fireModuleUpdatedEventsForCreatedOrUpdatedSettings(oldModuleConfiguration, moduleConfiguration);
    }
}
