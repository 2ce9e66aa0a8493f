/*
 * Describes the flow module: a fixed id, module defaults loaded from a JSON file in the bundle,
 * and a registry of instance types added through setAsSupportedInstanceType. The first type
 * registered becomes the default. That default is used when a configuration is requested with no
 * type or with "none". Building an instance configuration is delegated to the chosen
 * FlowInstanceType, which receives this module's id.
 */
package de.solnotor.bpc.flow;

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

public class FlowModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(FlowModule.class);

    public static final String MODULE_ID = "flow";

    /**
     * Holds the name of the first non-null type registered. Later registrations never change it.
     */
    private String defaultInstanceType = null;
    /**
     * Keyed by getName(). A second type with the same name replaces the first, and the HashMap
     * gives no fixed order for getSupportedInstanceTypes.
     */
    private Map<String, FlowInstanceType> supportedInstanceTypes = new HashMap<>();

    public FlowModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Flow";
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/flow/default_module_settings.json")
                .build();
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        // Returns an empty array while no type is registered.
        return supportedInstanceTypes.keySet().toArray(new String[0]);
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Only the overload that takes an instance type produces a configuration; this variant
        // always throws.
        throw new IllegalArgumentException("Please implement the getDefaultInstanceConfiguration(instanceType) method");
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        LOGGER.info("getDefaultInstanceConfiguration instanceType={}", instanceType);

        final FlowInstanceType flowInstanceType;
        // For example, null, "" or "NONE" select the default type. A name that is not registered,
        // or any request made before a type is registered, leaves flowInstanceType null, and the
        // delegation below then throws a NullPointerException.
        if (StringUtil.isNullOrEmpty(instanceType) || "none".equalsIgnoreCase(instanceType)) {
            flowInstanceType = supportedInstanceTypes.get(this.defaultInstanceType);
        } else {
            flowInstanceType = supportedInstanceTypes.get(instanceType);
        }

        return flowInstanceType.getDefaultInstanceConfiguration(getModuleId());
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return FlowModuleInstance.class;
    }

    public void setAsSupportedInstanceType(FlowInstanceType instanceType) {
        LOGGER.info("setAsSupportedInstanceType instanceType={}", instanceType);

        if (instanceType != null) {
            // Registering "A" and then "B" keeps "A" as the default. Registering "A" again
            // replaces its mapped object but leaves the default name as it is.
            if (StringUtil.isNullOrEmpty(this.defaultInstanceType)) {
                this.defaultInstanceType = instanceType.getName();
            }
            this.supportedInstanceTypes.put(instanceType.getName(), instanceType);
        }
    }
}
