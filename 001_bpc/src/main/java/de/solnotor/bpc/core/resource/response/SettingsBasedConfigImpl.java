/*
 * Presents stored settings as a GlobalConfig, grouping them by module id instead of walking the
 * loaded modules. getModules creates one SettingsBasedModuleConfigImpl per module id found in the
 * settings and looks up the matching module in the module manager. getMetadata echoes the model
 * version and source index that were passed to the constructor, all of which are held in final
 * fields.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.response.ModuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to get the {@link GlobalConfig} representation of the stored module configuration settings with instances of the {@link Module implementations}.
 */
public class SettingsBasedConfigImpl implements GlobalConfig {

    private static final Logger LOGGER = LogManager.getLogger(SettingsBasedConfigImpl.class);

    private final ModuleManager moduleManager;

    private final BpcIndexInfo fromIndex;

    private final int modelVersion;

    private final Settings allSettings;


    public SettingsBasedConfigImpl(ModuleManager moduleManager, BpcIndexInfo fromIndex, int modelVersion, Settings allSettings) {
        this.moduleManager = moduleManager;
        this.fromIndex = fromIndex;
        this.modelVersion = modelVersion;
        this.allSettings = allSettings;
    }


    /**
     * Builds a new map on each call; since the result is never null, the metadata property is
     * always written, even when fromIndex is null.
     */
    @JsonProperty("metadata")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, Object> getMetadata() {
        Map<String, Object> result = new HashMap<>();
        result.put("modelVersion", this.modelVersion);
        result.put("fromIndex", this.fromIndex);
        return result;
    }


    @Override
    @JsonProperty("modules")
    public List<ModuleConfig> getModules() {
        List<ModuleConfig> result = new ArrayList<>();

        Set<String> moduleIDs = allSettings.getModuleIDs();
        for (String moduleID : moduleIDs) {
            Module module = moduleManager.getModule(moduleID);
            // A module id with no loaded module is only logged; its settings are still included,
            // and a null module is passed on.
            if (module == null) {
                LOGGER.warn("Found settings for a module that is not available: " + moduleID);
            }

            Settings allSettingsOfModule = allSettings.getSettingsOfModuleId(moduleID);
            result.add(new SettingsBasedModuleConfigImpl(moduleID, module, allSettingsOfModule));
        }


        return result;
    }


}
