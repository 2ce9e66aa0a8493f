package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * helper class for the generic structure of the setting <code>identityProvider_mappings</code>
 */
public class IdentityProviderMappings {

    private static final Logger LOG = Logger.getLogger(IdentityProviderMappings.class.getName());

    /**
     * key name for the top level organisation list of all available organisations from the user interface (see {@link #getManuallySetOrganisations()})
     */
    public static final String ORGANISATIONS = "organisations";

    /**
     * key name for the top level role list of all available roles from the user interface (see {@link #getManuallySetRoles()})
     */
    public static final String ROLES = "roles";

    /**
     * key name for the top level right list of all available rights from the user interface (see {@link #getManuallySetRights()})
     */
    public static final String RIGHTS = "rights";

    /**
     * key name for the top level user list which contains a mapping for each user id (see {@link #getUsersCnt()}, {@link #getOrganisationsOfUser(java.lang.String)}, {@link #addOrganisationToUser(java.lang.String, java.lang.String)}, {@link #removeOrganisationFromUser(java.lang.String, java.lang.String)}, {@link #getRolesOfUser(java.lang.String)}, {@link #addRoleToUser(java.lang.String, java.lang.String)}, {@link #removeRoleFromUser(java.lang.String, java.lang.String)}, {@link #getRightsOfUser(java.lang.String)}, {@link #addRightToUser(java.lang.String, java.lang.String)}, {@link #removeRightFromUser(java.lang.String, java.lang.String)})
     */
    public static final String USERS = "users";

    /**
     * key name for the assigned organisation list used in {@link #getAssignedOrganisations(java.lang.String, java.lang.String)}, {@link #getOrganisationsOfAllUsers()} and {@link #getOrganisationsOfUser(java.lang.String)}
     */
    public static final String ASSIGNED_ORGANISATIONS = "assignedOrganisations";

    /**
     * key name for the assigned role list used in {@link #getAssignedRoles(java.lang.String, java.lang.String)}, {@link #getRolesOfAllUsers()} and {@link #getRolesOfUser(java.lang.String)}
     */
    public static final String ASSIGNED_ROLES = "assignedRoles";

    /**
     * key name for the assigned right list used in {@link #getAssignedRights(java.lang.String, java.lang.String)}, {@link #getRightsOfAllUsers()} and {@link #getRightsOfUser(java.lang.String)}
     */
    public static final String ASSIGNED_RIGHTS = "assignedRights";

    /**
     * structure is a 3-level map (metamodel): topLevel > entry > assigned
     * <p>Examples of mappings value:</p>
     *
     * <pre>
     * Manually set organisations:
     * mappings.organisations._organisations.values
     * example:
     * mappings["organisations"]["_organisations"]["values"] = ["Organisation1", "Organisation2"]
     *
     * Manually set roles:
     * mappings.roles._roles.values
     * example:
     * mappings.roles._roles.values = ["Role1", "Role2"]
     *
     * Manually set rights:
     * mappings.rights._rights.values
     * example:
     * mappings.rights._rights.values = ["Right1", "Right2"]
     *
     * Mappings of organisations:
     * mappings.organisations._organisation.assignedOrganisations
     * example:
     * mappings.organisations.organisation1.assignedOrganisations = ["Organisation2", "NEW Organisation3"]
     *
     * mappings.organisations._organisation.assignedRoles
     * example:
     * mappings.organisations.organisation1.assignedRoles = ["Role1", "NEW Role3"]
     *
     * mappings.organisations._organisation.assignedRights
     * example:
     * mappings.organisations.organisation1.assignedRights = ["Right1", "Right2", "NEW Right5"]
     *
     * Mappings of roles:
     * mappings.roles._role.assignedOrganisations
     * example:
     * mappings.roles.role1.assignedOrganisations = ["Organisation3"]
     *
     * mappings.roles._role.assignedRoles
     * example:
     * mappings.roles.role1.assignedRoles = ["Role2", "NEW Role30"]
     *
     * mappings.roles._role.assignedRights
     * example:
     * mappings.roles.role1.assignedRights = ["Right2"]
     *
     * Mappings of rights:
     * mappings.rights._right.assignedOrganisations
     * example:
     * mappings.rights.right2.assignedOrganisations = ["Organisation4"]
     *
     * mappings.rights._right.assignedRoles
     * example:
     * mappings.rights.right2.assignedRoles = ["Role3"]
     *
     * mappings.rights._right.assignedRights
     * example:
     * mappings.rights.right2.assignedRights = ["Right3"]
     *
     * Mappings of specific users:
     * mappings.users._user.assignedOrganisations
     * example:
     * mappings.users.user1.assignedOrganisations = ["Organisation3"]
     *
     * mappings.users._user.assignedRoles
     * example:
     * mappings.users.user1.assignedRoles = ["Role4"]
     *
     * mappings.users._user.assignedRights
     * example:
     * mappings.users.user1.assignedRights = ["Right9"]
     * </pre>
     *
     */
    private Map<String, Map<String, Map<String, List<String>>>> mappings = null;

