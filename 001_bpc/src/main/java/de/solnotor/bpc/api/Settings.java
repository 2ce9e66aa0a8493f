package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps a container for multiple {@link Setting}s.
 * <p>
 * Notes for implementations:<br>
 * Do not hold server instances. Keep this object lean and simple!
 * </p>
 *
 */
public interface Settings extends Iterable<Setting> {

    /**
     * @return if there is no setting in the list
     */
    boolean isEmpty();

    /**
     * @return the size of the list
     */
    int size();

    /**
     * Returns a Settings container, so calls can be chained.
     */
    Settings add(Setting setting);

    /**
     * Returns a structured representation of the setting IDs, that imply which
     * instance and module the settings are assigned to. The IDs are a combination
     * of the moduleId, instanceId and setting name.
     * <p>
     * This method does not require a DB access to obtain the relevant settings for
     * a module or instance, as the information is already present within the setting ID.
     * Subsequently, it can be utilized to access the relevant settings of the modules and/or instances.
     *
     * @return Set of setting IDs
     * @see #getNames()
     */
    Set<String> getIDs();

    /**
     * Returns a set of the names of all settings in the current object.
     * <p>
     * Note: The method returns the names of all settings in the current object without accessing the local storage.<br>
     * To retrieve a subset of settings based on certain criteria, other methods such as
     * {@link #getSettingsOfModuleId(String)}, {@link #getSettingsOfInstanceId(String)}, or {@link #getSettingsByNames(Set)}
     * can be used, but these methods may involve accessing the local storage.
     *
     * @return a set of the setting names
     */
    Set<String> getNames();

    /**
     * Derived from the held settings, with duplicates collapsed. Three settings of module "a" give
     * {"a"}, so this size can be smaller than size().
     */
    Set<String> getModuleIDs();

    /**
     * Collapses duplicates the same way as getModuleIDs. One ID stands for all settings of that
     * instance.
     */
    Set<String> getInstanceIDs();

    /**
     * Collapses duplicates the same way. It pairs with the instance IDs above when settings are
     * grouped per instance.
     */
    Set<String> getInstanceTypes();

    /**
     * @param moduleId the id of the module which should own the settings to keep
     * @return a new settings list containing all settings from the moduleId
     */
    Settings getSettingsOfModuleId(String moduleId);

    /**
     * @param instanceId the id of the instance which should own the settings to keep
     * @return a new settings list containing all settings from the instanceId
     */
    Settings getSettingsOfInstanceId(String instanceId);

    /**
     * <b>Retrieve a new {@link Settings} instance containing the setting named, being part of the Settings Set.</b>
     *
     * The returned {@link Settings} instance will contain only the setting objects from the original Set
     * whose names match the provided list. This allows you to fetch a subset of Settings based on specific name
     * criteria, enabling more efficient manipulation of the data.
     *
     * <p>The method will return an empty Settings instance if no settings are found matching the provided names.</p>
     *
     * @param names A {@link Set} containing the names of settings to filter the original set against.
     * @return A new {@link Settings} instance containing the filtered settings based on the provided names.
     */
    Settings getSettingsByNames(Set<String> names);

    /**
     * <b>Masks the password values of the settings.</b>
     *
     * The method iterates over each setting and replaces password values with a mask string.
     * This prevents the storage or transmission of sensitive information in plaintext.
     *
     * @return the list of settings with masked passwords.
     */
    List<Setting> maskPasswords();

    /**
     * <b>Restores the password values from a provided Settings object to the current Settings instance.</b>
     *
     * The method iterates through each setting in the provided settingsWithPasswords object and updates
     * the corresponding password settings in the current Settings object. This method is primarily for
     * ensuring that password values are correctly restored after some modifications or reloading.
     *
     * @param settingsWithPasswords The settings from which the password values should be restored.
     *                              This object should contain the correct password values.
     */
    void unmaskPasswords(Settings settingsWithPasswords);

    /**
     * <b>Clears all masked password values in the current Settings instance.</b>
     *
     * This method iterates through all settings and removes the masked password values by setting
     * each corresponding setting to an empty string.
     */
    void clearMaskedPasswords();

    /**
     * Converts the current Settings to a List.<br>
     * <br>
     * This method converts the current Settings to a List of Settings.<br>
     * The List contains all the Settings in the current Settings dataset.<br>
     * <br>
     * Note: This method should be used with caution as it creates a copy of the Settings list,
     * which can be memory-intensive and slow down the application.<br>
     * It is recommended to use the Settings list directly instead of creating a copy.
     *
     * @return the List containing the Settings.
     */
    List<Setting> asList();

    /**
     * Converts the current Settings to a Map.<br>
     * This method converts the current Settings to a Map object, which maps the IDs of the Settings to their values.<br>
     * Note: This method should be used with caution as it creates a copy of the Settings list,
     * which can be memory-intensive and slow down the application.<br>
     * It is recommended to use the Settings list directly instead of creating a copy.
     *
     * @return the Map containing the IDs of the Settings and their values.
     */
    Map<String, Setting> asMap();

}
