/*
 * Provides the API keys module, whose instances each hold one API key configuration, with defaults
 * read from JSON files in the module bundle. Construction registers a handler for this module's
 * own loaded event. When that event fires for this very object, an APIKeysChecker is created and
 * started. destroy stops that checker, unregisters the event handlers and then hands over to the
 * superclass, and getAPIKeys gathers the key of every API-key instance into an APIKeys collection.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class APIKeysModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(APIKeysModule.class);

    public static final String MODULE_ID = "apikeys";

    private final BundleContext bundleContext;
    private final EventRegistration eventRegistration;

    /**
     * Stays null until the loaded event for this module object has been handled.
     */
    private APIKeysChecker apiKeysChecker;

    public APIKeysModule(ModuleManager moduleManager, BundleContext bundleContext) {
        super(moduleManager);

        this.bundleContext = bundleContext;
        this.eventRegistration = new EventRegistration(bundleContext);

        eventRegistration.forBackendModuleLoadedEvents(MODULE_ID, new APIKeysModuleLoadedEventHandler());
    }

    @Override
    public void setModuleBundle(final Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");

        // The checker is stopped first, then the handlers are unregistered, and only then does the
        // superclass tear the module down.
        Checker.stop(apiKeysChecker);

        eventRegistration.unregisterAllEventHandler();

        super.destroy();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "API Keys";
    }

    @Override
    public Class<? extends de.solnotor.bpc.api.ModuleInstance> getModuleInstanceClass() {
        return APIKeysModuleInstance.class;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/apikeys/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/apikeys/default_instance_settings.json")
                .build();
    }

    public APIKeys getAPIKeys() {
        List<APIKey> apiKeys = new ArrayList<>();
        // Each call builds fresh APIKey objects from the current instance configurations, and
        // instances of other classes are skipped.
        for (de.solnotor.bpc.api.ModuleInstance moduleInstance : getModuleInstances().values()) {
            if(moduleInstance instanceof APIKeysModuleInstance) {
                APIKeysModuleInstance apiKeysModuleInstance = (APIKeysModuleInstance) moduleInstance;
                APIKey apiKey = apiKeysModuleInstance.getAPIKey();
                apiKeys.add(apiKey);
            }
        }
        return new APIKeys(apiKeys);
    }

    private class APIKeysModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(final de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());

            final APIKeysModule apiKeysModule = (APIKeysModule) module;

            // if the loaded module equals the api keys module start our checker
            if (apiKeysModule.equals(APIKeysModule.this)) {
                apiKeysChecker = new APIKeysChecker(bundleContext, apiKeysModule);
                apiKeysChecker.startChecker();
            }
        }
    }

}