    /**
     * Initializes the {@link #mappings} structure
     *
     * @param mappingsSetting identityProvider_mappings setting
     */
    public IdentityProviderMappings(Setting mappingsSetting) {
        // The cast is unchecked. A value of another shape only fails when an element is read
        // later, which is why the applier catches ClassCastException.
        this((Map<String, Map<String, Map<String, List<String>>>>) mappingsSetting.getValue());
    }

    /**
     * Initializes the {@link #mappings} structure
     *
     * @param mappings identityProvider_mappings setting value
     */
    public IdentityProviderMappings(Map<String, Map<String, Map<String, List<String>>>> mappings) {
        try {
            // Works on a deep copy, so edits here never change the setting's own value. A null
            // value starts as an empty mapping.
            this.mappings = (mappings == null) ? new HashMap<>() : MapUtil.deepCopy(mappings);
        } catch (IOException ex) {
            // If the copy fails, the whole mapping is treated as empty rather than the constructor
            // failing.
            LOG.log(Level.SEVERE, "Should theoretically not happen ... but the deep copy of the identity provider mapping failed. As result of this, the mapping gets ignored.", ex);
            this.mappings = new HashMap<>();
        }
    }

    /**
     * @return {@link #mappings} as raw map structure that can be used as setting value
     */
    public Map<String, Object> asMap() {
        // Only the top level is copied. Nested maps and lists are shared, so changing them through
        // the result also changes this object.
        return new HashMap<>(mappings);
    }

    /**
     *
     * @return all organisations defined under mappings.organisations._organisations.values
     */
    public Set<String> getManuallySetOrganisations() {
        // mappings["organisations"]["_organisations"]["values"] = ["Organisation1", "Organisation2"]
        return _getValues(ORGANISATIONS, "values", "_organisations");
    }

    /**
     *
     * @return all roles defined under mappings.roles._roles.values
     */
    public Set<String> getManuallySetRoles() {
        // mappings.roles._roles.values = ["Role1", "Role2"]
        return _getValues(ROLES, "values", "_roles");
    }

    /**
     *
     * @return all rights defined under mappings.rights._rights.values
     */
    public Set<String> getManuallySetRights() {
        // mappings.rights._rights.values = ["Right1", "Right2"]
        return _getValues(RIGHTS, "values", "_rights");
    }

    /**
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @param objectName name of a top level key
     * @return all assigned organisations
     *
     * <pre>
     * mappings.topLevelKey._objectName.assignedOrganisations
     * example:
     * mappings.organisations.organisation1.assignedOrganisations = ["Organisation2", "NEW Organisation3"]
     * mappings.roles.role2.assignedOrganisations = ["Organisation3", "NEW Organisation4"]
     * mappings.rights.right3.assignedOrganisations = ["Organisation5"]
     * </pre>
     */
    public Set<String> getAssignedOrganisations(String topLevelKey, String objectName) {
        // mappings.topLevelKey._objectName.assignedOrganisations
        return _getValues(topLevelKey, ASSIGNED_ORGANISATIONS, objectName);
    }

    /**
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @param objectName name of a top level key
     * @return all assigned roles
     *
     * <pre>
     * mappings.topLevelKey._objectName.assignedRoles
     * example:
     * mappings.organisations.organisation1.assignedRoles = ["Role1", "NEW Role3"]
     * mappings.roles.role2.assignedRoles = ["Role2", "NEW Role4"]
     * </pre>
     */
    public Set<String> getAssignedRoles(String topLevelKey, String objectName) {
        // mappings.topLevelKey._objectName.assignedRoles
        return _getValues(topLevelKey, ASSIGNED_ROLES, objectName);
    }

