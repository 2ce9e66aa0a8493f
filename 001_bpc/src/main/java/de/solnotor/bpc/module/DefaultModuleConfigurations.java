package de.solnotor.bpc.module;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.ListUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * This Class generates a default ModuleConfiguration for a given Module.
 * The configuration takes the bloc
 * <code>public ModuleConfiguration getDefaultConfiguration()</code>
 * ore <code>public ModuleConfiguration getDefaultInstanceConfiguration()</code>
 * from the Module or ModuleInstance it self.
 * Then it updates the settings missing in the Module configuration from global defaults of BPC.
 * The new settings are updated for all modules configurations in BPC as defaults, unless the settings are overwritten
 * by BPC Modules
 */
public class DefaultModuleConfigurations {

    private final static Logger LOGGER = LogManager.getLogger(DefaultModuleConfigurations.class);

    private static DefaultModuleConfigurations instance;
    private final GlobalDefaultModuleConfigurations globalDefaultModuleConfigurations;

    private DefaultModuleConfigurations() {
        this.globalDefaultModuleConfigurations = new GlobalDefaultModuleConfigurations();
    }

    /**
     * Created on first use. Its constructor loads the three global defaults files once for all
     * later calls.
     */
    public static DefaultModuleConfigurations getInstance() {

        if (instance == null) {
            instance = new DefaultModuleConfigurations();
        }
        return instance;
    }

    public static void destroySingleton() {
        // The next getInstance builds a new instance and loads the global defaults files again.
        instance = null;
    }

    /**
     * Updoates the missing entries in targetConfig from defaultConfig.
     * For more information see the
     * {@link de.solnotor.bpc.module.DefaultModuleConfigurations}
     * class description.
     * <p>
     * Settings missing in the target are added. For existing settings the custom fields not present
     * in the defaults are removed, missing ones are added and protected ones are overwritten.
     * </p>
     *
     * @param targetConfig  target configuration to update default settinfs in
     * @param defaultConfig default configuration
     * @return updated target configuration
     * @throws SettingException
     */
    public ModuleConfiguration merge(ModuleConfiguration targetConfig, ModuleConfiguration defaultConfig) throws SettingException {
        // Changes targetConfig in place and returns the same object. Settings that exist only in
        // the target are kept, and setting values already in the target are never replaced.
        // Example for custom fields: target {a, b} with defaults {b, c} gives a removed, c added
        // with its default value, and b kept unless the defaults mark it protected.
        LOGGER.debug("merge targetConfig=..., defaultConfig=...");

        Collection<Setting> defaultSettings = defaultConfig.getSettings().values();
        for (Setting defaultSetting : defaultSettings) {
            Setting targetSetting = targetConfig.getSetting(defaultSetting.getName());
            // Setting does not exist yet on the target so add it
            if (targetSetting == null) {
                LOGGER.debug("merge default setting : {}", defaultSetting.getName());
                targetConfig.addSetting(defaultSetting, true);
            } else {
                // always take over the setting type of the default
                if (targetSetting.getType() == null || !targetSetting.getType().equals(defaultSetting.getType())) {
                    // Only a SimpleSettingImpl can take over the default type. Other
                    // implementations keep their own type.
                    if (targetSetting instanceof SimpleSettingImpl) {
                        ((SimpleSettingImpl) targetSetting).setType(defaultSetting.getType());
                    }
                }
                CustomFields defaultCustomFields = defaultSetting.getCustomFields();
                CustomFields targetCustomFields = targetSetting.getCustomFields();
                // Defaults without custom fields remove every custom field from the target.
                if (defaultCustomFields.isEmpty()) {
                    if (!targetCustomFields.isEmpty()) {
                        targetCustomFields.clear();
                    }
                } else {
                    // remove all targetCustomFields we don´t want to keep:
                    Set<String> noLongerExistingTargetFields = new HashSet<>(targetCustomFields.getFieldNames());
                    noLongerExistingTargetFields.removeAll(defaultCustomFields.getFieldNames());
                    for (String noLongerExistingTargetField : noLongerExistingTargetFields) {
                        targetCustomFields.removeField(noLongerExistingTargetField);
                    }
                    // set all custom fields only located in the defaults on the target:
                    Set<String> missingFieldsInTarget = new HashSet<>(defaultCustomFields.getFieldNames());
                    missingFieldsInTarget.removeAll(targetCustomFields.getFieldNames());
                    for (String missingField : missingFieldsInTarget) {
                        targetCustomFields.setObjectValue(missingField, defaultCustomFields.getObjectValue(missingField));
                    }
                    // update target settings with values from defaults, if defaults are marked as protected()!!
                    Set<String> updateableTargetFields =  new HashSet<>(targetCustomFields.getFieldNames());
                    // After the two loops above, the target holds exactly the default field names.
                    // The fields just copied already hold default values, so only fields present
                    // on both sides before merging are checked for protection.
                    updateableTargetFields.removeAll(missingFieldsInTarget);
                    targetCustomFields.overwriteProtectedFieldsWith(defaultCustomFields, updateableTargetFields);
                }

                // do-not-merge values
                LOGGER.debug("Ignore default for setting {}", targetSetting);
            }
        }
        return targetConfig;
    }

