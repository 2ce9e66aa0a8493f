package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates configuration documents to model version 14. Replication cron patterns are converted
 * from cron4j format to Quartz format.
 */
public class BpcConfigurationIndexMigrationFromModelVersion13To14 extends AllSearchHitsMigration {
	
	private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion13To14.class);

	private static final boolean testRun = false;
	
	public BpcConfigurationIndexMigrationFromModelVersion13To14(OpenSearchService oss) {
		super(oss, 14);
	}
	
	@Override
	public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
		final Map<String,Object> sourceValues = hit.getSourceAsMap();
		if( !hit.getId().equals(sourceValues.get("id"))) {
			LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
			return null;
		}
		if( "replication".equals(sourceValues.get("moduleId")) &&
		    ("replicationTailSyncCronPattern".equals(sourceValues.get("name")) ||
			 "replicationShadowCopyCronPattern".equals(sourceValues.get("name"))) ) {
			Object oldValueObject = sourceValues.get("value");
			if(oldValueObject instanceof String) {
				String oldCronPattern = ((String)oldValueObject).trim();
				List<String> oldCronPatternTokens = getCronPatternTokens(oldCronPattern);
				// Patterns with any other token count, including an already converted six-token
				// Quartz pattern, are copied unchanged. This keeps a second run from adding
				// another seconds field.
				if(oldCronPatternTokens.size() == 5) {
					//
					// Only if before exist five tokens, we expect this is a cron4j cron pattern, then we need to migrate it:
					//
					Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
					updatedSourceValues.put("value", convertCronPattern(oldCronPattern));
					return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));				
				}
			}
		}
		// For documents where no special logic is required, copy them to the new index:
		return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
	}
	
	/**
	 * Convert cron4j to Quartz Scheduler cron pattern. cron4j cron patterns has a minimal
	 * length of five tokens:
	 * <pre>
	 * Field       Allowed values  Allowed special characters  
	 * Minute      0-59            , - * /
	 * Hour        0-23            , - * /
	 * Day of month 1-31           , - * / L W ?
	 * Month       1-12 or JAN-DEC , - * /
	 * Day of week 1-7 or SUN-SAT  , - * L # ?
	 * </pre>
	 * @param cron4jPattern the cron4j cron pattern with five tokens
	 * @return a cron pattern that is compatible to use with the Quartz Scheduler
	 */	
	public String convertCronPattern(String cron4jPattern) {
		// Quartz expects a leading seconds field. After prepending it, index 3 is day of month and
		// index 5 is day of week. Quartz requires exactly one of these two fields to be "?".
		String cronPatternWithAddedSecondsToken = "0 "+cron4jPattern;
		List<String> cronPatternTokens = getCronPatternTokens(cronPatternWithAddedSecondsToken);
		if("*".equals(cronPatternTokens.get(3)) &&
		   "*".equals(cronPatternTokens.get(5))) {
			// cron4j day of month and day of week are set to asterisk
			// -> we set Quartz's day of week to ?
			cronPatternTokens.set(5, "?");
		} else if("*".equals(cronPatternTokens.get(3))) {
			// cron4j day of month is set to asterisk
			// -> we set Quartz's day of month to ?
			cronPatternTokens.set(3, "?");
		} else {
			// cron4j day of month is set
			// -> we set Quartz's day of week to ?
			cronPatternTokens.set(5, "?");
		}
		return getCronPattern(cronPatternTokens);
	}
	
	/**
	 * Splits on spaces and tabs. Runs of separators never yield empty tokens, and blank input
	 * gives an empty list.
	 */
	public List<String> getCronPatternTokens(String cronPattern) {
		List<String> tokens = new ArrayList<>();
		StringTokenizer tokenizer = new StringTokenizer(cronPattern, " \t", false);
		while(tokenizer.hasMoreElements()) {
			tokens.add(tokenizer.nextToken());
		}
		return tokens;
	}

	/**
	 * Joins the tokens with single spaces and no trailing space.
	 */
	public String getCronPattern(List<String> cronPatternTokens) {
		StringBuilder result = new StringBuilder();
		for(String cronPatternToken : cronPatternTokens) {
			result.append(cronPatternToken).append(' ');
		}
		return result.toString().trim();
	}
	
}
