/*
 * Builds a per-user, JSON-serializable view of a single module instance's configuration.
 * getSettings runs inherited settings through the SettingValueFilter, then through the session's
 * hasReadAccessToSetting check against the instance's module default settings, and optionally
 * keeps only those flagged _mandatoryForFrontend. When embedStorageServiceData is set and the
 * instance supports storage data, it appends one synthetic "json" setting per store item fetched
 * from the StorageService OSGi service. getInstances always returns null, so an instance never
 * nests further instances.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.StorageServiceSupport;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.DeploymentInstruction;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.core.storage.StoreItemSettingName;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class UserSessionBasedModuleInstanceConfigImpl extends SimpleModuleInstanceConfigImpl {
    private static final Logger LOGGER = LogManager.getLogger(UserSessionBasedModuleInstanceConfigImpl.class);
    protected UserSession userSession;

    protected SettingValueFilter settingValueFilter;
    protected boolean onlySettingsMandatoryForFrontend;
    protected boolean embedStorageServiceData;

    public UserSessionBasedModuleInstanceConfigImpl(ModuleInstance moduleInstance, UserSession userSession, boolean onlySettingsMandatoryForFrontend, boolean embedStorageServiceData) {
        super(moduleInstance);
        this.userSession = userSession;
        this.settingValueFilter = new SettingValueFilter(userSession);
        this.onlySettingsMandatoryForFrontend = onlySettingsMandatoryForFrontend;
        this.embedStorageServiceData = embedStorageServiceData;
    }

    @Override
    public List<Setting> getSettings() {
        final List<Setting> result = new ArrayList<>();

        final List<Setting> settings = settingValueFilter.filter(super.getSettings());
        if (settings != null) {
            // Looked up once before the loop and reused for every read-access check.
            final Map<String, Setting> moduleInstanceDefaultSettings = AbstractUserSession.getModuleDefaultSettings(moduleInstance);
            for (final Setting setting : settings) {
                if (this.userSession.hasReadAccessToSetting(this.moduleInstance, moduleInstanceDefaultSettings, setting)) {
                    if (onlySettingsMandatoryForFrontend) {
                        if ((setting.getCustomFields().getBooleanValue("_mandatoryForFrontend", false))) {
                            result.add(setting);
                        }
                    } else {
                        result.add(setting);
                    }
                }
            }
        }

        // Storage-derived settings are appended after the filtered ones. They skip both the
        // read-access check and the mandatory-for-frontend filter.
        if (embedStorageServiceData && moduleInstance instanceof StorageServiceSupport storageServiceSupport) {
            try {
                final List<DeploymentInstruction> deploymentInstructions = storageServiceSupport.getDeploymentInstructionsOfStorageServiceData();
                if (deploymentInstructions != null) {
                    for (DeploymentInstruction deploymentInstruction : deploymentInstructions) {
                        StoreItems storeItems = fetchStorageServiceItems(deploymentInstruction);
                        // Each item becomes a setting tagged with its origin, store id and item id
                        // in custom fields. Its name is built from the store id and item id.
                        if (!storeItems.isEmpty()) {
                            for (StoreItem storeItem : storeItems) {
                                final CustomFields customFields = new CustomFieldsImpl();
                                customFields.setStringValue("BelongsTo", StorageService.class.getSimpleName());
                                customFields.setStringValue("storeId", storeItems.getStoreId());
                                customFields.setStringValue("storeItemId", storeItem.getId());
                                final Setting storageServiceSetting = new SimpleSettingImpl(
                                        storeItem.asJsonMap(), StoreItemSettingName.create(storeItems.getStoreId(), storeItem.getId()), "json", moduleInstance.getParentModule().getModuleId(), moduleInstance.getModuleId(), moduleInstance.getInstanceType(), customFields);
                                result.add(storageServiceSetting);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to get storage service data.", ex);
            }
        }

        return result;
    }

    private StoreItems fetchStorageServiceItems(DeploymentInstruction deploymentInstruction) throws ServiceNotFoundException, StoreNotFoundException, OpenSearchRelatedException {
        LOGGER.debug("fetchStorageServiceItems deploymentInstruction={}", deploymentInstruction);
        // Resolves the StorageService through this class's own OSGi bundle context.
        final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        // try-with-resources closes the tracker after each call, so every deployment instruction
        // opens and releases its own tracker.
        try (BpcServicesTracker<StorageService> storageServiceTracker = new BpcServicesTracker<>(bundleContext, StorageService.class)) {
            final StorageService storageService = storageServiceTracker.getService();
            return storageService.getItems(deploymentInstruction.getStoreId(), 0, 10000, null, deploymentInstruction.getFilters(), deploymentInstruction.getSorters(), null, userSession);
        }
    }

    /**
     * Returns the superclass value unchanged. The override only adds NON_NULL so a null value is
     * left out of the JSON.
     */
    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Object getDefaultConfiguration() throws SettingException {
        return super.getDefaultConfiguration();
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Object getInstancesDefaultConfiguration() throws SettingException {
        return super.getInstancesDefaultConfiguration();
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<ModuleConfig> getInstances() {
        // Always null. With NON_NULL, the "instances" property never appears for an instance
        // config.
        return null;
    }

}
