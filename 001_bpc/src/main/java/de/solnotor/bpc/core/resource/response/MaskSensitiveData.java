/*
 * Hides secret values in settings before they are handed out, restores them when edited settings
 * come back, and can blank out masks. maskSensitiveSettings returns a new list in which text
 * settings with sensitive names, password settings and sensitive keys inside JSON values show a
 * fixed mask instead of a non-empty value. For JSON settings it first writes a doNotDeleteId
 * string into every map that holds a sensitive key, and stores that in the original setting.
 * unmaskSensitiveSettings later uses that id to find the matching map in the stored value and swap
 * the mask back for the real value. clearMaskedSensitiveData expects already masked settings and
 * replaces each mask with an empty string.
 */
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

public class MaskSensitiveData {

    private static final Logger LOGGER = LogManager.getLogger(MaskSensitiveData.class);
    /**
     * Source of the doNotDeleteId values: it starts at the nanoTime reading taken when the class
     * loads, and each new id takes the next number, written as a decimal string.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong(System.nanoTime());
    /**
     * Map key under which the id linking a masked JSON map to its stored counterpart is kept; it
     * travels with the masked value so that unmasking can find the stored map again.
     */
    public static final String DO_NOT_DELETE_ID = "doNotDeleteId";
    /**
     * The mask string itself; the unmask and clear paths recognise a masked value only by exact
     * equality with this string.
     */
    private static final String PASSWORD_MASK = "******";
    private static final String CLEARED_PASSWORD_VALUE = "";

    /**
     * Returns a new list in input order, with each setting either replaced by a masked copy or
     * passed through as is; types are matched case-insensitively, so "Password" is handled like
     * "password", and any other type is passed through.
     */
    public List<Setting> maskSensitiveSettings(Collection<Setting> settings) {
        LOGGER.debug("maskSensitiveSettings");

        long startTimestamp = System.currentTimeMillis();
        try {
            List<Setting> result = new ArrayList<>();
            for (Setting setting : settings) {

                Setting updatedSetting = null;
                String settingType = setting.getType();
                if (!StringUtil.isNullOrEmpty(settingType)) {
                    switch (settingType.toLowerCase()) {
                        case "text":
                            updatedSetting = processTextSetting(setting);
                            break;
                        case "password":
                            updatedSetting = processPasswordSetting(setting);
                            break;
                        case "json":
                            updatedSetting = processJsonSetting(setting);
                            break;
                    }
                }

                // The process methods return null for "nothing to mask", so the original setting
                // keeps its place in the result.
                if (updatedSetting != null) {
                    result.add(updatedSetting);
                } else {
                    result.add(setting);
                }
            }
            return result;
        } catch (Exception ex) {
            // One failing setting aborts the whole loop, so the caller then gets every setting
            // unmasked, not a partial result.
            LOGGER.error("Could not mask the sensitive data of the given settings. Using the unmasked settings.", ex);
        } finally {
            LOGGER.debug("maskSensitiveSettings time: {} ms", System.currentTimeMillis() - startTimestamp);
        }

        // in case of error return unmodified settings
        return new ArrayList<>(settings);
    }

    /**
     * Masks a text setting only when its name is sensitive and its value is set; for example, name
     * "dbPassword" with value "x" becomes the mask, while an empty value stays empty so clients
     * can still see it is unset.
     */
    private Setting processTextSetting(Setting setting) {
        LOGGER.debug("processTextSetting setting=...");
        if (setting == null) {
            return null;
        }

        if (!isSensitiveField(setting.getName())) {
            return null;
        }

        if (!isValueSet(setting.getValue())) {
            return null;
        }

        // The mask is passed to SimpleSettingImpl together with the original setting, so the input
        // setting itself keeps its real value.
        return new SimpleSettingImpl(setting, PASSWORD_MASK);
    }

