/*
 * Wraps a three-level map of identity provider mappings: a top-level key such as "roles" or
 * "users" maps entry names to assigned keys such as "assignedRoles", each holding a list of names.
 * The constructor keeps the result of MapUtil.deepCopy, or an empty map if the input is null or
 * the copy fails. Read methods go through _getValues and return a new HashSet, which is empty when
 * any level is missing. The user add and remove methods create and prune levels in place. Entry
 * names are matched case-insensitively by wrapping the second level in a TreeMap ordered by
 * String.CASE_INSENSITIVE_ORDER, and write paths store that wrapper back into the map.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdentityProviderMappings {

	private static final Logger LOGGER = LogManager.getLogger(IdentityProviderMappings.class);

	public static final String ORGANISATIONS = "organisations";
	public static final String ROLES = "roles";
	public static final String RIGHTS = "rights";

	public static final String USERS = "users";

	public static final String ASSIGNED_ORGANISATIONS = "assignedOrganisations";
	public static final String ASSIGNED_ROLES = "assignedRoles";
	public static final String ASSIGNED_RIGHTS = "assignedRights";

	/**
	 * Both constructors set this to a non-null map, so the other methods never check for null.
	 */
	private Map<String, Map<String, Map<String, List<String>>>> mappings = null;

	/**
	 * The setting value is cast without checks; a value that is not a Map fails here, and inner
	 * values of the wrong type fail later when they are read as maps or lists.
	 */
	public IdentityProviderMappings(final Setting mappingsSetting) {
		this((Map<String, Map<String, Map<String, List<String>>>>) mappingsSetting.getValue());
	}

	public IdentityProviderMappings(final Map<String, Map<String, Map<String, List<String>>>> mappings) {
		try {
			this.mappings = (mappings == null) ? new HashMap<>() : MapUtil.deepCopy(mappings);
		} catch (IOException ex) {
			// With an empty map, every getter returns an empty set and getUsersCnt returns 0.
			LOGGER.error("Should theoretically not happen ... but the deep copy of the identity provider mapping failed. As result of this, the mapping gets ignored.", ex);
			this.mappings = new HashMap<>();
		}
	}

	public Map<String, Object> asMap() {
		// Only the top level is copied; the nested maps are the same objects, so changing them
		// through the result also changes this instance.
		return new HashMap<>(mappings);
	}

	public Set<String> getManuallySetOrganisations() {
		// Example: {"organisations": {"_organisations": {"values": ["A", "B"]}}} yields {"A",
		// "B"}.
		return _getValues(ORGANISATIONS, "values", "_organisations");
	}

	public Set<String> getManuallySetRoles() {
		return _getValues(ROLES, "values", "_roles");
	}

	public Set<String> getManuallySetRights() {
		return _getValues(RIGHTS, "values", "_rights");
	}

	public Set<String> getAssignedOrganisations(final String topLevelKey, final String objectName) {
		// topLevelKey names the kind of object and objectName its entry; for example,
		// getAssignedOrganisations("organisations", "x") reads organisations -> x ->
		// assignedOrganisations.
		return _getValues(topLevelKey, ASSIGNED_ORGANISATIONS, objectName);
	}

	public Set<String> getAssignedRoles(final String topLevelKey, final String objectName) {
		return _getValues(topLevelKey, ASSIGNED_ROLES, objectName);
	}

	public Set<String> getAssignedRights(final String topLevelKey, final String objectName) {
		return _getValues(topLevelKey, ASSIGNED_RIGHTS, objectName);
	}

	public long getUsersCnt() {
		// Counts the entries under "users", which is the number of user ids that still have at
		// least one mapping, because _removeValue prunes emptied users.
		return _getCnt(USERS);
	}

	public Set<String> getOrganisationsOfAllUsers() {
		// Collects the union across every user; duplicates collapse into the set.
		return _getValues(USERS, ASSIGNED_ORGANISATIONS);
	}

	public Set<String> getOrganisationsOfUser(final String userId) {
		return _getValues(USERS, ASSIGNED_ORGANISATIONS, userId);
	}

	public void addOrganisationToUser(final String organisation, final String userId) {
		// Does nothing when any argument is null or empty; adding the same value twice keeps a
		// single list entry.
		_addValue(USERS, ASSIGNED_ORGANISATIONS, userId, organisation);
	}

	public void removeOrganisationFromUser(final String organisation, final String userId) {
		_removeValue(USERS, ASSIGNED_ORGANISATIONS, userId, organisation);
	}

	public Set<String> getRolesOfAllUsers() {
		return _getValues(USERS, ASSIGNED_ROLES);
	}

	public Set<String> getRolesOfUser(final String userId) {
		return _getValues(USERS, ASSIGNED_ROLES, userId);
	}

	public void addRoleToUser(final String role, final String userId) {
		_addValue(USERS, ASSIGNED_ROLES, userId, role);
	}

	public void removeRoleFromUser(final String role, final String userId) {
		_removeValue(USERS, ASSIGNED_ROLES, userId, role);
	}

	public Set<String> getRightsOfAllUsers() {
		return _getValues(USERS, ASSIGNED_RIGHTS);
	}

	public Set<String> getRightsOfUser(final String userId) {
		return _getValues(USERS, ASSIGNED_RIGHTS, userId);
	}

	public void addRightToUser(final String right, final String userId) {
		_addValue(USERS, ASSIGNED_RIGHTS, userId, right);
	}

	public void removeRightFromUser(final String right, final String userId) {
		_removeValue(USERS, ASSIGNED_RIGHTS, userId, right);
	}

	private long _getCnt(final String topLevelKey) {
		// Returns 0 for a null or empty key and for a key that is absent.
		if (!StringUtil.isNullOrEmpty(topLevelKey) && mappings.containsKey(topLevelKey)) {
			return mappings.get(topLevelKey).size();
		}
		return 0;
	}

	private Set<String> _getValues(final String topLevelKey, final String assignedKey, final String entryKey) {
		final Set<String> result = new HashSet<>();
		if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(entryKey) && !StringUtil.isNullOrEmpty(assignedKey) && mappings.containsKey(topLevelKey)) {
			// The case-insensitive wrapper is built fresh on each call and not stored, so reads
			// never change the mappings; entry names that differ only in case collapse into one,
			// keeping just one of their values.
			final Map<String, Map<String, List<String>>> topLevelValues = _asMapWithCaseInsensitiveKeys(mappings.get(topLevelKey));
			if (topLevelValues.containsKey(entryKey)) {
				final Object entryValueObject = topLevelValues.get(entryKey);
				// Entries whose value is not a map, for example null, are skipped and contribute
				// nothing.
				if (entryValueObject instanceof Map) {
					final Map<String, List<String>> entryValue = topLevelValues.get(entryKey);
					if (entryValue.containsKey(assignedKey)) {
						result.addAll(entryValue.get(assignedKey));
					}
				}
			}
		}
		return result;
	}

	private Set<String> _getValues(final String topLevelKey, final String assignedKey) {
		final Set<String> result = new HashSet<>();
		if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(assignedKey) && mappings.containsKey(topLevelKey)) {
			// Every entry is visited here, so no case-insensitive wrapper is needed, and each
			// entry value is read directly as a map.
			final Map<String, Map<String, List<String>>> topLevelValues = mappings.get(topLevelKey);
			for (final String entryKey : topLevelValues.keySet()) {
				final Map<String, List<String>> entryValue = topLevelValues.get(entryKey);
				if (entryValue.containsKey(assignedKey)) {
					result.addAll(entryValue.get(assignedKey));
				}
			}
		}
		return result;
	}

	private void _addValue(final String topLevelKey, final String assignedKey, final String entryKey, final String value) {
		if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(entryKey) && !StringUtil.isNullOrEmpty(assignedKey) && !StringUtil.isNullOrEmpty(value)) {

			// make the topLevelValues map case insensitive if it's not already
			final Map<String, Map<String, List<String>>> topLevelValues = _asMapWithCaseInsensitiveKeys(mappings.get(topLevelKey));
			// Storing the wrapper back is what makes the following changes land in this instance;
			// without it, they would go into a copy that is thrown away.
			mappings.put(topLevelKey, topLevelValues);

			if (!topLevelValues.containsKey(entryKey)) {
				// New entry maps are plain HashMaps, so assigned keys such as "assignedRoles"
				// remain case-sensitive.
				topLevelValues.put(entryKey, new HashMap<>());
			}

			final Map<String, List<String>> entryValues = topLevelValues.get(entryKey);
			if (!entryValues.containsKey(assignedKey)) {
				entryValues.put(assignedKey, new ArrayList<>());
			}

			final List<String> assignedValues = entryValues.get(assignedKey);
			// Values are compared with equals, so "Admin" and "admin" count as different values.
			if (!assignedValues.contains(value)) {
				assignedValues.add(value);
			}
		}
	}

	private void _removeValue(final String topLevelKey, final String assignedKey, final String entryKey, final String value) {
		if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(entryKey) && !StringUtil.isNullOrEmpty(assignedKey) && !StringUtil.isNullOrEmpty(value)) {

			// Checking before wrapping means removing from an absent top level never creates an
			// empty entry for it.
			if (!mappings.containsKey(topLevelKey)) {
				// there is no mappings for the "topLevelKey"
				return;
			}

			// make the topLevelValues map case insensitive if it's not already
			final Map<String, Map<String, List<String>>> topLevelValues = _asMapWithCaseInsensitiveKeys(mappings.get(topLevelKey));
			// The wrapper is stored even if the removal returns early below.
			mappings.put(topLevelKey, topLevelValues);
			if (!topLevelValues.containsKey(entryKey)) {
				// there are no mappings for the "topLevelKey" and "entryKey"
				return;
			}

			final Map<String, List<String>> entryValues = topLevelValues.get(entryKey);
			if (!entryValues.containsKey(assignedKey)) {
				// there are no mappings for the "topLevelKey" and "entryKey" and "assignedKey"
				return;
			}

			final List<String> assignedValues = entryValues.get(assignedKey);
			if (!assignedValues.contains(value)) {
				// there are no mappings for the "topLevelKey" and "entryKey" and "assignedKey" and "value"
				return;
			}

			// all tests have been passed and we now can remove the mapping
			assignedValues.remove(value);

			// remove empty assignedKeys
			if (assignedValues.isEmpty()) {
				// Pruning runs upward: removing the only role of user "u1" drops "assignedRoles",
				// then "u1" if it has no other keys, then "users" if no users remain.
				entryValues.remove(assignedKey);
			}

			// remove empty entryKeys
			if (entryValues.isEmpty()) {
				topLevelValues.remove(entryKey);
			}

			// remove empty topLevelKeys
			if (topLevelValues.isEmpty()) {
				mappings.remove(topLevelKey);
			}
		}
	}

	private Map<String, Map<String, List<String>>> _asMapWithCaseInsensitiveKeys(final Map<String, Map<String, List<String>>> map) {
		// check if the current map is already case insensitive
		if (map instanceof TreeMap treeMap) {
			if (treeMap.comparator().equals(String.CASE_INSENSITIVE_ORDER)) {
				// A map that is already case-insensitive is returned as is, so changes made to it
				// reach the caller's map.
				return map;
			}
		}

		// The copy is shallow: inner maps are shared with the original. Null or empty input yields
		// an empty wrapper.
		final Map<String, Map<String, List<String>>> mapWithCaseInsensitiveKeys = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		if (map != null && !map.isEmpty()) {
			mapWithCaseInsensitiveKeys.putAll(map);
		}
		return mapWithCaseInsensitiveKeys;
	}

}
