/*
 * Acts as the module for backend connections, whose instance types are registered at runtime
 * through setAsSupportedInstanceType and kept in a map keyed by type name. The first registered
 * type becomes the default. That default is used whenever a default instance configuration is
 * requested with an empty, null or "none" type. The module's own default configuration comes from
 * a JSON file in the module bundle. Its instances are created as BackendConnectionsModuleInstance
 * objects.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackendConnectionsModule extends AbstractInstantiableModule {
    private static final Logger LOGGER = LogManager.getLogger(BackendConnectionsModule.class);

    public static final String MODULE_ID = "backendconnection";

    /**
     * The default instance type
     */
    private String defaultInstanceType = null;
    /**
     * Keyed by each type's getName(). Registering another type under the same name replaces the
     * earlier entry. Because this is a HashMap, iteration order is not registration order.
     */
    private Map<String, BackendConnectionsInstanceType> supportedInstanceTypes = new HashMap<>();

    /**
     * @param moduleManager The module manager
     */
    public BackendConnectionsModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Builds the module configuration from grouped, sortable settings read from the bundled
        // JSON file, tagged with this module's id.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/backendconnections/default_module_settings.json")
                .build();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Backend Connections";
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        // Reports the map's key set, so the result is empty until a type is registered and its
        // order is unspecified.
        return supportedInstanceTypes.keySet().toArray(new String[] {});
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // The variant without a type always throws, so callers must use the overload that takes an
        // instance type.
        throw new IllegalArgumentException("Please implement the getDefaultInstanceConfiguration(instanceType) method");
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        LOGGER.info("getDefaultInstanceConfiguration instanceType={}", instanceType);
        BackendConnectionsInstanceType backendConnectionsInstanceType;
        // For example "", null or "NONE" all resolve to the first registered type. The chosen
        // type, or the default type for the fallback, must already be registered before this is
        // called.
        if (StringUtil.isNullOrEmpty(instanceType) || "none".equalsIgnoreCase(instanceType)) {
            backendConnectionsInstanceType = supportedInstanceTypes.get(defaultInstanceType);
        } else {
            backendConnectionsInstanceType = supportedInstanceTypes.get(instanceType);
        }
        // The chosen type builds the configuration and receives this module's id.
        return backendConnectionsInstanceType.getDefaultInstanceConfiguration(this.getModuleId());
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return BackendConnectionsModuleInstance.class;
    }

    public void setAsSupportedInstanceType(BackendConnectionsInstanceType instanceType) {
        LOGGER.info("setAsSupportedInstanceType instanceType={}", instanceType);
        if (instanceType != null) {
            // The default is set only once, so later registrations never change it. A null
            // argument is ignored entirely.
            if (StringUtil.isNullOrEmpty(defaultInstanceType)) {
                // Use the first added instance type as default's instance type
                defaultInstanceType = instanceType.getName();
            }
            supportedInstanceTypes.put(instanceType.getName(), instanceType);
        }
    }

}
