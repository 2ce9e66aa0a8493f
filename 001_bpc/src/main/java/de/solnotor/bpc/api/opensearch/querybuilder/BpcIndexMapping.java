package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * Abstraction layer for an opensearch index mapping. See MappingMetaData class in opensearch sdk library for more.
 *
 */
public class BpcIndexMapping {
	private static final Logger LOGGER = LogManager.getLogger(BpcIndexMapping.class);
	private final MappingMetadata mmd;

	public BpcIndexMapping(MappingMetadata mappingMetaData) {
		mmd = mappingMetaData;
	}

	/**
	 * Method to make underlying mapping metadata accessible.
	 *
	 * @return the wrapped mapping metadata
	 */
	public MappingMetadata getMappingMetaData() {
		return mmd;
	}

	/**
	 * Convenience method to automatically select a better queryable field
	 * (e.g. for sort or aggregation query) or serve valid fallback.
	 *
	 * DO NOT USE FOR SEARCH QUERY GENERATION!
	 *
	 * @param field the field name
	 * @return String
	 */
	public String getPreferredQueryFieldForSortOrAggregation(String field) {
		// "lowercase" wins over "raw". A field with both multi-fields resolves to field +
		// ".lowercase", and one with neither keeps its plain name.
		String result = field; //initial fallback
		if (hasMultiField(field, "lowercase")) {
			result = field + ".lowercase";
		} else if (hasMultiField(field, "raw")) {
			result = field + ".raw";
		}
		return result;
	}

	public String getPreferredQueryFieldForIDs(String idField) {
		String result = idField; //initial fallback
		// An id field given in dot notation, e.g. "id.raw", is returned unchanged.
		if(!idField.contains(".")) {
			//check for 'raw' field extension (but not if a specific property was already defined via dot notation)
			if(hasMultiField(idField, "raw")) {
				result = idField + ".raw";
			}
		}
		return result;
	}

	/**
	 * Method to determine if a mmd/field has a multi-field.
	 *
	 * @param field the field name
	 * @param subFieldName the name of the multi-field
	 * @return true if the field has the given multi-field
	 */
	public boolean hasMultiField(String field, String subFieldName) {
		boolean hasMultiField = false;
		try {
			// Only top-level mapping properties are searched, so a dotted name such as "a.b" is
			// never found and gives false. A mapping of an unexpected shape fails the casts; that
			// is logged and also gives false.
			Map<String, Object> fieldMap = (Map<String, Object>) mmd.getSourceAsMap().get("properties");
			if (fieldMap != null) {
				if (fieldMap.containsKey(field)) {
					Map<String, Object> fieldPropertyMap = (Map<String, Object>) fieldMap.get(field);
					if (fieldPropertyMap.containsKey("fields")) {
						hasMultiField = ((Map<String, Object>) fieldPropertyMap.get("fields")).containsKey(subFieldName);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}
		return hasMultiField;
	}

	/**
	 * Retrieve the field type of a given (bpc property) field.
	 *
	 * @param field the field name
	 * @return String
	 */
	public String getFieldType(String field) {
		// "unknown" is returned when the field or its type is absent, or the mapping cannot be
		// read.
		String fieldType = "unknown";
		String targetField = field;
		// Only the part before the first dot is looked up, so "name.raw" reports the type of
		// "name".
		int pointPos = field.indexOf(".");
		if (pointPos > -1) {
			targetField = field.substring(0, pointPos);
		}
		try {
			Map<String, Object> fieldMap = (Map<String, Object>) mmd.getSourceAsMap().get("properties");
			if (fieldMap != null) {
				if (fieldMap.containsKey(targetField)) {
					Map<String, Object> fieldPropertyMap = (Map<String, Object>) fieldMap.get(targetField);
					if (fieldPropertyMap.containsKey("type")) {
						fieldType = (String) fieldPropertyMap.get("type");
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}
		LOGGER.info("getFieldType field={} => {}", field, fieldType);

		return fieldType;
	}
}
