/*
 * Registers the documentation module with the framework and reports its id, name and instance
 * class. The module keeps a static reference to itself that is set in the constructor and cleared
 * in destroy. Other classes use that reference to reach the OpenSearch service. The service comes
 * from a tracker that is created when the module bundle is first assigned. Default module and
 * instance configurations are built from JSON files in that bundle.
 */
package de.solnotor.bpc.module.documentation;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.Bundle;

public class DocumentationModule extends AbstractInstantiableModule {

    private static final String MODULE_ID = "documentation";
    private static final String MODULE_NAME = "Process Documentation";

    private static final String MODULE_SETTINGS_PATH = "defaults/default_module_settings.json";
    private static final String INSTANCE_SETTINGS_PATH = "defaults/default_instance_settings.json";

    /**
     * Holds the most recently constructed module. It is null before construction and after
     * destroy, and callers of getInstance must expect that.
     */
    private static DocumentationModule instance;

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public DocumentationModule(ModuleManager moduleManager) {
        super(moduleManager);
        DocumentationModule.instance = this;
    }

    public static DocumentationModule getInstance() {
        return DocumentationModule.instance;
    }

    @Override
    public void destroy() {
        super.destroy();
        BpcServicesTracker.stopAll(this);
        DocumentationModule.instance = null;
    }


    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        BpcServicesTracker.stopAll(this);
        // The tracker is created and started only on the first bundle assignment, using that
        // bundle's context.
        if (this.openSearchServiceTracker == null) {
            this.openSearchServiceTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), OpenSearchService.class);
            this.openSearchServiceTracker.start();
        }
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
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

    /**
     * Delegates to the tracker, which declares ServiceNotFoundException. The tracker field stays
     * null until setModuleBundle runs, so this must not be called earlier.
     */
    public synchronized OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        return openSearchServiceTracker.getService();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return DocumentationModuleInstance.class;
    }

    private ModuleConfiguration fetchModuleConfigurationFromFile(String filename) {

        // No instance id is set, for both the module and the instance defaults. The settings are
        // read from the named file inside the module bundle.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), filename)
                .build();
    }

}
