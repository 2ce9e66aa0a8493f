package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.util.MapUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A factory to create {@link StoreItem} instances from the data structures extracted from OpenSearch.
 */
public class StoreItemFactory {

    private static final Logger LOG = Logger.getLogger(StoreItemFactory.class.getName());

    static final String FIELD_ID = "id";
    static final String FIELD_MODULE_ID = "moduleId";
    static final String FIELD_MODULE_INSTANCE_ID = "moduleInstanceId";
    static final String FIELD_NAME = "name";
    static final String FIELD_VALUE = "value";
    static final String FIELD_FAVORITE = "favorite";
    static final String FIELD_READ_RESTRICTION = "readRestriction";
    static final String FIELD_WRITE_RESTRICTION = "writeRestriction";
    static final String FIELD_CUSTOM_FIELDS = "customFields";

    /**
     * Missing string fields become null and a missing favorite becomes false. All remaining
     * top-level fields end up in the custom fields.
     */
    public static StoreItem create(final String id, final Map<String, Object> esSource) {

        return StoreItem.withId(id)
                .withModuleId(MapUtil.getValueAsString(esSource, FIELD_MODULE_ID, null))
                .withModuleInstanceId(MapUtil.getValueAsString(esSource, FIELD_MODULE_INSTANCE_ID, null))
                .withName(MapUtil.getValueAsString(esSource, FIELD_NAME, null))
                .withValue(MapUtil.getValueAsObject(esSource, FIELD_VALUE, null))
                .withFavorite(MapUtil.getValueAsBoolean(esSource, FIELD_FAVORITE, false))
                .withReadRestriction(StoreItemRestrictionFactory.create(MapUtil.getValueAsMap(esSource, FIELD_READ_RESTRICTION, null)))
                .withWriteRestriction(StoreItemRestrictionFactory.create(MapUtil.getValueAsMap(esSource, FIELD_WRITE_RESTRICTION, null)))
                .withCustomFields(extractAndMergeCustomFields(esSource))
                .build();
    }

    /**
     * Extracts and returns the custom fields.
     *
     * Basically it fetches the custom fields nested in the "customFields" field and merges it with all remained fields,
     * added directly to the resource of the document, except the already extracted StoreItem fields.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> extractAndMergeCustomFields(final Map<String, Object> esSource) {

        // Extract the old customFields key/map of custom fields
        final Map<String, Object> oldCustomFields = new HashMap<>();
        // The nested map is read only when the key is present.
        if (esSource.containsKey(FIELD_CUSTOM_FIELDS)) {
            oldCustomFields.putAll(MapUtil.getValueAsMap(esSource, FIELD_CUSTOM_FIELDS, Map.of()));
        }

        // Extract and add all remained fields (always new custom fields)
        Map<String, Object> newCustomFields = new HashMap<>(esSource);
        // Removing the known StoreItem fields leaves only unknown top-level fields, which count as
        // custom fields.
        newCustomFields.remove(FIELD_ID);
        newCustomFields.remove(FIELD_MODULE_ID);
        newCustomFields.remove(FIELD_MODULE_INSTANCE_ID);
        newCustomFields.remove(FIELD_NAME);
        newCustomFields.remove(FIELD_VALUE);
        newCustomFields.remove(FIELD_FAVORITE);
        newCustomFields.remove(FIELD_READ_RESTRICTION);
        newCustomFields.remove(FIELD_WRITE_RESTRICTION);
        newCustomFields.remove(FIELD_CUSTOM_FIELDS);

        // Merge old and newer custom fields.
        // Old ones shall be overwrite by probably new ones.
        Map<String, Object> result = new HashMap<>();
        // Top-level fields are put last, so they win over nested ones. For example, customFields
        // {a:1} together with top-level a:2 gives a=2.
        result.putAll(oldCustomFields);
        result.putAll(newCustomFields);

        return result;
    }
}
