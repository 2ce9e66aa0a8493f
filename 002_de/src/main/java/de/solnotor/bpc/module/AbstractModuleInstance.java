package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.es.ModuleConfigurationImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

/**
 * Represents a single instance of an instantiable module.
 */
public  abstract class AbstractModuleInstance implements ModuleInstance, PropertyChangeListener {

    /**
     * Constructors and setConfiguration log each instance's creation and configuration changes at
     * INFO level.
     */
    private static final Logger LOG = Logger.getLogger(AbstractModuleInstance.class.getName());

    private InstantiableModule parentModule;
    private String moduleId;
    private String instanceType;
    private ModuleConfiguration moduleConfiguration;
    private Bundle moduleBundle;

    /**
     * Create a new instance only with the parent module.
     *
     * @param module the parent module
     */
    public AbstractModuleInstance(InstantiableModule module) {
        // Without an id or type the instance id and instance type are both "none", and the default
        // configuration for type "none" is used.
        this(module, null, "none", "none");
    }

    /**
     * Create a new instance with the parent module and module configuration.
     *
     * @param module the parent module
     * @param configuration module configuration of the instance that should be set
     */
    public AbstractModuleInstance(InstantiableModule module, ModuleConfiguration configuration) {
        // The instance id becomes "noinstance"; a null configuration still falls back to the
        // default of type "none".
        this(module, configuration, "noinstance", "none");
    }

    /**
     * Create a new instance with the parent module, a module configuration and an instanceId.
     *
     * @param module the parent instantiable module
     * @param configuration module configuration of the instance that should be set
     * @param instanceId the id of the instance
     */
    public AbstractModuleInstance(InstantiableModule module, ModuleConfiguration configuration, String instanceId) {
        this(module, configuration, instanceId, "none");
    }

    /**
     * Create a new instance with the parent module, a module configuration, an instanceId and the instance type.
     *
     * @param module the parent instantiable module
     * @param configuration module configuration of the instance that should be set
     * @param instanceId the id of the instance
     * @param instanceType the type of this instance
     */
    public AbstractModuleInstance(InstantiableModule module,  ModuleConfiguration configuration, String instanceId, String instanceType) {

        // The parent module and instance type must be set before the configuration step below,
        // because getDefaultConfiguration reads both.
        this.parentModule = module; // set the parent module
        this.moduleId = instanceId;
        this.instanceType = instanceType;

        // set the configuration
        if (configuration == null){
            // set default configuration if no configuration is provided
            setConfiguration(getDefaultConfiguration());
        }
        else {
            setConfiguration(configuration);
        }

        LOG.info(getClass().getSimpleName() +" ("+moduleId+"): New module instance of type '"+instanceType+"' created");

    }

    @Override
    public void destroy(){
        LOG.info(getClass().getSimpleName() +": destroy");

        // The listener is removed before the configuration is destroyed, so the teardown cannot
        // trigger applyUpdatedConfiguration.
        ModuleConfiguration currentModuleConfiguration = this.moduleConfiguration;
        if (currentModuleConfiguration != null)
        {
            currentModuleConfiguration.removePropertyChangeListener(this);
            if (currentModuleConfiguration instanceof ModuleConfigurationImpl) {
                ((ModuleConfigurationImpl) currentModuleConfiguration).destroy();
            }
        }

        // After destroy the parent module is null, so methods that delegate to it cannot be used
        // any more.
        moduleConfiguration = null;
        parentModule = null;

    }

    @Override
    public Bundle getModuleBundle() {
        // Without an explicitly set bundle the instance uses its parent module's bundle, for
        // example to load its JSON resources.
        if (this.moduleBundle == null) {
            return this.parentModule.getModuleBundle();
        }

        return this.moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }


    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // The cached default is used where the parent offers one; other parents build the default
        // on every call.
        if (this.parentModule instanceof AbstractInstantiableModule) {
            return ((AbstractInstantiableModule) this.parentModule).getCachedDefaultInstanceConfiguration(this.instanceType);
        }

        return this.parentModule.getDefaultInstanceConfiguration(this.instanceType);
    }

    @Override
    public String getModuleId() {
        return this.moduleId;
    }

    @Override
    public String getModuleName() {
        return this.parentModule.getModuleName();
    }

    @Override
    public String getInstanceType() {
        return this.instanceType;
    }


    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        LOG.info(getClass().getSimpleName() +" ("+getModuleId()+"): setConfiguration");
        // The configuration must not be null. It is tied to this instance before the listener
        // moves, so events from it already see this owner.
        moduleConfiguration.setOwnerModule(this);

        ModuleConfiguration oldModuleConfiguration = this.moduleConfiguration;
        // Detaching from the old configuration means its later changes no longer reach this
        // instance.
        if(oldModuleConfiguration!=null){
            oldModuleConfiguration.removePropertyChangeListener(this);
        }
        moduleConfiguration.addPropertyChangeListener(this);

        this.moduleConfiguration = moduleConfiguration;
        // Runs once for the new configuration; later edits arrive through propertyChange.
        applyUpdatedConfiguration();
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return moduleConfiguration;
    }

    @Override
    public String toString(){
        return this.moduleId;
    }

    @Override
    public InstantiableModule getParentModule() {
        return this.parentModule;
    }

    @Override
    public ModuleManager getModuleManager() {
        return parentModule.getModuleManager();
    }

    @Override
    public void deleteInstance() {
        LOG.info(getClass().getSimpleName() +" ("+getModuleId()+"): deleteInstance");
        parentModule.deleteModuleInstance(getModuleId());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        LOG.info(getClass().getSimpleName() +" ("+getModuleId()+"): Got a property change event: " + evt);
        // Events from sources other than a ModuleConfiguration are logged but do not reapply the
        // configuration.
        if(evt.getSource() instanceof ModuleConfiguration){
            applyUpdatedConfiguration();
        }
    }

    /**
     * Override this method do react on configuration changes in an appropriate way for the implementation.
     */
    protected void applyUpdatedConfiguration() {
        LOG.info(getClass().getSimpleName() +" ("+getModuleId()+"): applyUpdatedConfiguration");
    }


    public String loadJsonFileAsString(String fileName){
        return JsonDefaultsUtil.loadJsonFileAsString(getModuleBundle(), fileName);
    }
}
