/*
 * Module entry point that exposes the last constructed instance through a static field and builds
 * the form Manager once a bundle is assigned. setModuleBundle looks up the OpenSearch service, has
 * it prepare the bundle's managed indices and wraps it in an OpenSearch-backed Manager. destroy
 * clears the static instance. Backups cover the "bpc-forms" index.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSupport;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

public class Module extends AbstractInstantiableModule implements BackupSupport {

	private static final Logger LOGGER = LogManager.getLogger(Module.class);

	private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	/**
	 * Set by the constructor and reset to null in destroy, so getInstance returns null before
	 * construction and after destruction.
	 */
	private static Module instance;

	private Manager manager;

    public static Module getInstance() {
		return instance;
	}

	public Manager getManager() {
		return manager;
	}
	
	public Module(ModuleManager moduleManager) {
		super(moduleManager);
		// Each new construction replaces the shared instance, so the most recently constructed
		// module wins.
		instance = this;
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		return ModuleConfigurationBuilder.newInstance()
				.withModuleId(getModuleId())
				.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json")
				.build();
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration() {
		return ModuleConfigurationBuilder.newInstance()
				.withModuleId(getModuleId())
				.withInstanceId(null)
				.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json")
				.build();
	}

	@Override
	public void setModuleBundle(Bundle moduleBundle) {
		super.setModuleBundle(moduleBundle);

		// Runs before the new tracker is created, so assigning the bundle again starts from
		// freshly stopped trackers for this module.
		BpcServicesTracker.stopAll(this);

		openSearchServiceTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), OpenSearchService.class);
		try {
			var oss = openSearchServiceTracker.getService();
			oss.prepareManagedIndices(moduleBundle);

			// The manager is assigned only if the lookup and index preparation both succeed. On
			// either exception it keeps its previous value, which is null on the first call, so
			// getManager can return null.
			manager = new OpenSearchManagerImpl(oss);
		} catch (ServiceNotFoundException e) {
			LOGGER.error("OpenSearchService not found", e);
		} catch (OpenSearchRelatedException e) {
			LOGGER.error("Problem with OpenSearchService", e);
		}
	}

	@Override
	public String getModuleId() {
		return "forms";
	}

	@Override
	public String getModuleName() {
		return "Forms";
	}

	@Override
	public Class<? extends de.solnotor.bpc.api.ModuleInstance> getModuleInstanceClass() {
		return ModuleInstance.class;
	}

	@Override
	public void destroy() {
		LOGGER.info("destroy");
		super.destroy();
		BpcServicesTracker.stopAll(this);
		instance = null;
	}

	@Override
	public BackupSetting getBackupSetting() {
		// The interval works out to 86400 seconds (one day), and backups are kept for 2592000
		// seconds (30 days).
		return BackupSetting
			.withEnabled(true)
			.withIntervalInSeconds(TimeUnit.DAYS.toSeconds(1))
			.withKeepBackupsDurationInSeconds(TimeUnit.DAYS.toSeconds(30))
			.withIndicesToBackup(new String[] { "bpc-forms" })
			.build();
	}

}
