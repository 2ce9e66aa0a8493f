/*
 * Module instance that turns its stored configuration settings into an APIKey value on demand. The
 * key string, descriptive texts and dates are passed on as strings, and the organisation, role and
 * right lists go through their factories.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIKeysModuleInstance extends AbstractModuleInstance {

    private static final Logger LOGGER = LogManager.getLogger(APIKeysModuleInstance.class);

    public APIKeysModuleInstance(InstantiableModule module, ModuleConfiguration moduleConfiguration, String instanceId, String instanceType) {
        super(module, moduleConfiguration, instanceId, instanceType);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        super.destroy();
    }

    /**
     * Builds a new APIKey from the current configuration on every call, so a changed setting shows
     * up on the next call.
     */
    public APIKey getAPIKey() {

        final ModuleConfiguration config = getConfiguration();

        String apikey = config.getSettingValue("apiKey").asString();
        // A null key becomes an empty string, so the APIKey never gets a null key from here.
        if (StringUtil.isNullOrEmpty(apikey)) {
            apikey = "";
        }

        // Arguments are passed in the constructor's fixed order. The dates stay strings here and
        // are only read as dates by the APIKey methods that need them.
        return new APIKey(apikey,
                config.getSettingValue("module_name").asString(),
                config.getSettingValue("moduleHeader_description").asString(),
                config.getSettingValue("issuedOn").asString(),
                config.getSettingValue("issuedFor").asString(),
                config.getSettingValue("issuedBy").asString(),
                config.getSettingValue("expiresOn").asString(),
                OrganisationFactory.getOrganisations(config.getSettingValue("assignedOrganisations").asList()),
                RolesFactory.getRoles(config.getSettingValue("assignedRoles").asList()),
                RightFactory.getRights(config.getSettingValue("assignedRights").asList())
        );
    }
}
