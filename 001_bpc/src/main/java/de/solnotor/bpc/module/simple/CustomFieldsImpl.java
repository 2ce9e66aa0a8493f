/*
 * Holds named custom field values in a map and reads them back as typed values, with type
 * conversion done by MapUtil. Every entry path applies the same name check: the constructors run
 * input through cleanedFields, and each setter calls isValidField. That check drops null names and
 * names listed in SimpleSettingImpl.ReservedFieldNames, and cleanedFields also merges nested
 * "customFields" maps into the top level. Names starting with "_" count as protected fields, and
 * the two overwriteProtectedFieldsWith methods synchronise those fields from another CustomFields
 * instance. Only a CustomFieldsImpl source has its entries copied by the copy constructor.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.util.MapUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomFieldsImpl implements CustomFields {

  private static final Logger LOGGER = LogManager.getLogger(CustomFieldsImpl.class);

  /**
   * The overwriteProtectedFieldsWith methods act only on field names that begin with this prefix.
   */
  public static final String ProtectedFieldNamePrefix = "_";

  /**
   * Final and never reassigned after construction, so the null checks below never find it null;
   * HashMap also accepts null values.
   */
  private final Map<String, Object> fields;

  public CustomFieldsImpl() {
    fields = new HashMap<>();
  }

  /**
   * Entries are copied only from another CustomFieldsImpl; any other CustomFields implementation,
   * or null (instanceof is false for null), yields an empty instance.
   */
  public CustomFieldsImpl(CustomFields otherCustomFields) {
    if (otherCustomFields instanceof CustomFieldsImpl) {
      fields = this.cleanedFields(((CustomFieldsImpl) otherCustomFields).fields);
    } else {
      fields = new HashMap<>();
    }
  }

  /**
   * A null map gives an empty instance instead of failing.
   */
  public CustomFieldsImpl(Map<String, Object> map) {
    if (map != null) {
      fields = this.cleanedFields(map);
    } else {
      fields = new HashMap<>();
    }
  }

  /**
   * Remove invalid fields and flatten nested "customFields" maps into the result.
   */
  private Map<String, Object> cleanedFields(Map<String, Object> map) {
    LOGGER.debug("cleanedFields map={}", map);
    Map<String, Object> result = new HashMap<>();

    if (map != null) {
      // Nested maps are flattened by recursion, e.g. {a=1, customFields={b=2, customFields={c=3}}}
      // becomes {a=1, b=2, c=3}; a "customFields" value that is not a Map is dropped. A key
      // present both at top level and in a nested map keeps whichever value HashMap iteration
      // order puts last.
      for (String fieldName : map.keySet()) {
        if ("customFields".equals(fieldName)) {
          Object fieldValue = map.get(fieldName);
          if (fieldValue instanceof Map m) {
            result.putAll(this.cleanedFields(m));
          }
        } else if (isValidField(fieldName)) {
          Object fieldValue = map.get(fieldName);
          result.put(fieldName, fieldValue);
        }
      }
    }
    return result;
  }

  /**
   * Empty or prefixed names pass; only null and reserved names are rejected, and callers then skip
   * the entry silently.
   */
  private boolean isValidField(final String fieldName) {
    if (fieldName == null) {
      return false;
    }

    // is it a reserved field name?
    if (SimpleSettingImpl.ReservedFieldNames.contains(fieldName)) {
      return false;
    }

    return true;
  }

  @Override
  public void clear() {
    if (fields != null) {
      fields.clear();
    }
  }

  /**
   * @return true if no entries exists
   */
  @Override
  public boolean isEmpty() {
    return fields == null || fields.isEmpty();
  }

  @Override
  public boolean existsField(String field) {
    return fields != null && fields.containsKey(field);
  }

  /**
   * A copy is returned, so callers can remove fields while iterating it, as
   * overwriteProtectedFieldsWith does.
   */
  @Override
  public Set<String> getFieldNames() {
    if (fields == null) {
      return new HashSet<>();
    }
    return new HashSet<>(fields.keySet());
  }

  @Override
  public Object removeField(String fieldName) {
    if (fields != null) {
      return fields.remove(fieldName);
    }
    return null;
  }

  @Override
  public void overwriteProtectedFieldsWith(CustomFields otherCustomFields) {
    LOGGER.debug("overwriteProtectedFieldsWith otherCustomFields={}", otherCustomFields);

    // Both name sets are snapshots, so removeField in the loop below does not disturb the
    // iteration.
    final Set<String> thisFieldNames = this.getFieldNames();
    final Set<String> otherFieldNames = otherCustomFields.getFieldNames();

    // remove protected fields from "me" that the other list does not have
    for (String thisFieldName : thisFieldNames) {
      if (thisFieldName.startsWith(ProtectedFieldNamePrefix)
          && !otherFieldNames.contains(thisFieldName)) {
        this.removeField(thisFieldName);
      }
    }

    // copy all protected fields from the other custom fields
    for (String otherFieldName : otherFieldNames) {
      if (otherFieldName.startsWith(ProtectedFieldNamePrefix)) {
        // A null value in other is still written here, so this field ends up holding null.
        final Object otherCustomFieldValue = otherCustomFields.getObjectValue(otherFieldName);
        this.setObjectValue(otherFieldName, otherCustomFieldValue);
      }
    }
  }

  /**
   * Overwrite the given field values with the non-null values of the other custom fields, if the
   * name starts with underscore ("_"). Does nothing if any of the involved collections is empty.
   */
  @Override
  public void overwriteProtectedFieldsWith(
      CustomFields otherCustomFields, Set<String> onlyForThisFieldNames) {
    LOGGER.debug(
        "overwriteProtectedFieldsWith otherCustomFields={}, onlyForThisFieldNames={}",
        otherCustomFields,
        onlyForThisFieldNames);

    // If this instance is empty, nothing is copied, even for fields the other instance has.
    if (this.isEmpty() || otherCustomFields.isEmpty() || onlyForThisFieldNames.isEmpty()) {
      return;
    }

    for (final String fieldName : onlyForThisFieldNames) {
      if (fieldName.startsWith(ProtectedFieldNamePrefix)) {
        final Object otherCustomFieldValue = otherCustomFields.getObjectValue(fieldName);
        // Unlike the one-argument version, a null value in other leaves this field unchanged, and
        // listed names without the "_" prefix are ignored.
        if (otherCustomFieldValue != null) {
          this.setObjectValue(fieldName, otherCustomFieldValue);
        }
      }
    }
  }

  //@formatter:off

  // ---------------------------------------------------- getValue methods

  @Override
  public Object getObjectValue(String fieldName) {
    return getObjectValue(fieldName, null);
  }

  @Override
  public Object getObjectValue(String fieldName, Object defaultValue) {
    // A missing key and a key stored with null both yield the default.
    Object result = fields.get(fieldName);
    return result == null ? defaultValue : result;
  }

  @Override
  public String getStringValue(String fieldName) {
    return getStringValue(fieldName, null);
  }

  @Override
  public String getStringValue(String fieldName, String defaultValue) {
    return MapUtil.getValueAsString(fields, fieldName, defaultValue);
  }

  @Override
  public int getIntValue(String fieldName) {
    // Integer.MIN_VALUE and Long.MIN_VALUE below serve as the default passed to MapUtil when the
    // caller gives none.
    return getIntValue(fieldName, Integer.MIN_VALUE);
  }

  @Override
  public int getIntValue(String fieldName, int defaultValue) {
    return MapUtil.getValueAsInt(fields, fieldName, defaultValue);
  }

  @Override
  public long getLongValue(String fieldName) {
    return getLongValue(fieldName, Long.MIN_VALUE);
  }

  @Override
  public long getLongValue(String fieldName, long defaultValue) {
    return MapUtil.getValueAsLong(fields, fieldName, defaultValue);
  }

  @Override
  public boolean getBooleanValue(String fieldName) {
    return getBooleanValue(fieldName, false);
  }

  @Override
  public boolean getBooleanValue(String fieldName, boolean defaultValue) {
    return MapUtil.getValueAsBoolean(fields, fieldName, defaultValue);
  }

  // ---------------------------------------------------- setValue methods

  @Override
  public void setObjectValue(String fieldName, Object value) {
    // Null or reserved names are ignored without any error, so this and every setter below can
    // have no effect.
    if(isValidField(fieldName)){
      fields.put(fieldName, value);
    }
  }

  @Override
  public void setStringValue(String fieldName, String value) {
    if(isValidField(fieldName)){
      fields.put(fieldName, value);
    }
  }

  @Override
  public void setIntValue(String fieldName, int value) {
    if(isValidField(fieldName)){
      fields.put(fieldName, value);
    }
  }

  @Override
  public void setLongValue(String fieldName, long value) {
    if(isValidField(fieldName)){
      fields.put(fieldName, value);
    }
  }

  @Override
  public void setBooleanValue(String fieldName, boolean value) {
    if(isValidField(fieldName)){
      fields.put(fieldName, value);
    }
  }

  //@formatter:on

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Instances are equal only when they have exactly the same class and equal field maps.
    if (o == null || getClass() != o.getClass()) return false;
    CustomFieldsImpl that = (CustomFieldsImpl) o;
    return Objects.equals(fields, that.fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fields);
  }

  @Override
  public String toString() {
    return "CustomFields{" + "fields=" + fields + '}';
  }
}
