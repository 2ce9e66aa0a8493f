/*
 * Builds and holds the LookupJoin definitions of one configuration, keyed by each join's key
 * field. It offers lookups by key field or by lookup index, and cache clearing across joins. The
 * constructor accepts a Setting, whose value is unwrapped, or a list of config maps; anything else
 * leaves the set empty. Returned collections are fresh copies or empty lists, so changing them
 * does not affect the entries.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LookupJoins {
  private static final Logger LOGGER = LogManager.getLogger(LookupJoins.class);
  private Map<String, LookupJoin> entries;

  /**
   * List items that are not maps are skipped. A later join with the same key field replaces the
   * earlier one, since entries are keyed by key field.
   */
  public LookupJoins(Object joinField) {
    this.entries = new HashMap<>();

    if (joinField instanceof Setting) {
      joinField = ((Setting) joinField).getValue();
    }

    if (joinField instanceof List) {
      List<Object> joinList = (List<Object>) joinField;
      for (Object joinObject : joinList) {
        if (joinObject instanceof Map) {
          LookupJoin lookupJoin = new LookupJoin((Map<String, Object>) joinObject);
          // Joins without a key field are logged and dropped, as they could never be found by key
          // field.
          if (!StringUtil.isNullOrEmpty(lookupJoin.getKeyField())) {
            entries.put(lookupJoin.getKeyField(), lookupJoin);
          } else {
            LOGGER.warn("LookupJoin entry without keyField found: {}", lookupJoin);
          }
        }
      }
    }
  }

  public boolean hasEntries() {
    return entries != null && !entries.isEmpty();
  }

  public void clearCaches() {
    LOGGER.info("clearCaches");
    if (hasEntries()) {
      for (LookupJoin lookupJoin : entries.values()) {
        lookupJoin.clearCache();
      }
    }
  }

  /**
   * Clears only the joins whose key field is in the given set. A null or empty set clears nothing,
   * unlike the no-argument form, which clears all joins.
   */
  public void clearCaches(Set<String> keyFields) {
    LOGGER.info("clearCaches keyFields: {}", keyFields);
    if (keyFields != null && !keyFields.isEmpty()) {
      if (hasEntries()) {
        for (LookupJoin lookupJoin : entries.values()) {
          if (keyFields.contains(lookupJoin.getKeyField())) {
            lookupJoin.clearCache();
          }
        }
      }
    }
  }

  public Set<String> getKeyFields() {
    return hasEntries() ? new HashSet<>(entries.keySet()) : new HashSet<>();
  }

  /**
   * Collects the key fields of any list of joins, for example the result of
   * getLookupJoinsByLookupIndex; a null list yields an empty set.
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
   * Returns the joins whose lookup index name exactly equals one of the given names. The result is
   * an empty list when there are no entries or no names.
   */
  public List<LookupJoin> getLookupJoinsByLookupIndex(Set<String> indexOrAliasNames) {
    if (!hasEntries()) {
      return Collections.emptyList();
    } else if (indexOrAliasNames == null || indexOrAliasNames.isEmpty()) {
      return Collections.emptyList();
    } else {
      List<LookupJoin> result = new ArrayList<>();
      for (LookupJoin lookupJoin : entries.values()) {
        if (indexOrAliasNames.contains(lookupJoin.getLookupIndex())) {
          result.add(lookupJoin);
        }
      }
      return result;
    }
  }

  @Override
  public String toString() {
    return "LookupJoins{" +
        "entries=" + entries +
        '}';
  }
}
