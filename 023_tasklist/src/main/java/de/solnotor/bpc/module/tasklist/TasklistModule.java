/*
 * Registers the tasklist module under id interaction and name Process Interaction, with
 * TasklistModuleInstance as its instance type. The constructor stores the object in a static field
 * that getInstance returns, which is how request handlers reach module instances; destroy clears
 * it again. Default module and instance settings are built from JSON files in the module bundle.
 * An EventAdmin tracker is created on the first setModuleBundle call, so getEventAdmin works only
 * after that call and before destroy.
 */
package de.solnotor.bpc.module.tasklist;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.Bundle;
import org.osgi.service.event.EventAdmin;

public class TasklistModule extends AbstractInstantiableModule {

    private static final String MODULE_ID = "interaction";

    private static final String MODULE_NAME = "Process Interaction";

    private static final String MODULE_SETTINGS_PATH = "defaults/default_module_settings.json";

    private static final String INSTANCE_SETTINGS_PATH = "defaults/default_instance_settings.json";

    /**
     * The most recently constructed module, or null after destroy; each constructor call replaces
     * it.
     */
    private static TasklistModule instance;

    private BpcServicesTracker<EventAdmin> eventAdminTracker;

    public TasklistModule(ModuleManager moduleManager) {
        super(moduleManager);
        instance = this;
    }

    public static TasklistModule getInstance() {
        return instance;
    }

    /**
     * Stops all BpcServicesTrackers of this module and resets this instance
     */
    @Override
    public void destroy() {
        super.destroy();
        BpcServicesTracker.stopAll(this);
        eventAdminTracker = null;
        instance = null;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        // The null check keeps one tracker if the bundle is set again.
        if (eventAdminTracker == null) {
            eventAdminTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), EventAdmin.class);
        }
    }

    public ModuleConfiguration getDefaultConfiguration() {
        return fetchModuleConfigurationFromFile(MODULE_SETTINGS_PATH);
    }

    public String getModuleId() {
        return MODULE_ID;
    }

    public String getModuleName() {
        return MODULE_NAME;
    }

    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return fetchModuleConfigurationFromFile(INSTANCE_SETTINGS_PATH);
    }

    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return TasklistModuleInstance.class;
    }

    public EventAdmin getEventAdmin() throws ServiceNotFoundException {
        return eventAdminTracker.getService();
    }

    /**
     * Builds a module-level configuration, with no instance id, from the sortable grouped settings
     * in the named bundle file.
     */
    private ModuleConfiguration fetchModuleConfigurationFromFile(String filename) {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), filename)
                .build();
    }
}
