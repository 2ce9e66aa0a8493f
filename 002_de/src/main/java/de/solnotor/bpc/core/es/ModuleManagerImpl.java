/*
 * Loads, reloads and unloads modules, queueing all but core, backend-connection and replication
 * modules while no license is set or after expiry. Each setting is one Elasticsearch document
 * keyed by setting id; reads use scroll search, multi-get or get, and indexing occurs only when a
 * setting's JSON bytes differ from the stored copy, with password values encrypted before indexing
 * and decrypted by the module-setting readers. Effective configurations layer stored settings over
 * module defaults and global defaults from bundle JSON files. Configurations built with this class
 * as callback send setting changes back here for saving and moduleUpdated events, and cluster
 * broadcasts trigger re-reads.
 */
package de.solnotor.bpc.core.es;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.NoSuitableConnectionTesterFoundException;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.es.plugin.response.BroadcastMessage;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.core.exception.ModuleInstanceExistsAlreadyException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.NoLicense;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ObjectMapperPool;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import static de.solnotor.bpc.core.utils.DictionaryUtil.dictionaryOf;
import static de.solnotor.bpc.core.utils.MapUtil.mapOf;
import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;

/**
 * Besides the module-manager role, it is the persistence callback for every
 * ModuleConfigurationImpl it constructs, since each is given this object; setting changes made on
 * those configurations come back through onSettingAddedOrUpdated and onSettingRemoved. Its
 * collections are a plain HashMap, HashSet and ArrayLists; the only lock taken anywhere is the
 * static one around index preparation.
 */
public class ModuleManagerImpl implements ModuleManager, ManagedService, ModuleConfigurationPersistenceCallback, BpcService {

    private static final Logger LOG = Logger.getLogger(ModuleManagerImpl.class.getName());

    /**
     * Name passed to every setting get, multi-get, search, scroll, index, delete and aggregation
     * issued by the instance methods, and to the index-state check and managed-index creation in
     * prepareIndex.
     */
    public static final String ES_CONFIG_INDEX = "bpc-configuration";

    private final BundleContext bundleContext;
    /**
     * Each tracker resolves its OSGi service on demand through getService(), which throws
     * ServiceNotFoundException when the service is absent; shutdownService stops them all at the
     * very end.
     */
    private final BpcServicesTracker<ElasticsearchService> elasticSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    /**
     * Supplies encrypt and decrypt for password-typed settings and is only looked up when such a
     * setting is saved or read, so configurations without passwords never need this service.
     */
    private final BpcServicesTracker<PasswordEncryptorService> passwordEncryptorServiceTracker;
    /**
     * Only asked whether a license is set, and only when a license-dependent module is loaded,
     * plus by the setLicense forwarder.
     */
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;
    /**
     * The two registrations subscribe to the license-changed and license-expired topics; they are
     * created in the constructor, so the handlers are live as soon as the object exists.
     */
    private final ServiceRegistration<EventHandler> licenseChangedEventHandler;
    private final ServiceRegistration<EventHandler> licenseExpiredEventHandler;
    /**
     * Loaded modules keyed by module id; getModule, getModuleById and getModuleByClass look only
     * here, so a queued module is invisible to them.
     */
    private final Map<String, Module> modules;
    /**
     * Modules waiting for a license. loadModule adds to it while no license is set, the
     * license-expired handler moves loaded modules into it, and the license-changed handler loads
     * and clears it. Being a HashSet, a module added twice appears once.
     */
    private final Set<Module> moduleLoadQueue;
    /**
     * At most one validator per implementation class name, because setSettingValidator replaces an
     * entry with the same class name; the same rule holds for the testers below.
     */
    private final List<SettingValidator> settingValidators;
    private final List<ConnectionTester> connectionTesters;

    /**
     * Global default templates held in static fields: each constructor call overwrites them and
     * the static default helpers read them, so those helpers depend on at least one
     * ModuleManagerImpl having been constructed.
     */
    private static ModuleConfiguration _globalDefaultNonInstantiableModuleConfiguration;
    private static ModuleConfiguration _globalDefaultInstantiableModuleConfiguration;
    private static ModuleConfiguration _globalDefaultModuleInstanceConfiguration;
    /**
     * Static, so index preparation is serialized across every ModuleManagerImpl in the class
     * loader, not just per instance.
     */
    private static final Object PREPARE_BPC_CONFIGURATION_INDEX_LOCK = new Object();