    /**
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @param objectName name of a top level key
     * @return all assigned rights
     *
     * <pre>
     * mappings.topLevelKey._objectName.assignedRights
     * example:
     * mappings.organisations.organisation1.assignedRights = ["Right1", "Right2", "NEW Right5"]
     * mappings.roles.role1.assignedRights = ["Right2"]
     * mappings.rights.right2.assignedRights = ["Right3"]
     * </pre>
     */
    public Set<String> getAssignedRights(String topLevelKey, String objectName) {
        // mappings.topLevelKey._objectName.assignedRights
        return _getValues(topLevelKey, ASSIGNED_RIGHTS, objectName);
    }

    /**
     *
     * @return the amount of users defined under "mappings.users"
     *
     * <pre>
     * mappings.users._userId.{organisations,roles,rights}
     * example:
     * mappings.users.user1.assignedOrganisations = ["Organisation3"]
     * mappings.users.user1.assignedRoles = ["Role4"]
     * mappings.users.user1.assignedRights = ["Right9"]
     * </pre>
     */
    public long getUsersCnt() {
        // mappings.users._user
        return _getCnt(USERS);
    }

    /**
     *
     * @return all organisations of all users (mappings.users._user)
     *
     * <pre>
     * mappings.users._user.assignedOrganisations
     * example:
     * mappings.users.user1.assignedOrganisations = ["Organisation3"]
     * mappings.users.user2.assignedOrganisations = ["Organisation4", "Organisation3"]
     * result:
     * Organisation3 and Organisation4
     * </pre>
     */
    public Set<String> getOrganisationsOfAllUsers() {
        // mappings.users._user.assignedOrganisations
        return _getValues(USERS, ASSIGNED_ORGANISATIONS);
    }

    /**
     *
     * @param userId user id without any prefix (type prefix, domain prefix)
     * @return all organisations of one specific user (mappings.users._user)
     *
     * <pre>
     * mappings.users._userId.assignedOrganisations
     * example:
     * mappings.users.user1.assignedOrganisations = ["Organisation3"]
     * result:
     * Organisation3
     * </pre>
     */
    public Set<String> getOrganisationsOfUser(String userId) {
        // mappings.users._user.assignedOrganisations
        return _getValues(USERS, ASSIGNED_ORGANISATIONS, userId);
    }

    /**
     * This method adds a new organisation entry to a user in mappings (mappings.users._user.assignedOrganisations)
     *
     * @param organisation organisation name to add to the mapping
     * @param userId user id without any prefix (type prefix, domain prefix)
     */
    public void addOrganisationToUser(String organisation, String userId) {
        // mappings.users._user.assignedOrganisations
        _addValue(USERS, ASSIGNED_ORGANISATIONS, userId, organisation);
    }

    /**
     * This method remove an existing organisation entry from an existing user in mappings (mappings.users._user.assignedOrganisations)
     *
     * @param organisation organisation name to remove from the mapping
     * @param userId user id without any prefix (type prefix, domain prefix)
     */
    public void removeOrganisationFromUser(String organisation, String userId) {
        // mappings.users._user.assignedOrganisations
        _removeValue(USERS, ASSIGNED_ORGANISATIONS, userId, organisation);
    }

    /**
     *
     * @return all roles of all users (mappings.users._user)
     *
     * <pre>
     * mappings.users._user.assignedRoles
     * example:
     * mappings.users.user1.assignedRoles = ["Role4"]
     * mappings.users.user2.assignedRoles = ["Role5", "Role4"]
     * result:
     * Role4 and Role5
     * </pre>
     */
    public Set<String> getRolesOfAllUsers() {
        // mappings.users._user.assignedRoles
        return _getValues(USERS, ASSIGNED_ROLES);
    }

    /**
     *
     * @param userId user id without any prefix (type prefix, domain prefix)
     * @return all roles of one specific user (mappings.users._user)
     *
     * <pre>
     * mappings.users._userId.assignedRoles
     * example:
     * mappings.users.user1.assignedRoles = ["Role4"]
     * result:
     * Role4
     * </pre>
     */
    public Set<String> getRolesOfUser(String userId) {
        // mappings.users._user.assignedRoles
        return _getValues(USERS, ASSIGNED_ROLES, userId);
    }

    /**
     * This method adds a new role entry to a user in mappings (mappings.users._user.assignedRoles)
     *
     * @param role role name to add to the mapping
     * @param userId user id without any prefix (type prefix, domain prefix)
     */
    public void addRoleToUser(String role, String userId) {
        // mappings.users._user.assignedRoles
        _addValue(USERS, ASSIGNED_ROLES, userId, role);
    }

