package de.solnotor.bpc.api;

import org.jetbrains.annotations.NotNull;

/**
 * A setting wraps a configuration value. A Setting can be of different
 * kinds such as simple String or complex Map or list type.
 */
public interface Setting {

    /**
     * A custom field name used to avoid the Setting being deployed to modules or module instances
     */
    final String NON_DEPLOYABLE_KEY = "_nonDeployable";

    /**
     * The group the setting belongs to
     */
    final String GROUP_KEY = "_group";

    /**
     * The priority for arranging the groups in the UI
     */
    final String GROUP_SORT_PRIORITY_KEY = "_groupSortPriority";

    /**
     * Returns the id of this setting.
     *
     * @return the id of this setting.
     */
    String getId();

    /**
     * May be null. ModuleConfiguration.getSettingNames skips settings whose name is null.
     */
    String getName();

    String getType();

    /**
     * Typed Object because a setting can hold a plain string, a map or a list.
     */
    Object getValue();

    /**
     * Returns this Setting as a SettingValue
     *
     * @return A SettingValue version of this setting.
     */
    SettingValue getSettingValue();

    String getModuleId();

    /**
     * Module id, instance id and instance type can be changed after creation, so implementations
     * are mutable.
     */
    void setModuleId(String moduleId);

    String getInstanceId();

    void setInstanceId(String instanceId);

    String getInstanceType();

    void setInstanceType(String instanceType);

    /**
     * Provides information that can be checked by other programs, e.g. whether the setting is of type <em>encrypted</em>.
     *
     * @return the custom fields of this setting
     */
    @NotNull
    CustomFields getCustomFields();
}
