/*
 * Base class for modules that manage many instances, each built from its own configuration and
 * kept in an in-memory map together with a count of instances that are not marked internal.
 * setConfiguration installs the module configuration, destroys and clears every current instance,
 * then asks the module manager for the stored instance configurations and recreates each one.
 * Every public createModuleInstance overload, and that recreation, goes through one private
 * method: it validates the ID, checks the license, builds the instance by reflection, has the
 * manager manage its configuration, registers it and fires a creation event. setModuleBundle must
 * run before instances are created or deleted, because it builds the service trackers those paths
 * use. destroy tears down the instances, the configuration, the trackers and the manager
 * reference.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.core.rest.RestStatus;
import org.osgi.framework.Bundle;

/**
 * Diese abstrakte Klasse sollte als Superklasse genutzt werden, wenn 
 * eine Modul implementiert wird, dass den Instanzen-Mechanismus
 * benutzt.
 */
public abstract class AbstractInstantiableModule implements InstantiableModule, PropertyChangeListener {

    /**
     * Logger pro Klasse
     */
    private static final Logger LOGGER = LogManager.getLogger(AbstractInstantiableModule.class);
    
    /**
     * Die Modulkonfiguration
     */
    private ModuleConfiguration moduleConfiguration;
    /**
     * Die aktuell vorhanden Instanzen
     */
    private Map<String, ModuleInstance> instances;
    /**
     * Für Lizenzzwecke: Die aktuelle Anzahl an nicht internen Instanzen
     */
    private int licenseRelevantInstanceCounter;
    /**
     * Der Manager des Moduls
     */
    private ModuleManager moduleManager;
    /**
     * Die Klasse für die Modulinstanzen.
     */
    private Class<? extends ModuleInstance> instanceClass;
    /**
     * Das Modul-Bundle
     */
    private Bundle moduleBundle;
    /**
     * Die Default-Modulkonfiguration wird gecached
     */
    private ModuleConfiguration _cachedDefaultModuleConfiguration;
    /**
     * Die Default-Instanzkonfigurationen pro Instanztyp werden gecached
     */
    private Map<String, ModuleConfiguration> _cachedDefaultInstanceConfigurations = new HashMap<>();

