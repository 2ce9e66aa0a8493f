/*
 * Copies every well-formed bpc-configuration document into the new index and rewrites only the
 * view configuration setting on the way. For each search hit, migrateSearchHit checks that the hit
 * ID matches the stored id, cleans the setting's value through cleanViewConfiguration, and returns
 * one index request under the same ID. The cleaning walks the navigation tree recursively through
 * cleanElement, rebuilding each element from an allow-list of properties. One IdAssignment per
 * setting is shared by the whole walk; it claims the valid existing IDs across the tree before any
 * element is cleaned, so constructed IDs can never collide with kept ones.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates <tt>bpc-configuration</tt> documents to model version 38.
 *
 * Only the <tt>viewConfiguration</tt> setting (<tt>_core_noinstance_viewConfiguration</tt>) is changed:
 * its navigation elements are reduced to the supported properties, get a <tt>viewItemId</tt> and a
 * <tt>navigationType</tt>, and legacy properties are converted where possible. Unsupported properties are
 * removed and logged. All other documents are copied unchanged.
 */
public class BpcConfigurationIndexMigrationFromModelVersion37To38 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion37To38.class);

    /**
     * Document ID, and matching setting ID, of the only document whose content is changed.
     */
    private static final String VIEW_CONFIGURATION_SETTING_ID = "_core_noinstance_viewConfiguration";

    static final String NAVIGATION_TYPE_APP_AREA = "NAVIGATION_TYPE_APP_AREA";
    static final String NAVIGATION_TYPE_MODUL = "NAVIGATION_TYPE_MODUL";
    static final String NAVIGATION_TYPE_URL = "NAVIGATION_TYPE_URL";
    static final String NAVIGATION_TYPE_FOLDER = "NAVIGATION_TYPE_FOLDER";
    static final String NAVIGATION_TYPE_SPACER = "NAVIGATION_TYPE_SPACER";

    /**
     * Types a nested element may keep as given; the app area type is left out, so a nested element
     * claiming it is re-derived as module or folder.
     */
    private static final Set<String> NAV_ITEM_TYPES = Set.of(
            NAVIGATION_TYPE_MODUL,
            NAVIGATION_TYPE_URL,
            NAVIGATION_TYPE_FOLDER,
            NAVIGATION_TYPE_SPACER
    );

    /**
     * Accepted view modes; the legacy value "horizontal" is mapped to "tabbed" before this set is
     * checked.
     */
    private static final Set<String> VIEW_MODES = Set.of("tabbed", "vertical", "menu");

    private static final List<String> STRING_PROPERTIES_APP_AREA = List.of("text", "tooltip", "iconCls");
    private static final List<String> STRING_PROPERTIES_NAV_ITEM = List.of("text", "tooltip", "iconCls", "url", "target");
    /**
     * Maps each singular permission property, which is the one written, to the plural legacy
     * property read as a fallback.
     */
    private static final Map<String, String> PERMISSION_PROPERTIES = Map.of(
            "role", "roles",
            "right", "rights",
            "organisation", "organisations"
    );
    /**
     * Top-level keys that count as supported; other keys are dropped, and they are logged unless
     * listed in MIGRATED_OR_HELPER_PROPERTIES.
     */
    private static final Set<String> SCHEMA_PROPERTIES_APP_AREA = Set.of(
            // nav
            "viewItemId",
            "navigationType",
            // data
            "text",
            "tooltip",
            "iconCls",
            // permission
            "role",
            "right",
            "organisation",
            // attributes
            "viewMode",
            "defaultViewItemId",
            "targetModule",
            "moduleCfg",
            // structure
            "items"
    );
    private static final Set<String> SCHEMA_PROPERTIES_NAV_ITEM;
    static {
        // Nested elements accept everything an app area does plus url and target.
        final Set<String> properties = new HashSet<>(SCHEMA_PROPERTIES_APP_AREA);
        properties.addAll(Set.of(
                "url",
                "target"
        ));
        SCHEMA_PROPERTIES_NAV_ITEM = Collections.unmodifiableSet(properties);
    }

    /**
     * Keys that are converted into other properties or dropped on purpose, so their removal is not
     * reported as a loss.
     */
    private static final Set<String> MIGRATED_OR_HELPER_PROPERTIES = Set.of(
            // old element ID
            "viewId",
            // separated permissions
            "roles",
            "rights",
            "organisations",
            // localization
            "localized",
            // old attribute
            "displayTooltip",
            "displayText",
            // helpers
            "leaf",
            "targetNode"
    );

    /**
     * Passes 38 to the base class as the model version this migration produces.
     */
    public BpcConfigurationIndexMigrationFromModelVersion37To38(final OpenSearchService oss) {
        super(oss, 38);
    }

    /**
     * Returns null for a skipped document and otherwise a single index request.
     */
    @Override
    List<org.opensearch.action.index.IndexRequest> migrateSearchHit(
            final RestHighLevelClient osClient,
            final IndexToMigrate oldIndex,
            final IndexToMigrate newIndex,
            final SearchHit hit
    ) {
        final Map<String, Object> sourceValues = hit.getSourceAsMap();
        // A document whose hit ID differs from its "id" field is not copied at all.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        // The source map is changed in place, so the request below carries the cleaned setting.
        if (VIEW_CONFIGURATION_SETTING_ID.equals(hit.getId())) {
            migrateViewConfigurationSetting(sourceValues);
        }

        return Collections.singletonList(
                new org.opensearch.action.index.IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON)
        );
    }

    /**
     * Replaces the setting's "value" with a freshly built map; any other value type is logged and
     * copied as it is.
     */
    @SuppressWarnings("unchecked")
    void migrateViewConfigurationSetting(final Map<String, Object> sourceValues) {
        final Object value = sourceValues.get("value");

        if (value instanceof Map<?, ?> viewConfiguration) {
            sourceValues.put("value", cleanViewConfiguration((Map<String, Object>) viewConfiguration));
        } else {
            LOGGER.warn("Skipping cleanup of the 'viewConfiguration' setting, its value is not a JSON object but {}",
                    value == null ? null : value.getClass().getSimpleName());
        }
    }

    Map<String, Object> cleanViewConfiguration(final Map<String, Object> viewConfiguration) {
        final Object oldViews = viewConfiguration.get("views");
        // Built before any element is cleaned so that kept IDs across the whole tree are reserved
        // first.
        final IdAssignment idAssignment = new IdAssignment(oldViews); // preserve persisted IDs when cleaning

        final Map<String, Object> cleaned = new LinkedHashMap<>();

        // default view
        final String defaultView = firstValidId(viewConfiguration, "defaultView", "defaultViewId", "defaultViewItemId");
        // The first valid ID among the three keys wins, e.g. defaultView "null" and defaultViewId
        // 5 give "5"; a warning is logged only when a non-null defaultView was rejected.
        if (defaultView != null) {
            cleaned.put("defaultView", defaultView);
        } else if (viewConfiguration.get("defaultView") != null) {
            LOGGER.warn("Removed the invalid 'defaultView' {} from the 'viewConfiguration', the first application area is shown initially",
                    viewConfiguration.get("defaultView"));
        }

        // views in their original order, existing IDs kept, missing ones added
        final List<Object> views = new ArrayList<>();
        if (oldViews instanceof List<?> oldViewList) {
            for (int index = 0; index < oldViewList.size(); index++) {
                // Non-object entries are dropped without a warning, but the loop index still
                // counts them, so constructed IDs reflect the original positions.
                if (oldViewList.get(index) instanceof Map<?, ?> view) {
                    views.add(cleanElement((Map<String, Object>) view, null, index, idAssignment));
                }
            }
        } else {
            LOGGER.warn("The 'viewConfiguration' setting has no 'views' list, an empty one is set");
        }
        // "views" is always written, as an empty list if the old one was missing or not a list.
        cleaned.put("views", views);

        // unhandled root attributes
        final Set<String> unsupported = new TreeSet<>(viewConfiguration.keySet());
        // Only keys outside these four are reported; the alternative default view keys are
        // consumed above.
        unsupported.removeAll(Set.of("defaultView", "defaultViewId", "defaultViewItemId", "views"));
        if (!unsupported.isEmpty()) {
            LOGGER.warn("Removed unsupported properties {} from the root of the 'viewConfiguration'", unsupported);
        }

        return cleaned;
    }

    /**
     * Rebuilds one navigation element and its subtree from allowed properties only; a null
     * parentId marks a top-level app area, and the element's own ID becomes the parent ID of its
     * children.
     */
    private Map<String, Object> cleanElement(
            final Map<String, Object> element,
            final String parentId,
            final int index,
            final IdAssignment idAssignment
    ) {
        final boolean isAppArea = parentId == null;
        final Map<String, Object> cleaned = new LinkedHashMap<>();

        // ID is preserved if present, constructed if absent or not unique
        final String id = idAssignment.idFor(element, parentId, index);
        // Written first so that the LinkedHashMap keeps viewItemId and navigationType at the front
        // of the stored JSON.
        cleaned.put("viewItemId", id);

        // navigation
        cleaned.put("navigationType", isAppArea
                ? NAVIGATION_TYPE_APP_AREA
                : determineNavigationType(element));

        // data
        for (final String property : isAppArea ? STRING_PROPERTIES_APP_AREA : STRING_PROPERTIES_NAV_ITEM) {
            final Object value = element.get(property);
            // Scalars are stored as strings, e.g. text 42 becomes "42"; objects, lists and null
            // are dropped.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                cleaned.put(property, String.valueOf(value));
            }
        }
        // The legacy displayTooltip fills the tooltip only if no usable tooltip was copied above.
        if (!cleaned.containsKey("tooltip")
                && element.get("displayTooltip") instanceof final String displayTooltip
                && !displayTooltip.isEmpty()
        ) {
            cleaned.put("tooltip", displayTooltip);
        }
        // Non-empty localized keys override text and tooltip, including any value set from
        // displayTooltip.
        if (element.get("localized") instanceof Map<?, ?> localized) {
            for (final String property : List.of("text", "tooltip")) {
                if (localized.get(property) instanceof final String translationKey && !translationKey.isEmpty()) {
                    cleaned.put(property, translationKey);
                }
            }
        }

        // permissions
        for (final Map.Entry<String, String> permission : PERMISSION_PROPERTIES.entrySet()) {
            // prefer the singular property if it is set, otherwise fall back to the plural one
            final String property = isPermissionSet(element.get(permission.getKey())) ? permission.getKey() : permission.getValue();
            // The result is always stored under the singular key; e.g. role "" with roles ["a",
            // "a", 3] gives role ["a", "3"], and an empty result writes nothing.
            final List<String> values = convertPermissionValues(id, property, element.get(property));
            if (!values.isEmpty()) {
                cleaned.put(permission.getKey(), values);
            }
        }

        // configuration attributes
        final String viewMode = convertViewMode(element.get("viewMode"));
        // Unknown or non-string modes are dropped without a warning.
        if (viewMode != null) {
            cleaned.put("viewMode", viewMode);
        }
        final String defaultViewItemId = convertId(element.get("defaultViewItemId"));
        if (defaultViewItemId != null) {
            cleaned.put("defaultViewItemId", defaultViewItemId);
        }
        // An explicit null or a string, even a blank one, is kept; a number becomes a string;
        // other types are dropped.
        if (element.containsKey("targetModule")) {
            final Object targetModule = element.get("targetModule");
            if (targetModule == null || targetModule instanceof String) {
                cleaned.put("targetModule", targetModule);
            } else if (targetModule instanceof Number) {
                cleaned.put("targetModule", String.valueOf(targetModule));
            }
        }
        if (element.containsKey("moduleCfg")) {
            final Object moduleCfg = element.get("moduleCfg");
            // moduleCfg survives only as null or an object.
            if (moduleCfg == null || moduleCfg instanceof Map) {
                cleaned.put("moduleCfg", moduleCfg);
            }
        }

        // children with running index
        if (element.get("items") instanceof List<?> items) {
            final List<Object> cleanedItems = new ArrayList<>();
            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                // Child indexes count every entry, so a skipped non-object entry still shifts the
                // constructed IDs of later siblings.
                if (items.get(itemIndex) instanceof Map<?, ?> item) {
                    cleanedItems.add(cleanElement(
                            (Map<String, Object>) item,
                            id,
                            itemIndex,
                            idAssignment
                    ));
                }
            }
            // An element without an "items" list gets no "items" key, unlike the root, which
            // always has "views".
            cleaned.put("items", cleanedItems);
        }

        // validity and loss detection
        if (NAVIGATION_TYPE_URL.equals(cleaned.get("navigationType"))
                && (!(cleaned.get("url") instanceof final String url) || url.isEmpty())
        ) {
            LOGGER.warn("The 'viewConfiguration' element {} is of type URL, but has no 'url'",
                    id);
        }
        final Set<String> unsupported = new TreeSet<>(element.keySet());
        unsupported.removeAll(isAppArea ? SCHEMA_PROPERTIES_APP_AREA : SCHEMA_PROPERTIES_NAV_ITEM);
        // Subtracting the migrated keys too means only truly lost properties are reported.
        unsupported.removeAll(MIGRATED_OR_HELPER_PROPERTIES);
        if (!unsupported.isEmpty()) {
            LOGGER.warn("Removed unsupported properties {} from the 'viewConfiguration' element {}",
                    unsupported, id);
        }

        return cleaned;
    }

    /**
     * Keeps a valid given type, but a module type needs a target module; e.g. type MODUL with a
     * blank targetModule becomes FOLDER, and a missing or unknown type becomes MODUL when a target
     * module is present.
     */
    private String determineNavigationType(final Map<String, Object> element) {
        final Object targetModule = element.get("targetModule");
        final boolean hasTargetModule = (targetModule instanceof String s && !s.isBlank())
                || targetModule instanceof Number;

        final Object navigationType = element.get("navigationType");
        if (navigationType instanceof final String type
                && NAV_ITEM_TYPES.contains(type)
                && (!NAVIGATION_TYPE_MODUL.equals(type) || hasTargetModule)
        ) {
            return type;
        }
        return hasTargetModule ? NAVIGATION_TYPE_MODUL : NAVIGATION_TYPE_FOLDER;
    }

    private String convertViewMode(final Object viewMode) {
        // "horizontal" is checked first because it is not in VIEW_MODES.
        if ("horizontal".equals(viewMode)) {
            return "tabbed";
        }
        if (viewMode instanceof final String mode && VIEW_MODES.contains(mode)) {
            return mode;
        }
        return null;
    }

    /**
     * Decides whether the singular property is used: a non-empty string, any number or a non-empty
     * list counts, while an empty string or an empty list falls back to the plural property.
     */
    private boolean isPermissionSet(final Object value) {
        return (value instanceof final String string && !string.isEmpty())
                || value instanceof Number
                || (value instanceof final List<?> list && !list.isEmpty());
    }

    /**
     * Normalizes a scalar or list into distinct, non-empty strings in their original order; null
     * yields an empty list without a warning.
     */
    private List<String> convertPermissionValues(
            final String elementId,
            final String property,
            final Object value
    ) {
        final List<?> entries = value instanceof List<?> list ? list : Collections.singletonList(value);
        final List<String> values = new ArrayList<>();
        for (final Object entry : entries) {
            if (entry instanceof String || entry instanceof Number) {
                final String string = String.valueOf(entry);
                if (!string.isEmpty() && !values.contains(string)) {
                    values.add(string);
                }
            }
        }
        // Only a non-empty list that produced nothing is logged, so plain absent values stay
        // silent.
        if (values.isEmpty() && value instanceof final List<?> list && !list.isEmpty()) {
            LOGGER.warn("Removed '{}' {} without valid entries from the 'viewConfiguration' element {}",
                    property, value, elementId);
        }
        return values;
    }

    /**
     * Numbers become strings; strings are rejected when blank or when they are the text "null" or
     * "undefined".
     */
    static String convertId(final Object value) {
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        if (value instanceof final String string
                && !string.isBlank() && !"null".equals(string) && !"undefined".equals(string)) {
            return string;
        }
        return null;
    }

    /**
     * Returns the first key whose value passes convertId, so earlier keys take precedence.
     */
    private static String firstValidId(final Map<?, ?> map, final String... keys) {
        for (final String key : keys) {
            final String id = convertId(map.get(key));
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Assigns unique IDs to the navigation elements, keeping valid IDs that are already present
     * and constructing position based IDs for the others.
     */
    private static class IdAssignment {
        // IDs kept from the old model, looked up by element identity
        private final Map<Object, String> keptIds = new IdentityHashMap<>();
        /**
         * Holds kept IDs and every constructed ID, so each ID handed out is unique within one
         * setting.
         */
        private final Set<String> usedIds = new HashSet<>();

        IdAssignment(final Object views) {
            claimExistingIds(views);
        }

        /**
         * Siblings are visited from last to first, and each element is claimed before its
         * children; when an ID repeats, the element reached first keeps it and the others get
         * constructed IDs.
         */
        private void claimExistingIds(final Object elements) {
            if (elements instanceof final List<?> list) {
                for (int index = list.size() - 1; index >= 0; index--) {
                    if (list.get(index) instanceof final Map<?, ?> element) {
                        final String id = firstValidId(element, "viewItemId", "viewId");
                        // The add fails for a duplicate, which leaves that element out of keptIds.
                        if (id != null && usedIds.add(id)) {
                            keptIds.put(element, id);
                        }
                        // Recurses into children even when the parent's own ID was not kept.
                        claimExistingIds(element.get("items"));
                    }
                }
            }
        }

        /**
         * Requires the same map instances that were claimed, since keptIds compares by identity
         * and equal-looking elements stay distinct.
         */
        String idFor(final Map<?, ?> element, final String parentId, final int index) {
            final String keptId = keptIds.get(element);
            if (keptId != null) {
                return keptId;
            }

            // Example: the third child of "home" starts as "home-2"; if that is taken, "home-2-2",
            // then "home-2-3", and so on.
            final String baseId = (parentId == null ? "view" : parentId) + "-" + index;
            String id = baseId;
            int suffix = 2;
            while (!usedIds.add(id)) {
                id = baseId + "-" + suffix++;
            }
            // Logs the rejected original ID, which is null when the element had no valid one.
            LOGGER.warn("Navigation element ID '{}' is missing or not unique in the 'viewConfiguration', using '{}'",
                    firstValidId(element, "viewItemId", "viewId"), id);
            return id;
        }
    }
}
