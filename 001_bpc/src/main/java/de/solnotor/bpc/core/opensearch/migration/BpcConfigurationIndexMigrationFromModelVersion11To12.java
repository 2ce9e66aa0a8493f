/*
 * Copies every configuration setting to the new index unchanged, except the _core apiKeys setting.
 * In that setting each key's relative expiresIn is replaced by an absolute expiresOn timestamp,
 * computed from its issuedOn time.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.MapUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion11To12 extends AllSearchHitsMigration {
	
	private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion11To12.class);

	private static final boolean testRun = false;
	
	private final DateTimeFormatter expiresOnFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);    
	
	public BpcConfigurationIndexMigrationFromModelVersion11To12(OpenSearchService oss) {
		super(oss, 12);
	}
	
	/**
	 * If the API key conversion throws, the error is logged and the document is copied unchanged,
	 * so no half-converted keys are written.
	 */
	@Override
	public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
		final Map<String,Object> sourceValues = hit.getSourceAsMap();
		if( "_core".equals(sourceValues.get("moduleId")) &&
			"apiKeys".equals(sourceValues.get("name")) ) {
	        final Object apiKeysObject = sourceValues.get("value");
	        if( (apiKeysObject instanceof Map) ) {
				try {
					@SuppressWarnings("unchecked") // inner type is Map<String,Object>
					final Map<String,Object> originalApiKeys = (Map<String,Object>)apiKeysObject;
					// The deep copy lets the loop edit each key's details without touching the
					// maps held by sourceValues.
					final Map<String,Object> updatedApiKeys = MapUtil.deepCopy(originalApiKeys);
					for(String apiKey : updatedApiKeys.keySet() ) {
						@SuppressWarnings("unchecked") // inner type is Map<String,Object>
						final Map<String,Object> apiKeyDetails = (Map<String,Object>)updatedApiKeys.get(apiKey);
						// Keys that lack either issuedOn or expiresIn are left as they are, and
						// keys already converted have no expiresIn.
						if( apiKeyDetails.containsKey("issuedOn") &&
							apiKeyDetails.containsKey("expiresIn")) {
							final String issuedOn = (String)apiKeyDetails.get("issuedOn");
							final String expiresIn = (String)apiKeyDetails.get("expiresIn");
							// Converting to LocalDateTime drops the parsed offset and keeps the
							// wall-clock fields of issuedOn's own offset.
							final LocalDateTime issuedOnAsDate = ZonedDateTime.parse(issuedOn).toLocalDateTime();
							final LocalDateTime expiresOnAsDate = DateUtil.addRelativeValue(expiresIn, issuedOnAsDate);
							// The formatter's UTC zone does not shift a LocalDateTime, and the
							// trailing Z is a literal, so the wall-clock fields from the previous
							// step are written as they are.
							final String expiresOnFormatted = expiresOnFormatter.format(expiresOnAsDate);
							apiKeyDetails.put("expiresOn", expiresOnFormatted);
							apiKeyDetails.remove("expiresIn");
						}
					}
					Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
					updatedSourceValues.put("value", updatedApiKeys);
					return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
				} catch (Exception ex) {
					LOGGER.error("Failed to convert the API keys.", ex);
				}
	        }
		}		
		// For documents where no special logic is required, copy them to the new index:
		return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
	}

}
