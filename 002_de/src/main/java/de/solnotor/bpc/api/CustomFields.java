package de.solnotor.bpc.api;

import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * CustomFields represent additional fields for a document. Modules and
 * third-party clients may add fields to documents. These should however
 * not start with an underscore (_), which marks protected fields.
 */
public class CustomFields
{
	/**
	 * Names starting with this are protected; both overwriteProtectedFieldsWith methods copy only
	 * such names.
	 */
	public final static String ProtectedFieldNamePrefix = "_";

	/**
	 * Every constructor assigns a map, so getObjectValue reads it without a null check.
	 */
	private Map<String, Object> fields;

	public CustomFields()
	{
		this.fields = new HashMap<>();
	}

	public CustomFields(CustomFields otherCustomFields)
	{
	    if (otherCustomFields != null) {
	        // Shallow copy: the map is new, but the value objects are shared with the other
	        // instance. Reserved names are stripped.
	        this.fields = new HashMap<>(otherCustomFields.fields);

            // Shouldn't happen
            fields.keySet().removeAll(SimpleSettingImpl.ReservedFieldNames);
        } else {
            this.fields = new HashMap<>();
        }
	}

	public CustomFields(Map<String, Object> map)
	{
	    if (map != null) {
            this.fields = new HashMap<>(map);

            // Shouldn't happen
            fields.keySet().removeAll(SimpleSettingImpl.ReservedFieldNames);
        } else {
	        this.fields = new HashMap<>();
        }
	}

	public CustomFields(Object...keyValuePairs)
    {
        if (keyValuePairs != null) {
            this.fields = MapUtil.mapOf(keyValuePairs);

            // Shouldn't happen
            fields.keySet().removeAll(SimpleSettingImpl.ReservedFieldNames);
        } else {
            this.fields = new HashMap<>();
        }
    }

	public void clear()
    {
        if(this.fields != null) {
            this.fields.clear();
        }
    }
	
	public boolean isEmpty()
    {
        return this.fields == null || this.fields.isEmpty();
    }
	
	public boolean existsField(String field)
    {
        return this.fields != null && this.fields.containsKey(field);
    }

    /**
     * Returns a copy, so callers may remove fields while iterating over the result.
     */
    public Set<String> getFieldNames()
    {
        if (this.fields == null) {
            return new HashSet<>();
        }

        return new HashSet<>(this.fields.keySet());
    }

    public Object removeField(String fieldName)
    {
        if (this.fields != null) {
            return this.fields.remove(fieldName);
        }

        return null;
    }

	/**
	 * Overwrite all protected field values of instances of this java class
	 * with the values of the other CustomFields.
	 */
	public void overwriteProtectedFieldsWith(CustomFields otherCustomFields)
    {
        // Iterating over this copy is what lets removeField run inside the loop without a
        // ConcurrentModificationException.
        Set<String> thisFieldNames = getFieldNames();
        // otherCustomFields must not be null.
        Set<String> otherFieldNames = otherCustomFields.getFieldNames();

        // Remove all protected field values in this instance that are not in the other instance
        for (String thisFieldName : thisFieldNames) {
            if (thisFieldName.startsWith(ProtectedFieldNamePrefix) && !otherFieldNames.contains(
                thisFieldName)) {
                removeField(thisFieldName);
            }
        }

        // Set the protected field values of this instance to those of the other instance
        for (String otherFieldName : otherFieldNames) {
            // Reserved names are dropped by setObjectValue, so they never get copied here.
            if (otherFieldName.startsWith(ProtectedFieldNamePrefix)) {
                Object otherCustomFieldValue = otherCustomFields.getObjectValue(otherFieldName);
                setObjectValue(otherFieldName, otherCustomFieldValue);
            }
        }
    }

