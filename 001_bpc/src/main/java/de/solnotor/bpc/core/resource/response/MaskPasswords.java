package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaskPasswords {

    private static final Logger LOGGER = LogManager.getLogger(MaskPasswords.class);

    //generate IDs for the doNotDeleteId attribute of the maps that contain password fields within JSON settings
    private static final AtomicLong ID_COUNTER = new AtomicLong(System.nanoTime());
    /**
     * Map key that links a masked JSON object to its stored original. Values are decimal strings
     * taken from ID_COUNTER.
     */
    public static final String DO_NOT_DELETE_ID = "doNotDeleteId";

    private static final String PASSWORD_MASK = "******";
    private static final String CLEARED_PASSWORD_VALUE = "";


    /**
     * Masks the passwords of the given settings.
     *      <br>
     *      General:
     *      * Passwords are only masked if they are set in the first place
     *      <br>
     *      Text:
     *      * All settings with lowercase types 'text' will be processed to mask passwords.
     *      * If a setting has name 'password' or contains the word 'password'
     *        then its value will be masked.
     *      <br>
     *      Password:
     *      * All settings with lowercase types 'password' will be processed to mask passwords.
     *      <br>
     *      JSON:
     *      * All setting values with lowercase types 'json' will be processed to mask passwords.
     *      * If a setting value contains any fields with name 'password'
     *        or which contain the word 'password' then their values will be masked.
     *      * The maps containing such fields get a doNotDeleteId entry in the given setting.
     *
     * @param settings   Settings supposed to be masked.
     * @return           New list of settings, where the sensitive password values have been masked.
     *                   Settings whose passwords could not be masked are left out.
     */
    public List<Setting> maskPasswords(Collection<Setting> settings) {
        LOGGER.debug("maskPasswords");
        long startTimestamp = System.currentTimeMillis();

        try {
            List<Setting> result = new ArrayList<>();
            // A null collection throws here and is caught below, so the method returns an empty
            // list. A null element fails inside the inner try and is left out.
            for (Setting setting : settings) {
                Setting updatedSetting = null;

                try {
                    String settingType = setting.getType();
                    if (!StringUtil.isNullOrEmpty(settingType)) {
                        switch (settingType.toLowerCase()) {
                            case "text" -> {
                                updatedSetting = processTextSetting(setting);
                            }
                            case "password" -> {
                                updatedSetting = processPasswordSetting(setting);
                            }
                            case "json" -> {
                                updatedSetting = processJsonSetting(setting);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Only this setting is dropped. The remaining settings are still processed.
                    LOGGER.error("Could not mask the passwords of a setting. Leaving it out.", ex);
                    continue;
                }

                // Null means "nothing to mask" or an unknown type, so the original setting is
                // passed through.
                if (updatedSetting != null) {
                    result.add(updatedSetting);
                } else {
                    result.add(setting);
                }
            }
            return result;

        } catch (Exception ex) {
            LOGGER.error("Could not mask the passwords of the given settings. Returning no settings.", ex);
            return new ArrayList<>();

        } finally {
            LOGGER.debug("maskPasswords time: {} ms", (System.currentTimeMillis() - startTimestamp));
        }
    }


    private Setting processTextSetting(Setting setting) {
        LOGGER.debug("processTextSetting setting=...");

        if (setting == null) {
            return null;
        }

        boolean isPwSetting = isPasswordField(setting.getName());
        if (!isPwSetting) {
            return null;
        }

        // Null and "" stay unmasked, so the client can tell an unset password from a set one.
        boolean isPwSet = isPasswordSet(setting.getValue());
        if (!isPwSet) {
            return null;
        }

        return new SimpleSettingImpl(setting, PASSWORD_MASK);
    }


    private Setting processPasswordSetting(Setting setting) {
        LOGGER.debug("processPasswordSetting setting=...");

        if (setting == null) {
            return null;
        }

        // Any non-empty value is masked, including values that are not Strings.
        boolean isPwSet = isPasswordSet(setting.getValue());
        if (!isPwSet) {
            return null;
        }

        return new SimpleSettingImpl(setting, PASSWORD_MASK);
    }


    private Setting processJsonSetting(Setting setting) {
        LOGGER.debug("processJsonSetting setting=...");

        if (setting == null) {
            return null;
        }


        // This writes the ID-enriched value back into the caller's setting, so the stored setting
        // and the masked copy carry the same doNotDeleteId values. Unmasking later relies on that
        // match. Other Setting implementations are returned with their JSON unmasked.
        if (setting instanceof SimpleSettingImpl settingImpl) {

            // add a unique id to each map containing a password field:
            Object enrichedSettingValue = recursiveProcessJsonValueObject(setting.getValue(), false, false, true);
            settingImpl.setValue(enrichedSettingValue);

            // mask the real passwords:
            Object maskedSettingValue = recursiveProcessJsonValueObject(enrichedSettingValue, true, false, false);
            return new SimpleSettingImpl(setting, maskedSettingValue);
        }

        // return same setting otherwise
        return setting;
    }


    private boolean isPasswordField(String value) {
        return value != null  && (value.toLowerCase().contains("password"));
    }

    private boolean isPasswordSet(Object valueObject) {
        if (valueObject == null) {
            return false;
        }
        if (valueObject instanceof String && StringUtil.isNullOrEmpty((String) valueObject)) {
            return false;
        }
        return true;
    }

    /**
     * Always builds new lists and maps and leaves the input unchanged. Only map values are
     * checked, by their key name. Scalars inside lists are copied as they are.
     */
    private Object recursiveProcessJsonValueObject(Object object, boolean maskPasswords, boolean deleteMaskedPasswords, boolean addUniqueId) {
        if (object instanceof List) {
            List result = new ArrayList();
            for (Object listEntry : (List) object) {
                Object updatedObject;
                if (listEntry instanceof List || listEntry instanceof Map) {
                    updatedObject = recursiveProcessJsonValueObject(listEntry, maskPasswords, deleteMaskedPasswords, addUniqueId);
                } else {
                    updatedObject = listEntry;
                }
                result.add(updatedObject);
            }
            return result;
        }
        else if (object instanceof Map map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Object mapKey : map.keySet()) {
                Object mapValue = map.get(mapKey);
                Object updatedObject;
                if (mapValue instanceof List || mapValue instanceof Map) {
                    updatedObject = recursiveProcessJsonValueObject(mapValue, maskPasswords, deleteMaskedPasswords, addUniqueId);
                } else {
                    // replace password with replacement String if necessary
                    if (mapKey instanceof String && isPasswordField((String) mapKey)) {
                        if (maskPasswords) {
                            // Example: "password":"x" becomes "******", while "password":"" and
                            // "password":null stay as they are.
                            if (isPasswordSet(mapValue)) {
                                updatedObject = PASSWORD_MASK;
                            } else {
                                updatedObject = mapValue;
                            }
                        } else {
                            updatedObject = mapValue;
                        }

                        // Only exact mask values are cleared, so real passwords pass through
                        // unchanged.
                        if (deleteMaskedPasswords && PASSWORD_MASK.equals(updatedObject)) {
                            updatedObject = CLEARED_PASSWORD_VALUE;
                        }

                        if (addUniqueId) {
                            // This checks only keys already copied into result. An existing
                            // doNotDeleteId that comes later is copied over the generated one by
                            // the put below, so existing IDs survive repeated runs. Example:
                            // {"user":"a","password":"x"} gains "doNotDeleteId":"<n>" just before
                            // "password".
                            if (result.get(DO_NOT_DELETE_ID) == null) {
                                // there is at least one password contained in the map, password masks or cleared password values do not make sense without ID
                                result.put(DO_NOT_DELETE_ID, ("" + ID_COUNTER.getAndIncrement()));
                            }
                        }
                    }
                    else {
                        updatedObject = mapValue;
                    }
                }
                result.put(mapKey, updatedObject);
            }
            return result;
        }

        return object;
    }


    /**
     * Overwrites the masked passwords in the updated (changed/new) settings with the real passwords in the existing settings.
     *      <br>
     *      General:
     *      * Only updated settings with an existing setting of the same name are processed.
     *      * Passwords are only applied if they replace the mask values in the first place.
     *      <br>
     *      Text:
     *      * All settings with lowercase types 'text' whose name contains the word 'password' are processed.
     *      * If the updated setting value is a masked password, the real password
     *        from the existing setting is applied instead.
     *      <br>
     *      Password:
     *      * All settings with lowercase types 'password' are processed.
     *      * If the updated setting value is a masked password, the real password
     *        from the existing setting is applied instead.
     *      <br>
     *      JSON:
     *      * All setting values with lowercase types 'json' are processed.
     *      * Masked values of fields whose name contains the word 'password' are replaced by the real passwords
     *        of the existing map with the same doNotDeleteId.
     *
     * The updated settings are modified in place.
     *
     * @param existingSettings   Original settings from database.
     * @param updatedSettings    New setting values from user application.
     */
    public void unmaskPasswords(Collection<Setting> existingSettings, Collection<Setting> updatedSettings) {
        LOGGER.debug("unmaskPasswords existingSettings=..., updatedSettings=...");

        if (existingSettings == null || updatedSettings == null) {
            return;
        }

        // Settings are matched by name. Updated settings with no stored counterpart keep their
        // values as sent.
        for (Setting updatedSetting : updatedSettings) {
            Setting existingSetting = getSettingByName(updatedSetting.getName(), existingSettings);
            if (existingSetting == null || updatedSetting.getType() == null) {
                continue;
            }

            switch (updatedSetting.getType().toLowerCase()) {
                case "text" -> {
                    processUpdatedTextSetting(updatedSetting, existingSetting);
                }
                case "password" -> {
                    processUpdatedPasswordSetting(updatedSetting, existingSetting);
                }
                case "json" -> {
                    processUpdatedJsonSetting(updatedSetting, existingSetting);
                }
            }
        }
    }

    private Setting getSettingByName(String name, Collection<Setting> settings) {
        LOGGER.debug("getSettingByName '{}'", name);

        if (name == null || settings == null) {
            return null;
        }

        for (Setting setting : settings) {
            if (name.equals(setting.getName())) {
                return setting;
            }
        }

        return null;
    }

    private void processUpdatedTextSetting(Setting updatedSetting, Setting existingSetting) {
        LOGGER.debug("processUpdatedTextSetting");

        boolean isPwSetting = isPasswordField(updatedSetting.getName());
        if (!isPwSetting) {
            return;
        }

        if (updatedSetting instanceof SimpleSettingImpl updatedSettingImpl) {

            Object valueObject = updatedSetting.getValue();
            if (!(valueObject instanceof String)) {
                //password setting types have String content
                return;
            }
            // Only the unchanged mask restores the stored value. Any other String, including "",
            // is taken as the new password.
            if (!valueObject.equals(PASSWORD_MASK)) {
                //password setting still set
                return;
            }
            updatedSettingImpl.setValue(existingSetting.getValue());
        }
    }

    private void processUpdatedPasswordSetting(Setting updatedSetting, Setting existingSetting) {
        LOGGER.debug("processUpdatedPasswordSetting updatedSetting=..., existingSetting=...");

        if (updatedSetting instanceof SimpleSettingImpl updatedSettingImpl) {

            Object valueObject = updatedSetting.getValue();
            if (!(valueObject instanceof String)) {
                //password setting types have String content
                return;
            }
            if (!valueObject.equals(PASSWORD_MASK)) {
                //password setting still set
                return;
            }
            updatedSettingImpl.setValue(existingSetting.getValue());
        }
    }

    private void processUpdatedJsonSetting(Setting updatedSetting, Setting existingSetting) {
        LOGGER.debug("processUpdatedJsonSetting");

        if (updatedSetting instanceof SimpleSettingImpl updatedSettingImpl) {

            Object updatedValue = recursiveUnmaskPasswords(updatedSetting.getValue(), existingSetting.getValue());
            updatedSettingImpl.setValue(updatedValue);
        }
    }

    /**
     * existingObject is passed down unchanged at every level, so the ID search always covers the
     * whole stored value and not the matching sub-tree.
     */
    private Object recursiveUnmaskPasswords(Object object, Object existingObject) {
        if (object instanceof List currentList) {
            List updatedList = new ArrayList();
            for (Object currentListEntry : currentList) {
                Object updatedObject;
                if (currentListEntry instanceof List || currentListEntry instanceof Map) {
                    updatedObject = recursiveUnmaskPasswords(currentListEntry, existingObject);
                }
                else {
                    updatedObject = currentListEntry;
                }
                updatedList.add(updatedObject);
            }
            return updatedList;
        }
        else if (object instanceof Map currentMap) {
            Map<Object, Object> updatedMap = new LinkedHashMap<>();
            for (Object mapKey : currentMap.keySet()) {
                Object mapValue = currentMap.get(mapKey);
                Object updatedObject;
                if (mapValue instanceof List || mapValue instanceof Map) {
                    updatedObject = recursiveUnmaskPasswords(mapValue, existingObject);
                }
                else {
                    updatedObject = mapValue;

                    // fill password with real value if mask is set:
                    if (mapKey instanceof String && isPasswordField((String) mapKey)) {
                        // If the doNotDeleteId is missing or unknown, or no stored password is
                        // found, the mask is kept as the value.
                        if (PASSWORD_MASK.equals(mapValue)) {
                            Object doNotDeleteIdObject = currentMap.get(DO_NOT_DELETE_ID);
                            if (doNotDeleteIdObject instanceof String doNotDeleteId) {
                                Map relatedExistingMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, existingObject);
                                if (relatedExistingMap != null) {
                                    Object realPassword = relatedExistingMap.get(mapKey);
                                    if (realPassword != null) {
                                        updatedObject = realPassword;
                                    }
                                }
                            }
                        }
                    }
                }
                updatedMap.put(mapKey, updatedObject);
            }
            return updatedMap;
        }

        return object;
    }

    /**
     * Depth-first search that returns the first map holding the ID as a scalar value. The
     * comparison uses equals, so both sides must be Strings.
     */
    private Map recursiveFindMapWithDoNotDeleteId(String doNotDeleteId, Object object) {
        if (object instanceof List currentList) {
            Map foundMap = null;
            for (Object listEntry : currentList) {
                if (listEntry instanceof List || listEntry instanceof Map) {
                    foundMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, listEntry);
                }
                else {
                    foundMap = null;
                }
                if (foundMap != null) {
                    break;
                }
            }
            return foundMap;
        }
        else if (object instanceof Map currentMap) {
            Map foundMap = null;
            for (Object mapKey : currentMap.keySet()) {
                Object mapValue = currentMap.get(mapKey);
                if (mapValue instanceof List || mapValue instanceof Map) {
                    foundMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, mapValue);
                }
                else {
                    if (mapKey.equals(DO_NOT_DELETE_ID) && doNotDeleteId.equals(mapValue)) {
                        return currentMap;
                    }
                    else {
                        foundMap = null;
                    }
                }
                if (foundMap != null) {
                    break;
                }
            }
            return foundMap;
        }
        return null;
    }


    /**
     * Clears the masked passwords of the given settings.
     *      <br>
     *      General:
     *      * Passwords are only cleared if they equal the mask
     *      <br>
     *      Text:
     *      * All settings with lowercase types 'text' will be processed to clear masked passwords.
     *      * If a setting has name 'password' or contains the word 'password'
     *        then its value will be cleared.
     *      <br>
     *      Password:
     *      * All settings with lowercase types 'password' will be processed to clear masked passwords.
     *      <br>
     *      JSON:
     *      * All setting values with lowercase types 'json' will be processed to clear masked passwords.
     *      * If a setting value contains any fields with name 'password'
     *        or which contain the word 'password' then their values will be cleared.
     *
     * The given settings are modified.
     *
     * @param settings   Settings supposed to be cleared.
     */
    public void clearMaskedPasswords(Collection<Setting> settings) {
        LOGGER.debug("clearMaskedPasswords settings=...");
        long startTimestamp = System.currentTimeMillis();

        try {
            // Settings are changed in place. After an exception, the settings handled before the
            // failure stay cleared and the rest keep their masks. A null collection is caught and
            // only logged.
            for (Setting setting : settings) {
                String settingType = setting.getType();
                if (!StringUtil.isNullOrEmpty(settingType)) {
                    switch (settingType.toLowerCase()) {
                        case "text" -> {
                            clearMaskedPasswordFromTextSetting(setting);
                        }
                        case "password" -> {
                            clearMaskedPasswordFromPasswordSetting(setting);
                        }
                        case "json" -> {
                            clearMaskedPasswordsFromJsonSetting(setting);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to clear masked passwords of the given settings. Using the masked settings.", ex);
        } finally {
            LOGGER.debug("clearMaskedPasswords time: {} ms", (System.currentTimeMillis() - startTimestamp));
        }
    }

    private void clearMaskedPasswordFromTextSetting(Setting setting) {
        LOGGER.debug("clearMaskedPasswordFromTextSetting setting=...");

        if (setting == null) {
            return;
        }

        if (setting instanceof SimpleSettingImpl settingImpl) {

            boolean isPwSetting = isPasswordField(setting.getName());
            if (!isPwSetting) {
                return;
            }

            boolean isPwSetToMask = PASSWORD_MASK.equals(setting.getValue());
            if (!isPwSetToMask) {
                return;
            }

            settingImpl.setValue(CLEARED_PASSWORD_VALUE);
        }
    }

    private void clearMaskedPasswordFromPasswordSetting(Setting setting) {
        LOGGER.debug("clearMaskedPasswordFromPasswordSetting setting=...");

        if (setting == null) {
            return;
        }

        if (setting instanceof SimpleSettingImpl settingImpl) {

            boolean isPwSetToMask = PASSWORD_MASK.equals(setting.getValue());
            if (!isPwSetToMask) {
                return;
            }

            settingImpl.setValue(CLEARED_PASSWORD_VALUE);
        }
    }

    private void clearMaskedPasswordsFromJsonSetting(Setting setting) {
        LOGGER.debug("clearMaskedPasswordsFromJsonSetting setting=...");

        if (setting == null) {
            return;
        }

        // Enriching runs before clearing, so the cleared value still carries the doNotDeleteId of
        // each password map.
        if (setting instanceof SimpleSettingImpl settingImpl) {
            // add a unique id to each map containing a password field:
            Object enrichedSettingValue = recursiveProcessJsonValueObject(setting.getValue(), false, false, true);
            settingImpl.setValue(enrichedSettingValue);

            // clear the masked passwords:
            Object maskedSettingValue = recursiveProcessJsonValueObject(enrichedSettingValue, false, true, false);
            settingImpl.setValue(maskedSettingValue);
        }
    }

}