    /**
     * Both trackers stay null until setModuleBundle builds them from the bundle context. If the
     * license tracker is missing, the license check fails inside its catch-all and surfaces as a
     * LicenseException. If the event tracker is missing, a deletion fails inside
     * deleteModuleInstance's catch-all and is only logged.
     */
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;

    
    /**
     * getModuleInstanceClass is abstract and runs here, before the subclass's own field
     * initializers. It must therefore return a value that does not depend on subclass fields.
     */
    public AbstractInstantiableModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
        this.instanceClass = getModuleInstanceClass();
        this.instances = new HashMap<>();
        this.licenseRelevantInstanceCounter = 0;
    }

    /**
     * @see Module
     */
    @Override
    public void destroy() {
        LOGGER.info("{}: destroy", getClass().getSimpleName());
        
        // Each instance is destroyed inside its own try, so a failure does not skip the remaining
        // instances, and the configuration cleanup below still runs.
        if (instances != null && !instances.isEmpty()) {
            for (ModuleInstance moduleInstance : instances.values()) {
                try {
                    moduleInstance.destroy();
                } catch (Throwable t) {
                    LOGGER.error("{}: Cannot destroy the module instances.", getClass().getSimpleName(), t);
                }
            }
        }
        // The configuration is detached from this listener before it is destroyed, so it cannot
        // deliver further change events to a module being torn down.
        ModuleConfiguration currentModuleConfiguration = this.moduleConfiguration;
        if (currentModuleConfiguration != null) {
            currentModuleConfiguration.removePropertyChangeListener(this);
            currentModuleConfiguration.destroy();
        }
        this.moduleConfiguration = null;
        
        de.solnotor.bpc.api.BpcServicesTracker.stopAll(this, AbstractInstantiableModule.class);
        
        // After this, getModuleManager returns null, and any later setConfiguration or instance
        // creation that reaches the manager will fail.
        this.moduleManager = null;
    }

    /**
     * @see InstantiableModule
     */
    @Override
    public Bundle getModuleBundle() {
        return this.moduleBundle;
    }
    
    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
        // The trackers are always rebuilt from the given bundle's context. A null bundle therefore
        // fails here with a NullPointerException.
        BpcServicesTracker.stopAll(this);
        this.licenseServiceTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), LicenseService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), EventManager.class);
    }
    
    /**
     * Die neue Instanzen-ID wird aus der Modul-ID und dem
     * aktuellem Zeitstempel gebildet.
     * 
     * @return the string
     */
    protected String getNextInstanceId() {
        // The ID is the lower-cased module ID plus the current epoch milliseconds. For example,
        // module ID "Mail" at 1700000000000 ms gives "mail1700000000000". Two calls within the
        // same millisecond return the same ID. If the module ID contains characters outside a-z,
        // 0-9, '-' and '_', the result fails isValidModuleInstanceId.
        return getModuleId().toLowerCase() + new Date().getTime();
    }
    

    /**
     * Liefert true, wenn das Modul mindestens einen Instanztyp unterstützt.
     */
    @Override
    public boolean usesInstanceTypes() {
        // With the default getSupportedInstanceTypes, which returns null, this is false unless a
        // subclass overrides it with a non-empty array.
        String[] supportedInstanceTypes = getSupportedInstanceTypes();
        return supportedInstanceTypes != null && supportedInstanceTypes.length > 0;
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    public String[] getSupportedInstanceTypes() {
        return null;
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    public ModuleConfiguration getInstanceConfiguration(String moduleInstanceId) {
        // The ID is looked up exactly as passed, without the lower-casing that getModuleInstance
        // applies. An unknown ID yields null.
        de.solnotor.bpc.api.Module instance = instances.get(moduleInstanceId);
        ModuleConfiguration mc = null;
        if (instance != null) {
            mc = instance.getConfiguration();
        }
        return mc;
    }

    /**
     * Liefert die gecachte Default-Modulkonfiguration.
     * 
     * @return The default config.
     */
    public ModuleConfiguration getCachedDefaultConfiguration() {
        LOGGER.debug("{} ({}): getCachedDefaultConfiguration", getClass().getSimpleName(), getModuleId());
        
        // The default configuration is computed once and kept for the module's lifetime. Nothing
        // in this class resets the cache.
        if (_cachedDefaultModuleConfiguration == null) {
            _cachedDefaultModuleConfiguration = getDefaultConfiguration();
        }

        // A new configuration object is built on each call from the cached settings. Callers
        // therefore get their own container rather than the cached one.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSettings(_cachedDefaultModuleConfiguration.getSettings().values())
                .build();
    }

    @Override
    public abstract ModuleConfiguration getDefaultConfiguration();

    @Override
    public abstract String getModuleId();
    
    @Override
    public abstract String getModuleName();

    /**
     * @see Module
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        LOGGER.info("{} ({}): setConfiguration moduleConfiguration={}", getClass().getSimpleName(), getModuleId(), moduleConfiguration);
        
        // The listener is moved from the old configuration to the new one, so only the current
        // configuration reports changes here. A null argument fails on the
        // addPropertyChangeListener call, before the field or the instances change.
        ModuleConfiguration oldModuleConfiguration = this.moduleConfiguration;
        if (oldModuleConfiguration != null) {
            oldModuleConfiguration.removePropertyChangeListener(this);
        }
        moduleConfiguration.addPropertyChangeListener(this);
        
        this.moduleConfiguration = moduleConfiguration;
        
        LOGGER.info("{} ({}): Destroying existing module instances", getClass().getSimpleName(), getModuleId());
        // Each instance is destroyed in its own try, so one failure does not stop the others. The
        // throwable is not passed to the log call, so only the message and the instance are
        // recorded.
        for (ModuleInstance moduleInstance : instances.values()) {
            try {
                LOGGER.info("{} ({}): Destroying the existing module instance: {}", getClass().getSimpleName(), getModuleId(), moduleInstance);
                moduleInstance.destroy();
            } catch (Throwable t) {
                LOGGER.error("{} ({}): Could not destroy the existing module instance: {}", getClass().getSimpleName(), getModuleId(), moduleInstance);
            }
        }

        LOGGER.info("{} ({}): Clearing the module instances container", getClass().getSimpleName(), getModuleId());
        // The map and the license counter are reset together, so the counter matches the empty
        // map. Recreated instances are counted again as they are created.
        instances.clear();
        this.licenseRelevantInstanceCounter = 0;
        
        LOGGER.info("{} ({}): Creating the module instances", getClass().getSimpleName(), getModuleId());
        try {
            // Für alle Instanzen:
            Map<String, ModuleConfiguration> instanceMap = moduleManager.getModuleInstanceConfiguration(this);

            // A creation failure for one stored configuration is logged and skipped, so the
            // remaining instances are still created. The instance type is read only from
            // ModuleConfigurationImpl. Any other configuration type is treated as "none".
            instanceMap.forEach((instanceId, instanceModuleConfiguration) -> {
                try {
                    String instanceType;
                    if (instanceModuleConfiguration instanceof ModuleConfigurationImpl) {
                        instanceType = ((ModuleConfigurationImpl) instanceModuleConfiguration).getInstanceType();
                    } else {
                        instanceType = "none";
                    }
                    
                    createModuleInstance(instanceId, instanceType, instanceModuleConfiguration, true);
                } catch (ModuleInstanceCreateException e) {
                    LOGGER.warn("{} ({}): Can't create module instance. General error.", getClass().getSimpleName(), getModuleId(), e);
                } catch (LicenseException e) {
                    LOGGER.warn("{} ({}): Can't create module instance. License error.", getClass().getSimpleName(), getModuleId(), e);
                } catch (SettingException e) {
                    LOGGER.warn("{} ({}): Can't create module instance. Setting error.", getClass().getSimpleName(), getModuleId(), e);
                }
            });
        } catch (OpenSearchException ex) {
            // NOT_FOUND means the manager's index does not exist yet. The module then simply
            // starts with no instances.
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOGGER.warn("{} ({}): Failed to read the module instance settings. The '{}' index is missing. Should happen only on first start or when someone deleted that index!", getClass().getSimpleName(), getModuleId(), ex.getIndex());
            } else {
                LOGGER.error("{} ({}): Unhandled exception in AbstractInstantiableModule.setConfiguration(). Please report the occurred RestStatus '{}' to the BPC developers.", getClass().getSimpleName(), getModuleId(), ex.status(), ex);
            }
        } catch (SettingException | ServiceNotFoundException | OpenSearchRelatedException ex) {
            // These failures abort recreation as a whole. Instances created before the exception
            // stay registered.
            LOGGER.warn("{} ({}): Can't re-create the module instances.", getClass().getSimpleName(), getModuleId(), ex);
        } 
    }

    /**
     * @see Module
     */
    @Override
    public ModuleConfiguration getConfiguration() {
        return this.moduleConfiguration;
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    public abstract ModuleConfiguration getDefaultInstanceConfiguration();

    /**
     * @see InstantiableModule
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // The default implementation ignores the type and returns the same default for every type.
        // Subclasses with several instance types override this.
        return getDefaultInstanceConfiguration();
    }
    
    /**
     *  Liefert die gecachte Default-Instanzkonfiguration für den gewünschten Insanztyp.
     * 
     * @param instanceType the instance type
     */
    public ModuleConfiguration getCachedDefaultInstanceConfiguration(String instanceType) {
        LOGGER.debug("{} ({}): getCachedDefaultInstanceConfiguration instanceType={}", getClass().getSimpleName(), getModuleId(), instanceType);
        
        // A null type is cached under "none", the same name used for untyped instances elsewhere
        // in this class.
        if (instanceType == null) {
            instanceType = "none";
        }        
        // Each type's default is computed once and then reused. The cache is never invalidated.
        ModuleConfiguration cachedModuleConfiguration = _cachedDefaultInstanceConfigurations.get(instanceType);
        if (cachedModuleConfiguration == null) {
            cachedModuleConfiguration = getDefaultInstanceConfiguration(instanceType);
            _cachedDefaultInstanceConfigurations.put(instanceType, cachedModuleConfiguration);
        }
        // The instance ID is explicitly null because this configuration is a template, not the
        // configuration of a real instance.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .withInstanceType(instanceType)
                .addSettings(cachedModuleConfiguration.getSettings().values())
                .build();
    }

    /**
     * @see InstantiableModule
     */
    @Override
    public Map<String, ModuleInstance> getModuleInstances() {
        // The map is a copy, so callers can change it without affecting registration. The instance
        // objects themselves are shared.
        return new HashMap<>(instances);
    }

    /**
     * @see InstantiableModule
     */
    @Override
    public ModuleInstance getModuleInstance(String moduleInstanceId) {
        // Lookup lower-cases the ID, so "Mail1" finds "mail1". A null or empty ID returns null
        // without touching the map.
        if (!StringUtil.isNullOrEmpty(moduleInstanceId)) {
            return instances.get(moduleInstanceId.toLowerCase());
        }
        return null;
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    @NotNull
    public ModuleInstance getModuleInstanceById(String moduleInstanceId) throws ModuleInstanceNotFoundException {
        // Same lookup as getModuleInstance, but a missing instance becomes a
        // ModuleInstanceNotFoundException instead of null.
        ModuleInstance moduleInstance = getModuleInstance(moduleInstanceId);
        if (moduleInstance == null)
            throw new ModuleInstanceNotFoundException(getModuleId(), moduleInstanceId);
        return moduleInstance;
    }

    /**
     * @see InstantiableModule
     */
    @Override
    @NotNull
    public ModuleInstance getModuleInstanceByIdOrName(String moduleInstanceIdOrName) throws ModuleInstanceNotFoundException {
        LOGGER.debug("{} ({}): getModuleInstanceByIdOrName moduleInstanceIdOrName:{}", getClass().getSimpleName(), getModuleId(), moduleInstanceIdOrName);
        // First testing for a matching instance ID
        ModuleInstance moduleInstance = getModuleInstance(moduleInstanceIdOrName);
        if (moduleInstance != null)
            return moduleInstance;

        // A name match is used only if it is unique. For example, two instances both named
        // "Billing" give no result, and the method throws just as it does for zero matches.
        List<ModuleInstance> moduleInstances = getModuleInstancesByName(moduleInstanceIdOrName);
        if (moduleInstances.size() == 1)
            return moduleInstances.get(0);
        
        throw new ModuleInstanceNotFoundException(getModuleId(), moduleInstanceIdOrName);
    }

    /**
     * @see InstantiableModule
     */
    @Override
    @NotNull
    public List<ModuleInstance> getModuleInstancesByName(String instanceName) {
        LOGGER.debug("{} ({}): getModuleInstancesByName moduleName:{}", getClass().getSimpleName(), getModuleId(), instanceName);
        List<ModuleInstance> result = new ArrayList<>();
        if (StringUtil.isNullOrEmpty(instanceName))
            return result;

        for(ModuleInstance moduleInstance : instances.values()) {
            // The name is the "module_name" setting, compared exactly and case-sensitively. Its
            // value is cast to String, so a non-String value throws ClassCastException. Instances
            // without that setting never match.
            Setting moduleNameSetting = moduleInstance.getConfiguration().getSetting("module_name");
            if (moduleNameSetting != null) {
                String moduleNameSettingValue = (String) moduleNameSetting.getValue();
                if (!StringUtil.isNullOrEmpty(moduleNameSettingValue) && instanceName.equals(moduleNameSettingValue)) {
                    result.add(moduleInstance);
                }
            }
        }
        
        return result;
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    @NotNull
    public List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType) {
        LOGGER.debug("{} ({}): getModuleInstancesByInstanceType instanceType:{}", getClass().getSimpleName(), getModuleId(), instanceType);
        List<ModuleInstance> result = new ArrayList<>();
        if (StringUtil.isNullOrEmpty(instanceType))
            return result;

        for(ModuleInstance moduleInstance : instances.values()) {
            // The type comparison ignores case, so "SMTP" matches "smtp". Instances whose type is
            // null never match.
            if (instanceType.equalsIgnoreCase(moduleInstance.getInstanceType()))
                result.add(moduleInstance);
        }
        
        return result;
    }

    /**
     * @see InstantiableModule
     */
    @Override
    @NotNull
    public List<ModuleInstance> getUseableModuleInstances(UserSession userSession) {
        LOGGER.debug("{} ({}): getUseableModuleInstances userSession:{}", getClass().getSimpleName(), getModuleId(), userSession);
        List<ModuleInstance> result = new ArrayList<>();
        // Without a session there is no right to check, so the result is empty. Otherwise each
        // instance is kept only if the session grants the use right for it.
        if (userSession == null)
            return result;

        for(ModuleInstance moduleInstance : instances.values()) {
            if (userSession.hasUseModuleInstanceRight(moduleInstance))
                result.add(moduleInstance);
        }
        
        return result;
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    public ModuleInstance createModuleInstance(String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException {
        // The public overloads differ only in whether they generate the ID and whether they use
        // the per-type default configuration. All of them pass false for the module-initialization
        // flag.
        return createModuleInstance(getNextInstanceId(), instanceType, getDefaultInstanceConfiguration(instanceType), false);
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(instanceId, instanceType, getDefaultInstanceConfiguration(instanceType), false);
    }

    /**
     * @see InstantiableModule
     */
    @Override
    public ModuleInstance createModuleInstance(String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(getNextInstanceId(), instanceType, moduleConfiguration, false);
    }

    /**
     * @see InstantiableModule
     */
    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(instanceId, instanceType, moduleConfiguration, false);
    }

    /**
     * Only lowercase letters, digits, '_' and '-' are accepted, with at least one character. For
     * example, "mail_01" passes, while "Mail01" and "" fail.
     */
    public static boolean isValidModuleInstanceId(String instanceId) {
        if (instanceId == null)
            return false;
        Pattern p = Pattern.compile("[a-z0-9_\\-]+");
        Matcher m = p.matcher(instanceId);
        return m.matches();
    }

    /**
     * Erzeugt eine neue Instanz. Die Einstellungen der übergebenen
     * Konfiguration werden in eine neue Instanzkonfiguration übernommen.
     * 
     * @param moduleConfiguration
     * @param calledFromModuleInitialization
     * @return the module instance
     * @throws ModuleInstanceCreateException if module instance creation failed
     */
    private ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration, boolean calledFromModuleInitialization) throws ModuleInstanceCreateException, LicenseException, SettingException {
        LOGGER.debug("{}: createModuleInstance instanceId:{}, instanceType={}, moduleConfiguration:{}, calledFromModuleInitialization={}", getClass().getSimpleName(), instanceId, instanceType, moduleConfiguration, calledFromModuleInitialization);

        // Validation runs before lower-casing, so an ID with uppercase letters is rejected rather
        // than normalized.
        if (!isValidModuleInstanceId(instanceId)) {
            throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}'. The instance ID must be lower case and contain only a-z, 0-9 and the characters '-' and '_'.", MapUtil.mapOf("moduleId", getModuleId(), "instanceId", instanceId));
        }

        // Lower case instance IDs
        instanceId = instanceId.toLowerCase();
        
        // Modules that ModuleManagerImpl reports as ones that cannot live without skip the whole
        // license check.
        if (!ModuleManagerImpl.isCantLiveWithoutModule(this)) {
            // Checking the license
            try {
                LicenseService licenseService = licenseServiceTracker.getService();

                // The branches are tried in order: an allowed module skips the check, an internal
                // instance skips it, a module with an instance limit is checked against the
                // counter, an outdated license without a limit is accepted, and anything else is
                // refused.
                if (licenseService.isAllowedModule(this)) {
                    LOGGER.debug("Skip license check for this instance. It's one of the allowed modules.");
                } else if (!isLicenseRelevant(moduleConfiguration)) {
                    LOGGER.debug("Skip license limit check for this instance. It's free of charge");
                } else if (licenseService.isModuleWithInstanceLimit(this)) {
                    // The limit is unboxed for the comparison, so a null limit throws a
                    // NullPointerException, which the outer catch turns into LICENSE_CHECK_FAILED.
                    Integer currentLimit = licenseService.getInstanceLimit(this);

                    // Only non-internal instances are counted. With limit 3, a counter of 3
                    // throws, while a counter of 2 lets the fourth chargeable instance through.
                    // The log lines show the total map size, which includes internal instances.
                    if (this.licenseRelevantInstanceCounter >= currentLimit) {
                        LOGGER.warn("Module instance limit reached. Limit: {} InstanceCount: {}", currentLimit, instances.size());
                        throw new LicenseException(CoreErrorCode.LICENSE_MODULE_INSTANCE_LIMIT_REACHED, "Failed to create module instance. Module instance limit reached. Limit for module '${moduleId}' = ${limit}", MapUtil.mapOf("moduleId", getModuleId(), "limit", currentLimit));
                    }
                    LOGGER.debug("Module instance limit NOT reached. Limit: {} InstanceCount: {}", currentLimit, instances.size());
                } else if (licenseService.isOutdatedLicense() && !licenseService.isModuleWithInstanceLimit(this)) {
                    LOGGER.debug("Skip license check for this instance. It's from an outdated licenses to be backward compatible.");
                } else {
                    LOGGER.warn("Module is not allowed to create instances.");
                    throw new LicenseException(CoreErrorCode.LICENSE_MODULE_INSTANCE_NOT_ALLOWED_TO_CREATE, "Failed to create module instance. License does not not allow to create instances of module '${moduleId}'", MapUtil.mapOf("moduleId", getModuleId()));
                }
            } catch(LicenseException ex) {
                // License refusals are rethrown unchanged. Any other failure, including a missing
                // LicenseService, is wrapped as LICENSE_CHECK_FAILED.
                throw ex;
            } catch (Exception ex) {
                throw new LicenseException(CoreErrorCode.LICENSE_CHECK_FAILED, "Failed to check license: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
            }
        }
        
        try {
            // The caller's settings are handed to a new configuration bound to this instance's ID
            // and type. The module manager must also implement
            // ModuleConfigurationPersistenceCallback; otherwise the cast throws a
            // ClassCastException, which the catch below does not wrap.
            ModuleConfiguration moduleInstanceConfiguration = new ModuleConfigurationImpl(this, instanceId, instanceType, moduleConfiguration.getSettings(), (ModuleConfigurationPersistenceCallback) moduleManager);
            // The four-argument constructor, which also takes the instance type, is preferred over
            // the three-argument one. If neither exists, a plain RuntimeException escapes instead
            // of a ModuleInstanceCreateException.
            Constructor moduleConstructor = getConstructorWithInstanceType();
            ModuleInstance moduleInstance;
            if (moduleConstructor != null) {
                moduleInstance = (ModuleInstance) moduleConstructor.newInstance(this, moduleInstanceConfiguration, instanceId, instanceType);
            } else {
                moduleConstructor = getConstructorWithoutInstanceType();
                if (moduleConstructor == null) {
                    throw new RuntimeException("The instance class implementation (" + instanceClass.getName() + ") does not have the required constructor.");
                }
                moduleInstance = (ModuleInstance) moduleConstructor.newInstance(this, moduleInstanceConfiguration, instanceId);
            }

            // The manager returns the configuration to use from now on, and it replaces the one
            // the instance was constructed with.
            ModuleConfiguration managedMc = moduleManager.manageConfigurationPersistence(moduleInstance, moduleInstance.getConfiguration());

            moduleInstance.setConfiguration(managedMc);
            // The map key is whatever the instance's getModuleId returns. Lookups through
            // getModuleInstance use the lower-cased instance ID.
            instances.put(moduleInstance.getModuleId(), moduleInstance);
            // The counter follows the instance's managed configuration, not the configuration
            // passed in, when deciding whether the instance is internal.
            if (isLicenseRelevant(moduleInstance)) {
                this.licenseRelevantInstanceCounter++;
            }
            
            try {
                // The instance is already registered when the event fires. A missing event manager
                // is only logged and does not undo the creation. A null type is reported as
                // "none".
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/Configuration/moduleInstanceCreated",
                        MapUtil.mapOf(
                                "moduleId", getModuleId(), 
                                "moduleInstanceId", instanceId,
                                "moduleInstanceType", instanceType == null ? "none" : instanceType,
                                "setting", new ArrayList<>(managedMc.getSettings().values())));
            } catch (ServiceNotFoundException ex) {
                LOGGER.warn("Failed to send an module instance created event.", ex);
            }

            return moduleInstance;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}': ${error}", MapUtil.mapOf("moduleId", getModuleId(), "instanceId", instanceId, "error", ex.getLocalizedMessage()), ex);
        }
    }
 
    /**
     * @see InstantiableModule
     */
    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
    }
    
    /**
     * @see InstantiableModule
     */
    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
    }
    
    /**
     * @return the instance constructor with two string parameters (instanceId, instanceType) or null.
     */
    private Constructor getConstructorWithInstanceType() {
        
        // Declared constructors include non-public ones, and the first match in the order returned
        // wins. Calling a non-public constructor, or one whose first parameter is a Module subtype
        // this module does not implement, fails in newInstance and is wrapped as
        // ModuleInstanceCreateException.
        Constructor[] constructors = instanceClass.getDeclaredConstructors();
        
        for (Constructor constructor : constructors) {
            Class[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length == 4
                    && de.solnotor.bpc.api.Module.class.isAssignableFrom(parameterTypes[0])
                    && ModuleConfiguration.class.isAssignableFrom(parameterTypes[1])
                    && parameterTypes[2].equals(String.class) 
                    && parameterTypes[3].equals(String.class)) {
                return constructor;
            }
        }
                
        return null;
    }

    /**
     * @return the instance constructor with one string parameter (instanceId) or null.
     */
    private Constructor getConstructorWithoutInstanceType() {
        
        // Same search as above, but for the three-parameter form. It is used only when no
        // four-parameter constructor exists.
        Constructor[] constructors = instanceClass.getDeclaredConstructors();
                
        for (Constructor constructor : constructors) {
            Class[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length == 3
                    && de.solnotor.bpc.api.Module.class.isAssignableFrom(parameterTypes[0])
                    && ModuleConfiguration.class.isAssignableFrom(parameterTypes[1])
                    && parameterTypes[2].equals(String.class)) {
                return constructor;
            }
        }
        
        return null;
    }

    /**
     * @see InstantiableModule
     */
    @Override
    public void deleteModuleInstance(String instanceId) {
        LOGGER.info("{}: deleteModuleInstance instanceId:{}", getClass().getSimpleName(), instanceId);
        try {
            // The counter is adjusted before removal while the instance can still be read. For an
            // unknown ID, the get returns null and isLicenseRelevant throws. The catch below then
            // logs it, so nothing is removed and the manager is not called.
            if (isLicenseRelevant(instances.get(instanceId))) {
                this.licenseRelevantInstanceCounter--;
            }
            
            // The instance is removed from the map before the manager deletes its stored
            // configuration. The ID is used as passed, without lower-casing.
            ModuleInstance removedModuleInstance = instances.remove(instanceId);
            getModuleManager().deleteModuleInstance(getModuleId(), instanceId);
            
            try {
                // The event carries the removed instance itself alongside its ID and type. A
                // missing event manager is only logged.
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/Configuration/moduleDeleted",
                        MapUtil.mapOf("moduleId", getModuleId(), 
                                "moduleInstanceId", instanceId, 
                                "moduleInstanceType", removedModuleInstance.getInstanceType(),
                                "moduleInstance", removedModuleInstance));
            } catch (ServiceNotFoundException ex) {
                LOGGER.warn("Failed to send an module instance deleted event.", ex);
            }
        } catch (Exception ex) {
            // Every failure is logged and swallowed, so callers never see an exception from this
            // method.
            LOGGER.error("Failed to delete the module instance: " + instanceId, ex);
        }
    }

    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event is only logged. The module configuration registered in setConfiguration is the
        // source that delivers these events.
        LOGGER.info("Got a property change event: {}", evt);
        
        if (evt.getSource() instanceof ModuleConfiguration) {
        }
    }

    @Override
    public String toString() {
        return getModuleId();
    }

    /**
     * Returns the manager.
     * @return ModuleManager
     */
    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    /**
     * Eine Klasse, die von ModuleInstance erbt.
     * Die Klasse muss einen Konstruktor mit den Parametern
     * (Module, ModuleConfiguration, String instanceId) oder
     * (Module, ModuleConfiguration, String instanceId, String instanceType) haben.
     * @return the class for module instances
     */
    public abstract Class<? extends ModuleInstance> getModuleInstanceClass();


    /**
     * Wrapper-Methode um das Json-Env-Replacement bei den Json-Datei-Loadern nutzen zu koennen.
     * 
     * @param fileName the file name
     * @return a map
     */
    public Map<String, Object> loadJsonFileAsMap(String fileName) {
        // Passes this module's bundle with the file name, so the bundle must already be set.
        return JsonDefaultsUtil.loadJsonFileAsMap(getModuleBundle(), fileName);
    }
    
    /**
     * Wrapper-Methode um das Json-Env-Replacement bei den Json-Datei-Loadern nutzen zu koennen.
     * 
     * @param fileName the file name
     * @return a list
     */
    public List<Object> loadJsonFileAsList(String fileName) {
        return JsonDefaultsUtil.loadJsonFileAsList(getModuleBundle(), fileName);
    }

    /**
     * Wrapper-Methode um das Json-Env-Replacement bei den Json-Datei-Loadern nutzen zu koennen.
     * 
     * @param jsonString the json string
     * @return a map
     */
    public Map<String, Object> parseJsonStringAsMap(String jsonString) {
        // Unlike the file loaders, this does not use the module bundle, so it works before
        // setModuleBundle.
        return JsonDefaultsUtil.parseJsonStringAsMap(jsonString);
    }

    /**
     * Wrapper-Methode um das Json-Env-Replacement bei den Json-Datei-Loadern nutzen zu koennen.
     * 
     * @param fileName the file name
     * @return a json string
     */
    public String loadJsonFileAsString(String fileName) {
        return JsonDefaultsUtil.loadJsonFileAsString(getModuleBundle(), fileName);
    }

    /**
     * Returns true if that instance is not internal and 
     * therefor relevant for the instance limits/license checks.
     * 
     * @param moduleInstance
     * @return true if used for instance limits/license checks.
     */
    private boolean isLicenseRelevant(ModuleInstance moduleInstance) {
        // Throws a NullPointerException for a null instance, which deleteModuleInstance relies on
        // its catch to absorb.
        return isLicenseRelevant(moduleInstance.getConfiguration());
    }
    
    /**
     * Returns true if that moduleConfiguration is not internal and 
     * therefor relevant for the instance limits/license checks.
     * 
     * @param moduleConfiguration
     * @return true if used for instance limits/license checks.
     */
    private boolean isLicenseRelevant(ModuleConfiguration moduleConfiguration) {
        // The "internalInstance" setting is read with false as fallback, so an instance counts
        // against the license unless that setting is true. For example, a missing setting counts,
        // while true does not.
        return !moduleConfiguration.getSettingValue("internalInstance").asBoolean(false);
    }
}
