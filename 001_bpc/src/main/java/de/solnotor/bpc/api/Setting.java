package de.solnotor.bpc.api;

import org.jetbrains.annotations.NotNull;

/**
 * <b>Setting holds key-value pairs for the usage by modules.</b><br>
 * <br>
 * There exists different types of settings:<br>
 * <ul>
 *   <li>basic value types</li>
 *   <li>handsontable-type - for grid value maps</li>
 *   <li>modulecall - realizes a setting for the call of a specific module process</li>
 *   <li>modulecalls - combined modulecall type</li>
 *   <li>json-group-Setting - holds json object</li>
 *   <li>json - holds json object</li>
 * </ul>
 *
 */
public interface Setting {

    /**
     * Custom Fields Key to mark a Setting as NOT deployable. <br>
     * Default setting = true (deployable). <br>
     * These settings will not be deployed with a storage package.<br>
     *
     * Common usages include
     * <ul>
     *     <li>instanceId - will be set during creation of a new instance.
     *        Deployment of such values is not desired</li>
     *     <li>masked fields / passwords - to prevent export to public storage locations</li>
     *     <li>...</li>
     * </ul>
     */
    public static final String NON_DEPLOYABLE_KEY = "_nonDeployable";

    /**
     * Custom Fields Key for grouping settings. <br>
     * Classifies groups of settings in the frontend. Each group gets highlighted as block. <br>
     * The value of this key is the internal name of the group and has no further use. <br>
     *
     */
    public static final String GROUP_KEY = "_group";

    /**
     * Custom Fields Key for the label of a setting group of settings which will be visible in the frontend. <br>
     * If not set, the group value will be shown instead. <br>
     *
     */
    public static final String GROUP_Label = "_groupLabel";

    /**
     * Custom Fields Key for the tooltip of a setting group of settings which will be visible in the frontend. <br>
     * If not set, no tooltip will be shown instead. <br>
     *
     */
    public static final String GROUP_TOOLTIP = "_groupTooltip";

    /**
     * Custom Fields Key for the sort priority of a setting group of settings which will be visible in the frontend. <br>
     * The sorting is done as lowest-to-highest order. A group without a sort priority will be shown at the last. <br>
     *
     */
    public static final String GROUP_SORT_PRIORITY_KEY = "_groupSortPriority";

    /**
     * @return the ID of the setting, which is a combination of the moduleId, instanceId and the name of the setting
     */
    String getId();

    /**
     * @return the name of the settings which identifies it in combination with the set moduleId and instanceId.
     */
    String getName();

    /**
     * One of the setting kinds listed in the class comment.
     */
    String getType();

    /**
     * Raw value. For JSON-type settings this is expected to be a Map or a List, and only those are
     * schema-validated.
     */
    Object getValue();

    /**
     * Typed view of the same value, with defaults for null and for failed conversions.
     */
    SettingValue getSettingValue();

    /**
     * @return the ID of the module to which the setting belongs.
     */
    String getModuleId();

    /**
     * @param moduleId the ID of the module to which the setting belongs.
     */
    void setModuleId(String moduleId);

    /**
     * @return the ID of the instance to which the setting belongs.
     * The instanceId identifies itself a setting of a module instance.
     * Based on that, if the instanceId is not set, the module is configured globally.
     */
    String getInstanceId();

    /**
     * @param instanceId the ID of the instance to which the setting belongs.
     */
    void setInstanceId(String instanceId);

    /**
     * When no further instance types exist, the value is ModuleConfiguration.NO_INSTANCE_TYPE.
     */
    String getInstanceType();

    void setInstanceType(String instanceType);

    /**
     * Never null, so keys such as "_schema" or NON_DEPLOYABLE_KEY can be read without a null
     * check.
     */
    @NotNull
    CustomFields getCustomFields();

    /**
     * Serialization failures surface as SettingException.
     */
    byte[] toJsonAsBytes() throws SettingException;

}