    /**
     * This method remove an existing role entry from an existing user in mappings (mappings.users._user.assignedRoles)
     *
     * @param role role name to remove from the mapping
     * @param userId user id without any prefix (type prefix, domain prefix)
     */
    public void removeRoleFromUser(String role, String userId) {
        // mappings.users._user.assignedRoles
        _removeValue(USERS, ASSIGNED_ROLES, userId, role);
    }

    /**
     *
     * @return all rights of all users (mappings.users._user)
     *
     * <pre>
     * mappings.users._user.assignedRights
     * example:
     * mappings.users.user1.assignedRights = ["Right9"]
     * mappings.users.user2.assignedRights = ["Right10", "Right9"]
     * result:
     * Right9 and Right10
     * </pre>
     */
    public Set<String> getRightsOfAllUsers() {
        // mappings.users._user.assignedRights
        return _getValues(USERS, ASSIGNED_RIGHTS);
    }

    /**
     *
     * @param userId user id without any prefix (type prefix, domain prefix)
     * @return all rights of one specific user (mappings.users._user)
     *
     * <pre>
     * mappings.users._userId.assignedRights
     * example:
     * mappings.users.user1.assignedRights = ["Right9"]
     * result:
     * Right9
     * </pre>
     */
    public Set<String> getRightsOfUser(String userId) {
        // mappings.users._user.assignedRights
        return _getValues(USERS, ASSIGNED_RIGHTS, userId);
    }

    /**
     * This method adds a new right entry to a user in mappings (mappings.users._user.assignedRights)
     *
     * @param right right name to add to the mapping
     * @param userId user id without any prefix (type prefix, domain prefix)
     */
    public void addRightToUser(String right, String userId) {
        // mappings.users._user.assignedRights
        _addValue(USERS, ASSIGNED_RIGHTS, userId, right);
    }

    /**
     * This method remove an existing right entry from an existing user in mappings (mappings.users._user.assignedRights)
     *
     * @param right right name to remove from the mapping
     * @param userId user id without any prefix (type prefix, domain prefix)
     */
    public void removeRightFromUser(String right, String userId) {
        // mappings.users._user.assignedRights
        _removeValue(USERS, ASSIGNED_RIGHTS, userId, right);
    }

    /**
     * method to get the amount of entries under one top level key in identityProvider_mappings
     *
     * <pre>
     * mappings.topLevelKey._objectName
     * example:
     * mappings.users.user1 = {...}
     * mappings.users.user2 = {...}
     * mappings.users.user3 = {...}
     * => result for "users": 3
     * </pre>
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @return amount of entries
     */
    private long _getCnt(String topLevelKey) {
        // A null, empty or unknown key gives 0.
        if (StringUtil.isNullOrEmpty(topLevelKey) || !mappings.containsKey(topLevelKey))
            return 0;

        Map<String, Map<String, List<String>>> topLevelValues = mappings.get(topLevelKey);
        // Counts entries whether or not they hold any assigned lists. For example users user1,
        // user2 and an empty user3 give 3.
        return topLevelValues.size();
    }

    /**
     * method to get all organisations, roles or rights of all defined objects (organisations, roles or rights)
     *
     * <pre>
     * mappings.topLevelKey._objectName.assignedRights["Right1", "Right2", "Right3"]
     * example:
     * mappings.organisations.organisation1.assignedRights = ["Right1", "Right2"]
     * mappings.organisations.organisation2.assignedRights = ["Right1"]
     * => result: Right1, Right2
     * </pre>
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @param assignedKey one of "assignedOrganisations", "assignedRoles" or "assignedRights"
     * @return set with organisations, roles or rights of all defined objects ... see method description
     */
    private Set<String> _getValues(String topLevelKey, String assignedKey) {
        // Always returns a new set the caller may change. Values repeated across entries collapse:
        // user1 ["Organisation3"] and user2 ["Organisation4", "Organisation3"] give
        // {Organisation3, Organisation4}, with no order kept.
        Set<String> result = new HashSet<>();
        if (StringUtil.isNullOrEmpty(topLevelKey) || StringUtil.isNullOrEmpty(assignedKey) || !mappings.containsKey(topLevelKey))
            return result;

        // Unlike the single-entry lookup, this path reads the stored map without case folding.
        // assignedKey must match exactly.
        Map<String, Map<String, List<String>>> topLevelValues = mappings.get(topLevelKey);
        for (String entryKey : topLevelValues.keySet()) {
            Map<String, List<String>> entryValue = topLevelValues.get(entryKey);
            if (entryValue.containsKey(assignedKey)) {
                result.addAll(entryValue.get(assignedKey));
            }
        }

        return result;
    }

