/*
 * Removes entries from JSON-valued settings that the current user may not see, and passes every
 * other setting through unchanged. filter goes through the settings and uses canBeFiltered to pick
 * the flagged JSON ones. It hands each of those to processJsonSetting, which rebuilds the value
 * through recursiveProcessJsonValueObject. That recursion asks isUserAllowedToSee about every map
 * in the tree, and isUserAllowedToSee reads each map's right, role and organisation restrictions
 * through getFieldValues. The user session given at construction is the only shared state, and
 * every visibility check reads it.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingValueFilter {

    private static final Logger LOGGER = LogManager.getLogger(SettingValueFilter.class);

    private final UserSession userSession;


    public SettingValueFilter(UserSession userSession) {
        this.userSession = userSession;
    }


    /**
     * A setting qualifies only if it is a SimpleSettingImpl, its custom field _valueMustBeFiltered
     * is true, its type equals json ignoring case and its value is non-null; any other setting,
     * including null, is returned by filter as given.
     */
    private boolean canBeFiltered(Setting setting) {
        if (setting != null && setting instanceof SimpleSettingImpl && setting.getCustomFields().getBooleanValue("_valueMustBeFiltered")) {
            if ("json".equalsIgnoreCase(setting.getType())) {
                return setting.getValue() != null;
            }
        }
        return false;
    }


    /**
     * Returns one entry per input setting, in iteration order: the filtered copy where one was
     * made, the original otherwise. If any step throws, the error is logged and a copy of all
     * input settings is returned, so a single failure leaves the whole result unfiltered; the
     * finally block logs the elapsed time on both paths.
     */
    public List<Setting> filter(Collection<Setting> settings) {
        LOGGER.debug("filter");
        long startTimestamp = System.currentTimeMillis();
        try {

            try {
                List<Setting> result = new ArrayList<>();
                for (Setting setting : settings) {
                    // Stays null for settings that do not qualify, so the check below falls back
                    // to the original setting.
                    Setting updatedSetting = null;
                    if (canBeFiltered(setting)) {
                        updatedSetting = processJsonSetting(setting);
                    }
                    if (updatedSetting != null) {
                        result.add(updatedSetting);
                    } else {
                        result.add(setting);
                    }
                }
                return result;
            } catch (Exception ex) {
                LOGGER.error("Could not filter the values of the given settings. Using the settings as they are.", ex);
            }

        } finally {
           LOGGER.debug("filter time: {} ms", (System.currentTimeMillis() - startTimestamp));
        }

        return new ArrayList<>(settings);
    }


    /**
     * Filtert ein json Setting.
     * Das bedeutet, wenn eine der beinhalteten JSON-Objekt-Listen ein Feld "right", "role" oder "organisation" enthält, wird geprüft ob mindestens einer dieser Werte im UserProfil des Users vorhanden ist. Ist dies nicht der Fall, wird der Eintrag "serialisiert/gefiltert" (im Sinne von filter für den Benutzer). Beispiel-JSON-Setting:
     * <pre>
     * [
     *   {
     *     "key": "bp_linkRouterEntry_plantPath__RECEIVER",
     *     "title": "Link Vorlage für Anlage",
     *     "templateUrl": "/var/replacements/root/contracts/{{sd.contractId}}/customers/{{sd.customerId}}/plants/{{sd.plantId}}"
     *   },
     *   {
     *     "key": "bp_linkRouterEntry_plantPathTest1__RECEIVER",
     *     "title": "Link Vorlage für Anlage mit Testrecht",
     *     "right": "linkTemplate1",
     *     "templateUrl": "/var/replacements/root/contracts/{{sd.contractId}}/customers/{{sd.customerId}}/plants/{{sd.plantId}}/test1"
     *   },
     *   {
     *     "key": "bp_linkRouterEntry_plantPathTest2__RECEIVER",
     *     "title": "Link Vorlage für Anlage mit Testrecht",
     *     "rights": [
     *       "linkTemplate2"
     *     ],
     *     "templateUrl": "/var/replacements/root/contracts/{{sd.contractId}}/customers/{{sd.customerId}}/plants/{{sd.plantId}}/test2"
     *   },
     *   {
     *     "key": "bp_linkRouterEntry_plantPathTest3__RECEIVER",
     *     "title": "Link Vorlage für Anlage mit Testrecht",
     *     "rights": [
     *       "linkTemplate3"
     *     ],
     *     "templateUrl": "/var/replacements/root/contracts/{{sd.contractId}}/customers/{{sd.customerId}}/plants/{{sd.plantId}}/test3"
     *   },
     *   {
     *     "key": "bp_linkRouterEntry_plantPathTest4__RECEIVER",
     *     "title": "Link Vorlage für Anlage mit Testrecht",
     *     "roles": [
     *       "linkTemplate4"
     *     ],
     *     "templateUrl": "/var/replacements/root/contracts/{{sd.contractId}}/customers/{{sd.customerId}}/plants/{{sd.plantId}}/test4"
     *   },
     *   {
     *     "key": "bp_linkRouterEntry_plantPathTest4__RECEIVER",
     *     "title": "Link Vorlage für Anlage mit Testrecht",
     *     "organisation": "linkTemplate5",
     *     "templateUrl": "/var/replacements/root/contracts/{{sd.contractId}}/customers/{{sd.customerId}}/plants/{{sd.plantId}}/test5"
     *   }
     * ]
     * </pre>
     */
    private Setting processJsonSetting(Setting setting) {
        LOGGER.debug("processJsonSetting setting=...");
        Object filteredSettingValue = recursiveProcessJsonValueObject(setting.getValue());

        // The filtered value is set on a new SimpleSettingImpl built from the given setting rather
        // than through setValue on the caller's object. If the top-level value is a map the user
        // may not see, the new setting's value is null.
        SimpleSettingImpl updatedSetting = new SimpleSettingImpl(setting);
        updatedSetting.setValue(filteredSettingValue);

        return updatedSetting;
    }


    /**
     * Lists and maps are rebuilt as new ArrayList and HashMap instances with their children
     * processed recursively; any other value, including null, is returned as is, and a map the
     * user may not see yields null. Example: for the list in the javadoc above, a user without
     * right linkTemplate1 loses the plantPathTest1 entry, while the first entry, which names no
     * right, role or organisation, is always kept.
     */
    private Object recursiveProcessJsonValueObject(Object object) {
        if (object instanceof List) {
            ArrayList updatedList = new ArrayList();
            for (Object listEntry : (List)object) {
                Object updatedObject = null;

                if (listEntry instanceof List) updatedObject = this.recursiveProcessJsonValueObject(listEntry);
                else if (listEntry instanceof Map) updatedObject = this.recursiveProcessJsonValueObject(listEntry);
                else updatedObject = listEntry;

                // Null results are skipped, so a hidden map vanishes from its list, and null
                // elements already in the list are dropped too.
                if (updatedObject != null) updatedList.add(updatedObject);
            }
            return updatedList;

        } else if (object instanceof Map map) {

            // Einträge, die der Benutzer nicht sehen darf, werden ausgelassen
            if (isUserAllowedToSee(map)) {
                HashMap updatedMap = new HashMap();
                for (Object mapKey : map.keySet()) {
                    Object mapValue = map.get(mapKey);

                    Object updatedObject = null;
                    if (mapValue instanceof List) updatedObject = this.recursiveProcessJsonValueObject(mapValue);
                    else if (mapValue instanceof Map) updatedObject = this.recursiveProcessJsonValueObject(mapValue);
                    else updatedObject = mapValue;

                    // Unlike in lists, a hidden nested map is stored here as a null value under
                    // its key, so the key stays in the output.
                    updatedMap.put(mapKey, updatedObject);
                }
                return updatedMap;
            }
            return null;
        }

        return object;
    }


    /**
     * Returns true for a null map, for a session with role bpcadmin, or when every restriction the
     * map names is met. The categories are combined with AND and the values within one category
     * with OR. Example: right a plus roles r1, r2 passes only if the user has right a and at least
     * one of r1 or r2.
     */
    boolean isUserAllowedToSee(Map map) {
        if (map != null) {
            // Der Benutzer mit der Rolle bpcadmin darf alles sehen
            if (userSession.hasRole("bpcadmin")) {
                return true;
            }

            // Rechteprüfung
            Set<String> rights = getFieldValues(map, SetUtil.setOf("right", "rights"));
            if (rights != null) {
                if (!userSession.hasAnyRight(rights)) {
                    return false;
                }
            }

            // Rollenprüfung
            Set<String> roles = getFieldValues(map, SetUtil.setOf("role", "roles"));
            if (roles != null) {
                if (!userSession.hasAnyRole(roles)) {
                    return false;
                }
            }

            // Organisations-Prüfung
            Set<String> organisations = getFieldValues(map, SetUtil.setOf("organisation", "organisations"));
            if (organisations != null) {
                if (!userSession.hasAnyOrganisation(organisations)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Merges the singular and plural field, each accepted as a single string or as a list of
     * strings, keeping only non-empty strings. Example: right x and rights [y, "", 5] give {x, y}.
     * Returns null rather than an empty set when nothing usable is found, which callers treat as
     * no restriction.
     */
    private Set<String> getFieldValues(Map map, Set<String> fieldNames) {
        Set<String> result = null;

        if (map != null) {
            for (String fieldName : fieldNames) {
                // Version 1: Als einzelner String
                Object fieldObject = map.get(fieldName);
                if ((fieldObject instanceof String) && !StringUtil.isNullOrEmpty((String)fieldObject)) {
                    if (result == null) result = new HashSet<>();
                    result.add((String)fieldObject);
                }
                // Version 2: Als List mit Strings
                if ((fieldObject instanceof List) && (((List)fieldObject).size() > 0)) {
                    List fieldListEntries = (List)fieldObject;
                    for (Object fieldListEntryObject : fieldListEntries) {
                        if ((fieldListEntryObject instanceof String) && !StringUtil.isNullOrEmpty((String)fieldListEntryObject)) {
                            if (result == null) result = new HashSet<>();
                            result.add((String)fieldListEntryObject);
                        }
                    }
                }
            }
        }

        return result;
    }
}
