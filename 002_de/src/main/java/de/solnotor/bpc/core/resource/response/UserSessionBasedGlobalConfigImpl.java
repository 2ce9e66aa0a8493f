/*
 * Global configuration view restricted to one user session. Only modules the session holds the
 * load-module right for are listed. Each listed module is wrapped in
 * UserSessionBasedModuleConfigImpl, which also filters settings and instances by the session.
 * Metadata reports the configuration index model version and the index the data was read from.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.es.BpcIndexInfo;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserSessionBasedGlobalConfigImpl extends SimpleGlobalConfigImpl {

    private final static Logger LOG = Logger.getLogger(UserSessionBasedGlobalConfigImpl.class.getName());

    /**
     * May be null; getModules then lists no modules.
     */
    protected UserSession userSession;
    protected BpcIndexInfo fromIndex;

    public UserSessionBasedGlobalConfigImpl(ModuleManager moduleManager, BpcIndexInfo fromIndex, UserSession userSession) {
        super(moduleManager);
        this.fromIndex = fromIndex;
        this.userSession = userSession;
    }

    /**
     * 
     * @return the modelVersion of the configuration index (-1 if no
     * ModuleManager is available) and the index the config was read from
     * @throws ServiceNotFoundException
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, Object> getMetadata() throws ServiceNotFoundException {
        // A new map with the two keys "modelVersion" and "fromIndex" is built on each call.
        Map<String, Object> result = new HashMap();
        // Reports -1 when no manager is set; otherwise it asks the manager, and that call can
        // throw ServiceNotFoundException.
        result.put("modelVersion", this.moduleManager != null ? this.moduleManager.getModelVersionOfBpcConfigurationIndex() : -1);
        result.put("fromIndex", this.fromIndex);
        return result;
    }

    @Override
    public List<ModuleConfig> getModules() {
        LOG.log(Level.FINEST, "getModules");
        List<ModuleConfig> result = new ArrayList();
        for (Module module : moduleManager.getLoadedModules().values()) {
            // A null session excludes every module rather than failing, and each listed module
            // carries the session so later filtering can use it.
            if (userSession != null && userSession.hasLoadModuleRight(module)) {
                result.add(new UserSessionBasedModuleConfigImpl(module, userSession));
            }
        }
        return result;
    }
}