    /**
     * searches default configuration for the module and returns it
     *
     * @param module - the module to search for
     * @return the found default module configuration updated from global defaults
     */
    public ModuleConfiguration getForModule(de.solnotor.bpc.api.Module module) throws SettingException {
        LOGGER.debug("getForModule module={}", module);

        ModuleConfiguration defaultModuleConfiguration = null;
        if (module instanceof AbstractInstantiableModule) {
            defaultModuleConfiguration = ((AbstractInstantiableModule) module).getCachedDefaultConfiguration();
        } else {
            defaultModuleConfiguration = module.getDefaultConfiguration();
        }

        // The module's own defaults are the merge target, so their settings win and global
        // defaults only fill gaps. The license restriction runs after merging, so it also covers
        // settings taken from the global defaults.
        return updateModuleConfigurationForNonWriteableSettingsFromLicense(merge(defaultModuleConfiguration, globalDefaultModuleConfigurations.getForModule(module)));
    }

    /**
     * searches default configuration for an module instance
     *
     * @param instantiableModule - the module to search for
     * @return the found default module instance configuration updated from global defaults
     */
    public ModuleConfiguration getForModuleInstance(InstantiableModule instantiableModule, String instanceType) throws SettingException {
        LOGGER.debug("getForModuleInstance instantiableModule={}, instanceType={}", instantiableModule, instanceType);
        ModuleConfiguration defaultModuleConfiguration = null;
        if (instantiableModule instanceof AbstractInstantiableModule) {
            defaultModuleConfiguration = ((AbstractInstantiableModule) instantiableModule).getCachedDefaultInstanceConfiguration(instanceType);
        } else {
            defaultModuleConfiguration = instantiableModule.getDefaultInstanceConfiguration(instanceType);
        }

        // Same order as getForModule, using the global instance defaults for this instance type.
        return updateModuleConfigurationForNonWriteableSettingsFromLicense(merge(defaultModuleConfiguration, globalDefaultModuleConfigurations.getForModuleInstance(instantiableModule, instanceType)));
    }

    /**
     * Checks if current license includes settings that are not
     * writeable by anyone but the solnotorAdmin.
     *
     * @param moduleConfiguration the module configuration whose matching settings get their writeableByRoles custom field restricted
     *
     * @return the updated module configuration
     */
    private ModuleConfiguration updateModuleConfigurationForNonWriteableSettingsFromLicense(ModuleConfiguration moduleConfiguration) {
        // A null configuration is returned unchanged.
        if (moduleConfiguration != null) {
            Set<String> idsOfNonWriteableSettingsFromLicense = getIDsOfNonWriteableSettingsFromLicense();
            // Null means the license service could not be found. In that case, as with an empty
            // set, no setting is restricted.
            if (idsOfNonWriteableSettingsFromLicense != null && !idsOfNonWriteableSettingsFromLicense.isEmpty()) {
                for (Setting setting: moduleConfiguration.getSettings().values()) {
                    // Matched by setting id, not by the name that merge uses.
                    if (idsOfNonWriteableSettingsFromLicense.contains(setting.getId())) {
                        CustomFields customFields = setting.getCustomFields();

                        // Replaces any _writeableByRoles value coming from the module or global
                        // defaults.
                        customFields.setObjectValue("_writeableByRoles", ListUtil.listOf("solnotorAdmin"));
                    }
                }
            }
        }

        return moduleConfiguration;
    }

    /**
     * Tries to load the current license and gather non writeable settings from it
     *
     * @return set of setting IDs that are not allowed to change from non-solnotorAdmins or null
     */
    private Set<String> getIDsOfNonWriteableSettingsFromLicense() {
        LOGGER.debug("getIDsOfNonWriteableSettingsFromLicense");
        Set<String> result = null;
        // A tracker is opened and closed on every call, so the license service is looked up each
        // time a default configuration is built.
        BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
        try(BpcServicesTracker<LicenseService> licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class)) {
            LicenseService licenseService = licenseServiceTracker.getService();
            result = licenseService.getNonWriteableSettings();
        } catch (ServiceNotFoundException ex) {
            // Only a missing service is caught here. Null is returned and the configuration stays
            // unrestricted.
            LOGGER.warn("Failed to get the license service: {}", ex.getMessage());
        }

        return result;
    }
}