    /**
     * The defaults are read from the bundle's own resources first, then the collections and
     * trackers are created, and the license event handlers are registered last, once every field
     * they use exists.
     */
    public ModuleManagerImpl(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // Module-level templates come in two flavours, one for instantiable and one for
        // non-instantiable modules; getGlobalDefaultModuleConfiguration picks between them by the
        // module's type.
        _globalDefaultNonInstantiableModuleConfiguration = new ModuleConfigurationBuilder("---").
                addSortableGroupedSettingsFromFile(bundleContext.getBundle(), "defaults/global_default_noninstantiable_module_settings.json").
                getModuleConfiguration();
        _globalDefaultInstantiableModuleConfiguration = new ModuleConfigurationBuilder("---").
                addSortableGroupedSettingsFromFile(bundleContext.getBundle(), "defaults/global_default_instantiable_module_settings.json").
                getModuleConfiguration();
        // The instance template uses the three-argument builder, matching the module id, instance
        // id and instance type shape that getGlobalDefaultModuleInstanceConfiguration re-creates
        // per module.
        _globalDefaultModuleInstanceConfiguration = new ModuleConfigurationBuilder("---", "---", "---").
                addSortableGroupedSettingsFromFile(bundleContext.getBundle(), "defaults/global_default_instance_settings.json").
                getModuleConfiguration();
        this.modules = new HashMap<String, Module>();
        this.moduleLoadQueue = new HashSet<Module>();
        this.settingValidators = new ArrayList<SettingValidator>();
        this.connectionTesters = new ArrayList<ConnectionTester>();
        this.licenseServiceTracker = new BpcServicesTracker<LicenseService>(bundleContext, LicenseService.class);
        this.elasticSearchServiceTracker = new BpcServicesTracker<ElasticsearchService>(bundleContext, ElasticsearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<EventManager>(bundleContext, EventManager.class);
        this.passwordEncryptorServiceTracker = new BpcServicesTracker<PasswordEncryptorService>(bundleContext, PasswordEncryptorService.class);
        // The event.topics property limits delivery to the single topic given, so each handler
        // only ever sees its own license event.
        this.licenseChangedEventHandler = bundleContext.registerService(EventHandler.class, new LicenseChangedEventHandler(bundleContext), dictionaryOf("event.topics", new String[]{"de/solnotor/bpc/core/licenseChanged"}));
        this.licenseExpiredEventHandler = bundleContext.registerService(EventHandler.class, new LicenseExpiredEventHandler(bundleContext), dictionaryOf("event.topics", new String[]{"de/solnotor/bpc/core/licenseExpired"}));
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        // Teardown order: validators and testers are destroyed and cleared, then every loaded
        // module is unloaded, then event handlers registered for this object are removed, and the
        // trackers are stopped last because unloadModule still needs the EventManager tracker to
        // fire its unloaded events. Queued modules are not in the loaded map and so are not
        // unloaded here.
        LOG.info("shutdownService");
        // free memory
        if (this.settingValidators != null) {
            for (SettingValidator settingValidator : this.settingValidators) {
                // Each validator is destroyed before the list is cleared, so no destroyed
                // validator stays reachable through getSettingValidators.
                settingValidator.destroy();
            }
            this.settingValidators.clear();
        }
        if (this.connectionTesters != null) {
            for (ConnectionTester connectionTester : this.connectionTesters) {
                connectionTester.destroy();
            }
            this.connectionTesters.clear();
        }
        // first unload all loaded modules
        for (Module module : new ArrayList<Module>(modules.values())) {
            // Iterates over a copy because unloadModule removes each entry from modules; looping
            // over modules.values() directly would throw ConcurrentModificationException on the
            // next iteration.
            this.unloadModule(module);
        }
        // now unregister all listeners and eventHandler
        EventManager.unregisterAllEventHandler(this);
        // now stop all BpcServicesTracker
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public int getModelVersionOfBpcConfigurationIndex() throws ServiceNotFoundException {
        // Asks the Elasticsearch service for the model version recorded for the configuration
        // index; throws ServiceNotFoundException if that service is not available.
        return elasticSearchServiceTracker.getService().getModelVersion(ES_CONFIG_INDEX);
    }

    @Override
    @NotNull
    public List<SettingValidator> getSettingValidators() {
        // Returns a copy, so callers such as the validation loops iterate a snapshot that set and
        // remove calls cannot change underneath them.
        return new ArrayList<SettingValidator>(this.settingValidators);
    }

    @Override
    public void setSettingValidator(SettingValidator settingValidator) {
        LOG.info("setSettingValidator: " + settingValidator);
        if (settingValidator != null) {
            // Matching is by fully qualified class name, not by instance or Class object:
            // registering a second validator of the same class replaces the first, and classes
            // with equal names from different class loaders replace each other too. Null is
            // ignored.
            final String newSettingValidatorClassName = settingValidator.getClass().getName();
            this.settingValidators.removeIf(new Predicate<SettingValidator>() {
                @Override
                public boolean test(SettingValidator settingValidator) {
                    return (newSettingValidatorClassName.equals(settingValidator.getClass().getName()));
                }
            });
            // Appended after the removal, so the list keeps registration order with a
            // re-registered class moved to the end.
            this.settingValidators.add(settingValidator);
        }
    }

    @Override
    public void removeSettingValidator(SettingValidator settingValidator) {
        LOG.info("removeSettingValidator: " + settingValidator);
        if (settingValidator != null) {
            // Removes every validator whose class name equals that of the argument, even a
            // different instance of that class; the argument itself need not be registered.
            final String newSettingValidatorClassName = settingValidator.getClass().getName();
            this.settingValidators.removeIf(new Predicate<SettingValidator>() {
                @Override
                public boolean test(SettingValidator settingValidator) {
                    return (newSettingValidatorClassName.equals(settingValidator.getClass().getName()));
                }
            });
        }
    }

    @Override
    @NotNull
    public List<ConnectionTester> getConnectionTesters() {
        // Copy for the same reason as the validators: performConnectionTest iterates this list.
        return new ArrayList<ConnectionTester>(this.connectionTesters);
    }

    @Override
    public void setConnectionTester(ConnectionTester connectionTester) {
        LOG.info("setConnectionTester: " + connectionTester);
        if (connectionTester != null) {
            // Same replacement rule as for validators, one tester per class name with the newest
            // registration last; performConnectionTest uses the first tester in this order that
            // accepts the instance.
            final String newConnectionTesterClassName = connectionTester.getClass().getName();
            this.connectionTesters.removeIf(new Predicate<ConnectionTester>() {
                @Override
                public boolean test(ConnectionTester connectionTester) {
                    return (newConnectionTesterClassName.equals(connectionTester.getClass().getName()));
                }
            });
            this.connectionTesters.add(connectionTester);
        }
    }

    @Override
    public void removeConnectionTester(ConnectionTester connectionTester) {
        LOG.info("removeConnectionTester: " + connectionTester);
        if (connectionTester != null) {
            // Removes by class name, so any registered tester of that class goes, whichever
            // instance is passed.
            final String newConnectionTesterClassName = connectionTester.getClass().getName();
            this.connectionTesters.removeIf(new Predicate<ConnectionTester>() {
                @Override
                public boolean test(ConnectionTester connectionTester) {
                    return (newConnectionTesterClassName.equals(connectionTester.getClass().getName()));
                }
            });
        }
    }

    /**
     * Reacts to the license-expired topic by taking every loaded module except the core,
     * backend-connection and replication ones out of the loaded map and queueing it, so a later
     * license-changed event loads it again through loadModule.
     */
    private class LicenseExpiredEventHandler extends AsyncEventHandler {

        public LicenseExpiredEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
            try {
                // Fetched once before the loop; if no EventManager is available the exception
                // lands in the catch below and no module is unloaded.
                EventManager eventManager = eventManagerTracker.getService();
                // getLoadedModules returns a copy, which is why removing from modules inside this
                // loop does not disturb the iteration.
                for (Module module : getLoadedModules().values()) {
                    if (!isCantLiveWithoutModule(module)) {
                        LOG.info("License expired ... unloading module : " + module);
                        // Unlike unloadModule, destroy() is not called here; the module is only
                        // removed from the map and queued.
                        modules.remove(module.getModuleId());
                        moduleLoadQueue.add(module);
                        eventManager.fireEvent("de/solnotor/bpc/core/backendModuleUnloaded",
                                dictionaryOf(
                                        "moduleId", module.getModuleId()
                                )
                        );
                    }
                }
            } catch (Exception ex) {
                // A failure for one module ends the loop, so modules after it in iteration order
                // stay loaded; the exception is only logged.
                LOG.log(Level.SEVERE, "License expired ... failed to unload modules.", ex);
            }
        }
    }

    /**
     * Reacts to the license-changed topic by loading each queued module once a license other than
     * NoLicense is reported.
     */
    private class LicenseChangedEventHandler extends AsyncEventHandler {

        public LicenseChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
            // The license is read from the event's license property. A NoLicense stops processing;
            // any other value, including a missing property that casts to null, lets the queue be
            // loaded.
            License license = (License) event.getProperty("license");
            if (license instanceof NoLicense) {
                return;
            }
            // now load the modules queued while no license was set
            for (Module m : moduleLoadQueue) {
                // Each queued module is loaded in its own try, so one failure is logged and the
                // rest still load. loadModule asks the license service again, independently of the
                // event's payload.
                try {
                    loadModule(m);
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "License changed ... failed to load queued module '" + m + "'.", ex);
                }
            }
            // Cleared after the loop whether or not each load succeeded, so a module that failed
            // here is no longer queued and is not retried by a later license change.
            moduleLoadQueue.clear();
        }
    }

    @Override
    public void setLicense(License license) throws LicenseException, SettingException, ServiceNotFoundException {
        // Only logs and forwards to the LicenseService; nothing in this method loads queued
        // modules, which happens in the license-changed handler.
        LOG.log(Level.INFO, "Got deprecated licence: " + license);
        LOG.warning("****** You are using an outdated license file. Please contact the Solnotor support to get a new one. ******");
        licenseServiceTracker.getService().setLicense(license);
    }

    @Override
    public void deleteModuleInstance(ModuleInstance moduleInstance) throws ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("deleteModuleInstance moduleInstance=" + moduleInstance);
        // An instance is identified by its parent's module id plus its own module id, which serves
        // as the instance id in the stored setting documents.
        String moduleId = moduleInstance.getParentModule().getModuleId();
        String instanceId = moduleInstance.getModuleId();
        deleteModuleInstance(moduleId, instanceId);
    }

    @Override
    public void deleteModuleInstance(String moduleId, String instanceId) throws ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("deleteModuleInstance moduleId=" + moduleId + ", instanceId=" + instanceId);
        try {
            RestHighLevelClient esClient = elasticSearchServiceTracker.getService().getClient();
            // Deletes every setting document whose moduleId and instanceId terms both match, which
            // is the instance's complete stored configuration, in one request. The in-memory
            // instance and its module are not touched here.
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(ES_CONFIG_INDEX)
                    .setQuery(boolQuery()
                            .must(termQuery("moduleId", moduleId))
                            .must(termQuery("instanceId", instanceId))
                    );
            LOG.info("deleteModuleInstance delete by query request: " + deleteByQueryRequest);
            BulkByScrollResponse dbqrsp = esClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            // getDeleted() counts the removed documents; zero means nothing was stored for that
            // module and instance pair.
            LOG.info("deleteModuleInstance Deleted " + dbqrsp.getDeleted() + " related documents from " + ES_CONFIG_INDEX);
        } catch (ElasticsearchException ex) {
            // NOT_FOUND is treated as nothing to delete and only logged; every other Elasticsearch
            // status and any IOException is rethrown as ElasticsearchRelatedException.
            if (ex.status() != RestStatus.NOT_FOUND) {
                throw new ElasticsearchRelatedException(ex);
            }
            LOG.warning("Ignorning deletion of not existing index.");
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public Map<String, Module> getLoadedModules() {
        // New map over the same module objects; adding or removing entries in it does not change
        // this manager.
        return new HashMap<String, Module>(this.modules);
    }

    @Override
    public Map<String, Module> getAllModules() {
        // shallow copy of modules
        final Map<String, Module> allModules = new HashMap<String, Module>();
        // Loaded modules first, then queued ones on top: if an id is in both, the queued module
        // object wins. Example: loaded {a, b} and queued {b'} with id b give {a, b'}.
        allModules.putAll(modules);
        // now add all in queue, not yet activated modules
        for (Module moduleFromQueue : this.moduleLoadQueue) {
            allModules.put(moduleFromQueue.getModuleId(), moduleFromQueue);
        }
        return allModules;
    }

    @Override
    public Module getModule(String moduleId) {
        // Returns null for an unknown id, and also for a module that is only queued.
        return modules.get(moduleId);
    }

    @NotNull
    @Override
    public Module getModuleById(String moduleId) throws ModuleNotFoundException {
        Module result = modules.get(moduleId);
        // Throwing variant of getModule for callers that cannot continue without the module, such
        // as the broadcast handlers.
        if (result == null) {
            throw new ModuleNotFoundException(moduleId);
        }
        return result;
    }

    @NotNull
    @Override
    public <T> T getModuleByClass(Class<T> clazz) throws ModuleNotFoundException {
        // Returns the first loaded module that is an instance of the class, subclasses included;
        // with several matches the pick follows HashMap iteration order and is not defined.
        for (Module module : modules.values()) {
            if (clazz.isInstance(module)) {
                return clazz.cast(module);
            }
        }
        throw new ModuleNotFoundException(clazz.getName());
    }

    @Override
    @Deprecated(since = "4.0.0", forRemoval = true)
    public ModuleConfiguration getModuleConfiguration(String moduleId) {
        // Delegates to getModule, so the id must belong to a loaded module.
        return getModule(moduleId).getConfiguration();
    }

    private static ModuleConfiguration getGlobalDefaultModuleConfiguration(Module module) {
        LOG.fine("getGlobalDefaultModuleConfiguration module=" + module);
        // The template is chosen by the InstantiableModule interface, whereas
        // getDefaultModuleConfiguration checks the AbstractInstantiableModule class only to decide
        // whether a cached default is used.
        if (module instanceof InstantiableModule) {
            // A new builder keyed by this module's id receives the template's settings, so the
            // result carries the module's id instead of the template's own.
            ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(module.getModuleId());
            mcb.addSettings(_globalDefaultInstantiableModuleConfiguration.getSettings().values());
            return mcb.getModuleConfiguration();
        } else {
            ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(module.getModuleId());
            mcb.addSettings(_globalDefaultNonInstantiableModuleConfiguration.getSettings().values());
            return mcb.getModuleConfiguration();
        }
    }

    public static ModuleConfiguration getDefaultModuleConfiguration(final Module module) throws SettingException {
        LOG.fine("getDefaultModuleConfiguration module=" + module);
        ModuleConfiguration defaultModuleConfiguration;
        if (module instanceof AbstractInstantiableModule) {
            // Modules extending AbstractInstantiableModule provide a cached default; all others
            // build theirs through getDefaultConfiguration.
            defaultModuleConfiguration = ((AbstractInstantiableModule) module).getCachedDefaultConfiguration();
        } else {
            defaultModuleConfiguration = module.getDefaultConfiguration();
        }
        // The module's own defaults are the merge target and the global template supplies the
        // defaults: a global setting missing from the module is added, and one present in both
        // keeps the module's entry with custom fields aligned to the global one. Example: global
        // {a, b} and module {b, c} yield {a, b, c}, with b's type also taken from the global b
        // when b is a SimpleSettingImpl.
        return ModuleManagerImpl.mergeModuleConfigurations(defaultModuleConfiguration, getGlobalDefaultModuleConfiguration(module));
    }

    @Override
    public Map<String, ModuleConfiguration> getModuleInstanceConfiguration(InstantiableModule module) throws SettingException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("getModuleInstanceConfiguration: " + module.getModuleId());
        Map<String, ModuleConfiguration> result = new HashMap<String, ModuleConfiguration>();
        String moduleId = module.getModuleId();
        // Instance ids come from a terms aggregation over the stored documents, so an instance is
        // found here exactly when at least one of its settings is stored.
        Set<String> instanceIDs = readModuleInstanceIDs(moduleId);
        for (String instanceId : instanceIDs) {
            Map<String, Setting> instanceSettings = readModuleSettings(moduleId, instanceId);
            // Only modules that use instance types pay for the extra aggregation query; the others
            // get the type none.
            String instanceType = module.usesInstanceTypes() ? readInstanceType(moduleId, instanceId) : "none";
            // Built with this class as persistence callback and with the type-specific defaults,
            // but unlike loadModuleInstanceConfiguration the stored settings are not merged with
            // those defaults here.
            result.put(instanceId, new ModuleConfigurationImpl(moduleId, instanceId, instanceType, instanceSettings, this, getDefaultModuleInstanceConfiguration(module, instanceType)));
        }
        return result;
    }

    private static ModuleConfiguration getGlobalDefaultModuleInstanceConfiguration(Module module, String instanceType) {
        LOG.fine("getGlobalDefaultModuleInstanceConfiguration module=" + module + ", instanceType=" + instanceType);
        // The instance id is null because the template applies to every instance of the given
        // type.
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(module.getModuleId(), null, instanceType);
        mcb.addSettings(_globalDefaultModuleInstanceConfiguration.getSettings().values());
        return mcb.getModuleConfiguration();
    }

    public static ModuleConfiguration getDefaultModuleInstanceConfiguration(final InstantiableModule instantiableModule, final String instanceType) throws SettingException {
        LOG.fine("getDefaultModuleInstanceConfiguration instantiableModule=" + instantiableModule + ", instanceType=" + instanceType);
        ModuleConfiguration defaultModuleConfiguration;
        if (instantiableModule instanceof AbstractInstantiableModule) {
            // Same caching rule as for modules: AbstractInstantiableModule subclasses return a
            // cached default per instance type, others build it each time.
            defaultModuleConfiguration = ((AbstractInstantiableModule) instantiableModule).getCachedDefaultInstanceConfiguration(instanceType);
        } else {
            defaultModuleConfiguration = instantiableModule.getDefaultInstanceConfiguration(instanceType);
        }
        // The module's defaults for this type are the merge target, and the global instance
        // template adds missing settings and aligns types and custom fields of shared ones.
        return mergeModuleConfigurations(defaultModuleConfiguration, getGlobalDefaultModuleInstanceConfiguration(instantiableModule, instanceType));
    }

    public static boolean isCantLiveWithoutModule(Module module) {
        // These three kinds bypass the license gate in loadModule and are not removed by the
        // license-expired handler; every other module depends on the license.
        return (module instanceof CoreModule || module instanceof BackendConnectionsModule || module instanceof ReplicationModule);
    }

    @Override
    public void loadModule(Module module) throws SettingException, ServiceNotFoundException {
        LOG.info("loadModule : " + module.getModuleId());
        // Because of the short-circuit, the LicenseService is looked up only for license-dependent
        // modules, so the three exempt kinds load even when no LicenseService is registered. A
        // queued module returns without any configuration being read.
        if (!isCantLiveWithoutModule(module) && !licenseServiceTracker.getService().isLicenseSet()) {
            LOG.warning("Due to missing license (at the moment) the '" + module.getModuleId() + "' module gets added to a queue until a license is set.");
            this.moduleLoadQueue.add(module);
            return;
        }
        // put into active modules map
        this.modules.put(module.getModuleId(), module);
        // The module is put into modules before its configuration is read and saved; if reading or
        // saving throws, it stays in the map without a configuration having been set and no loaded
        // event is fired.
        ModuleConfiguration moduleConfig = loadModuleConfiguration(module);
        // This call indexes every changed or new setting, including defaults just merged in, and
        // returns the configuration object the module must be given.
        moduleConfig = manageConfigurationPersistence(module, moduleConfig);
        module.setConfiguration(moduleConfig);
        // The loaded event carries both the id and the module object, unlike the unloaded event,
        // which carries only the id.
        eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backendModuleLoaded"
                , dictionaryOf(
                        "moduleId", module.getModuleId(),
                        "module", module
                )
        );
        LOG.info("ready loadModule : " + module.getModuleId());
    }

    private ModuleConfiguration loadModuleConfiguration(final Module module) throws SettingException, ServiceNotFoundException {
        LOG.fine("loadModuleConfiguration module=" + module.getModuleId());
        // Stored settings come back keyed by setting name, are wrapped with this class as
        // callback, and then the defaults are merged into that wrapper; the same defaults object
        // is also handed to the constructor.
        Map<String, Setting> moduleSettings = readModuleSettings(module);
        final ModuleConfiguration defaultConfig = getDefaultModuleConfiguration(module);
        ModuleConfiguration moduleConfig = new ModuleConfigurationImpl(module, moduleSettings, this, defaultConfig);
        moduleConfig = mergeModuleConfigurations(moduleConfig, defaultConfig);
        return moduleConfig;
    }

    private ModuleConfiguration loadModuleInstanceConfiguration(String moduleId, String instanceId, String instanceType) throws SettingException, ServiceNotFoundException {
        LOG.fine("loadModuleInstanceConfiguration moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        // Returns null when the module is not loaded or not instantiable; the broadcast handlers
        // turn that into a MODULE_SETTING_MISSING SettingException.
        Module module = getModule(moduleId);
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            // Reads by module and instance id only; the instance type chooses the defaults but
            // does not filter the stored documents.
            Map<String, Setting> moduleInstanceSettings = readModuleSettings(moduleId, instanceId);
            final ModuleConfiguration defaultInstanceConfig = getDefaultModuleInstanceConfiguration(instantiableModule, instanceType);
            ModuleConfiguration moduleInstanceConfig = new ModuleConfigurationImpl(moduleId, instanceId, instanceType, moduleInstanceSettings, this, defaultInstanceConfig);
            moduleInstanceConfig = mergeModuleConfigurations(moduleInstanceConfig, defaultInstanceConfig);
            return moduleInstanceConfig;
        }
        return null;
    }

    private void reloadModule(Module module) throws SettingException, ServiceNotFoundException {
        LOG.info("reloadModule: " + module.getModuleId());
        // Same read, merge and save sequence as loadModule, without the license check or map
        // insertion, and announced as reloaded rather than loaded.
        ModuleConfiguration moduleConfig = loadModuleConfiguration(module);
        moduleConfig = manageConfigurationPersistence(module, moduleConfig);
        module.setConfiguration(moduleConfig);
        eventManagerTracker
                .getService()
                .fireEvent("de/solnotor/bpc/core/backendModuleReloaded", dictionaryOf(
                        "moduleId", module.getModuleId(),
                        "module", module
                    )
                );
    }

    @Override
    public void reloadAllModules() throws SettingException, ServiceNotFoundException {
        LOG.info("reloadAllModules");
        // first _core
        final Module coreModule = this.modules.get("_core");
        // The module with id _core is reloaded before any other and is then skipped in the loop
        // below.
        reloadModule(coreModule);
        // than all other loaded modules
        for (Module module : this.modules.values()) {
            // The skip uses a case-insensitive comparison, so an id such as _CORE is skipped too.
            // A failure in any reload propagates and ends the loop, leaving later modules
            // unreloaded.
            if (!"_core".equalsIgnoreCase(module.getModuleId())) {
                reloadModule(module);
            }
        }
    }

    @Override
    public ModuleConfiguration manageConfigurationPersistence(Module module, ModuleConfiguration moduleConfiguration) throws SettingException {
        LOG.log(Level.INFO, "manageConfigurationPersistence {0} - {1}", new Object[]{module, moduleConfiguration});
        // Configurations of other types are rewrapped as ModuleConfigurationImpl with this class
        // as callback and matching defaults, so later setting changes on them are persisted; one
        // already of that type is kept as it is.
        if (!(moduleConfiguration instanceof ModuleConfigurationImpl)) {
            final ModuleConfiguration defaultConfig;
            // For a module instance the defaults come from its parent module and instance type;
            // any other module gets the module-level defaults.
            if (module instanceof ModuleInstance) {
                defaultConfig = getDefaultModuleInstanceConfiguration(((ModuleInstance) module).getParentModule(), ((ModuleInstance) module).getInstanceType());
            } else {
                defaultConfig = getDefaultModuleConfiguration(module);
            }
            moduleConfiguration = new ModuleConfigurationImpl(module, moduleConfiguration.getSettings(), this, defaultConfig);
        }
        // Saves every setting of the configuration being returned, indexing only those whose
        // serialized form differs from the stored document.
        saveConfiguration(moduleConfiguration);
        return moduleConfiguration;
    }

    @Override
    public void unloadModule(Module module
    ) {
        LOG.info("unloadModule module=" + module);
        if (module != null) {
            // destroy the module and remove it from the loaded modules map
            try {
                // Only modules in the loaded map are destroyed, which also makes a second unload
                // of the same module a logged no-op.
                if (this.modules.containsKey(module.getModuleId())) {
                    // destroy() runs before the map removal; if it throws, the module stays in the
                    // map and no unloaded event is fired.
                    module.destroy();

                    this.modules.remove(module.getModuleId());
                    eventManagerTracker
                            .getService()
                            .fireEvent("de/solnotor/bpc/core/backendModuleUnloaded", dictionaryOf(
                                    "moduleId", module.getModuleId()
                                )
                            );
                } else {
                    LOG.info("The module '" + module + "' is already unloaded.");
                }
            } catch (Exception ex) {
                // Every failure, including a missing EventManager after the removal, is logged and
                // swallowed, so callers such as shutdownService carry on with the next module.
                LOG.log(Level.SEVERE, "Failed to unload the module: " + module, ex);
            }

        }
    }

    @Override
    public Map<Module, List<ModuleInstance>> getModulesAndModuleInstancesForUserSession(String onlyForThisModuleId, UserSession userSession) {
        // without a user session no modules are delivered
        if (userSession == null) {
            // A missing session gives null, not an empty map; callers must tell the two apart.
            return null;
        }
        Map<Module, List<ModuleInstance>> result = new HashMap<Module, List<ModuleInstance>>();
        for (Module module : this.modules.values()) {
            String moduleId = module.getModuleId();
            // A non-null filter restricts the result to that one id; null means all loaded
            // modules.
            if (onlyForThisModuleId != null && !onlyForThisModuleId.equals(moduleId)) {
                continue;
            }
            // Modules the session has no load right for are left out completely, not returned with
            // an empty list.
            if (!userSession.hasLoadModuleRight(moduleId)) {
                continue;
            }
            List<ModuleInstance> instances = new ArrayList<ModuleInstance>();
            // Non-instantiable modules map to an empty list; instantiable ones contribute only the
            // instances the module reports as usable for this session. Example: module a (plain)
            // and module b (instantiable, usable instance x) give {a: [], b: [x]}.
            if (module instanceof InstantiableModule) {
                InstantiableModule instantiableModule = (InstantiableModule) module;
                instances.addAll(instantiableModule.getUseableModuleInstances(userSession));
            }
            result.put(module, instances);
        }
        return result;
    }

    /**
     * Empty, so configuration updates delivered through ManagedService have no effect on this
     * class.
     */
    @Override
    public void updated(Dictionary dictionary) throws ConfigurationException {
    }

    private boolean settingsAreDifferent(Setting previousSetting, Setting currentSetting) throws SettingException {
        // Both settings are compared as their JSON bytes, and a missing previous setting always
        // counts as different, so a first save always indexes. Previous settings arrive through
        // preparedSettingAfterLoad, so a password is compared in plain text against the plain new
        // value, before any encryption.
        byte[] previousSettingBytes = previousSetting == null ? null : convertSetting(previousSetting);
        byte[] currentSettingBytes = convertSetting(currentSetting);
        return (previousSettingBytes == null || !Arrays.equals(previousSettingBytes, currentSettingBytes));
    }

    private byte[] convertSetting(Setting setting) throws SettingException {
        LOG.finest("convertSetting: " + setting);
        // Mappers are borrowed from a shared pool and returned in finally, also when serialization
        // fails.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.writeValueAsBytes(setting);
        } catch (IOException ex) {
            // Serialization failures surface as MODULE_SETTING_INVALID with the setting id in the
            // message parameters.
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to convert the Setting with the ID '${settingId}' to a byte array.", mapOf("settingId", setting.getId()), ex);
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    private Set<String> getSettingIDs(Collection<Setting> settings) {
        // Null or empty input and settings without an id give an empty set, for which the
        // multi-get reader sends no request at all.
        Set<String> result = new HashSet<>();
        if (settings != null && !settings.isEmpty()) {
            for (Setting setting : settings) {
                if (setting.getId() != null) {
                    result.add(setting.getId());
                }
            }
        }
        return result;
    }

    /**
     * Merges the settings of the defaultConfig into the targetConfig. Missing
     * settings are added, existing settings get their type and custom fields
     * aligned with the default setting.
     *
     * @param targetConfig Module Configuration to merge defaults into
     * @param defaultConfig Module Configuration providing the defaults
     * @return the merged targetConfig
     */
    public static ModuleConfiguration mergeModuleConfigurations(ModuleConfiguration targetConfig, final ModuleConfiguration defaultConfig) throws SettingException {
        LOG.finest("mergeModuleConfigurations");
        // Walks the defaults and looks each up in the target by name, so target settings without a
        // default counterpart are left untouched.
        for (Setting defaultSetting : defaultConfig.getSettings().values()) {
            Setting targetSetting = targetConfig.getSetting(defaultSetting.getName());
            if (targetSetting == null) {
                LOG.finest("merge default setting : " + defaultSetting.getName());
                // A default missing from the target is added through addSetting with true as
                // second argument.
                targetConfig.addSetting(defaultSetting, true);
            } else {
                // Types are aligned only on SimpleSettingImpl targets; other implementations keep
                // their type even when it differs from the default.
                if ((targetSetting.getType() == null || !targetSetting.getType().equals(defaultSetting.getType()))
                        && targetSetting instanceof SimpleSettingImpl) {
                    ((SimpleSettingImpl) targetSetting).setType(defaultSetting.getType());
                }

                final CustomFields defaultCustomFields = defaultSetting.getCustomFields();
                final CustomFields targetCustomFields = targetSetting.getCustomFields();
                // No default custom fields means the target must have none either, so all of its
                // fields are cleared.
                if (defaultCustomFields.isEmpty()) { // optimize no custom fields -> simply clear any
                    if (!targetCustomFields.isEmpty()) {
                        targetCustomFields.clear();
                    }
                } else {
                    // first check/remove any custom fields within the target setting, that is no longer in the default setting 
                    final Set<String> noLongerExistingTargetFields = new HashSet<>(targetCustomFields.getFieldNames());
                    // Target field names minus default field names leave the fields to drop.
                    // Example: default {a, b} and target {b, c} remove c.
                    noLongerExistingTargetFields.removeAll(defaultCustomFields.getFieldNames());
                    for (String noLongerExistingTargetField : noLongerExistingTargetFields) {
                        targetCustomFields.removeField(noLongerExistingTargetField);
                    }

                    // secondly set any default custom fields, that is missing in the target setting 
                    final Set<String> missingFieldsInTarget = new HashSet<>(defaultCustomFields.getFieldNames());
                    // Default names minus the target's current names give the fields to copy;
                    // continuing the example, a is copied from the default, leaving the target
                    // with {a, b}.
                    missingFieldsInTarget.removeAll(targetCustomFields.getFieldNames());
                    for (String missingField : missingFieldsInTarget) {
                        targetCustomFields.setObjectValue(missingField, defaultCustomFields.getObjectValue(missingField));
                    }

                    // thirdly let the custom fields of the target setting, that are not created from defaults 
                    // (and so must be created by the user or some other logic for the dynamic part of this setting)
                    // then overwrite it with the default data, except the custom field is marked as dynamic
                    final Set<String> updateableTargetFields = new HashSet<>(targetCustomFields.getFieldNames());
                    // Fields just copied from the default are excluded because they already equal
                    // it; in the example only b remains and is handed to
                    // overwriteProtectedFieldsWith.
                    updateableTargetFields.removeAll(missingFieldsInTarget);
                    targetCustomFields.overwriteProtectedFieldsWith(defaultCustomFields, updateableTargetFields);
                }

                LOG.log(Level.FINEST, "Ignore default for setting " + targetSetting);
            }
        }
        // The target object itself is mutated and returned, so callers may keep using either
        // reference.
        return targetConfig;
    }

    /**
     * Deletes a module setting within the Elasticsearch cluster.
     * 
     * @param setting The setting to delete
     * 
     * @return null if no deletion was done because the setting is not set or a 
     * deleted setting if a deletion was successfully performed.
     * @throws SettingException if deleting the setting fails
     */
    protected Setting deleteSetting(final Setting setting) throws SettingException {
        LOG.info("delete setting: " + setting);
        // A null setting or one without an id returns null without contacting Elasticsearch.
        if (setting != null && setting.getId() != null) {
            try {
                RestHighLevelClient esClient = elasticSearchServiceTracker.getService().getClient();
                // Settings are indexed with their id as document id, so one delete by id removes
                // exactly that setting.
                DeleteRequest deleteRequest = new DeleteRequest().index(ES_CONFIG_INDEX).id(setting.getId());
                DeleteResponse response = esClient.delete(deleteRequest, RequestOptions.DEFAULT);
                // A missing document does not throw; it is logged and the setting is still
                // returned as if deleted.
                if (response.status() == RestStatus.NOT_FOUND) {
                    LOG.warning("Could not find the setting to delete: " + setting);
                }
                return setting;
            } catch (IOException | ElasticsearchException ex) {
                throw new SettingException(CoreErrorCode.MODULE_SETTINGS_DELETE_FAILED, "Failed to delete the setting with the id '${settingId}' due to an Elasticsearch error: ${error}", mapOf("settingId", setting.getId(), "error", ex.getLocalizedMessage()), ex);
            } catch (Exception ex) {
                throw new SettingException(CoreErrorCode.MODULE_SETTINGS_DELETE_FAILED, "Failed to delete the setting with the id '${settingId}' due to: ${error}", mapOf("settingId", setting.getId(), "error", ex.getLocalizedMessage()), ex);
            }
        }
        return null;
    }

    /**
     * Read a list of available module instances
     *
     * @param moduleId the module whose instances are read
     * @param instanceType if null then all instance types are read, otherwise
     * only instances with the defined instance type
     * @return A set of all module instance ids matching the given criteria
     * @throws ServiceNotFoundException if there is no ElasticsearchService available
     * @throws ElasticsearchRelatedException if the Elasticsearch request fails
     */
    @Override
    @NotNull
    public Set<String> readModuleInstanceIDs(final String moduleId, final String instanceType) throws ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.fine("readModuleInstanceIDs moduleId=" + moduleId + ", instanceType=" + instanceType);
        try {
            Set<String> instanceIDs = new HashSet<String>();
            RestHighLevelClient esClient = elasticSearchServiceTracker.getService().getClient();
            QueryBuilder qb;
            // Documents with instanceId noinstance hold module-level settings, as
            // readModuleSettings(Module) shows, and are excluded so that only real instances are
            // counted.
            if (instanceType == null) {
                qb = boolQuery()
                        .must(termQuery("moduleId", moduleId))
                        .mustNot(termQuery("instanceId", "noinstance"));
            } else {
                // With a type given, an extra term restricts the aggregation to instances stored
                // with that type.
                qb = boolQuery()
                        .must(termQuery("moduleId", moduleId))
                        .mustNot(termQuery("instanceId", "noinstance"))
                        .must(termQuery("instanceType", instanceType));
            }
            // Size 0 returns no hits, only the terms aggregation, whose bucket size of
            // Integer.MAX_VALUE lets every distinct instance id come back. Example: documents with
            // instanceId a, a, b and noinstance yield buckets a (2) and b (1), so the result is
            // {a, b}.
            SearchRequest s = new SearchRequest()
                    .indices(ES_CONFIG_INDEX)
                    .source(new SearchSourceBuilder()
                            .size(0)
                            .query(qb)
                            .aggregation(
                                    AggregationBuilders.terms("instanceIds").field("instanceId").size(Integer.MAX_VALUE)
                            )
                    );
            LOG.info("readModuleInstanceIDs search request: " + s);
            SearchResponse sr = esClient.search(s, RequestOptions.DEFAULT);
            final Terms instances = sr.getAggregations().get("instanceIds");
            LOG.info("agg instance keys: " + instances.getBuckets().toString());
            // Only the bucket keys are kept; the document counts are merely logged.
            for (Terms.Bucket entry : instances.getBuckets()) {
                String key = entry.getKeyAsString();
                long docCount = entry.getDocCount();
                instanceIDs.add(key);
                LOG.log(Level.INFO, "key [{0}], doc_count [{1}]", new Object[]{key, docCount});
            }
            return instanceIDs;
        } catch (IOException ex) {
            // I/O and Elasticsearch failures are both rethrown as ElasticsearchRelatedException,
            // so a missing index throws here, unlike in the search-based readModuleSettings.
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @NotNull
    public Set<String> readModuleInstanceIDs(final String moduleId) throws ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.fine("readModuleInstanceIDs moduleId=" + moduleId);
        // A null type means instances of every type are returned.
        return readModuleInstanceIDs(moduleId, null);
    }

    private String readInstanceType(final String moduleId, final String instanceId) throws SettingException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("readInstanceType moduleId=" + moduleId + ", instanceId=" + instanceId);
        try {
            RestHighLevelClient esClient = elasticSearchServiceTracker.getService().getClient();
            // first step: get list of instance types, there should be exactly one
            SearchRequest s = new SearchRequest()
                    .indices(ES_CONFIG_INDEX)
                    .source(new SearchSourceBuilder()
                            .size(0)
                            .query(boolQuery()
                                    .must(termQuery("moduleId", moduleId))
                                    .must(termQuery("instanceId", instanceId))
                            )
                            .aggregation(AggregationBuilders.terms("instanceTypes").field("instanceType").size(Integer.MAX_VALUE))
                    );
            LOG.info("readInstanceType search request: " + s);
            // All documents of the instance are aggregated by instanceType with no hits returned;
            // consistent data yields a single bucket.
            SearchResponse sr = esClient.search(s, RequestOptions.DEFAULT);
            final Terms instanceTypesTerms = sr.getAggregations().get("instanceTypes");
            LOG.info("agg instance types: " + instanceTypesTerms.getBuckets().toString());
            List<String> instanceTypes = new ArrayList<String>();
            for (Terms.Bucket entry : instanceTypesTerms.getBuckets()) {
                String key = entry.getKeyAsString();
                long docCount = entry.getDocCount();
                LOG.info("Key [" + key + "], doc_count [" + docCount);
                instanceTypes.add(key);
            }
            // More than one type for one instance is rejected as invalid data, exactly one is
            // returned, and none at all gives none, the marker also used for modules without
            // instance types. Example: buckets [x] return x, buckets [x, y] throw.
            if (instanceTypes.size() > 1) {
                throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID
                        , "Invalid settings data for moduleId=${moduleId} and instanceId=${instanceId}. Only one instance type allowed, but found: ${instanceTypesFound}"
                        , mapOf("moduleId", moduleId, "instanceId", instanceId, "instanceTypesFound", "" + instanceTypes));
            }
            if (instanceTypes.size() == 1) {
                return instanceTypes.get(0);
            }
            return "none";
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    private Setting readModuleSetting(RestHighLevelClient esClient, String settingId) throws SettingException, ElasticsearchRelatedException, ServiceNotFoundException {
        LOG.finest("readModuleSetting esClient=... settingId=" + settingId);
        try {
            GetRequest getReq = new GetRequest()
                    .index(ES_CONFIG_INDEX)
                    .id(settingId);
            // A direct get by document id; a missing document has no source, so the method returns
            // null, which settingsAreDifferent treats as a new setting.
            GetResponse response = esClient.get(getReq, RequestOptions.DEFAULT);
            if (response == null) {
                return null;
            }
            byte[] settingBytes = response.getSourceAsBytes();
            if (settingBytes == null) {
                return null;
            }
            Setting s = SettingFactory.parseJsonSetting(settingBytes);

            // Password settings are decrypted before return, so the caller always compares plain
            // values.
            return preparedSettingAfterLoad(s);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    private Map<String, Setting> readModuleSettings(final RestHighLevelClient esClient, final Set<String> settingIDs) throws SettingException, ElasticsearchRelatedException, ServiceNotFoundException {
        LOG.finest("readModuleSettings esClient=... settingIDs=...");
        try {
            Map<String, Setting> result = new HashMap<String, Setting>();
            if (settingIDs != null && !settingIDs.isEmpty()) {
                // All ids go into one multi-get request instead of one round trip per setting.
                MultiGetRequest multiGetReq = new MultiGetRequest();
                for (String settingID : settingIDs) {
                    multiGetReq.add(ES_CONFIG_INDEX, settingID);
                }
                MultiGetResponse multiGetItemResponses = esClient.mget(multiGetReq, RequestOptions.DEFAULT);
                for (MultiGetItemResponse itemResponse : multiGetItemResponses) {
                    GetResponse response = itemResponse.getResponse();
                    // Missing documents, items without a response and documents without source are
                    // skipped, so the map may hold fewer entries than ids were asked for.
                    if (response != null && response.isExists()) {
                        byte[] settingBytes = response.getSourceAsBytes();
                        if (settingBytes != null) {
                            // Keyed by document id, which equals the setting id, because
                            // saveConfiguration looks previous settings up by setting.getId(); the
                            // search-based readModuleSettings keys by setting name instead.
                            String settingId = response.getId();
                            Setting s = SettingFactory.parseJsonSetting(settingBytes);
                            result.put(settingId, preparedSettingAfterLoad(s));
                        }
                    }
                }
            }
            return result;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId, String instanceType) throws ServiceNotFoundException, SettingException {
        LOG.log(Level.INFO, "readModuleSettings moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        final Map<String, Setting> settings = new HashMap<String, Setting>();
        final long startTime = System.currentTimeMillis();
        try {
            ElasticsearchService es = elasticSearchServiceTracker.getService();
            RestHighLevelClient esClient = es.getClient();
            QueryBuilder qb;
            // Without a type only module id and instance id filter; with a type the documents must
            // also carry that instanceType term.
            if (instanceType == null) {
                qb = boolQuery()
                        .must(termQuery("moduleId", moduleId))
                        .must(termQuery("instanceId", instanceId));
            } else {
                qb = boolQuery()
                        .must(termQuery("moduleId", moduleId))
                        .must(termQuery("instanceId", instanceId))
                        .must(termQuery("instanceType", instanceType));
            }
            LOG.info("readModuleSettings query: \n" + qb);
            // Scroll search with pages of 100 sorted by _doc, the order Elasticsearch scrolls most
            // cheaply; the scroll context first lives 60 seconds and each follow-up request keeps
            // it for 600 seconds.
            SearchRequest searchReq = new SearchRequest()
                    .indices(ES_CONFIG_INDEX)
                    .source(new SearchSourceBuilder()
                            .size(100)
                            .query(qb)
                            .sort("_doc", SortOrder.ASC)
                    )
                    .scroll(new TimeValue(60000));
            LOG.info("readModuleSettings search request: " + searchReq);
            SearchResponse searchResponse = esClient.search(searchReq, RequestOptions.DEFAULT);
            try {
            LOG.info("Number of settings read from Elasticsearch: " + searchResponse.getHits().getTotalHits().value);
            // A total of zero skips the loop entirely, leaving the scroll context to the release
            // in the finally block.
            if (searchResponse.getHits().getTotalHits().value > 0) {
                do {
                    for (SearchHit hit : searchResponse.getHits().getHits()) {
                        Setting s = SettingFactory.parseJsonSetting(hit.getSourceRef().toBytesRef().bytes);
                        // A hit is accepted only when it parses and its document id equals the id
                        // inside the setting; other hits are logged and skipped rather than
                        // failing the whole read.
                        if (s!=null && hit.getId().equals(s.getId())) {
                            final Setting psal = preparedSettingAfterLoad(s);
                            // Keyed by setting name after decryption; if two documents share a
                            // name, the one read later replaces the earlier one.
                            settings.put(psal.getName(), psal);
                        } else {
                            LOG.warning("Skipping the invalid module setting: " + s);
                        }
                    }
                    // Each page is processed before the next is fetched, and the loop ends when a
                    // scroll returns an empty page. Example: 250 hits are read as pages of 100,
                    // 100 and 50, followed by one empty page.
                    searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
                } while (searchResponse.getHits().getHits().length != 0);
            }
            } finally {
                // This runs also when reading a page fails.
                es.releaseScrollId(searchResponse);
            }
        } catch (ElasticsearchException ex) {
            // Any Elasticsearch error ends up here, not only a missing index. NOT_FOUND returns the
            // settings gathered so far, which may be none; any other error is thrown.
            if (ex.status() == RestStatus.NOT_FOUND) {
                // at first startup the alias does not exist, and so we have no module settings
                LOG.warning("Can't read the '" + moduleId + "' module settings. The Elasticsearch index '" + ex.getIndex() + "' is missing. Should happen only on first start or when someone deleted that index!");
            } else {
                // Null ids and errors become the text null through the empty-string
                // concatenations, so the message parameters never hold null.
                LOG.log(Level.SEVERE, "Unhandled exception in ModuleManagerImpl.readModuleSettings(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
                throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID,
                                           "Failed to read module settings for moduleId=${moduleId} and instanceId=${instanceId} due to an Elasticsearch error: ${error}",
                                           mapOf("moduleId", ""+moduleId, "instanceId", ""+instanceId, "error", ""+ex.getLocalizedMessage()),
                    ex
                );
            }
        } catch (ServiceNotFoundException ex) {
            // Rethrown unchanged so the generic catch below does not wrap a missing service into a
            // SettingException.
            throw ex;
        } catch (Exception ex) {
            // Everything else, such as I/O errors or setting parse failures, becomes
            // MODULE_SETTING_INVALID carrying the three query values.
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID,
                                       "Failed to read module settings. Invalid settings data for moduleId=${moduleId}, instanceId=${instanceId} and instanceType=${instanceType}", 
                                       mapOf("moduleId", ""+moduleId,
                                             "instanceId", ""+instanceId,
                                             "instanceType", ""+instanceType), 
                    ex
            );
        } finally {
            // Logged in finally, so failed reads report their duration as well.
            LOG.info("readModuleSettings done in " + (System.currentTimeMillis() - startTime) + "ms");
        }
        // After a NOT_FOUND the map built so far is returned, possibly empty, instead of an
        // exception.
        return settings;
    }

    @Override
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId) throws ServiceNotFoundException, SettingException {
        LOG.log(Level.INFO, "readModuleSettings moduleId=" + moduleId + ", instanceId=" + instanceId);
        // No type filter: every stored document of this module and instance counts.
        return readModuleSettings(moduleId, instanceId, null);
    }

    @Override
    public Map<String, Setting> readModuleSettings(Module module) throws ServiceNotFoundException, SettingException {
        LOG.info("readModuleSettings module=" + module);
        String moduleId, instanceId;
        // A module instance maps to its parent's id plus its own id; any other module reads the
        // documents stored under the instance id noinstance.
        if (module instanceof ModuleInstance) {
            moduleId = ((ModuleInstance) module).getParentModule().getModuleId();
            instanceId = module.getModuleId();
        } else {
            moduleId = module.getModuleId();
            instanceId = "noinstance";
        }
        return readModuleSettings(moduleId, instanceId);
    }

    public static List<Setting> readAllSettingsFromBpcConfigurationIndex(final ElasticsearchService es, String bpcConfigurationIndexName) throws ElasticsearchRelatedException {
        LOG.info("readAllSettingsFromBpcConfigurationIndex es=..., bpcConfigurationIndexName=" + bpcConfigurationIndexName);
        try {
            List<Setting> result = new ArrayList<Setting>();
            RestHighLevelClient esClient = es.getClient();
            // Reads every document of the named index with match_all, 500 per page, through a
            // scroll kept 60 seconds at first and 600 seconds on each follow-up.
            SearchRequest searchReq = new SearchRequest()
                    .indices(bpcConfigurationIndexName)
                    .scroll(new TimeValue(60000))
                    .source(new SearchSourceBuilder()
                            .size(500)
                            .query(matchAllQuery())
                    );
            SearchResponse searchResponse = esClient.search(searchReq, RequestOptions.DEFAULT);
            Map<String, Object> sourceValues;
            try {
            do {
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    sourceValues = hit.getSourceAsMap();
                    // Parsed from the source map, with null results dropped. No password
                    // decryption happens here, so password values come back exactly as stored.
                    Setting setting = SettingFactory.parseMapSetting(sourceValues);
                    if (setting != null) {
                        result.add(setting);
                    }
                }
                // The first page is processed even when empty; for an empty index one scroll
                // request is still sent before the loop ends.
                searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
            } while (searchResponse.getHits().getHits().length != 0);
            } finally {
                // Releases the scroll context of the last response, also when reading a page
                // fails.
                es.releaseScrollId(searchResponse);
            }
            return result;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Persist configuration
     */
    protected void saveConfiguration(ModuleConfiguration moduleConfiguration) throws SettingException {
        LOG.info("saveConfiguration moduleConfiguration=" + moduleConfiguration);
        final long startTimestamp = System.currentTimeMillis();
        try {
            Collection<Setting> settings = moduleConfiguration.getSettings().values();
            // check if every setting is valid
            for (Setting setting : settings) {
                // Every setting is checked for null or a null id before any request, so one
                // invalid setting stops the whole save without touching Elasticsearch. That
                // SettingException is caught by the general catch below and wrapped once more.
                if (setting == null || setting.getId() == null) {
                    throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to save the module configuration settings. At least one mandatory field of a setting is not set: ${setting}", mapOf("setting", "" + setting));
                }
            }
            ElasticsearchService es = elasticSearchServiceTracker.getService();

            // check if als needed indices are just prepared to use
            prepareIndex(es);
            // The index has just been prepared, so previous values are fetched from a usable
            // index.
            RestHighLevelClient esClient = es.getClient();
            // Stored values are fetched in one multi-get by id and decrypted, giving the baseline
            // for change detection.
            Map<String, Setting> previousSettings = readModuleSettings(esClient, getSettingIDs(settings));
            // The bulk request carries a 60-second timeout.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for (Setting setting : settings) {
                try {
                    Setting previousSetting = previousSettings.get(setting.getId());
                    // Only changed or new settings are added, so unchanged ones cost no write.
                    // Encryption happens after the comparison, on a separate object, so the
                    // comparison uses plain values.
                    if (settingsAreDifferent(previousSetting, setting)) {
                        LOG.finest(setting.getId() + ": modified and gets prepared for save");

                        // first prepare the setting for save
                        // e.g. if its a password setting -> encrypt the password
                        final Setting settingToSave = preparedSettingForSave(setting);
                        // Indexed with the setting id as document id, replacing any earlier
                        // document with that id.
                        bulkRequest.add(new IndexRequest()
                                .index(ES_CONFIG_INDEX)
                                .id(settingToSave.getId())
                                .source(convertSetting(settingToSave), XContentType.JSON));
                    } else {
                        LOG.finest(setting.getId() + ": not modified and must not be saved!");
                    }
                } catch (SettingException e) {
                    // A failure for one setting aborts the save before the bulk is sent, so none
                    // of the settings is written.
                    throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "The setting with the ID '${settingId}' could not be saved.", mapOf("settingId", setting.getId(), "error", e.getLocalizedMessage()), e);
                }
            }

            // When nothing changed no request is sent at all.
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                // A bulk with failures throws, but bulk items are processed independently by
                // Elasticsearch, so settings whose items succeeded stay written.
                if (bulkResponse.hasFailures()) {
                    throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to bulk save the module configuration settings: ${error}", mapOf("error", bulkResponse.buildFailureMessage()));
                }
            }
        } catch (IOException | ElasticsearchException | ElasticsearchRelatedException ex) {
            // Elasticsearch-related errors get their own message; anything else, including service
            // lookup and index-state failures, is wrapped by the general catch.
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to save the module configuration settings due to an Elasticsearch error: ${error}", mapOf("error", ex.getLocalizedMessage()), ex);
        } catch (Exception ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to save the module configuration settings: ${error}", mapOf("error", ex.getLocalizedMessage()), ex);
        } finally {
            LOG.fine("saveConfiguration time: " + (System.currentTimeMillis() - startTimestamp) + " ms");
        }
    }

    /**
     * Persists a single setting if it is changed.
     *
     * @param setting The setting to be persisted
     * @return true if the setting was persisted, false if it was not modified.
     * @throws SettingException if the setting or its id is not set or saving fails
     */
    protected boolean saveSetting(final Setting setting) throws SettingException {
        LOG.info("saveSetting setting:" + setting);
        // Unlike in saveConfiguration, a null setting or id is rejected before the try, so this
        // exception reaches the caller unwrapped.
        if (setting == null || setting.getId() == null) {
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to save module setting. At least one mandatory field of the setting is not set: ${setting}", mapOf("setting", "" + setting));
        }
        final long saveSettingTime = System.currentTimeMillis();
        try {
            ElasticsearchService es = elasticSearchServiceTracker.getService();
            // check if als needed indices are just prepared to use
            prepareIndex(es);
            RestHighLevelClient esClient = es.getClient();
            // Loads and decrypts the stored copy by id; null when it does not exist, which makes
            // the setting count as changed.
            Setting previousSetting = readModuleSetting(esClient, setting.getId());
            if (settingsAreDifferent(previousSetting, setting)) {
                LOG.finest(setting.getId() + ": modified and gets saved");
                // first prepare the setting for save
                // e.g. if its a password setting -> encrypt the password
                final Setting settingToSave = preparedSettingForSave(setting);
                // A single index request with the setting id as document id; true is returned only
                // after it completes, which onSettingAddedOrUpdated uses to decide whether to fire
                // an event.
                esClient.index(new IndexRequest()
                        .index(ES_CONFIG_INDEX)
                        .id(settingToSave.getId())
                        .source(convertSetting(settingToSave), XContentType.JSON),
                        RequestOptions.DEFAULT
                );
                return true;
            } else {
                LOG.finest(setting.getId() + ": not modified and must not be saved!");
            }
            // Reached for an unchanged setting, so no request and no event.
            return false;
        } catch (IOException | ElasticsearchException | ElasticsearchRelatedException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to save the setting with the ID '${settingId}' due to an Elasticsearch error: ${error}", mapOf("settingId", setting.getId(), "error", ex.getMessage()), ex);
        } catch (Exception ex) {
            // SettingExceptions from convertSetting or the comparison are wrapped here as well.
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to save the setting with the ID '${settingId}'.", mapOf("settingId", setting.getId(), "error", ex.getMessage()), ex);
        } finally {
            // Logged in finally; setting is known to be non-null by then because of the check
            // before the try.
            LOG.info(setting.getId() + ": saveSetting done in " + (System.currentTimeMillis() - saveSettingTime) + " ms");
        }
    }

    /**
     * To prepare the index means to be sure that the index is perfectly created
     * for use.
     *
     * @throws ElasticsearchRelatedException If the connection to the system
     * catalog index lost or some critical Elasticsearch errors occur.
     * @throws BpcIndexStateException if the core configuration index is
     * somehow not prepared even after the prepareIndex() call
     */
    private void prepareIndex(final ElasticsearchService es) throws BpcIndexStateException, ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        LOG.fine("prepareIndex es=...");
        // The static lock lets only one thread at a time check and, if needed, create the
        // configuration index, across all instances.
        synchronized (PREPARE_BPC_CONFIGURATION_INDEX_LOCK) {
            final long startTimestamp = System.currentTimeMillis();
            try {
                BpcIndexState bpcConfigurationIndexState = es.getIndexState(ES_CONFIG_INDEX);
                // isPrepared receives a callback that creates the managed index under the
                // configuration index name; a false result aborts the calling save with
                // BpcIndexStateException.
                if (!bpcConfigurationIndexState.isPrepared(es
                        , new BpcIndexCreateCallable() {
                            @Override
                            public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                                return BpcIndex.createManagedIndex(es, ES_CONFIG_INDEX);
                            }
                        })) {
                    throw new BpcIndexStateException("The core configuration index '" + bpcConfigurationIndexState.getIndexName() + "' for alias '" + bpcConfigurationIndexState.getAlias() + "' is somehow not prepared.");
                }
                LOG.fine("The index '" + bpcConfigurationIndexState.getIndexName() + "' for alias '" + bpcConfigurationIndexState.getAlias() + "' is prepared and can be used.");
            } finally {
                LOG.fine("prepareIndex time: " + (System.currentTimeMillis() - startTimestamp) + " ms");
            }
        }
    }

    @Override
    public void onSettingRemoved(final Setting setting, final ModuleConfiguration initiatedByModuleConfiguration) throws SettingException {
        LOG.fine("onSettingRemoved setting=..., initiatedByModuleConfiguration=...");
        // Only deletes the stored document; no event is fired for a removed setting.
        deleteSetting(setting);
    }

    @Override
    public void onSettingAddedOrUpdated(final Setting setting, final ModuleConfiguration initiatedByModuleConfiguration) throws SettingException {
        LOG.fine("onSettingAddedOrUpdated setting=..., initiatedByModuleConfiguration=...");
        // Events fire only when the setting was actually indexed, so re-saving an unchanged value
        // stays silent.
        final boolean ifWasNecessaryToPersistSetting = saveSetting(setting);
        if (ifWasNecessaryToPersistSetting) {

            // now make an event for the changed setting
            fireModuleUpdatedEventForCreatedOrUpdatedSetting(setting);
        }
    }

    /**
     * If the setting is not null the method fires a
     * 'moduleUpdated' event for the setting.
     *
     * @param setting The setting that was created or updated
     */
    private void fireModuleUpdatedEventForCreatedOrUpdatedSetting(Setting setting) {
        LOG.info("fireModuleUpdatedEventForCreatedOrUpdatedSetting setting=" + setting);
        // A null setting is ignored without logging an error.
        if (setting != null) {
            final String moduleId = setting.getModuleId();
            final String instanceId = setting.getInstanceId();
            final String instanceType = setting.getInstanceType();
            final String settingName = setting.getName();

            LOG.info("Sending moduleUpdated Event for created/updated setting: name=" + settingName + ", moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
            try {
                // The event carries module and instance ids, the type with null replaced by none,
                // and the setting passed through MaskPasswords inside a one-element list. Send
                // failures are logged, not thrown, so a save never fails because of event
                // delivery.
                eventManagerTracker.getService().fireEvent(
                        "de/solnotor/bpc/core/Configuration/moduleUpdated",
                        dictionaryOf(
                                "moduleId", moduleId,
                                "moduleInstanceId", instanceId,
                                "moduleInstanceType", instanceType == null ? "none" : instanceType,
                                "setting", new MaskPasswords().maskPasswords(Arrays.asList(setting))
                        )
                );
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to send moduleUpdated event for the setting:" + setting, ex);
            }
        }
    }

    /**
     * Fires an 'moduleUpdated' event for all created or updated settings for a
     * module or module instance.
     *
     * @param oldConfiguration The old configuration before the update
     * @param newConfiguration The new configuration after the update happened
     */
    private void fireModuleUpdatedEventsForCreatedOrUpdatedSettings(final ModuleConfiguration oldConfiguration, final ModuleConfiguration newConfiguration) {
        LOG.info("fireModuleUpdatedEventsForCreatedOrUpdatedSettings oldConfiguration=..., newConfiguration=...");
        // Without an old configuration every new setting is announced as created.
        if (oldConfiguration == null) {
            // we handle every setting found as created ...
            for (Setting setting : newConfiguration.getSettings().values()) {
                this.fireModuleUpdatedEventForCreatedOrUpdatedSetting(setting);
            }
        } else {
            final Map<String, Setting> oldSettings = oldConfiguration.getSettings();
            final Map<String, Setting> newSettings = newConfiguration.getSettings();
            // Iterates only the new names, so a setting present only in the old configuration
            // produces no event. Example: old {a=1, b=2} and new {a=1, b=3, c=4} fire events for b
            // and c.
            for (String settingName : newSettings.keySet()) {
                try {
                    Setting oldSetting = oldSettings.get(settingName);
                    Setting newSetting = newSettings.get(settingName);
                    // A missing old setting counts as different, which is how new settings get
                    // reported; a comparison failure skips just that setting.
                    if (settingsAreDifferent(oldSetting, newSetting)) {
                        this.fireModuleUpdatedEventForCreatedOrUpdatedSetting(newSetting);
                    }
                } catch (SettingException ex) {
                    LOG.log(Level.SEVERE, "Failed to fire a settings created or updated event.", ex);
                }
            }
        }
    }

    @Override
    public void handleElasticsearchBpcPluginBroadcastMessage(BroadcastMessage broadcastMessage) {
        LOG.info("handleElasticsearchBpcPluginBroadcastMessage broadcastMessage=" + broadcastMessage);
        try {
            // The payload is cast to a map and its values to strings; an unexpected shape raises a
            // ClassCastException that the Throwable catch logs.
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) broadcastMessage.getData();
            // Dispatch compares the type string with enum constant names; unknown types are
            // ignored.
            if (broadcastMessage.getType().equals(BroadcastMessage.BroadcastType.ModuleInstanceDeleted.name())) {
                this.onBroadcastMessageModuleInstanceDeleted((String) data.get("moduleId"), (String) data.get("moduleInstanceId"));
            } else if (broadcastMessage.getType().equals(BroadcastMessage.BroadcastType.ModuleInstanceUpdated.name())) {
                this.onBroadcastMessageModuleInstanceUpdated((String) data.get("moduleId"), (String) data.get("moduleInstanceId"), (String) data.get("moduleInstanceType"));
            } else if (broadcastMessage.getType().equals(BroadcastMessage.BroadcastType.ModuleInstanceCreated.name())) {
                this.onBroadcastMessageModuleInstanceCreated((String) data.get("moduleId"), (String) data.get("moduleInstanceId"), (String) data.get("moduleInstanceType"));
            } else if (broadcastMessage.getType().equals(BroadcastMessage.BroadcastType.ModuleUpdated.name())) {
                this.onBroadcastMessageModuleUpdated((String) data.get("moduleId"));
            }
        } catch (Throwable t) {
            // Every Throwable is logged and swallowed, so a bad message never propagates to
            // whoever delivered it.
            LOG.log(Level.SEVERE, "Could not process the broadcast message: " + broadcastMessage, t);
        }
    }

    private void onBroadcastMessageModuleInstanceDeleted(String moduleId, String instanceId) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException {
        LOG.info("onBroadcastMessageModuleInstanceDeleted moduleId=" + moduleId + ", instanceId=" + instanceId);
        final Module module = this.getModuleById(moduleId);
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            // getModuleInstanceById throws when the instance is unknown; the instance is deleted
            // first and the module notified afterwards. Stored settings are not removed here.
            ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(instanceId);
            moduleInstance.deleteInstance();
            instantiableModule.moduleInstanceDeleted(moduleInstance);
        } else {
            // A non-instantiable module rejects every instance message.
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
    }

    private void onBroadcastMessageModuleInstanceUpdated(String moduleId, String instanceId, String instanceType) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException, SettingException, ServiceNotFoundException {
        LOG.info("onBroadcastMessageModuleInstanceUpdated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        final Module module = this.getModuleById(moduleId);
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            final ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(instanceId);
            // Reads and merges the instance configuration from Elasticsearch using the type from
            // the message; the instance must already exist in memory.
            final ModuleConfiguration moduleInstanceConfiguration = loadModuleInstanceConfiguration(moduleId, instanceId, instanceType);
            if (moduleInstanceConfiguration != null) {
                // The old configuration is kept before the swap so events can be fired for
                // settings that differ between old and new.
                final ModuleConfiguration oldModuleInstanceConfiguration = moduleInstance.getConfiguration();
                moduleInstance.setConfiguration(moduleInstanceConfiguration);
                // The module is notified after the instance already holds its new configuration.
                instantiableModule.moduleInstanceUpdated(moduleInstance);
                this.fireModuleUpdatedEventsForCreatedOrUpdatedSettings(oldModuleInstanceConfiguration, moduleInstanceConfiguration);
            } else {
                throw new SettingException(
                        CoreErrorCode.MODULE_SETTING_MISSING,
                        "Could not update the module instance: The module instance configuration does not exist (module id=${moduleId}, instance id=${instanceId}).",
                        mapOf(
                                "moduleId", moduleId,
                                "instanceId", instanceId
                        )
                );
            }
        } else {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
    }

    private void onBroadcastMessageModuleInstanceCreated(String moduleId, String instanceId, String instanceType) throws LicenseException, ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceExistsAlreadyException, ModuleInstanceCreateException, SettingException, ServiceNotFoundException {
        LOG.info("onBroadcastMessageModuleInstanceCreated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        final Module module = this.getModuleById(moduleId);
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            // getModuleInstance returns null for an unknown instance, unlike getModuleInstanceById
            // in the other handlers, which lets this path detect a new instance.
            ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);
            if (moduleInstance == null) {
                ModuleConfiguration moduleInstanceConfiguration = this.loadModuleInstanceConfiguration(moduleId, instanceId, instanceType);
                if (moduleInstanceConfiguration != null) {
                    // The instance is created from the stored configuration, then the module is
                    // notified, and every setting is announced as created.
                    moduleInstance = instantiableModule.createModuleInstance(instanceId, instanceType, moduleInstanceConfiguration);
                    instantiableModule.moduleInstanceCreated(moduleInstance);
                    this.fireModuleUpdatedEventsForCreatedOrUpdatedSettings(null, moduleInstanceConfiguration);
                } else {
                    throw new SettingException(
                            CoreErrorCode.MODULE_SETTING_MISSING,
                            "Could not create the module instance: Module instance configuration does not exist (module id=${moduleId}, instance id=${instanceId}).",
                            mapOf(
                                    "moduleId", moduleId,
                                    "instanceId", instanceId
                            )
                    );
                }
            } else {
                // An instance that already exists is reported as an error rather than refreshed.
                throw new ModuleInstanceExistsAlreadyException(moduleId, instanceId);
            }
        } else {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
    }

    private void onBroadcastMessageModuleUpdated(String moduleId) throws ModuleNotFoundException, SettingException, ServiceNotFoundException {
        LOG.info("onBroadcastMessageModuleUpdated moduleId=" + moduleId);
        final Module module = this.getModuleById(moduleId);
        // Re-reads the module configuration merged with its defaults; unlike reloadModule it
        // neither saves the settings nor fires a reloaded event, only moduleUpdated events for
        // changed settings.
        final ModuleConfiguration moduleConfiguration = loadModuleConfiguration(module);
        if (moduleConfiguration != null) {
            final ModuleConfiguration oldModuleConfiguration = module.getConfiguration();
            module.setConfiguration(moduleConfiguration);
            this.fireModuleUpdatedEventsForCreatedOrUpdatedSettings(oldModuleConfiguration, moduleConfiguration);
        } else {
            throw new SettingException(
                    CoreErrorCode.MODULE_SETTING_MISSING,
                    "Could not update the module with the id '${moduleId}': Module configuration does not exist.",
                    mapOf(
                            "moduleId", moduleId
                    )
            );
        }
    }

    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        LOG.info("validateModuleSettings moduleId=" + moduleId + ", existingSettings=...., settings=...");
        // Module-level settings are validated as the pseudo instance noinstance of type none, the
        // same markers used in storage.
        return validateModuleInstanceSettings(moduleId, "noinstance", "none", existingSettings, settings);
    }

    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        LOG.info("validateModuleInstanceSettings moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", existingSettings=...., settings=...");
        List<FrontendWarningException> frontendWarnings = new ArrayList<FrontendWarningException>();
        for (SettingValidator validator : this.getSettingValidators()) {
            for (Setting setting : settings) {
                // First pass: each validator that accepts this module, instance and type checks
                // each non-null submitted setting it also accepts on its own.
                if ((setting != null) && validator.canValidate(moduleId, moduleInstanceId, instanceType) && validator.canValidate(setting)) {
                    List<FrontendWarningException> few = validator.validate(setting);
                    if (few != null) {
                        frontendWarnings.addAll(few);
                    }
                }
            }
        }
        // Prepare a map of all setting names found
        Map<String, Setting> tmpSettings = new HashMap<String, Setting>();
        // The second pass works on a name-keyed map of existing settings overridden by submitted
        // ones. Example: existing {a=1, b=2} and submitted {b=5} give {a=1, b=5}.
        if (existingSettings != null) {
            for (Setting existingSetting : existingSettings) {
                tmpSettings.put(existingSetting.getName(), existingSetting);
            }
        }
        for (Setting setting : settings) {
            tmpSettings.put(setting.getName(), setting);
        }
        for (SettingValidator validator : this.getSettingValidators()) {
            if (validator.canValidate(moduleId, moduleInstanceId, instanceType)) {
                // Each applicable validator then sees the combined configuration at once, for
                // checks spanning several settings; warnings of both passes are collected and
                // returned, not thrown.
                List<FrontendWarningException> few = validator.validate(moduleId, moduleInstanceId, instanceType, tmpSettings);
                if (few != null) {
                    frontendWarnings.addAll(few);
                }
            }
        }
        return frontendWarnings;
    }

    @Override
    public void performConnectionTest(final ModuleInstance moduleInstance, Map<String, Object> testData) throws NoSuitableConnectionTesterFoundException, ConnectionTestException {
        LOG.info("performConnectionTest moduleInstance=..., testData=...");
        boolean connectionTesterExists = false;
        for (ConnectionTester connectionTester : this.getConnectionTesters()) {
            // Only the first tester in registration order that accepts the instance runs; its
            // exceptions propagate and later testers are not tried.
            if (connectionTester.canBeUsedToPerformConnectionTest(moduleInstance)) {
                connectionTesterExists = true;
                connectionTester.performConnectionTest(moduleInstance, testData);
                break;
            }
        }
        if (!connectionTesterExists) {
            // Thrown only when no registered tester accepted the instance.
            throw new NoSuitableConnectionTesterFoundException(moduleInstance);
        }
    }

    /**
     * return true if the settingToCheck is a password setting or false if not.
     *
     * @param setting The setting to check for being a password setting or not
     * @return true if it is a password setting and false if not
     */
    private boolean isPasswordSetting(Setting setting) {
        // Case-insensitive, so a type of Password or PASSWORD also counts; a null setting or null
        // type does not.
        return setting != null && "password".equalsIgnoreCase(setting.getType());
    }

    /**
     * If necessary converts the settingToSave to a prepared setting, this means
     * e.g. if it is a password setting it encrypts the password value.
     *
     * @param settingToSave The settings to save (e.g. loaded from gui). So the
     * password value is plain.
     * @return The prepared setting which can be saved. So the password value is
     * encrypted, e.g.
     * @throws ServiceNotFoundException if there is no PasswordEncryptorService
     * service available
     */
    private Setting preparedSettingForSave(final Setting settingToSave) throws ServiceNotFoundException {
        LOG.finest("preparedSettingForSave settingToSave=...");
        if (isPasswordSetting(settingToSave)) {
            // The value is cast to String before encryption, so a password setting must hold a
            // string value.
            String encryptedPassword = this.passwordEncryptorServiceTracker.getService().encrypt((String) settingToSave.getValue());
            // setValue is applied to a new SimpleSettingImpl built from the setting rather than to
            // the argument, and that new object is what gets serialized and indexed.
            SimpleSettingImpl passwordEncryptedSetting = new SimpleSettingImpl(settingToSave);
            passwordEncryptedSetting.setValue(encryptedPassword);
            return passwordEncryptedSetting;
        }
        return settingToSave;
    }

    /**
     * If necessary converts the loadedSetting to a setting, this means e.g. if
     * it is a password setting it decrypts the password value.
     *
     * @param loadedSetting The setting to load (e.g. from Elasticsearch). So
     * the password value is encrypted.
     * @return The correct loaded setting. So the password value is plain, e.g.
     * @throws ServiceNotFoundException if there is no PasswordEncryptorService
     * service available
     */
    private Setting preparedSettingAfterLoad(final Setting loadedSetting) throws ServiceNotFoundException {
        LOG.finest("preparedSettingAfterLoad loadedSetting=...");
        if (isPasswordSetting(loadedSetting)) {
            // Mirror of the save path: the decrypted value goes into a new SimpleSettingImpl, so
            // every reader that passes through here hands out plain passwords.
            final String decryptedPassword = this.passwordEncryptorServiceTracker.getService().decrypt((String) loadedSetting.getValue());
            SimpleSettingImpl passwordDecryptedSetting = new SimpleSettingImpl(loadedSetting);
            passwordDecryptedSetting.setValue(decryptedPassword);
            return passwordDecryptedSetting;
        }
        // Settings of any other type are returned as they were loaded.
        return loadedSetting;
    }

}
