package de.solnotor.bpc.core.es.querybuilder;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.cluster.metadata.MappingMetadata;

public class EsIndexMapping {

    private static final Logger LOG = Logger.getLogger(EsIndexMapping.class.getName());

    private final MappingMetadata mmd;

    public EsIndexMapping(MappingMetadata mappingMetaData){
        mmd = mappingMetaData;
    }

    public MappingMetadata getMappingMetaData(){
        return mmd;
    }

    /**
     * Returns the subfield if available in the index fields that can be used to query for aggregations or sorting.
     * <p>
     * Field "field" has no subfield: "field" is returned
     * Field "field" has a subfield "raw": "field.raw" is returned
     * Field "nested.field" has no subfields: "nested.field" is returned
     * Field "nested.field" has a subfield "raw": "nested.field.raw" is returned
     *
     * @param field The field to aggregate or sort on
     * @return the fieldname including the best used subfield
     */
    public String getPreferredQueryFieldForSortOrAggregation(String field) {

        // "lowercase" wins over "raw" when a field has both: "name" with both subfields gives
        // "name.lowercase".
        if (hasMultiField(field, "lowercase")) {
            return field + ".lowercase";
        }
        if (hasMultiField(field, "raw")) {
            return field + ".raw";
        }
        return field;
    }

    /**
     * Returns the preferred field version which should be used to query on index fields with an index id value.
     * If the field has a subfield raw and DOES NOT contain dots in the fieldname, the subfield is returned
     * and used for querying.
     * <p>
     * Field "field" has no subfield or contains a '.' : "field" is returned
     * Field "field" has a subfield "raw": "field.raw" is returned
     *
     * @param idField the fieldname to get
     * @return the preferred queryable fieldname
     */
    public String getPreferredQueryFieldForIDs(String idField) {
        // Dotted names are returned unchanged even if a "raw" subfield exists.
        if (idField.contains(".") || !hasMultiField(idField, "raw")) {
            return idField;
        }
        return idField + ".raw";
    }

    /**
     * Only top-level entries under "properties" are searched, using the name as a literal key.
     * "a.b" is not resolved into nested properties. A missing map or an unexpected structure is
     * logged and reported as false.
     */
    public boolean hasMultiField(String field, String subFieldName) {
        boolean hasMultiField = false;
        try {
            Map<String, Object> fieldMap = (Map<String, Object>) mmd.getSourceAsMap().get("properties");
            if (fieldMap != null) {
                if (fieldMap.containsKey(field)) {
                    Map<String, Object> fieldPropertyMap = (Map<String, Object>) fieldMap.get(field);
                    if (fieldPropertyMap.containsKey("fields")) {
                        if (((Map<String, Object>) fieldPropertyMap.get("fields")).containsKey(subFieldName)) {
                            hasMultiField = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }
        return hasMultiField;
    }

    public String getFieldType(String field) {
        String fieldType = "unknown";
        String targetField = field;
        // Only the part before the first dot is looked up, so "order.id" reports the type of
        // "order". An entry without a "type" key stays "unknown".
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
            LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }
        LOG.info("getFieldType field=" + field + " => " + fieldType);
        return fieldType;
    }

}