    /**
     * Password settings are masked whenever they hold a value, whatever their name.
     */
    private Setting processPasswordSetting(Setting setting) {
        LOGGER.debug("processPasswordSetting setting=...");
        if (setting == null) {
            return null;
        }

        if (!isValueSet(setting.getValue())) {
            return null;
        }

        return new SimpleSettingImpl(setting, PASSWORD_MASK);
    }

    private Setting processJsonSetting(Setting setting) {
        LOGGER.debug("processJsonSetting setting=...");
        if (setting == null) {
            return null;
        }

        // Settings of other implementations are returned unchanged, which is safe here because
        // they are never enriched with ids.
        if (!(setting instanceof SimpleSettingImpl settingImpl)) {
            return setting;
        }

        // First pass only adds ids and leaves values as they are.
        Object enrichedSettingValue = recursiveProcessJsonValueObject(setting.getValue(), false, false, true);
        // Writing the enriched value back into the original setting is what lets the stored
        // setting and the masked copy share the same ids, which unmaskSensitiveSettings depends
        // on.
        settingImpl.setValue(enrichedSettingValue);
        // Second pass works on the enriched value, so the masked copy carries the same ids.
        Object maskedSettingValue = recursiveProcessJsonValueObject(enrichedSettingValue, true, false, false);

        return new SimpleSettingImpl(setting, maskedSettingValue);
    }

    /**
     * Name test used for setting names and JSON keys: any name containing "password" in any case
     * counts, e.g. "dbPassword", while the key names are exact case-insensitive matches, so
     * "my_api_key" does not count.
     */
    private boolean isSensitiveField(String value) {
        if (value == null) {
            return false;
        }

        return (value.toLowerCase().contains("password")
                || value.equalsIgnoreCase("api_key")
                || value.equalsIgnoreCase("api-key")
                || value.equalsIgnoreCase("apikey")
                || value.equalsIgnoreCase("private_key")
                || value.equalsIgnoreCase("clientSecret"));
    }

