/*
 * Defines the monitoring module: its id, display name, instance class, and default module and
 * instance settings read from JSON files in the bundle. The constructor puts the instance in a
 * static field. That lets static helpers reach the module without a reference, and destroy clears
 * the field again. getBackendConnectionInstance looks up an instance of the "backendconnection"
 * module by id and only returns it when the session may use it. RequestHandler relies on it to
 * find the server it talks to.
 */
package de.solnotor.bpc.module.ismonitoring;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

public class MonitoringModule extends AbstractInstantiableModule {

    private static final String MODULE_ID = "inubitmonitoring";
    private static final String MODULE_NAME = "inubit Monitoring";
    private static final String MODULE_SETTINGS_PATH = "defaults/default_module_settings.json";
    private static final String INSTANCE_SETTINGS_PATH = "defaults/default_instance_settings.json";
    /**
     * Holds the most recently constructed module, or null before construction and after destroy;
     * getInstance returns this field as is.
     */
    private static MonitoringModule instance;

    public MonitoringModule(ModuleManager moduleManager) {
        super(moduleManager);
        instance = this;
    }

    /**
     * For example, id "p1" returns backendconnection instance "p1" only if it exists and the
     * session has the use right; otherwise a MonitoringException is thrown.
     */
    public static ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId) throws MonitoringException {
        ModuleInstance backendConnectionInstance = ((InstantiableModule) getInstance().getModuleManager().getModule("backendconnection"))
                .getModuleInstance(instanceId);
        if (backendConnectionInstance == null) {
            throw new MonitoringException("backendConnectionInstance null");
        } else if (!session.hasUseModuleInstanceRight(backendConnectionInstance)) {
            throw new MonitoringException("backendConnectionInstance access right issue");
        }
        return backendConnectionInstance;
    }

    public static MonitoringModule getInstance() {
        return instance;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Clearing after super.destroy makes later getInstance calls return null.
        instance = null;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Module-wide defaults; getDefaultInstanceConfiguration reads the per-instance file the
        // same way.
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
        return MonitoringModuleInstance.class;
    }

    /**
     * The instance id is null because the result describes defaults, not a concrete instance;
     * settings come from the given path inside this module's bundle.
     */
    private ModuleConfiguration fetchModuleConfigurationFromFile(String filename) {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), filename).build();
    }

}
