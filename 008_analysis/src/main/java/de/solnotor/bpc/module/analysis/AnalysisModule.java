/*
 * Registers the analysis module with the module manager, loads its default module and instance
 * settings from JSON files in its bundle, and names AnalysisModuleInstance as the class for its
 * instances. The constructor puts the newest object in a static field, which data sources read
 * through getInstance. setModuleBundle must run before getElasticsearchService, because only
 * setModuleBundle creates and starts the Elasticsearch service tracker. destroy calls
 * BpcServicesTracker.stopAll for this module and clears the static field.
 */
package de.solnotor.bpc.module.analysis;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.logging.Logger;

import org.osgi.framework.Bundle;

public class AnalysisModule extends AbstractInstantiableModule {
    private static final Logger LOG = Logger.getLogger(AnalysisModule.class.getName());

    public static final String MODULE_ID = "analysis";

    /**
     * Every constructor call overwrites this field, so the module built last wins. It is null
     * before the first construction and after destroy, and callers of getInstance then get null.
     */
    private static AnalysisModule instance;

    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

    public AnalysisModule(ModuleManager moduleManager) {
        super(moduleManager);
        instance = this;
    }

    public static AnalysisModule getInstance() {
        return instance;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        // Runs before the new tracker is created, so a bundle that was set earlier gets its
        // trackers stopped first.
        BpcServicesTracker.stopAll(this);

        elasticsearchServiceTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), ElasticsearchService.class);
        elasticsearchServiceTracker.start();
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        super.destroy();
        BpcServicesTracker.stopAll(this);
        instance = null;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
        mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json");

        return mcb.getModuleConfiguration();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Data Analysis";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {

        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId(), null);
        mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json");

        return mcb.getModuleConfiguration();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return AnalysisModuleInstance.class;
    }

    /**
     * Synchronized on the module. If setModuleBundle has not run yet, the tracker is null and this
     * throws NullPointerException. Otherwise the tracker supplies the service or throws
     * ServiceNotFoundException.
     */
    public synchronized ElasticsearchService getElasticsearchService() throws ServiceNotFoundException {
        LOG.info("getElasticsearchService");
        return elasticsearchServiceTracker.getService();
    }
}
