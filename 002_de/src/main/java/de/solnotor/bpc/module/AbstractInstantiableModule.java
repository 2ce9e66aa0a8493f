/*
 * Keeps the live instances of one module and rebuilds them whenever a new module configuration is
 * set. setConfiguration destroys every current instance, reads the persisted instance
 * configurations from the module manager and recreates each one. Every creation path ends in the
 * private createModuleInstance, which checks the id and the license limit, merges defaults, calls
 * a matching constructor of the subclass's instance class by reflection, registers the result and
 * fires an event. The instances map and the license counter are shared state that must change
 * together. setModuleBundle has to run before instances are created or events are fired, because
 * it builds the service trackers those steps use.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.es.ModuleConfigurationImpl;
import de.solnotor.bpc.core.es.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.core.es.ModuleManagerImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.rest.RestStatus;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;

/**
 * Abstract base for modules that own several instances; subclasses supply the id, name, default
 * configurations and the instance class whose constructors are looked up by reflection.
 */
public abstract class AbstractInstantiableModule implements InstantiableModule, PropertyChangeListener {

    private final static Logger LOG = Logger.getLogger(AbstractInstantiableModule.class.getName());

    /**
     * Current module-level configuration; this object is registered as its property change
     * listener, replaced by setConfiguration and set to null by destroy.
     */
    private ModuleConfiguration moduleConfiguration;
    /**
     * Live instances keyed by the id the instance itself reports from getModuleId() at
     * registration; getModuleInstance lowercases its lookup key, while getInstanceConfiguration
     * and deleteModuleInstance use the id as given.
     */
    private Map<String, ModuleInstance> instances;
    /**
     * Number of registered instances whose configuration does not set internalInstance to true; it
     * is compared against the license limit, reset with the map in setConfiguration, raised on
     * create and lowered on delete.
     */
    private int licenseRelevantInstanceCounter;
    private ModuleManager moduleManager;

    /**
     * Resolved once in the constructor; getConstructorWithInstanceType and
     * getConstructorWithoutInstanceType search its declared constructors.
     */
    private Class<? extends ModuleInstance> instanceClass;

    private Bundle moduleBundle;

    /**
     * Lazily filled from getDefaultConfiguration so the subclass default is computed at most once;
     * callers get a newly built configuration holding its settings.
     */
    private ModuleConfiguration _cachedDefaultModuleConfiguration;
    /**
     * Per-instance-type cache of default instance configurations, with a null type stored under
     * the key "none".
     */
    private Map<String, ModuleConfiguration> _cachedDefaultInstanceConfigurations = new HashMap<>();

    //service trackers
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    /**
     * Both trackers stay null until setModuleBundle runs, so the license check and event firing
     * depend on the bundle being set first.
     */
    private BpcServicesTracker<EventManager> eventManagerTracker;

    /**
     * getModuleInstanceClass is abstract and runs here, before the subclass's own field
     * initializers, so an implementation must not rely on subclass fields.
     */
    public AbstractInstantiableModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;

        this.instanceClass = getModuleInstanceClass();

