/*
 * Copies each configuration document into a new index and renames the 'collaboration' module to
 * 'teamhub' in plugin configurations, identity-provider mappings and API key role and right
 * assignments. For each hit it is given, migrateSearchHit checks the ID, runs a count query
 * against the old index once, caches the answer in a field, then rewrites the document's "value"
 * in place through migrateSetting and returns one index request. That cached answer decides the
 * renames: if settings of the old module still exist, only the list-users right is renamed and the
 * load-module right and admin role keep their old names. Rename lookups and duplicate checks
 * ignore case throughout.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class BpcConfigurationIndexMigrationFromModelVersion38To39
        extends AllSearchHitsMigration {
    private static final Logger LOGGER =
            LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion38To39.class);

    /**
     * Value of "moduleId" that marks settings of the old module, and the old "sourceModule" value
     * of plugin entries.
     */
    private static final String OLD_MODULE_ID = "collaboration";

    private static final String NEW_MODULE_ID = "teamhub";

    /**
     * Value of "instanceId" for settings that belong to no particular instance.
     */
    private static final String NO_INSTANCE = "noinstance";

    private static final String BACKEND_CONNECTION_MODULE_ID = "backendconnection";

    private static final String IDENTITY_PROVIDER_INSTANCE_TYPE = "identity_provider";

    private static final String IDENTITY_PROVIDER_MAPPINGS_SETTING = "identityProvider_mappings";

    private static final String API_KEYS_MODULE_ID = "apikeys";

    private static final String PLUGIN_CONFIGURATION = "plugin_configuration";

    /**
     * Only plugin entries whose "plugin" field is one of these names get their "sourceModule"
     * rewritten.
     */
    private static final Set<String> TEAMHUB_PLUGINS =
            Set.of("bpcChat", "bpcOnlineUserList");

    private static final String ROLES = "roles";

    private static final String RIGHTS = "rights";

    private static final String ASSIGNED_ROLES = "assignedRoles";

    private static final String ASSIGNED_RIGHTS = "assignedRights";

    /**
     * Evaluates to "loadModule_collaboration"; NEW_LOAD_MODULE_RIGHT likewise to
     * "loadModule_teamhub".
     */
    private static final String OLD_LOAD_MODULE_RIGHT = "loadModule_" + OLD_MODULE_ID;

    private static final String NEW_LOAD_MODULE_RIGHT = "loadModule_" + NEW_MODULE_ID;

    private static final String OLD_ADMIN_ROLE = "COLLABORATION_ADMIN";

    private static final String NEW_ADMIN_ROLE = "TEAMHUB_ADMIN";

    /**
     * Null until the first hit with matching IDs is migrated; from then on it holds the detection
     * result for every later hit of this instance, so the search runs at most once per instance.
     */
    private Boolean oldCollaborationModuleDetected;

    public BpcConfigurationIndexMigrationFromModelVersion38To39(OpenSearchService oss) {
        super(oss, 39);
    }

    @Override
    List<IndexRequest> migrateSearchHit(
            RestHighLevelClient osClient,
            IndexToMigrate oldIndex,
            IndexToMigrate newIndex,
            SearchHit hit) {
        final var sourceValues = hit.getSourceAsMap();
        // The map's "id" must equal the hit ID; otherwise null is returned and no index request is
        // produced for this hit.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn(
                    "Skipping document with ID mismatch: {} != {}",
                    hit.getId(),
                    sourceValues.get("id"));
            return null;
        }

        // The detection runs lazily here because it needs the client and the old index name, which
        // only arrive with a hit.
        if (oldCollaborationModuleDetected == null) {
            oldCollaborationModuleDetected =
                    doSettingsOfOldCollaborationModuleExist(osClient, oldIndex.getName());
        }

        // Mutates the hit's source map, which is then written unchanged apart from "value".
        migrateSetting(sourceValues, oldCollaborationModuleDetected);

        // store entry in new index (updated settings)
        return Collections.singletonList(
                new IndexRequest(newIndex.getName())
                        .id(hit.getId())
                        .source(sourceValues, XContentType.JSON));
    }

    private boolean doSettingsOfOldCollaborationModuleExist(
            RestHighLevelClient osClient, String indexName) {
        try {
            // A term query on "moduleId" with size 0 and no source fetched, because only the total
            // hit count is needed.
            final var request =
                    new SearchRequest(indexName)
                            .source(
                                    new SearchSourceBuilder()
                                            .query(
                                                    QueryBuilders.termQuery(
                                                            "moduleId", OLD_MODULE_ID))
                                            .size(0)
                                            .fetchSource(false));

            final var response = osClient.search(request, RequestOptions.DEFAULT);

            // Any document with moduleId "collaboration" counts as detected. A null total is
            // turned into a NullPointerException by requireNonNull, which the IOException handler
            // below does not catch.
            final var detected =
                    Objects.requireNonNull(response.getHits().getTotalHits()).value > 0L;
            if (detected) {
                LOGGER.info(
                        "Settings of the external '{}' module found: keeping '{}' and '{}'",
                        OLD_MODULE_ID,
                        OLD_LOAD_MODULE_RIGHT,
                        OLD_ADMIN_ROLE);
            } else {
                LOGGER.info(
                        "No settings of the external '{}' module found: renaming '{}' and '{}'",
                        OLD_MODULE_ID,
                        OLD_LOAD_MODULE_RIGHT,
                        OLD_ADMIN_ROLE);
            }
            return detected;
        } catch (IOException ex) {
            LOGGER.error(
                    "Could not check for settings of the external '{}' module in index '{}', keeping '{}' and '{}'",
                    OLD_MODULE_ID,
                    indexName,
                    OLD_LOAD_MODULE_RIGHT,
                    OLD_ADMIN_ROLE,
                    ex);
            // A failed search is treated as detected, so the old load-module right and admin role
            // are left untouched.
            return true;
        }
    }

    /**
     * Builds fresh case-insensitive maps on each call, so "collaboration_list_users" is renamed
     * just like its upper-case form. With false the rights map has two entries and the roles map
     * one; with true the rights map has one entry and the roles map is empty.
     */
    static Renames renames(boolean oldCollaborationModuleDetected) {
        final var rights = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        final var roles = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        rights.put("COLLABORATION_LIST_USERS", "TEAMHUB_LIST_USERS");
        if (!oldCollaborationModuleDetected) {
            rights.put(OLD_LOAD_MODULE_RIGHT, NEW_LOAD_MODULE_RIGHT); // e.g. loadModule_collaboration
            roles.put(OLD_ADMIN_ROLE, NEW_ADMIN_ROLE); // e.g. COLLABORATION_ADMIN
        }

        return new Renames(rights, roles);
    }

    /**
     * Handles three kinds of setting: the plugin configuration without instance, identity-provider
     * mappings of the backend connection module, and list-valued assignments of API key instances.
     * Anything else keeps its value.
     */
    void migrateSetting(Map<String, Object> sourceValues, boolean oldCollaborationModuleDetected) {
        final var moduleId = sourceValues.get("moduleId");
        final var name = sourceValues.get("name");
        final var value = sourceValues.get("value");
        final var instanceId = sourceValues.get("instanceId");
        var migrated = value;

        // The plugin configuration is matched by name and instance only, regardless of its
        // moduleId.
        if (PLUGIN_CONFIGURATION.equals(name) && NO_INSTANCE.equals(instanceId)) {
            // Migrate sourceModule of teamhub plugins from 'collaboration' to 'teamhub'.
            if (value instanceof List<?> plugins) {
                // Only plugin entries are rewritten here; no role or right renames apply to this
                // setting.
                migrated = migratePluginConfiguration(plugins);
            } else {
                LOGGER.warn(
                        "Skipping setting '{}', its value is not a list",
                        sourceValues.get("id"));
            }
        } else if (BACKEND_CONNECTION_MODULE_ID.equals(moduleId)
                && IDENTITY_PROVIDER_INSTANCE_TYPE.equals(sourceValues.get("instanceType"))
                && IDENTITY_PROVIDER_MAPPINGS_SETTING.equals(name)) {
            // Migrate identityProvider_mappings: rename the roles and rights used as keys in the
            // 'rights' and 'roles' sections (and in the contained mappings)
            if (value instanceof Map<?, ?> mappings) {
                //noinspection unchecked
                migrated =
                        migrateIdentityProviderMappings(
                                (Map<String, Object>) mappings, oldCollaborationModuleDetected);
            } else {
                LOGGER.warn(
                        "Skipping setting '{}', its value is not a JSON object",
                        sourceValues.get("id"));
            }
        } else if (API_KEYS_MODULE_ID.equals(moduleId)
                && !NO_INSTANCE.equals(instanceId)
                && value instanceof List<?> values) {
            // Migrate assignedRights and assignedRoles of API keys
            if (ASSIGNED_RIGHTS.equals(name)) {
                // Other list settings of an API key instance, neither assignedRights nor
                // assignedRoles, keep the original list object.
                migrated = renameValues(values, renames(oldCollaborationModuleDetected).rights());
            } else if (ASSIGNED_ROLES.equals(name)) {
                migrated = renameValues(values, renames(oldCollaborationModuleDetected).roles());
            }
        }

        // The migrate methods build new lists and maps, so this compares by content: a value is
        // written back and logged only if at least one rename or deduplication actually changed
        // it.
        if (!Objects.equals(value, migrated)) {
            LOGGER.info("Migrated setting '{}' to the 'teamhub' rename", sourceValues.get("id"));
            sourceValues.put("value", migrated);
        }
    }

    /**
     * Returns a new list in the original order; matching plugin maps are copied before
     * "sourceModule" is set, all other entries are reused as they are, and the input list is not
     * modified.
     */
    List<Object> migratePluginConfiguration(List<?> plugins) {
        final var migrated = new ArrayList<>();
        for (final var entry : plugins) {
            if (entry instanceof Map<?, ?> plugin
                    && TEAMHUB_PLUGINS.contains(plugin.get("plugin"))
                    && OLD_MODULE_ID.equals(plugin.get("sourceModule"))) {
                final var migratedPlugin = new LinkedHashMap<Object, Object>(plugin);
                migratedPlugin.put("sourceModule", NEW_MODULE_ID);
                migrated.add(migratedPlugin);
            } else {
                migrated.add(entry);
            }
        }
        return migrated;
    }

    Map<String, Object> migrateIdentityProviderMappings(
            Map<String, Object> mappings, boolean oldCollaborationModuleDetected) {
        // Rename maps are built once here and shared by every section and nested entry.
        final var renames = renames(oldCollaborationModuleDetected);
        final var migrated = new LinkedHashMap<String, Object>();
        for (final var section : mappings.entrySet()) {
            // Sections whose value is not a JSON object are copied unchanged.
            if (section.getValue() instanceof Map<?, ?> entries) {
                //noinspection unchecked
                migrated.put(
                        section.getKey(),
                        migrateMappingSection(
                                (Map<String, Object>) entries,
                                switch (section.getKey()) {
                                    // Keys of the "rights" section are renamed with the rights map
                                    // and keys of the "roles" section with the roles map. Any
                                    // other section keeps its keys (empty map) but its nested
                                    // entries are still migrated with the full renames.
                                    case RIGHTS -> renames.rights();
                                    case ROLES -> renames.roles();
                                    default -> Map.of();
                                },
                                renames));
            } else {
                // Non-map section values keep their original position because a LinkedHashMap
                // preserves insertion order.
                migrated.put(section.getKey(), section.getValue());
            }
        }
        return migrated;
    }

    /**
     * Renames the keys of a mapping section and the roles and rights within the contained
     * mappings. Entries whose keys coincide (ignoring case) after a rename are merged.
     * Keys that are not contained in the given renames are kept.
     */
    private Map<String, Object> migrateMappingSection(
            Map<String, Object> entries, Map<String, String> keyRenames, Renames renames) {
        final var migrated = new LinkedHashMap<String, Object>();
        for (final var entry : entries.entrySet()) {
            // The case-insensitive rename map also matches keys written in another case than the
            // table entries.
            final var key = keyRenames.getOrDefault(entry.getKey(), entry.getKey());
            //noinspection unchecked
            final var value =
                    entry.getValue() instanceof Map<?, ?> mapping
                            ? migrateMappingEntry(
                                    entry.getKey(), (Map<String, Object>) mapping, renames)
                            : entry.getValue();

            final String existingKey;
            // A case-insensitive search for an earlier key happens only when the key is a rename
            // target. For example, "COLLABORATION_LIST_USERS" becomes "TEAMHUB_LIST_USERS" and is
            // then merged into an earlier "teamhub_list_users" entry, keeping that entry's
            // spelling.
            if (containsIgnoreCase(keyRenames.values(), key)) {
                existingKey =
                        migrated.keySet().stream()
                                .filter(key::equalsIgnoreCase)
                                .findFirst()
                                .orElse(key);
            } else {
                existingKey = key;
            }

            // Merging needs both sides to be JSON objects.
            if (migrated.get(existingKey) instanceof Map<?, ?> existing
                    && value instanceof Map<?, ?> added) {
                //noinspection unchecked
                migrated.put(
                        existingKey,
                        // merge rename entries
                        mergeMappingEntries((Map<String, Object>) existing, (Map<String, Object>) added));
            } else {
                // Otherwise the value is stored under the renamed key, replacing any entry with
                // exactly that key.
                migrated.put(key, value);
            }
        }
        return migrated;
    }

    /**
     * Entries can look like:
     * <pre>{
     *     "_rights": {
     *         "values": ["rights"]
     *     },
     *     "_roles": {
     *         "values": ["roles"]
     *     },
     *     "group-name": {
     *         "assignedRights": ["rights"],
     *         "assignedRoles": ["roles"]
     *     }
     * }</pre>
     * The roles and rights listed in these fields are renamed.
     */
    private Map<String, Object> migrateMappingEntry(
            String key, Map<String, Object> mapping, Renames renames) {
        final var migrated = new LinkedHashMap<String, Object>();
        for (final var field : mapping.entrySet()) {
            // assignedRights and assignedRoles are renamed in every entry, while a "values" field
            // is renamed only under the "_rights" or "_roles" key; a null here leaves the field as
            // is.
            final var valueRenames =
                    switch (field.getKey()) {
                        case ASSIGNED_RIGHTS -> renames.rights();
                        case ASSIGNED_ROLES -> renames.roles();
                        case "values" ->
                                "_rights".equals(key)
                                        ? renames.rights()
                                        : "_roles".equals(key) ? renames.roles() : null;
                        default -> null;
                    };
            migrated.put(
                    field.getKey(),
                    valueRenames != null && field.getValue() instanceof List<?> values
                            ? renameValues(values, valueRenames)
                            : field.getValue());
        }
        return migrated;
    }

    /**
     * Merge two mapping entries: list fields present in both are combined by appending the added
     * values that are not yet contained, other existing fields are preserved.
     */
    private Map<String, Object> mergeMappingEntries(
            Map<String, Object> existing, Map<String, Object> added) {
        // Fields of the existing entry keep their order and come first; fields only present in the
        // added entry are appended.
        final var merged = new LinkedHashMap<>(existing);
        for (final var field : added.entrySet()) {
            if (merged.get(field.getKey()) instanceof List<?> existingValues
                    && field.getValue() instanceof List<?> addedValues) {
                // keep existing values and append new values (e.g. rights) that are not yet contained
                final List<Object> values = new ArrayList<>(existingValues);
                // contains catches equal non-string values, while containsIgnoreCase catches
                // strings differing only in case. For example, existing ["TEAMHUB_LIST_USERS"]
                // merged with ["teamhub_list_users", "X"] gives ["TEAMHUB_LIST_USERS", "X"].
                addedValues.stream()
                        .filter(value -> !values.contains(value) && !containsIgnoreCase(values, value))
                        .forEach(values::add);

                merged.put(field.getKey(), values);
            } else {
                // When either side is not a list, the existing value wins and the added one is
                // used only if the field was missing.
                merged.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return merged;
    }

    /**
     * Rename values (e.g. role names) and keep only the first occurrence of renames. The renamed
     * permission (role/right) can already exist in the collection.
     */
    static List<Object> renameValues(List<?> values, Map<String, String> renames) {
        final List<Object> renamed = new ArrayList<>();
        for (final var value : values) {
            final var newValue =
                    value instanceof String string ? renames.getOrDefault(string, string) : value;
            if (containsIgnoreCase(renames.values(), newValue)
                    && containsIgnoreCase(renamed, newValue)) {
                // skip second occurrence of rename result
                continue;
            }

            renamed.add(newValue); // renamed entry or non-renamed value or first occurrence of rename
        }
        return renamed;
    }

    private static boolean containsIgnoreCase(Collection<?> values, Object value) {
        // False for any non-string value; non-string entries of the collection never match.
        return value instanceof String string
                && values.stream()
                        .anyMatch(entry -> entry instanceof String other && other.equalsIgnoreCase(string));
    }

    /**
     * Holds the rights and roles rename maps; both are case-insensitive TreeMaps when created by
     * renames().
     */
    record Renames(Map<String, String> rights, Map<String, String> roles) {
    }
}
