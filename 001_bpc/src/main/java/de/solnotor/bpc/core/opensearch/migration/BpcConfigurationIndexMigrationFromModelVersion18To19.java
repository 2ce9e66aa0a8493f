/*
 * Carries configuration documents into the model version 19 index while splitting each monitor
 * view_states setting into separate documents of the store index bpc-store-monitor-views. The
 * split writes directly through the OpenSearch client of the service during migrateSearchHit
 * instead of returning requests. The store index is created with its own settings and mapping
 * whenever a view_states hit finds it missing. An ObjectMapper borrowed from ObjectMapperPool
 * parses the index definitions and serializes each view, and is handed back on every exit path.
 * Documents that are not monitor view_states are copied unchanged under their hit id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates data version to model version 19.
 * <p>
 * Monitor settings will become own stored objects in the database with sub objects.
 * <ul>
 *     <li>view_states</li>
 * </ul>
 */
public class BpcConfigurationIndexMigrationFromModelVersion18To19 extends AllSearchHitsMigration {

    private final static Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion18To19.class);

    public BpcConfigurationIndexMigrationFromModelVersion18To19(OpenSearchService oss) {

        // Passes the target model version 19 to the base migration.
        super(oss,19);
    }

    /**
     * Each monitor view_states setting is split into one document per view in
     * bpc-store-monitor-views. The setting itself is only returned as a request list if that fails. All other
     * documents are copied unchanged.
     */
    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex,
                                               IndexToMigrate newIndex, SearchHit hit) {

        // Monitor Module: Configuration setting to separate objects
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();

        // The mapper is taken before the try, so the finally block restores it whether the method
        // returns a request list, returns null, or throws.
        try {
            Map<String, Object> sourceValues = hit.getSourceAsMap();

            String settingName = (String) sourceValues.get("name");
            String moduleId = (String) sourceValues.get("moduleId");
            String instanceId = (String) sourceValues.get("instanceId");
            // Matches monitor view_states for any instance; instanceId is logged and later stored
            // as moduleInstanceId on each view.
            if ("monitor".equals(moduleId) && "view_states".equals(settingName)) {
                LOGGER.info("Migrate setting view_states for monitor {}", instanceId);

                Object valueObject = sourceValues.get("value");
                // A value that is not a list skips the split entirely and falls through to the
                // same null return as a successful split.
                if (valueObject instanceof List<?>) {
                    List<Map> monitorViews = (List<Map>) valueObject;
                    // The store index name is fixed and independent of oldIndex and newIndex, so
                    // every monitor instance writes its views into the same index, told apart by
                    // moduleInstanceId.
                    final String MONITOR_VIEW_INDEX_NAME = "bpc-store-monitor-views";
                    try {
                        // The existence check runs for each view_states hit, so the index is
                        // created only when it is absent and later hits reuse it.
                        if (!getOpenSearchService().existsIndex(MONITOR_VIEW_INDEX_NAME)) {
                            LOGGER.info("Create storage index {}", MONITOR_VIEW_INDEX_NAME);

                            // The settings give five shards, one replica and a lowercase
                            // normalizer. The mapping types ids, names and restriction lists as
                            // keyword and disables indexing of the value and customFields objects,
                            // so those are kept in the source but not searchable.
                            getOpenSearchService().createIndex(MONITOR_VIEW_INDEX_NAME,
                                    mapper.readValue(
                                            """
                                                    {
                                                        "number_of_shards": "5",
                                                        "number_of_replicas": "1",
                                                        "analysis": {
                                                            "normalizer": {
                                                                "lowercaseNormalizer": {
                                                                    "type": "custom",
                                                                    "char_filter": [],
                                                                    "filter": [ "lowercase" ]
                                                                }
                                                            }
                                                        }
                                                    }
                                                    """, Map.class),
                                    mapper.readValue(
                                            """
                                                    {
                                                        "properties": {
                                                            "id": {
                                                                "type": "keyword"
                                                            },
                                                            "moduleId": {
                                                                "type": "keyword"
                                                            },
                                                            "moduleInstanceId": {
                                                                "type": "keyword"
                                                            },
                                                            "name": {
                                                                "type": "keyword"
                                                            },
                                                            "value": {
                                                                "type": "object",
                                                                "enabled": false
                                                            },
                                                            "favorite": {
                                                                "type": "boolean"
                                                            },
                                                            "customFields": {
                                                                "type": "object",
                                                                "enabled": false
                                                            },
                                                            "readRestriction": {
                                                                "properties": {
                                                                    "user": {
                                                                        "type": "keyword"
                                                                    },
                                                                    "organisations": {
                                                                        "type": "keyword"
                                                                    },
                                                                    "roles": {
                                                                        "type": "keyword"
                                                                    },
                                                                    "rights": {
                                                                        "type": "keyword"
                                                                    }
                                                                }
                                                            },
                                                            "writeRestriction": {
                                                                "properties": {
                                                                    "user": {
                                                                        "type": "keyword"
                                                                    },
                                                                    "organisations": {
                                                                        "type": "keyword"
                                                                    },
                                                                    "roles": {
                                                                        "type": "keyword"
                                                                    },
                                                                    "rights": {
                                                                        "type": "keyword"
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    """, Map.class));
                        }

                        // Running counter for customFields.priority, raised by 100 before each
                        // view, so three views get 100, 200 and 300 in list order.
                        int priority = 0;
                        for (Map monitorView : monitorViews) {
                            // The whole view map becomes value, and name and favorite are copied
                            // up to the top level, where the mapping indexes them. A view without
                            // them gets null there.
                            Map<String, Object> contentMap = new HashMap<>();
                            contentMap.put("value", monitorView);
                            contentMap.put("moduleId", "monitor");
                            contentMap.put("moduleInstanceId", instanceId);
                            for (String field : new String[]{"name", "favorite"})
                                contentMap.put(field, monitorView.get(field));

                            // Every migrated view is readable and writable by role bpcuser. One
                            // restriction map is used for both fields, and each is written
                            // separately into the JSON source.
                            List<String> roleList = new ArrayList<>();
                            roleList.add("bpcuser");
                            Map<String, Object> restrictionMap = new HashMap<>();
                            restrictionMap.put("roles", roleList);
                            contentMap.put("readRestriction", restrictionMap);
                            contentMap.put("writeRestriction", restrictionMap);

                            // Initialize ascending priority values for the separated views
                            Map<String, Object> customFields = new HashMap<>();
                            // customFields is put into contentMap before priority is set; because
                            // the map is serialized only when the request is built, the priority
                            // is still included.
                            contentMap.put("customFields", customFields);
                            priority += 100;
                            customFields.put("priority", priority);

                            // The document id is the view's own id, so indexing the same view
                            // again overwrites it rather than duplicating it. A view without id
                            // throws here and lands in the catch below. Immediate refresh makes
                            // each view searchable as soon as the call returns.
                            IndexRequest indexRequest =
                                    new IndexRequest()
                                            .index(MONITOR_VIEW_INDEX_NAME)
                                            .id(monitorView.get("id").toString())
                                            .source(mapper.writeValueAsString(contentMap), XContentType.JSON)
                                            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                            // The call is synchronous, so a failure for one view stops the loop;
                            // views indexed before it stay in the store index.
                            getOpenSearchService().getClient().index(indexRequest, RequestOptions.DEFAULT);
                        }
                    } catch (Throwable ex) {
                        // Throwable also covers failures from index creation, JSON parsing and
                        // casting, so any of them leads to the fallback below.
                        LOGGER.error("Failed to migrate monitor views in monitor '{}'.", instanceId, ex);
                        // The original setting is kept so that the remaining views are not lost.
                        return Collections.singletonList(
                                new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
                    }
                }
                // Reached after all views were stored and when value is not a list; in both cases
                // the view_states setting yields null rather than a request list.
                return null;
            }

            // Any document other than monitor view_states keeps its source and id.
            return Collections.singletonList(
                    new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
        } finally {
            ObjectMapperPool.getInstance().restore(mapper);
        }
    }
}
