/*
 * Backend connection module whose instance types are registered at runtime.
 * setAsSupportedInstanceType records each type by its name and makes the first one the default.
 * getDefaultInstanceConfiguration then picks a type by name, falls back to that default, and asks
 * the type for a configuration under this module's id. The module-wide defaults are loaded from a
 * JSON file in the module bundle.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class BackendConnectionsModule extends AbstractInstantiableModule {

	private static final Logger LOG = Logger.getLogger(BackendConnectionsModule.class.getName());
	
	public static final String MODULE_ID = "backendconnection";

    /**
     * Name of the first type registered while this is null or empty; it stays null until such a
     * registration happens.
     */
    private String defaultInstanceType = null;
	/**
	 * Registered types keyed by getName; registering a second type with the same name replaces the
	 * first.
	 */
	private Map<String, BackendConnectionsInstanceType> supportedInstanceTypes = new HashMap<String, BackendConnectionsInstanceType>();

	public BackendConnectionsModule(ModuleManager moduleManager) {
		super(moduleManager);
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
		mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/backendconnections/default_module_settings.json");
		return mcb.getModuleConfiguration();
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
		// Returns the registered names in HashMap order, which is unspecified; the array is empty
		// before any registration.
		return supportedInstanceTypes.keySet().toArray(new String[0]);
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration() {
		// The untyped variant always throws, so callers must use the overload that takes an
		// instance type.
		throw new IllegalArgumentException("Please implement the getDefaultInstanceConfiguration(instanceType) method");
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
		LOG.info("getDefaultInstanceConfiguration instanceType="+instanceType);
		BackendConnectionsInstanceType backendConnectionsInstanceType;
		// Null, empty or "none" (in any case) select the default type. If no type is registered,
		// or an unknown name is given, get returns null and the next call throws
		// NullPointerException.
		if(StringUtil.isNullOrEmpty(instanceType) || "none".equalsIgnoreCase(instanceType)) {
            backendConnectionsInstanceType = supportedInstanceTypes.get(defaultInstanceType);
        }else{
            backendConnectionsInstanceType = supportedInstanceTypes.get(instanceType);
        }
		return backendConnectionsInstanceType.getDefaultInstanceConfiguration(getModuleId());
	}
	
	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() {
		return BackendConnectionsModuleInstance.class;
	}
	
	public void setAsSupportedInstanceType(BackendConnectionsInstanceType instanceType) {
		LOG.info("setAsSupportedInstanceType instanceType="+instanceType);
		if(instanceType != null) {
		    if(StringUtil.isNullOrEmpty(defaultInstanceType)){
                defaultInstanceType = instanceType.getName();
            }
			supportedInstanceTypes.put(instanceType.getName(), instanceType);
		}
	}
}