    /**
     * A value counts as set when it is non-null and, for strings, not rejected by
     * StringUtil.isNullOrEmpty; non-string values such as 0 or false count as set.
     */
    private boolean isValueSet(Object valueObject) {
        if (valueObject == null) {
            return false;
        }

        if (valueObject instanceof String) {
            if (StringUtil.isNullOrEmpty((String) valueObject)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rebuilds lists and maps into new ArrayList and LinkedHashMap instances in the same order and
     * returns any other object unchanged; the three flags choose masking, replacing the mask with
     * an empty string and adding ids, and they can be combined.
     */
    private Object recursiveProcessJsonValueObject(Object object, boolean maskSensitiveData, boolean deleteSensitiveData, boolean addUniqueId) {

        if (object instanceof List) {
            List<Object> updatedList = new ArrayList<>();
            for (Object listEntry : (List) object) {
                Object updatedObject;
                // Scalars directly inside a list have no key, so they are never treated as
                // sensitive.
                if ((listEntry instanceof List) || (listEntry instanceof Map)) {
                    updatedObject = recursiveProcessJsonValueObject(listEntry, maskSensitiveData, deleteSensitiveData, addUniqueId);
                } else {
                    updatedObject = listEntry;
                }
                updatedList.add(updatedObject);
            }
            return updatedList;
        }

        if (object instanceof Map) {
            Map map = (Map) object;
            Map<Object, Object> updatedMap = new LinkedHashMap<>();
            for (Object mapKey : map.keySet()) {

                Object mapValue = map.get(mapKey);

                Object updatedObject;
                // A nested list or map is descended into even under a sensitive key, so
                // {"password": {...}} is not masked as a whole.
                if ((mapValue instanceof List) || (mapValue instanceof Map)) {
                    updatedObject = recursiveProcessJsonValueObject(mapValue, maskSensitiveData, deleteSensitiveData, addUniqueId);
                } else {
                    if ((mapKey instanceof String) && isSensitiveField((String) mapKey)) {

                        if (maskSensitiveData) {
                            if (isValueSet(mapValue)) {
                                updatedObject = PASSWORD_MASK;
                            } else {
                                updatedObject = mapValue;
                            }
                        } else {
                            updatedObject = mapValue;
                        }

                        // Clearing only replaces the mask string, so with masking off a real value
                        // under a sensitive key is kept.
                        if (deleteSensitiveData && PASSWORD_MASK.equals(updatedObject)) {
                            updatedObject = CLEARED_PASSWORD_VALUE;
                        }

                        // Adds at most one id per map, even with several sensitive keys. An id
                        // already in the input is kept either way: if its key comes earlier it is
                        // already in updatedMap, and if it comes later the put below overwrites
                        // the new id with the old one.
                        if (addUniqueId && updatedMap.get(DO_NOT_DELETE_ID) == null) {
                            updatedMap.put(DO_NOT_DELETE_ID, "" + ID_COUNTER.getAndIncrement());
                        }

                    } else {
                        updatedObject = mapValue;
                    }
                }
                updatedMap.put(mapKey, updatedObject);
            }
            return updatedMap;
        }

        return object;
    }

    /**
     * Changes updatedSettings in place: a value equal to the mask is replaced by the value stored
     * for the setting with the same name. Settings without a match, without a type, or whose value
     * the client changed keep what they have.
     */
    public void unmaskSensitiveSettings(Collection<Setting> existingSettings, Collection<Setting> updatedSettings) {
        LOGGER.debug("unmaskSensitiveSettings existingSettings=..., updatedSettings=...");

        if ((existingSettings == null) || (updatedSettings == null)) {
            return;
        }

        for (Setting updatedSetting : updatedSettings) {
            // Matching is by exact name, and the first existing setting with that name wins; the
            // type used is taken from the updated setting.
            Setting existingSetting = getSettingByName(updatedSetting.getName(), existingSettings);
            if (existingSetting != null && !StringUtil.isNullOrEmpty(updatedSetting.getType())) {
                switch (updatedSetting.getType().toLowerCase()) {
                    case "text":
                        processUpdatedTextSetting(updatedSetting, existingSetting);
                        break;
                    case "password":
                        processUpdatedSensitiveSetting(updatedSetting, existingSetting);
                        break;
                    case "json":
                        processUpdatedJsonSetting(updatedSetting, existingSetting);
                        break;
                }
            }
        }
    }

    private Setting getSettingByName(String name, Collection<Setting> settings) {
        LOGGER.debug("getSettingByName '{}'", name);

        if ((name == null) || (settings == null)) {
            return null;
        }

        for (Setting setting : settings) {
            if (name.equals(setting.getName())) {
                return setting;
            }
        }

        return null;
    }

    /**
     * A text value is restored only when the name is sensitive and the value is exactly the mask
     * string, the same cases maskSensitiveSettings masked.
     */
    private void processUpdatedTextSetting(Setting updatedSetting, Setting existingSetting) {
        LOGGER.debug("processUpdatedTextSetting");

        if (!isSensitiveField(updatedSetting.getName())) {
            return;
        }

        if (!(updatedSetting instanceof SimpleSettingImpl)) {
            return;
        }

        SimpleSettingImpl updatedSettingImpl = (SimpleSettingImpl) updatedSetting;

        Object valueObject = updatedSetting.getValue();
        if (!(valueObject instanceof String)) {
            return;
        }

        if (!valueObject.equals(PASSWORD_MASK)) {
            return;
        }

        updatedSettingImpl.setValue(existingSetting.getValue());
    }

    /**
     * Same restore as for text, without the name test, mirroring how password settings are masked.
     */
    private void processUpdatedSensitiveSetting(Setting updatedSetting, Setting existingSetting) {
        LOGGER.debug("processUpdatedSensitiveSetting updatedSetting=..., existingSetting=...");

        if (!(updatedSetting instanceof SimpleSettingImpl)) {
            return;
        }

        SimpleSettingImpl updatedSettingImpl = (SimpleSettingImpl) updatedSetting;

        Object valueObject = updatedSetting.getValue();
        if (!(valueObject instanceof String)) {
            return;
        }

        if (!valueObject.equals(PASSWORD_MASK)) {
            return;
        }

        updatedSettingImpl.setValue(existingSetting.getValue());
    }

    /**
     * The whole stored value is passed as the search root, so maps are matched by id anywhere in
     * it, not by their position.
     */
    private void processUpdatedJsonSetting(Setting updatedSetting, Setting existingSetting) {
        LOGGER.debug("processUpdatedJsonSetting");

        if (!(updatedSetting instanceof SimpleSettingImpl)) {
            return;
        }

        SimpleSettingImpl updatedSettingImpl = (SimpleSettingImpl) updatedSetting;

        Object updatedValue = recursiveUnmaskSensitiveSettings(updatedSetting.getValue(), existingSetting.getValue());
        updatedSettingImpl.setValue(updatedValue);
    }

    /**
     * Returns rebuilt containers; a sensitive value is swapped back only if it equals the mask,
     * its map has a string doNotDeleteId, a stored map with that id exists, and that map holds a
     * String under the same key. In every other case the mask string stays.
     */
    private Object recursiveUnmaskSensitiveSettings(Object object, Object existingObject) {

        if (object instanceof List) {
            List currentList = (List) object;
            List<Object> updatedList = new ArrayList<>();
            for (Object currentListEntry : currentList) {
                Object updatedObject;
                if ((currentListEntry instanceof List) || (currentListEntry instanceof Map)) {
                    // existingObject is passed down unchanged, the full stored value, which is why
                    // the id lookup searches from the root each time.
                    updatedObject = recursiveUnmaskSensitiveSettings(currentListEntry, existingObject);
                } else {
                    updatedObject = currentListEntry;
                }
                updatedList.add(updatedObject);
            }
            return updatedList;
        }

        if (object instanceof Map) {
            Map currentMap = (Map) object;
            Map<Object, Object> updatedMap = new LinkedHashMap<>();
            for (Object mapKey : currentMap.keySet()) {

                Object mapValue = currentMap.get(mapKey);

                Object updatedObject;

                if ((mapValue instanceof List) || (mapValue instanceof Map)) {
                    updatedObject = recursiveUnmaskSensitiveSettings(mapValue, existingObject);
                } else {
                    updatedObject = mapValue;
                    if ((mapKey instanceof String) && isSensitiveField((String) mapKey)) {

                        if (PASSWORD_MASK.equals(mapValue)) {

                            Object doNotDeleteIdObject = currentMap.get(DO_NOT_DELETE_ID);
                            if (doNotDeleteIdObject instanceof String) {
                                String doNotDeleteId = (String) doNotDeleteIdObject;

                                Map relatedExistingMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, existingObject);
                                if (relatedExistingMap != null) {
                                    Object realValue = relatedExistingMap.get(mapKey);
                                    // Non-string stored values are not restored, so the mask
                                    // remains in that case.
                                    if (realValue instanceof String) {
                                        updatedObject = realValue;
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
     * Depth-first search returning the first map, in iteration order, that holds the given id
     * under doNotDeleteId; returns null for scalars or when no map matches.
     */
    private Map recursiveFindMapWithDoNotDeleteId(String doNotDeleteId, Object object) {

        if (object instanceof List) {
            List currentList = (List) object;

            Map foundMap = null;
            for (Object listEntry : currentList) {
                if ((listEntry instanceof List) || (listEntry instanceof Map)) {
                    foundMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, listEntry);
                } else {
                    foundMap = null;
                }
                if (foundMap != null) {
                    break;
                }
            }
            return foundMap;
        }

        if (object instanceof Map) {
            Map currentMap = (Map) object;
            Map foundMap = null;

            for (Object mapKey : currentMap.keySet()) {

                Object mapValue = currentMap.get(mapKey);

                if ((mapValue instanceof List) || (mapValue instanceof Map)) {
                    foundMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, mapValue);
                } else {
                    // The map counts as found only when the id sits directly in it; ids in nested
                    // maps are found through the recursive branch above.
                    if (mapKey.equals(DO_NOT_DELETE_ID) && doNotDeleteId.equals(mapValue)) {
                        // DO_NOT_DELETE_ID found
                        foundMap = currentMap;
                    } else {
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

    // method to clear the sensitive masked data,
    // assuming the input settings are already masked
    // by calling maskSensitiveSettings(Collection<Setting> settings)
    public void clearMaskedSensitiveData(Collection<Setting> settings) {
        // Changes the given settings in place; an exception is logged and stops the loop, leaving
        // earlier settings cleared and later ones masked.
        LOGGER.debug("clearMaskedSensitiveData settings=...");
        long startTimestamp = System.currentTimeMillis();
        try {
            for (Setting setting : settings) {

                String settingType = setting.getType();
                if (!StringUtil.isNullOrEmpty(settingType)) {
                    switch (settingType.toLowerCase()) {
                        case "text":
                            clearMaskedSensitiveDataFromTextSetting(setting);
                            break;
                        case "password":
                            clearMaskedPasswordFromPasswordSetting(setting);
                            break;
                        case "json":
                            clearMaskedSensitiveDataFromJsonSetting(setting);
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to clear masked sensitive data of the given settings. Using the masked settings.", ex);
        } finally {
            LOGGER.debug("clearMaskedSensitiveData time: {} ms", System.currentTimeMillis() - startTimestamp);
        }
    }

    /**
     * Replaces the mask with an empty string only for sensitive names, matching what
     * processTextSetting masked.
     */
    private void clearMaskedSensitiveDataFromTextSetting(Setting setting) {
        LOGGER.debug("clearMaskedSensitiveDataFromTextSetting setting=...");
        if (setting == null) {
            return;
        }

        if (!(setting instanceof SimpleSettingImpl)) {
            return;
        }

        SimpleSettingImpl settingImpl = (SimpleSettingImpl) setting;

        if (!isSensitiveField(setting.getName())) {
            return;
        }

        if (!PASSWORD_MASK.equals(setting.getValue())) {
            return;
        }
        settingImpl.setValue(CLEARED_PASSWORD_VALUE);
    }

    /**
     * Any password value equal to the mask is replaced with an empty string, whatever the name.
     */
    private void clearMaskedPasswordFromPasswordSetting(Setting setting) {
        LOGGER.debug("clearMaskedPasswordFromPasswordSetting setting=...");
        if (setting == null) {
            return;
        }

        if (!(setting instanceof SimpleSettingImpl)) {
            return;
        }

        SimpleSettingImpl settingImpl = (SimpleSettingImpl) setting;

        if (!PASSWORD_MASK.equals(setting.getValue())) {
            return;
        }
        settingImpl.setValue(CLEARED_PASSWORD_VALUE);
    }

    private void clearMaskedSensitiveDataFromJsonSetting(Setting setting) {
        LOGGER.debug("clearMaskedSensitiveDataFromJsonSetting setting=...");
        if (setting == null) {
            return;
        }

        if (!(setting instanceof SimpleSettingImpl)) {
            return;
        }

        SimpleSettingImpl settingImpl = (SimpleSettingImpl) setting;
        // Ensures every map with a sensitive key has an id, keeping ids already present, and
        // stores that in the setting.
        Object enrichedSettingValue = recursiveProcessJsonValueObject(setting.getValue(), false, false, true);
        settingImpl.setValue(enrichedSettingValue);
        // Clearing pass: values equal to the mask become empty strings, and real values and ids
        // remain; the result replaces the enriched value.
        Object maskedSettingValue = recursiveProcessJsonValueObject(enrichedSettingValue, false, true, false);
        settingImpl.setValue(maskedSettingValue);
    }
}