    /**
     * method to get a list of organisations, roles or rights of one defined object (organisation, role or right)
     *
     * <pre>
     * mappings.topLevelKey._objectName.assignedRights["Right1", "Right2", "Right3"]
     * example1:
     * mappings.organisations.organisation1.assignedRights = ["Right1", "Right2"]
     * => result for organisation1: Right1, Right2
     * example2:
     * any undefined key (in mappings Map)
     * => result: empty set
     * </pre>
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @param assignedKey one of "assignedOrganisations", "assignedRoles" or "assignedRights"
     * @param entryKey key name of one object in <code>mappings[topLevelKey]</code>
     * @return set with organisations, roles or rights of the defined object ... see method description
     */
    private Set<String> _getValues(String topLevelKey, String assignedKey, String entryKey) {
        // entry keys are compared case-insensitively
        Set<String> result = new HashSet<>();
        // The top-level key must match exactly. Only the entry key below it is matched ignoring
        // case. Any missing or empty key gives an empty set.
        if (StringUtil.isNullOrEmpty(topLevelKey) || StringUtil.isNullOrEmpty(entryKey) || StringUtil.isNullOrEmpty(assignedKey) || !mappings.containsKey(topLevelKey))
            return result;

        // Unless the stored map already ignores case, this builds a new sorted map on each call.
        // The inner maps are shared, not copied.
        Map<String, Map<String, List<String>>> topLevelValues = _asMapWithCaseInsensitiveKeys(mappings.get(topLevelKey));
        // An entry whose value is not a map is skipped instead of failing on the cast.
        if (topLevelValues.containsKey(entryKey) && topLevelValues.get(entryKey) instanceof Map) {
            Map<String, List<String>> entryValue = topLevelValues.get(entryKey);
            if (entryValue.containsKey(assignedKey)) {
                // The values are copied into the result, so changing the returned set leaves the
                // mapping untouched.
                result.addAll(entryValue.get(assignedKey));
            }
        }

        return result;
    }

    /**
     * method that adds a new list entry in one defined list under the organisation factory, role factory or right factory (<code>topLevelKey</code> with <code>assignedKey</code>)
     *
     * <pre>
     * mappings.topLevelKey._objectName.assignedRights["Right1", "Right2", "Right3", "NEW Right4"]
     * example:
     * mappings.organisations.organisation1.assignedOrganisations = ["Organisation2"] AND _addValue("organisations", "assignedOrganisations", "organisation1", "Organisation5")
     *  = mappings.organisations.organisation1.assignedOrganisations = ["Organisation2", "Organisation5"]
     * </pre>
     *
     * FURTHERMORE, all missing objects will be created to ensure that the value will be set exactly where we want to set it
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @param assignedKey one of "assignedOrganisations", "assignedRoles" or "assignedRights"
     * @param entryKey key name of one object in <code>mappings[topLevelKey]</code>
     * @param value value to add to <code>mappings[topLevelKey]._objectName._assignedKey</code>
     */
    private void _addValue(String topLevelKey, String assignedKey, String entryKey, String value) {
        // entry keys are compared case-insensitively
        if (StringUtil.isNullOrEmpty(topLevelKey) || StringUtil.isNullOrEmpty(entryKey) || StringUtil.isNullOrEmpty(assignedKey) || StringUtil.isNullOrEmpty(value))
            return;

        // A missing top-level key starts as an empty map. Keys that differ only in case are merged
        // into one.
        Map<String, Map<String, List<String>>> topLevelValues = _asMapWithCaseInsensitiveKeys(mappings.get(topLevelKey));
        // The case-insensitive map replaces the stored one. The added value therefore persists,
        // and later lookups take the shortcut in _asMapWithCaseInsensitiveKeys.
        mappings.put(topLevelKey, topLevelValues);

        // create missing elements
        if (!topLevelValues.containsKey(entryKey))
            topLevelValues.put(entryKey, new HashMap<>());

        // Entry maps created here are plain HashMaps, so assignedKey stays case-sensitive.
        Map<String, List<String>> entryValues = topLevelValues.get(entryKey);

        if (!entryValues.containsKey(assignedKey))
            entryValues.put(assignedKey, new ArrayList<>());

        // add value
        List<String> assignedValues = entryValues.get(assignedKey);
        // Prevents duplicates, but the comparison is exact. Adding "Role1" to ["role1"] keeps
        // both.
        if (!assignedValues.contains(value))
            assignedValues.add(value);
    }

