/*
 * Defines the flextable module. The constructor records the object as a static singleton, and
 * setModuleBundle creates trackers for the event, monitor and database services. The service
 * getters then hand out services from those trackers. Default module and instance settings are
 * read from JSON files inside the bundle. destroy stops the trackers and clears the fields and the
 * singleton, so getInstance returns null afterwards.
 */
package de.solnotor.bpc.module.flextable;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.monitor.api.service.MonitorService;

import org.osgi.framework.Bundle;
import org.osgi.service.event.EventAdmin;

public class FTModule extends AbstractInstantiableModule {

    private static final String MODULE_ID = "flextable";
    private static final String MODULE_NAME = "Database Flex Table";

    private static final String MODULE_SETTINGS_PATH = "defaults/default_module_settings.json";

    private static final String INSTANCE_SETTINGS_PATH = "defaults/default_instance_settings.json";

    /**
     * Set by the constructor and cleared by destroy. FTModuleInstance reaches the database service
     * through it, so constructing a second module replaces the earlier reference.
     */
    private static FTModule instance;

    /**
     * These three trackers stay null until setModuleBundle runs, so the bundle must be set before
     * any service getter is called.
     */
    private BpcServicesTracker<EventAdmin> eventAdminTracker;
    private BpcServicesTracker<MonitorService> monitorServiceTracker;
    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public FTModule(ModuleManager moduleManager) {
        super(moduleManager);
        instance = this;
    }

    public static FTModule getInstance() {
        return instance;
    }

    public EventAdmin getEventAdmin() throws ServiceNotFoundException {
        return eventAdminTracker.getService();
    }

    public MonitorService getMonitorService() throws ServiceNotFoundException {
        return monitorServiceTracker.getService();
    }

    public DatabaseManager getDatabaseManagerService() throws ServiceNotFoundException {
        return databaseManagerTracker.getService();
    }

    /**
     * Unlike the other services, this one uses a tracker opened for each call and closed by
     * try-with-resources, so no tracker is kept for it.
     */
    public CoreBundleConfiguration getCoreBundleConfiguration() throws ServiceNotFoundException {
        try (BpcServicesTracker<CoreBundleConfiguration> tracker = new BpcServicesTracker<>(getModuleBundle().getBundleContext(), CoreBundleConfiguration.class)) {
            return tracker.getService();
        }
    }

    public boolean getAsBoolean(String settingName) {
        return getConfiguration().getSettingValue(settingName).asBoolean();
    }

    public String getAsString(String settingName) {
        return getConfiguration().getSettingValue(settingName).asString();
    }

    @Override
    public void destroy() {
        // Parent teardown runs before the trackers are stopped and the references dropped.
        // Clearing instance means later getInstance calls return null.
        super.destroy();
        BpcServicesTracker.stopAll(this);
        monitorServiceTracker = null;
        databaseManagerTracker = null;
        eventAdminTracker = null;
        instance = null;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        // Each tracker is created only when it is missing, so calling setModuleBundle again keeps
        // the existing trackers and the bundle context they were built with.
        if (eventAdminTracker == null) {
            eventAdminTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), EventAdmin.class);
        }
        if (monitorServiceTracker == null) {
            monitorServiceTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), MonitorService.class);
        }
        if (databaseManagerTracker == null) {
            databaseManagerTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), DatabaseManager.class);
        }
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return fetchModuleConfigurationFromFile(MODULE_SETTINGS_PATH);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }


    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return fetchModuleConfigurationFromFile(INSTANCE_SETTINGS_PATH);
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return FTModuleInstance.class;
    }

    /**
     * Both default configurations are built the same way: the module id is set, the instance id is
     * null, and sortable grouped settings are read from the named file in the module bundle.
     * getModuleBundle must therefore already be set.
     */
    private ModuleConfiguration fetchModuleConfigurationFromFile(String filename) {
        return ModuleConfigurationBuilder.newInstance().withModuleId(getModuleId())
                .withInstanceId(null).addSortableGroupedSettingsFromFile(getModuleBundle(), filename).build();
    }
}
