/*
 * Narrows the global configuration to the modules the session user may load and controls how much
 * detail goes into the response. The constructor takes ten arguments, seven of them boolean flags.
 * getMetadata reads the two metadata flags directly, and getModules passes the session and the
 * other five flags into a UserSessionBasedModuleConfigImpl for each permitted module. The module
 * manager inherited from SimpleGlobalConfigImpl supplies both the loaded modules and the model
 * version.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.ModuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserSessionBasedGlobalConfigImpl extends SimpleGlobalConfigImpl {

    private static final Logger LOGGER = LogManager.getLogger(UserSessionBasedGlobalConfigImpl.class);

    protected UserSession userSession;

    protected BpcIndexInfo fromIndex;

    protected boolean embedMetadata;

    protected boolean embedFromIndexInfo;

    protected boolean embedDefaultConfigurations;

    protected boolean onlySettingsMandatoryForFrontend;

    protected boolean embedInstances;

    protected boolean embedInstanceIDs;

    protected boolean embedStorageServiceData;


    /**
     * The seven booleans are positional and come in a different order from the field declarations,
     * so callers must follow this parameter list exactly; swapping two of them still compiles.
     */
    public UserSessionBasedGlobalConfigImpl(
            ModuleManager moduleManager,
            BpcIndexInfo fromIndex,
            UserSession userSession,
            boolean embedInstances,
            boolean embedInstanceIDs,
            boolean onlySettingsMandatoryForFrontend,
            boolean embedMetadata,
            boolean embedFromIndexInfo,
            boolean embedDefaultConfigurations,
            boolean embedStorageServiceData
    ) {
        super(moduleManager);
        this.fromIndex = fromIndex;
        this.userSession = userSession;
        this.onlySettingsMandatoryForFrontend = onlySettingsMandatoryForFrontend;

        this.embedMetadata = embedMetadata;
        this.embedFromIndexInfo = embedFromIndexInfo;
        this.embedDefaultConfigurations = embedDefaultConfigurations;
        this.embedInstances = embedInstances;
        this.embedInstanceIDs = embedInstanceIDs;
        this.embedStorageServiceData = embedStorageServiceData;
    }


    /**
     * Returns null when embedMetadata is false, and the NON_NULL setting then omits the property.
     * Otherwise modelVersion comes from the module manager, or is -1 when there is none, and
     * fromIndex is added only when embedFromIndexInfo is set. Exceptions from the model-version
     * lookup are not caught here.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, Object> getMetadata() throws ServiceNotFoundException {
        if (embedMetadata) {
            Map<String, Object> result = new HashMap<>();
            result.put("modelVersion", (moduleManager != null) ? moduleManager.getModelVersionOfBpcConfigurationIndex() : -1);
            if (embedFromIndexInfo) result.put("fromIndex", this.fromIndex);
            return result;
        } else {
            return null;
        }
    }


    @Override
    public List<ModuleConfig> getModules() {
        LOGGER.debug("getModules");
        List<ModuleConfig> result = new ArrayList<>();

        for (Module module : moduleManager.getLoadedModules().values()) {
            // A null session yields an empty module list. Otherwise a module is included only when
            // the session holds the load right for it, and the five remaining flags are passed on
            // in the order the module config's constructor expects.
            if (this.userSession != null && this.userSession.hasLoadModuleRight(module)) {
                result.add(new UserSessionBasedModuleConfigImpl(
                        module,
                        userSession,
                        embedInstances,
                        embedInstanceIDs,
                        onlySettingsMandatoryForFrontend,
                        embedDefaultConfigurations,
                        embedStorageServiceData));
            }
        }

        return result;
    }
}
