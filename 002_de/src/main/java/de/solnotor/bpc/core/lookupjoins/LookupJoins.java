/*
 * Collects the LookupJoin definitions of one configuration, indexed by their keyField, and offers
 * lookups and cache clearing over them. The constructor accepts a Setting, which is unwrapped to
 * its value, or a raw List. Each Map element of the list becomes a LookupJoin, and any other input
 * leaves the collection empty. Entries with a null or empty keyField are logged and dropped. A
 * later entry with the same keyField replaces an earlier one. Query methods return copies or empty
 * collections rather than null; getLookupJoinByKeyField is the only one that can return null.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class LookupJoins {

	private static final Logger LOG = Logger.getLogger(LookupJoins.class.getName());


	private Map<String, LookupJoin> entries;


	public LookupJoins(Object joinField) {
		this.entries = new HashMap<>();

		if (joinField instanceof Setting) {
			joinField = ((Setting) joinField).getValue();
		}

		// JOIN fields
		if (joinField instanceof List) {
			List joinList = (List) joinField;
			for (Object joinObject : joinList) {
				// Elements that are not maps are skipped without a warning.
				if (joinObject instanceof Map) {
					LookupJoin lookupJoin = new LookupJoin((Map) joinObject);
					if (!StringUtil.isNullOrEmpty(lookupJoin.getKeyField())) {
						this.entries.put(lookupJoin.getKeyField(), lookupJoin);
					} else {
						LOG.warning("LookupJoin entry without keyField found: " + lookupJoin);
					}
				}
			}
		}
	}


	public boolean hasEntries() {
		// entries is assigned in the constructor and never reassigned, so in practice this checks
		// only for emptiness.
		return this.entries != null && !this.entries.isEmpty();
	}


	public void clearCaches() {
		LOG.info("clearCaches");

		if (hasEntries()) {
			for (LookupJoin lookupJoin : entries.values()) {
				lookupJoin.clearCache();
			}
		}
	}

	/**
	 * Only joins whose keyField is in the set are cleared; a null or empty set clears nothing,
	 * unlike the no-argument overload.
	 */
	public void clearCaches(Set<String> keyFields) {
		LOG.info("clearCaches keyFields:" + keyFields);

		if (keyFields != null && !keyFields.isEmpty() && hasEntries()) {
			for (LookupJoin lookupJoin : entries.values()) {
				if (keyFields.contains(lookupJoin.getKeyField())) {
					lookupJoin.clearCache();
				}
			}
		}
	}


	public Set<String> getKeyFields() {
		// Returns a copy, so callers can change the set without affecting the joins.
		return hasEntries() ? new HashSet<>(entries.keySet()) : new HashSet<>();
	}

	/**
	 * Duplicate key fields from the list collapse into one set element.
	 */
	public static Set<String> getKeyFields(List<LookupJoin> lookupJoins) {
		Set<String> result = new HashSet<>();
		if (lookupJoins != null) {
			for (LookupJoin lookupJoin : lookupJoins) {
				result.add(lookupJoin.getKeyField());
			}
		}
		return result;
	}


	public List<LookupJoin> getEntries() {
		return hasEntries() ? new ArrayList<>(entries.values()) : Collections.emptyList();
	}

	public boolean isLookupJoinKeyField(String fieldName) {
		return hasEntries() && entries.containsKey(fieldName);
	}

	public LookupJoin getLookupJoinByKeyField(String fieldName) {
		return hasEntries() ? entries.get(fieldName) : null;
	}

	/**
	 * Matching compares each join's configured lookupIndex by exact string equality. A join
	 * configured with an alias therefore matches only if that alias is in the given set.
	 */
	public List<LookupJoin> getLookupJoinsByLookupIndex(Set<String> indexOrAliasNames) {
		if (!hasEntries()) {
			return Collections.emptyList();
		}

		if (indexOrAliasNames == null || indexOrAliasNames.isEmpty()) {
			return Collections.emptyList();
		}

		List<LookupJoin> result = new ArrayList<>();
		for (LookupJoin lookupJoin : entries.values()) {
			if (indexOrAliasNames.contains(lookupJoin.getLookupIndex())) {
				result.add(lookupJoin);
			}
		}

		return result;
	}


	@Override
	public String toString() {
		return "LookupJoins{" +
		       "entries=" + entries +
		       '}';
	}

}