        instances = new HashMap<>();
        licenseRelevantInstanceCounter = 0;
    }
    
    /**
     * Shuts down in order: destroy every instance, detach from and destroy the module
     * configuration, stop the trackers, then drop the module manager; the instances map itself is
     * left filled.
     */
    @Override
    public void destroy() {
        LOG.info(getClass().getSimpleName() + ": destroy");
        
        // Each destroy has its own try, so an exception from one instance does not end the loop
        // for the rest.
        if(instances != null && !instances.isEmpty()) {
            for(ModuleInstance moduleInstance: instances.values()) {
                try {
                    moduleInstance.destroy(); 
                } catch(Throwable t) {
                    LOG.log(Level.SEVERE, getClass().getSimpleName() + ": Cannot destroy the module instances.", t);
                }
            }
        }

        // Read into a local once so the listener removal and destroy act on the same object.
        ModuleConfiguration currentModuleConfiguration = moduleConfiguration;
        if(currentModuleConfiguration != null) {
            currentModuleConfiguration.removePropertyChangeListener(this);
            // Only ModuleConfigurationImpl offers a destroy to call; other implementations are
            // just detached.
            if(currentModuleConfiguration instanceof ModuleConfigurationImpl)
                ((ModuleConfigurationImpl) currentModuleConfiguration).destroy();
        }
        moduleConfiguration = null;

        BpcServicesTracker.stopAll(this);
        
        moduleManager = null;
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }
    
    /**
     * Any trackers from an earlier bundle are stopped before new ones are built from this bundle's
     * context for the license service and the event manager.
     */
    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;

        BpcServicesTracker.stopAll(this);
        licenseServiceTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), LicenseService.class);
        eventManagerTracker = new BpcServicesTracker<>(getModuleBundle().getBundleContext(), EventManager.class);
    }


    /**
     * Lowercased module id followed by the current epoch milliseconds; for module id "Mail" at
     * 1700000000000 ms this gives "mail1700000000000", which passes isValidModuleInstanceId only
     * if the lowercased module id uses just a-z, 0-9, '-' and '_'.
     */
    protected String getNextInstanceId() {
        return getModuleId().toLowerCase() + new Date().getTime();
    }


    /**
     * True only when a subclass overrides getSupportedInstanceTypes with a non-empty array; the
     * inherited null and an empty array both give false.
     */
    @Override
    public boolean usesInstanceTypes() {
        String[] supportedInstanceTypes = getSupportedInstanceTypes();
        return supportedInstanceTypes != null && supportedInstanceTypes.length > 0;
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        return null;
    }


    /**
     * Looks up the raw id without lowercasing and returns null when no instance is registered
     * under it.
     */
    @Override
    public ModuleConfiguration getInstanceConfiguration(String moduleInstanceId) {
        de.solnotor.bpc.api.Module instance = instances.get(moduleInstanceId);
        ModuleConfiguration mc = null;
        if (instance != null)
            mc = instance.getConfiguration();
        return mc;
    }

    /**
     * The first call fills the cache from getDefaultConfiguration; each call then builds a new
     * configuration under the module id from the cached settings.
     */
    public ModuleConfiguration getCachedDefaultConfiguration() {
        LOG.fine(getClass().getSimpleName() + " (" + getModuleId() + "): getCachedDefaultConfiguration");

        if(_cachedDefaultModuleConfiguration == null)
            _cachedDefaultModuleConfiguration = getDefaultConfiguration();

        return new ModuleConfigurationBuilder(getModuleId())
                .addSettings(_cachedDefaultModuleConfiguration.getSettings().values())
                .getModuleConfiguration();

    }
    
    /**
     * Returns the default module configuration for new modules.
     * 
     * @return Default module configuration.
     */
    @Override
    public abstract ModuleConfiguration getDefaultConfiguration();


    @Override
    public abstract String getModuleId();

    @Override
    public abstract String getModuleName();


    /**
     * A null argument fails at addPropertyChangeListener after the old listener is already
     * removed. After the swap, all instances are destroyed, the map and counter are cleared, and
     * each persisted instance configuration is recreated with calledFromModuleInitialization set
     * to true.
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): setConfiguration moduleConfiguration=" + moduleConfiguration);
        ModuleConfiguration oldModuleConfiguration = this.moduleConfiguration;
        if(oldModuleConfiguration != null)
            oldModuleConfiguration.removePropertyChangeListener(this);
        
        moduleConfiguration.addPropertyChangeListener(this);
        this.moduleConfiguration = moduleConfiguration;

        //destroy old instances and create new ones with the new configuration
        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Destroying existing module instances");
        // Each destroy has its own try, so one failing instance does not stop the others from
        // being destroyed.
        for(ModuleInstance moduleInstance: instances.values()) {
            try {
                LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Destroying the existing module instance: " + moduleInstance);
                moduleInstance.destroy();
            } catch(Throwable t) {
                LOG.log(Level.SEVERE, getClass().getSimpleName() + " (" + getModuleId() + "): Could not destroy the existing module instance: " + moduleInstance);
            }
        }

        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Clearing the module instances container");
        // The map and the license counter are cleared together so the count matches only the
        // instances recreated below.
        instances.clear();
        licenseRelevantInstanceCounter = 0;

        //add new module instances
        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Creating the module instances");
        try {
            // Reading the persisted instance configurations can throw ElasticsearchException; the
            // outer catch handles it and no instances are recreated.
            Map<String, ModuleConfiguration> instanceMap = moduleManager.getModuleInstanceConfiguration(this);

            for(Map.Entry<String, ModuleConfiguration> instanceEntry: instanceMap.entrySet()) {
                try {
                    String instanceId = instanceEntry.getKey();
                    ModuleConfiguration instanceModuleConfiguration = instanceEntry.getValue();
                    // Only ModuleConfigurationImpl carries an instance type; any other
                    // configuration is recreated as type "none".
                    String instanceType;
                    if(instanceModuleConfiguration instanceof ModuleConfigurationImpl)
                        instanceType = ((ModuleConfigurationImpl) instanceModuleConfiguration).getInstanceType();
                    else
                        instanceType = "none";
                    
                    // A failure for one instance is logged by the catches below and the loop moves
                    // on to the next entry.
                    createModuleInstance(instanceId, instanceType, instanceModuleConfiguration, true);
                } catch(ModuleInstanceCreateException e) {
                    LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't create module instance. General error.", e);
                } catch(LicenseException e) {
                    LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't create module instance. License error.", e);
                } catch(SettingException e) {
                    LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't create module instance. Setting error.", e);
                }
            }

        } catch(ElasticsearchException ex) {
            // NOT_FOUND is treated as a missing index and logged as a warning; every other status
            // is logged as severe.
            if(ex.status() == RestStatus.NOT_FOUND)
                LOG.warning(getClass().getSimpleName() + " (" + getModuleId() + "): Failed to read the module instance settings. The '" + ex.getIndex() + "' index is missing. Should happen only on first start or when someone deleted that index!");
            else
                LOG.log(Level.SEVERE, "Unhandled exception in AbstractInstantiableModule.setConfiguration(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);

        } catch (SettingException | ServiceNotFoundException | ElasticsearchRelatedException ex) {
            LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't re-create the module instances.", ex);
        }
    }

   @Override
    public ModuleConfiguration getConfiguration() {
        return moduleConfiguration;
    }


    @Override
    public abstract ModuleConfiguration getDefaultInstanceConfiguration();

    /**
     * The default ignores the type and returns the single default instance configuration;
     * subclasses with instance types override it.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        return getDefaultInstanceConfiguration();
    }

    /**
     * Normalises a null type to "none" so it shares one cache entry, computes the default for a
     * type once, and returns a new configuration built from the cached settings with the module id
     * and that type.
     */
    public ModuleConfiguration getCachedDefaultInstanceConfiguration(String instanceType) {
        LOG.fine(getClass().getSimpleName() + " (" + getModuleId() + "): getCachedDefaultInstanceConfiguration instanceType=" + instanceType);

        if(instanceType == null)
            instanceType = "none";

        ModuleConfiguration cachedModuleConfiguration = _cachedDefaultInstanceConfigurations.get(instanceType);
        if(cachedModuleConfiguration == null) {
            cachedModuleConfiguration = getDefaultInstanceConfiguration(instanceType);
            _cachedDefaultInstanceConfigurations.put(instanceType, cachedModuleConfiguration);
        }

        return new ModuleConfigurationBuilder(getModuleId(), null, instanceType)
            .addSettings(cachedModuleConfiguration.getSettings().values())
            .getModuleConfiguration();

    }


    /**
     * Returns a copy of the map, so callers cannot add or remove entries here, though the instance
     * objects are the same.
     */
    @Override
    public Map<String, ModuleInstance> getModuleInstances() {
        return new HashMap<> ( instances);
    }

    /**
     * The id is lowercased before lookup, so a null id throws NullPointerException rather than
     * returning null.
     */
    @Override
    public ModuleInstance getModuleInstance(String moduleInstanceId) {
        return instances.get(moduleInstanceId.toLowerCase());
    }

    @Override
    public @NotNull ModuleInstance getModuleInstanceById(String moduleInstanceId) throws ModuleInstanceNotFoundException {
        ModuleInstance moduleInstance = getModuleInstance(moduleInstanceId);
        if(moduleInstance == null)
            throw new ModuleInstanceNotFoundException(getModuleId(), moduleInstanceId);
        return moduleInstance;
    }

    /**
     * The id is tried first; a name is accepted only when exactly one instance carries it, so zero
     * or several matches both throw.
     */
    @Override
    public @NotNull ModuleInstance getModuleInstanceByIdOrName(String moduleInstanceIdOrName) throws ModuleInstanceNotFoundException {
        LOG.fine("getModuleInstanceByIdOrName moduleInstanceIdOrName:" + moduleInstanceIdOrName);

        //check by id
        ModuleInstance moduleInstance = getModuleInstance(moduleInstanceIdOrName);
        if(moduleInstance != null)
            return moduleInstance;

        //check by name
        List<ModuleInstance> moduleInstances = getModuleInstancesByName(moduleInstanceIdOrName);
        if(moduleInstances.size() == 1)
            return moduleInstances.get(0);

        //nothing found
        throw new ModuleInstanceNotFoundException(getModuleId(), moduleInstanceIdOrName);
    }

    /**
     * Matches the "module_name" setting exactly and case-sensitively, and returns an empty list
     * for a null or empty name; the setting value is cast to String.
     */
    @Override
    public @NotNull List<ModuleInstance> getModuleInstancesByName(String instanceName) {
        LOG.fine("getModuleInstancesByName moduleName:" + instanceName);
        List<ModuleInstance> result = new ArrayList<>();
        if(!StringUtil.isNullOrEmpty(instanceName)) {
            for(ModuleInstance moduleInstance : instances.values()) {
                Setting moduleNameSetting = moduleInstance.getConfiguration().getSetting("module_name");
                if(moduleNameSetting != null) {
                    String moduleNameSettingValue = (String) moduleNameSetting.getValue();
                    if(!StringUtil.isNullOrEmpty(moduleNameSettingValue) && instanceName.equals(moduleNameSettingValue)) {
                        result.add(moduleInstance);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Types are compared ignoring case, and a null or empty type yields an empty list.
     */
    @Override
    public @NotNull List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType) {
        LOG.fine("getModuleInstancesByInstanceType instanceType:" + instanceType);
        List<ModuleInstance> result = new ArrayList<>();
        if(!StringUtil.isNullOrEmpty(instanceType)) {
            for(ModuleInstance moduleInstance : instances.values()) {
                if (instanceType.equalsIgnoreCase(moduleInstance.getInstanceType()))
                    result.add(moduleInstance);
            }
        }
        return result;
    }

    /**
     * A null session yields an empty list; otherwise the session decides each instance through
     * hasUseModuleInstanceRight.
     */
    @Override
    public @NotNull List<ModuleInstance> getUseableModuleInstances(UserSession userSession) {
        LOG.fine("getUseableModuleInstances userSession:" + userSession);
        List<ModuleInstance> result = new ArrayList<>();
        if(userSession != null) {
            for(ModuleInstance moduleInstance : instances.values()) {
                if(userSession.hasUseModuleInstanceRight(moduleInstance))
                    result.add(moduleInstance);
            }
        }
        return result;
    }

    /**
     * Public overloads fill in a generated id or the uncached
     * getDefaultInstanceConfiguration(instanceType) and pass false for
     * calledFromModuleInitialization.
     */
    @Override
    public ModuleInstance createModuleInstance(String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(getNextInstanceId(), instanceType, getDefaultInstanceConfiguration(instanceType), false);
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(instanceId, instanceType, getDefaultInstanceConfiguration(instanceType), false);
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(getNextInstanceId(), instanceType, moduleConfiguration, false);
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(instanceId, instanceType, moduleConfiguration, false);
    }


    /**
     * The pattern requires at least one character, so "" fails; "abc-1_x" matches and "Abc" fails
     * on the capital letter.
     */
    public static boolean isValidModuleInstanceId(String instanceId) {
        if(instanceId == null)
            return false;
        Pattern p = Pattern.compile("[a-z0-9_\\-]+");
        Matcher m = p.matcher(instanceId);
        return m.matches();
    }

    /**
     * Steps are: validate the id, check the license limit, merge the configuration with the
     * defaults, construct by reflection, let the module manager manage persistence, register,
     * count and fire the created event. calledFromModuleInitialization is only logged.
     */
    @SuppressWarnings("unchecked")
    private ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration, boolean calledFromModuleInitialization) throws ModuleInstanceCreateException, LicenseException, SettingException {
        LOG.finest(getClass().getSimpleName() + ": createModuleInstance instanceId:" + instanceId + ", instanceType=" + instanceType + ", moduleConfiguration:" + moduleConfiguration + ", calledFromModuleInitialization=" + calledFromModuleInitialization);
        if(!isValidModuleInstanceId(instanceId)) {
            throw new ModuleInstanceCreateException(CoreErrorCode.MODULE_INSTANCE_CREATE_FAILED, "Failed to create the instance '${instanceId}' of module '${moduleId}'. The instance ID must be lower case and contain only a-z, 0-9 and the characters '-' and '_'.", MapUtil.<String, Object>mapOf("moduleId", getModuleId(), "instanceId", instanceId));
        }
        
        instanceId = instanceId.toLowerCase();
        
        //license check
        if(!ModuleManagerImpl.isCantLiveWithoutModule(this)) {
            try {
                // A null limit means the license has no instance-limit entry for this module, and
                // creation goes ahead unchecked.
                final Integer currentLimit = licenseServiceTracker.getService().getInstanceLimit(this);
                if(currentLimit != null) {
                    // instances marked as internal don't count against the limit
                    if (!isLicenseRelevant(moduleConfiguration)) {
                        LOG.finest("Skip license limit check for this instance. It's free of charge");
                    } else {
                        // With limit 3 and counter 3 this throws; with counter 2 it passes and the
                        // counter becomes 3 after registration. The log shows instances.size(),
                        // which also includes internal instances.
                        if(licenseRelevantInstanceCounter >= currentLimit) {
                            LOG.warning("Module instance limit reached. Limit: " + currentLimit + " InstanceCount: " + instances.size());
                            throw new LicenseException(CoreErrorCode.LICENSE_MODULE_INSTANCE_LIMIT_REACHED, "Failed to create module instance. Module instance limit reached. Limit for module '${moduleId}' = ${limit}", MapUtil.<String, Object> mapOf("moduleId", getModuleId(), "limit", currentLimit));
                        } else
                            LOG.finest("Module instance limit NOT reached. Limit: " + currentLimit + " InstanceCount: " + instances.size());
                    }
                } else
                    LOG.fine("didn't find MODULE_INSTANCE_LIMIT entry for " + getModuleId());
            } catch(LicenseException ex) {
                // Rethrown as is so the limit-reached error is not rewrapped by the generic catch
                // below as LICENSE_CHECK_FAILED.
                throw ex;
                
            } catch(Exception ex) {
                // Any other failure in the check, such as a missing license service or a null
                // tracker, becomes a LICENSE_CHECK_FAILED LicenseException.
                throw new LicenseException(CoreErrorCode.LICENSE_CHECK_FAILED, "Failed to check license: ${error}", MapUtil.<String, Object> mapOf("error", ex.getLocalizedMessage()), ex);
            }
        }

        try {
            //create the instance configuration
            ModuleConfiguration defaultInstanceConfig = ModuleManagerImpl.getDefaultModuleInstanceConfiguration(this, instanceType);
            // The caller's configuration is merged with the module manager's default instance
            // configuration for this type; the defaults are also handed to the new
            // ModuleConfigurationImpl below.
            ModuleConfiguration mergedMc = ModuleManagerImpl.mergeModuleConfigurations(moduleConfiguration, defaultInstanceConfig);

            //create new module instance configuration
            //always provide default settings (vs. managed settings)
            ModuleConfiguration moduleInstanceConfiguration = new ModuleConfigurationImpl(getModuleId(), instanceId, instanceType, mergedMc.getSettings(), (ModuleConfigurationPersistenceCallback) moduleManager, defaultInstanceConfig);

            //create new module instance
            Constructor moduleConstructor = getConstructorWithInstanceType();
            ModuleInstance moduleInstance;
            // The four-argument constructor, with the instance type, is preferred; the
            // three-argument one is the fallback, and if neither exists a RuntimeException is
            // thrown.
            if (moduleConstructor != null)
                moduleInstance = (ModuleInstance) moduleConstructor.newInstance(this, moduleInstanceConfiguration, instanceId, instanceType);
            else {
                moduleConstructor = getConstructorWithoutInstanceType();
                if (moduleConstructor == null)
                    throw new RuntimeException("The instance class implementation (" +  instanceClass.getName() + ") does not have the required constructor.");
                moduleInstance = (ModuleInstance) moduleConstructor.newInstance(this, moduleInstanceConfiguration, instanceId);
            }


            // The module manager returns the configuration the instance keeps, and the created
            // event reports that configuration's settings.
            ModuleConfiguration managedMc = moduleManager.manageConfigurationPersistence(moduleInstance, moduleInstance.getConfiguration());
            moduleInstance.setConfiguration(managedMc);

            //add the newly created instance to the module instance list
            instances.put(moduleInstance.getModuleId(), moduleInstance);

            //add to the counter
            if(isLicenseRelevant(moduleInstance))
                licenseRelevantInstanceCounter++;

            //fire instance created event
            try {
                // A null instance type is reported as "none"; if no event manager is found, the
                // failure is only logged and the instance is still returned.
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/Configuration/moduleInstanceCreated",
                    DictionaryUtil.<String, Object>dictionaryOf("moduleId", getModuleId(), "moduleInstanceId", instanceId, "moduleInstanceType", instanceType == null ? "none" : instanceType, "setting", new ArrayList<>(managedMc.getSettings().values())));
            }
            catch (ServiceNotFoundException ex) {
                LOG.log(Level.WARNING, "Failed to send an module instance created event.", ex);
            }

            return moduleInstance;
        }
        catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // Reflection failures are wrapped with the instance and module ids; an
            // InvocationTargetException carries the exception thrown by the instance constructor.
            throw new ModuleInstanceCreateException(CoreErrorCode.MODULE_INSTANCE_CREATE_FAILED, "Failed to create the instance '${instanceId}' of module '${moduleId}': ${error}", MapUtil.<String, Object>mapOf("moduleId", getModuleId(), "instanceId", instanceId, "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * This method will be called when a module instance was created.
     * When overwriting the method, don't forget to call <code>super.moduleInstanceCreated()</code>.
     *
     * @param moduleInstance The new module instance.
     */
    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
        
    }

    /**
     * This method will be called when a module instance was updated.
     * When overwriting the method, don't forget to call <code>super.moduleInstanceUpdated()</code>.
     *
     * @param moduleInstance The updated module instance.
     */
    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        
    }
    
    /**
     * Returns the first declared constructor whose parameters are a Module or subtype, a
     * ModuleConfiguration or subtype, then exactly String and String. Declared constructors
     * include non-public ones, and calling an inaccessible one ends in an IllegalAccessException.
     */
    private Constructor getConstructorWithInstanceType() {
        Constructor[] constructors = instanceClass.getDeclaredConstructors();
        for(Constructor constructor : constructors) {
            final Class[] parameterTypes = constructor.getParameterTypes();
            if(parameterTypes.length != 4)
                continue;
            if(!de.solnotor.bpc.api.Module.class.isAssignableFrom(parameterTypes[0]))
                continue;
            if(!ModuleConfiguration.class.isAssignableFrom(parameterTypes[1]))
                continue;
            if(!parameterTypes[2].equals(String.class))
                continue;
            if(!parameterTypes[3].equals(String.class))
                continue;
            return constructor;
        }
        return null;
    }
    
    /**
     * Same search as above for the three-parameter form without the instance type.
     */
    private Constructor getConstructorWithoutInstanceType() {
        Constructor[] constructors = instanceClass.getDeclaredConstructors();
        for(Constructor constructor : constructors) {
            final Class[] parameterTypes = constructor.getParameterTypes();
            if(parameterTypes.length != 3)
                continue;
            if(!de.solnotor.bpc.api.Module.class.isAssignableFrom(parameterTypes[0]))
                continue;
            if(!ModuleConfiguration.class.isAssignableFrom(parameterTypes[1]))
                continue;
            if(!parameterTypes[2].equals(String.class))
                continue;
            return constructor;
        }
        return null;
    }
    
    /**
     * Lowers the counter, removes the instance under the raw id, has the module manager delete it
     * and fires the deleted event. Every exception is logged and swallowed, so an id that is not
     * registered fails at the relevance check and nothing is removed.
     */
    @Override
    public void deleteModuleInstance(String instanceId) {
        LOG.info(getClass().getSimpleName() + ": deleteModuleInstance instanceId:" + instanceId);
        try {
            //remove instance from the module instance list
            if(isLicenseRelevant(instances.get(instanceId)))
                licenseRelevantInstanceCounter--;

            ModuleInstance removedModuleInstance = instances.remove(instanceId);
            
            // Persistence is deleted after the in-memory removal; if this throws, the instance is
            // already gone from the map and the counter is already lowered.
            getModuleManager().deleteModuleInstance(getModuleId(), instanceId);
            
            //fire instance deleted event
            try {
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/Configuration/moduleDeleted",
                    DictionaryUtil.<String, Object>dictionaryOf("moduleId", getModuleId(), "moduleInstanceId", instanceId, "moduleInstanceType", removedModuleInstance.getInstanceType(), "moduleInstance", removedModuleInstance));
            }
            catch (ServiceNotFoundException ex) {
                LOG.log(Level.WARNING, "Failed to send an module instance deleted event.", ex);
            }
        }
        catch(Exception ex) {
            LOG.log(Level.SEVERE, "Failed to delete the module instance: " + instanceId, ex);
        }
    }
    
    /**
     * This method will be called when a module instance has been deleted.
     * When overwriting the method, don't forget to call <code>super.moduleInstanceDeleted()</code>.
     *
     * @param moduleInstance The deleted module instance.
     */
    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        
    }
    
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        LOG.info("Got a property change event: " + evt);
        if( evt.getSource() instanceof ModuleConfiguration ) {
            
        }
    }
    
    /**
     * The module id serves as the string form, including in log messages.
     */
    @Override
    public String toString() {
        return getModuleId();
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    /**
     * Called from the constructor to fix instanceClass; it must return a class with one of the two
     * constructor shapes searched above.
     */
    public abstract Class<? extends ModuleInstance> getModuleInstanceClass();
    
    /**
     * This method wraps {@link JsonDefaultsUtil#loadJsonFileAsMap(Bundle, String)}
     * to provide a easier access for module developer.
     * 
     * @param fileName The name of the json file.
     * @return Converted json configuration, wrapped into a hash map.
     */
    public Map<String, Object> loadJsonFileAsMap(String fileName) {
        // Uses the bundle set by setModuleBundle, so before that call a null bundle is passed on.
        return JsonDefaultsUtil.loadJsonFileAsMap(getModuleBundle(), fileName);
    }

    /**
     * This method wraps {@link JsonDefaultsUtil#loadJsonFileAsList(Bundle, String)}
     * to provide a easier access for module developer.
     *
     * @param fileName The name of the json file.
     * @return Converted json configuration, wrapped into a list.
     */
    public List<Object> loadJsonFileAsList(String fileName) {
        return JsonDefaultsUtil.loadJsonFileAsList(getModuleBundle(), fileName);
    }

    /**
     * This method wraps {@link JsonDefaultsUtil#parseJsonStringAsMap(java.lang.String)}
     * to provide a easier access for module developer.
     * 
     * @param jsonString JSON string
     * @return Converted json configuration, wrapped into a hash map.
     */
    public Map<String, Object> parseJsonStringAsMap(String jsonString) {
        return JsonDefaultsUtil.parseJsonStringAsMap(jsonString);
    }

    /**
     * This method wraps {@link JsonDefaultsUtil#loadJsonFileAsString(Bundle, String)}
     * to provide a easier access for module developer.
     *
     * @param fileName The name of the json file.
     * @return Converted json configuration, wrapped into a string.
     */
    public String loadJsonFileAsString(String fileName) {
        return JsonDefaultsUtil.loadJsonFileAsString(getModuleBundle(), fileName);
    }

    /**
     * Reads the relevance flag from the instance's own configuration, which after creation is the
     * one returned by the module manager.
     */
    private boolean isLicenseRelevant(ModuleInstance moduleInstance) {
        return isLicenseRelevant(moduleInstance.getConfiguration());
    }

    /**
     * Relevant unless the internalInstance setting is true: a missing or false value counts toward
     * the limit, and true makes the instance free.
     */
    private boolean isLicenseRelevant(ModuleConfiguration moduleConfiguration) {
        return !moduleConfiguration.getSettingValue("internalInstance").asBoolean(false);
    }
}
