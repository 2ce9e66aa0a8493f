/*
 * A module instance that reads its api_id and extensions_versionEnabled settings and resolves
 * api_id to the parent module's ApiConfig.
 */
package de.solnotor.bpc.module.webtsm;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

public class WebtsmModuleInstance extends AbstractModuleInstance {

    public WebtsmModuleInstance (  InstantiableModule pm,  ModuleConfiguration mc, String instanceId, String instanceType ) {
        super ( pm, mc, instanceId, instanceType );
    }

    public String getApiId() {
        return getConfiguration().getSettingValue("api_id").asString(null);
    }

    public boolean isVersionExtensionEnabled() {
        return getConfiguration().getSettingValue("extensions_versionEnabled").asBoolean(false);
    }

    /**
     * Returns null when api_id is unset or no config has that id; the parent must be a
     * WebtsmModule, or the cast throws.
     */
    public ApiConfig getApiConfig() {
        final String apiId = getApiId();
        if (apiId == null) {
            return null;
        }
        WebtsmModule webtsmModule = (WebtsmModule)getParentModule();
        return webtsmModule.getApiConfigs().getById(apiId);
    }
}
