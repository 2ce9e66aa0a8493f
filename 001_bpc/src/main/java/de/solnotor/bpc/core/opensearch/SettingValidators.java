package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.core.SettingsImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registry of setting validators. There is at most one validator per concrete class, and
 * validation runs in registration order.
 */
public class SettingValidators {

    private static final Logger LOGGER = LogManager.getLogger(SettingValidators.class);

    /**
     * List of all registered setting validators.
     */
    private final List<SettingValidator> settingValidators = new ArrayList<>();

    /**
     * Clears the resources of all registered setting validators.
     */
    public void destroy() {
        LOGGER.info("destroy");
        // Each validator is destroyed before the list is cleared, so none remains registered after
        // its resources are released.
        for (SettingValidator settingValidator : settingValidators) {
            settingValidator.destroy();
        }
        settingValidators.clear();
    }

    /**
     * Accesses a list of all registered setting validators.
     *
     * @return copy of the list of setting validators
     */
    public List<SettingValidator> getAll() {
        // Returns a snapshot. The validation loops iterate over this copy, so a set or remove
        // during a validation pass does not affect that pass.
        return new ArrayList<>(settingValidators);
    }

    /**
     * Adds a setting validator to the list and replaces an existing member with the same concrete class.
     *
     * @param settingValidator setting validator that can perform some checks before a value is set to some settings
     */
    public void set(SettingValidator settingValidator) {
        LOGGER.info("set settingValidator={}", settingValidator);
        if (settingValidator != null) {
            final String newSettingValidatorClassName = settingValidator.getClass().getName();
            // Matching is by concrete class name, not by identity. Registering a second instance
            // of the same class replaces the first one. The new one goes to the end of the order.
            settingValidators.removeIf(new Predicate<SettingValidator>() {
                @Override
                public boolean test(SettingValidator settingValidator) {
                    return newSettingValidatorClassName.equals(settingValidator.getClass().getName());
                }
            });
            // A null argument is ignored, so no null entry ever enters the list.
            settingValidators.add(settingValidator);
        }
    }

    /**
     * Removes every setting validator with the same concrete class from the list.
     *
     * @param settingValidator setting validator that can perform some checks before a value is set to some settings
     */
    public void remove(SettingValidator settingValidator) {
        LOGGER.info("remove settingValidator={}", settingValidator);
        if (settingValidator != null) {
            final String newSettingValidatorClassName = settingValidator.getClass().getName();
            // Any instance of the same class is removed, even if it is not the object passed in.
            settingValidators.removeIf(new Predicate<SettingValidator>() {
                @Override
                public boolean test(SettingValidator settingValidator) {
                    return newSettingValidatorClassName.equals(settingValidator.getClass().getName());
                }
            });
        }
    }

    /**
     * Executes the primary setting validators and afterwards the module and module-instance specific setting validators.
     *
     * @param moduleId         id of the module
     * @param existingSettings existing settings from the opensearch index persistence for the module
     * @param settings         the new settings that should be validated
     * @return list of warnings or an empty list
     * @throws ValidationException the validation checks of the secondary settings validators for the given module or module-instance failed
     */
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        LOGGER.info("validateModuleSettings moduleId={}, existingSettings=...., settings=...", moduleId);
        // "noinstance" and "none" stand in for the instance id and type when validating settings
        // at module level.
        return validateModuleInstanceSettings(moduleId, "noinstance", "none", existingSettings, settings);
    }

    /**
     * Executes the primary setting validators and afterwards the module and module-instance specific setting validators.
     *
     * @param moduleId         id of the module
     * @param existingSettings existing settings from the opensearch index persistence for the module
     * @param settings         the new settings that should be validated
     * @return list of warnings or an empty list
     * @throws ValidationException the validation checks of the secondary settings validators for the given module or module-instance failed
     */
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existingSettings, Settings settings) throws ValidationException {
        LOGGER.info("validateModuleSettings moduleId={}, existingSettings=...., settings=...", moduleId);
        return validateModuleInstanceSettings(moduleId, "noinstance", "none", existingSettings, settings);
    }

    /**
     * Executes the primary setting validators and afterwards the module and module-instance specific setting validators.
     *
     * @param moduleId         id of the module
     * @param moduleInstanceId id of the module instance
     * @param instanceType     any type or name of an instance of the module
     * @param existingSettings existing settings from the opensearch index persistence for the module instance
     * @param settings         the new settings that should be validated
     * @return list of warnings or an empty list
     * @throws ValidationException the validation checks of the secondary settings validators for the given module or module-instance failed
     */
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        LOGGER.info("validateModuleInstanceSettings moduleId={}, moduleInstanceId={}, instanceType={}, existingSettings=...., settings=...", moduleId, moduleInstanceId, instanceType);
        // Both collections are wrapped so that the Settings overload does the work. The new
        // settings must not be null, because they are iterated and converted to a map.
        return validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType, new SettingsImpl(existingSettings), new SettingsImpl(settings));
    }
    
    /**
     * Executes the primary setting validators and afterwards the module and module-instance specific setting validators.
     *
     * @param moduleId         id of the module
     * @param moduleInstanceId id of the module instance
     * @param instanceType     any type or name of an instance of the module
     * @param existingSettings existing settings from the opensearch index persistence for the module instance
     * @param settings         the new settings that should be validated
     * @return list of warnings or an empty list
     * @throws ValidationException the validation checks of the secondary settings validators for the given module or module-instance failed
     */
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Settings existingSettings, Settings settings) throws ValidationException {
        LOGGER.info("validateModuleInstanceSettings moduleId={}, moduleInstanceId={}, instanceType={}, existingSettings=...., settings=...", moduleId, moduleInstanceId, instanceType);
        List<FrontendWarningException> frontendWarnings = new ArrayList<>();

        // validate each single setting with the primary setting validators
        for (SettingValidator validator : getAll()) {
            for (Setting setting : settings) {
                if (setting != null && validator.canValidate(moduleId, moduleInstanceId, instanceType) && validator.canValidate(setting)) {
                    final List<FrontendWarningException> few = validator.validate(setting);
                    // A validator may return null instead of an empty list. Both are treated as
                    // "no warnings".
                    if (few != null) {
                        frontendWarnings.addAll(few);
                    }
                }
            }
        }

        // merge the existingSettings and the settings to get one map that represents the state the module
        // would have after applying the given new settings
        final Map<String, Setting> tmpSettings = new HashMap<>();
        // Existing settings may be null, for example for a new module. In that case only the new
        // settings are checked.
        if (existingSettings != null) {
            tmpSettings.putAll(existingSettings.asMap());
        }
        // This is put after the existing settings so that a new setting overrides an existing one
        // with the same map key.
        tmpSettings.putAll(settings.asMap());

        // validate the merged state including secondary validators for the current module instance
        for (SettingValidator validator : getAll()) {
            if (validator.canValidate(moduleId, moduleInstanceId, instanceType)) {
                final List<FrontendWarningException> few = validator.validate(moduleId, moduleInstanceId, instanceType, tmpSettings);
                if (few != null) {
                    frontendWarnings.addAll(few);
                }
            }
        }

        // Warnings are collected, not thrown. Only a ValidationException from a validator stops
        // validation.
        return frontendWarnings;
    }

}
