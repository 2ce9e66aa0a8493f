package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * <p>
 * Holds the individual module infos and configuration.
 * It gets initiated with settings defined from
 * {@link InstantiableModule#getDefaultInstanceConfiguration(String)}
 * but can be customized in it´s own {@link ModuleConfiguration}
 * object.
 * </p><p>
 * Extend this class to add more functionality to your module instance.
 * </p>
 */
public abstract class AbstractModuleInstance implements ModuleInstance, PropertyChangeListener {

    private final static Logger LOGGER = LogManager.getLogger(AbstractModuleInstance.class);

    private InstantiableModule parentModule;
    private String moduleId;
    private String instanceType;
    private ModuleConfiguration moduleConfiguration;
    private Bundle moduleBundle;

    /**
     * Creates an instance with id and type "none" and the default configuration.
     * Without an explicitly set module bundle the bundle of the parent module is used.
     */
    public AbstractModuleInstance(InstantiableModule pm){
        // Passes no configuration, so the default configuration for instance type "none" is
        // fetched from the parent module during construction.
        this(pm, null, "none", "none");
    }

    public AbstractModuleInstance(InstantiableModule pm, ModuleConfiguration mc){
        // The instance id here is "noinstance", whereas the single-argument constructor uses
        // "none".
        this(pm, mc, "noinstance", "none");
    }

    public AbstractModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId){
        this(pm, mc, instanceId, "none");
    }

    public AbstractModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId, String instanceType) {
        // The parent module and instance type must be set before the configuration, because
        // getDefaultConfiguration reads both. setConfiguration also calls
        // applyUpdatedConfiguration from inside this constructor, so an override of it runs before
        // the subclass's own field initializers.
        this.parentModule=pm;
        this.moduleId = instanceId;
        this.instanceType=instanceType;
        if (mc == null){
            setConfiguration(getDefaultConfiguration());
        } else{
            setConfiguration(mc);
        }

        LOGGER.info("{} ({}): New module instance of type '{}' created", getClass().getSimpleName(), this.moduleId, instanceType);
    }

    @Override
    public void destroy() {
        LOGGER.info("{}: destroy", getClass().getSimpleName());
        // The null check lets destroy run twice. Afterwards parentModule is null, so methods that
        // delegate to it, such as getModuleName, getModuleManager or deleteInstance, throw a
        // NullPointerException.
        ModuleConfiguration currentModuleConfiguration = this.moduleConfiguration;
        if (currentModuleConfiguration != null) {
            currentModuleConfiguration.removePropertyChangeListener(this);
            currentModuleConfiguration.destroy();
        }
        this.moduleConfiguration=null;
        this.parentModule=null;
    }

    @Override
    public Bundle getModuleBundle() {
        // An explicitly set bundle takes precedence. Setting it back to null restores the parent
        // module's bundle.
        if (moduleBundle == null){
            return parentModule.getModuleBundle();
        }else{
            return moduleBundle;
        }
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // An AbstractInstantiableModule is asked for its cached default. Any other parent module
        // builds the default on every call.
        if (parentModule instanceof AbstractInstantiableModule) {
            return ((AbstractInstantiableModule) parentModule).getCachedDefaultInstanceConfiguration(instanceType);
        } else{
            return parentModule.getDefaultInstanceConfiguration(instanceType);
        }
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String getModuleName() {
        return parentModule.getModuleName();
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        LOGGER.info("{} ({}): setConfiguration moduleConfiguration=...", getClass().getSimpleName(), getModuleId());
        // A null argument fails here, before any state changes. The old listener is removed before
        // the new one is added, so passing the same configuration again does not stack a second
        // registration.
        moduleConfiguration.setOwnerModule(this);
        ModuleConfiguration oldModuleConfiguration = this.moduleConfiguration;
        if (oldModuleConfiguration != null) {
            oldModuleConfiguration.removePropertyChangeListener(this);
        }
        moduleConfiguration.addPropertyChangeListener(this);

        // The field is assigned before applyUpdatedConfiguration, so overrides see the new
        // configuration through getConfiguration.
        this.moduleConfiguration = moduleConfiguration;

        applyUpdatedConfiguration();
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return moduleConfiguration;
    }

    @Override
    public String toString() {
        return moduleId;
    }

    @Override
    public InstantiableModule getParentModule() {
        return parentModule;
    }

    @Override
    public ModuleManager getModuleManager() {
        return this.parentModule.getModuleManager();
    }

    /**
     * Forwards to the parent module to delete this instance.
     */
    @Override
    public void deleteInstance() {
        LOGGER.info("{} ({}): deleteInstance", getClass().getSimpleName(), getModuleId());
        parentModule.deleteModuleInstance(getModuleId());
    }

    /**
     * Called when a property change event is fired; reapplies the configuration
     * if the event comes from a {@link ModuleConfiguration}.
     *
     * @param evt - the event send
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        LOGGER.info("{} ({}): Got a property change event: {}", getClass().getSimpleName(), getModuleId(), evt);
        // Events from any other source are only logged.
        if (evt.getSource() instanceof ModuleConfiguration) {
            applyUpdatedConfiguration();
        }
    }

    /**
     * Called when the configuration changed and is applied as the new one.
     * Implement this method/overwrite it to do runtime module loading of some parameters for example.
     */
    protected void applyUpdatedConfiguration() {
        // The base version only logs. It runs on every setConfiguration, including the one in the
        // constructor, and on each property change of the current configuration.
        LOGGER.info("{} ({}): applyUpdatedConfiguration", getClass().getSimpleName(), getModuleId());
    }

    /**
     * Loads a JSON file from this packages resources folder and returns it´s content
     * as string.
     *
     * @param fileName - the path to the json file resource, e.g. "someFolderInResources/subfolder/someFile.json"
     * @return the file content as string
     */
    public String loadJsonFileAsString(String fileName) {
        // Goes through getModuleBundle, so an explicitly set bundle is searched instead of the
        // parent module's bundle.
        return JsonDefaultsUtil.loadJsonFileAsString(getModuleBundle(), fileName);
    }
}