	/**
	 * Overwrite the protected field values of instances of this java class
	 * with the values of the other CustomFields.
	 *
	 * @param onlyForThisFieldNames The fieldNames to copy over from the other instance.
	 *                              Only protected fieldNames are copied. If this instance,
	 *                              the other instance or {@code onlyForThisFieldNames}
	 *                              is empty, nothing happens.
	 */
	public void overwriteProtectedFieldsWith(CustomFields otherCustomFields, Set<String> onlyForThisFieldNames)
    {
        // Nothing is copied into an empty instance, not even protected fields the other has. A
        // null onlyForThisFieldNames throws.
        if (isEmpty() || otherCustomFields.isEmpty() || onlyForThisFieldNames.isEmpty()) {
            return;
        }

        for (String fieldName : onlyForThisFieldNames) {
            if (fieldName.startsWith(ProtectedFieldNamePrefix)) {
                // A key the other holds with a null value counts as absent and is left unchanged
                // here.
                Object otherCustomFieldValue = otherCustomFields.getObjectValue(fieldName);

                // Only overwrite the field here if it exists in the other instance.
                // For the logic in overwriteProtectedFieldsWith() above,
                // you need to remove the field in this instance if the other one doesn't
                // have it!
                if (otherCustomFieldValue != null) {
                    setObjectValue(fieldName, otherCustomFieldValue);
                }
            }
        }
    }

	public Object getObjectValue(String fieldName)
    {
        return this.getObjectValue(fieldName, null);
    }
	
	public Object getObjectValue(String fieldName, Object defaultValue)
    {
        // A stored null and a missing key both yield defaultValue.
        Object result = this.fields.get(fieldName);
        
        return result == null ? defaultValue : result;
    }
	
	public String getStringValue(String fieldName)
    {
        return this.getStringValue(fieldName, null);
    }
	
	public String getStringValue(String fieldName, String defaultValue)
    {
        return MapUtil.getValueAsString(this.fields, fieldName, defaultValue);
    }
	
	public int getIntValue(String fieldName)
    {
        // Integer.MIN_VALUE marks "absent", so a stored Integer.MIN_VALUE looks the same as a
        // missing field.
        return this.getIntValue(fieldName, Integer.MIN_VALUE);
    }
	
	public int getIntValue(String fieldName, int defaultValue)
    {
        return MapUtil.getValueAsInt(this.fields, fieldName, defaultValue);
    }
	
	public long getLongValue(String fieldName)
    {
        // Long.MIN_VALUE marks "absent", so a stored Long.MIN_VALUE looks the same as a missing
        // field.
        return this.getLongValue(fieldName, Long.MIN_VALUE);
    }
	
	public long getLongValue(String fieldName, long defaultValue)
    {
        return MapUtil.getValueAsLong(this.fields, fieldName, defaultValue);
    }
	
	public boolean getBooleanValue(String fieldName)
    {
        return this.getBooleanValue(fieldName, false);
    }
	
	public boolean getBooleanValue(String fieldName, boolean defaultValue)
    {
        return MapUtil.getValueAsBoolean(this.fields, fieldName, defaultValue);
    }

	/**
	 * A null or reserved name is ignored without error; a null value is stored as is.
	 */
	public void setObjectValue(String fieldName, Object value)
    {
        if (fieldName == null) {
            return;
        }
        
        if (SimpleSettingImpl.ReservedFieldNames.contains(fieldName)) {
            return;
        }

        this.fields.put(fieldName, value);
    }
	
	public void setStringValue(String fieldName, String value)
    {
        if (fieldName == null) {
            return;
        }
        
        if (SimpleSettingImpl.ReservedFieldNames.contains(fieldName)) {
            return;
        }

        this.fields.put(fieldName, value);
    }
	
	public void setIntValue(String fieldName, int value)
    {
        if (fieldName == null) {
            return;
        }
        
        if (SimpleSettingImpl.ReservedFieldNames.contains(fieldName)) {
            return;
        }

        this.fields.put(fieldName, value);
    }
	
	public void setLongValue(String fieldName, long value)
    {
        if (fieldName == null) {
            return;
        }
        
        if (SimpleSettingImpl.ReservedFieldNames.contains(fieldName)) {
            return;
        }

        this.fields.put(fieldName, value);
    }
	
	public void setBooleanValue(String fieldName, boolean value)
    {
        if (fieldName == null) {
            return;
        }
        
        if (SimpleSettingImpl.ReservedFieldNames.contains(fieldName)) {
            return;
        }

        this.fields.put(fieldName, value);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomFields that = (CustomFields) o;
        // Compares the maps, so value types count: setIntValue("a", 1) and setLongValue("a", 1L)
        // give unequal instances.
        return Objects.equals(fields, that.fields);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(fields);
    }

    @Override
    public String toString()
    {
        return "CustomFields{" +
                "fields=" + fields +
                '}';
    }
}
