package de.solnotor.bpc.api;

import java.util.Set;

/**
 * CustomFields represent additional fields for a document. Modules and
 * third-party clients may add fields to documents. These should however
 * not start with an underscore (_), which marks protected fields.
 */
public interface CustomFields {

    void clear();

    boolean isEmpty();

    boolean existsField(String field);

    Set<String> getFieldNames();

    Object removeField(String fieldName);

    /**
     * Overwrite all protected field values with the values of the other CustomFields.
     */
    void overwriteProtectedFieldsWith(CustomFields otherCustomFields);

    /**
     * Overwrite the protected field values named in {@code onlyForThisFieldNames} with the
     * values of the other CustomFields.
     */
    void overwriteProtectedFieldsWith(CustomFields otherCustomFields, Set<String> onlyForThisFieldNames);

    Object getObjectValue(String fieldName);

    Object getObjectValue(String fieldName, Object defaultValue);

    String getStringValue(String fieldName);

    String getStringValue(String fieldName, String defaultValue);

    int getIntValue(String fieldName);

    int getIntValue(String fieldName, int defaultValue);

    long getLongValue(String fieldName);

    long getLongValue(String fieldName, long defaultValue);

    boolean getBooleanValue(String fieldName);

    boolean getBooleanValue(String fieldName, boolean defaultValue);

    void setObjectValue(String fieldName, Object value);

    void setStringValue(String fieldName, String value);

    void setIntValue(String fieldName, int value);

    void setLongValue(String fieldName, long value);

    void setBooleanValue(String fieldName, boolean value);
}