    /**
     * method that remove one existing list entry in one defined list under the organisation factory, role factory or right factory (<code>topLevelKey</code> with <code>assignedKey</code>)
     *
     * <pre>
     * mappings.topLevelKey._objectName.assignedRights["Right1", "Right2", "Right3", "NEW Right4"]
     * example:
     * mappings.organisations.organisation1.assignedOrganisations = ["Organisation2", "Organisation5"] AND _removeValue("organisations", "assignedOrganisations", "organisation1", "Organisation5")
     *  = mappings.organisations.organisation1.assignedOrganisations = ["Organisation2"]
     * example2:
     * mappings.organisations.organisation1.assignedOrganisations = ["Organisation2"] AND _removeValue("organisations", "assignedOrganisations", "organisation1", "Organisation2")
     *  = mappings.organisations.organisation1.assignedOrganisations = [] -> mappings.organisations.organisation1.assignedOrganisations = null
     * </pre>
     *
     * FURTHERMORE, all empty objects will be removed up to the <code>topLevelKey / entryKey / assignedKey</code> key where we remove one of the values
     *
     * @param topLevelKey top level key name defined under mappings (<code>mappings.*</code>)
     * @param assignedKey one of "assignedOrganisations", "assignedRoles" or "assignedRights"
     * @param entryKey key name of one object in <code>mappings[topLevelKey]</code>
     * @param value value to remove from <code>mappings[topLevelKey]._objectName._assignedKey</code>
     */
    private void _removeValue(String topLevelKey, String assignedKey, String entryKey, String value) {
        // entry keys are compared case-insensitively
        if (StringUtil.isNullOrEmpty(topLevelKey) || StringUtil.isNullOrEmpty(entryKey) || StringUtil.isNullOrEmpty(assignedKey) || StringUtil.isNullOrEmpty(value))
            return;

        // A removal never creates missing levels.
        if (!mappings.containsKey(topLevelKey))
            return;

        Map<String, Map<String, List<String>>> topLevelValues = _asMapWithCaseInsensitiveKeys(mappings.get(topLevelKey));
        mappings.put(topLevelKey, topLevelValues);
        if (!topLevelValues.containsKey(entryKey))
            return;

        Map<String, List<String>> entryValues = topLevelValues.get(entryKey);
        if (!entryValues.containsKey(assignedKey))
            return;

        // remove value
        List<String> assignedValues = entryValues.get(assignedKey);
        // An absent value leaves everything unchanged, including empty lists that already exist.
        if (!assignedValues.contains(value))
            return;

        // List.remove(Object) drops only the first occurrence.
        assignedValues.remove(value);

        // clear empty objects
        if (assignedValues.isEmpty())
            entryValues.remove(assignedKey);

        // The levels are checked innermost first. Each isEmpty test then sees the removal made
        // just above it.
        if (entryValues.isEmpty())
            topLevelValues.remove(entryKey);

        if (topLevelValues.isEmpty())
            mappings.remove(topLevelKey);
    }

    /**
     * helper method that converts a map to a map with case insensitive keys
     *
     * @param map map with any case of keys
     * @return map with case insensitive keys
     */
    private Map<String, Map<String, List<String>>> _asMapWithCaseInsensitiveKeys(Map<String, Map<String, List<String>>> map) {
        // Returns the same instance, not a copy, so changes made through it reach the stored
        // mapping.
        if ((map instanceof TreeMap) && String.CASE_INSENSITIVE_ORDER.equals(((TreeMap) map).comparator()))
            return map;

        // If two keys differ only in case, one entry survives, holding the value that putAll
        // stores last.
        Map<String, Map<String, List<String>>> mapWithCaseInsensitiveKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A null map gives an empty map, so callers never receive null.
        if (map != null && !map.isEmpty())
            mapWithCaseInsensitiveKeys.putAll(map);

        return mapWithCaseInsensitiveKeys;
    }
}
