/*
 * Rewrites documents for model version 12. The _core module's apiKeys setting is rebuilt from a
 * deep copy with its expiry data converted. Every other hit, and an apiKeys hit whose conversion
 * throws, is written to the new index unchanged under its old ID.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.utils.DateUtil;
import de.solnotor.bpc.core.utils.MapUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion11To12 extends AllSearchHitsMigration {

    private static final Logger LOG = Logger.getLogger(BpcConfigurationIndexMigrationFromModelVersion11To12.class.getName());

    private static final boolean testRun = false;

    /**
     * Prints the local date-time fields followed by a literal Z. The LocalDateTime passed in has
     * no offset, so nothing is shifted to UTC when it is formatted.
     */
    private final DateTimeFormatter expiresOnFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public BpcConfigurationIndexMigrationFromModelVersion11To12(ElasticsearchService es) {
        super(es, 12);
    }

    // Converts the API keys stored in the "apiKeys" setting of the "_core" module: every key having "issuedOn" and
    // "expiresIn" gets an absolute "expiresOn" value computed from them, and "expiresIn" is removed.

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient esClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        final Map<String, Object> sourceValues = hit.getSourceAsMap();

        // Convert the "apiKeys" setting of the "_core" module.
        if ("_core".equals(sourceValues.get("moduleId")) && "apiKeys".equals(sourceValues.get("name"))) {
            final Object apiKeysObject = sourceValues.get("value");
            if (apiKeysObject instanceof Map) {
                try {
                    final Map<String, Object> originalApiKeys = (Map<String, Object>) apiKeysObject;
                    // Working on a deep copy means a failure halfway through leaves the hit's own
                    // map intact, so the original document can still be copied below.
                    final Map<String, Object> updatedApiKeys = MapUtil.deepCopy(originalApiKeys);

                    for (final String apiKey : updatedApiKeys.keySet()) {
                        // Each entry must be a map holding string values. Anything else throws,
                        // and through the catch below no key of this document is converted.
                        final Map<String, Object> apiKeyDetails = (Map<String, Object>) updatedApiKeys.get(apiKey);
                        if (apiKeyDetails.containsKey("issuedOn") && apiKeyDetails.containsKey("expiresIn")) {
                            String issuedOn = (String) apiKeyDetails.get("issuedOn");
                            String expiresIn = (String) apiKeyDetails.get("expiresIn");
                            // The offset of issuedOn is dropped, not converted: a time of
                            // 10:00+02:00 stays 10:00 and is then printed with a trailing Z.
                            final LocalDateTime issuedOnAsDate = ZonedDateTime.parse(issuedOn).toLocalDateTime();
                            LocalDateTime expiresOnAsDate = DateUtil.addRelativeValue(expiresIn, issuedOnAsDate);
                            String expiresOnFormatted = expiresOnFormatter.format(expiresOnAsDate);

                            apiKeyDetails.put("expiresOn", expiresOnFormatted);
                            apiKeyDetails.remove("expiresIn");
                        }
                    }

                    final Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                    updatedSourceValues.put("value", updatedApiKeys);

                    return Collections.singletonList(
                        new IndexRequest(newIndex.getName())
                            .id(hit.getId())
                            .source(updatedSourceValues, XContentType.JSON)
                    );
                } catch (Exception ex) {
                    // Any failure, including a parse error in a single key, falls through to the
                    // unchanged copy below.
                    LOG.log(Level.SEVERE, "Failed to convert the API keys.", ex);
                }
            }
        }

        // Create a copy of the original document for the new index.
        return Collections.singletonList(
            new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON)
        );
    }
}
