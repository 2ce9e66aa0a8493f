/*
 * Copies each configuration setting from the old index to the new one, giving data source
 * instances new instance IDs derived from their data source names. migrateSearchHit handles one
 * hit at a time. It moves data_source backend settings to the derived ID with a rebuilt document
 * ID. It also repoints replication, log service and identity provider settings that refer to a
 * data source. getNewUniqueInstanceIdGeneratedFromDataSourceName reads the old index and records
 * each conversion in convertedInstanceIDsCache. IDs therefore stay consistent and unique only
 * across hits passed to the same instance of this class.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class BpcConfigurationIndexMigrationFromModelVersion10To11 extends AllSearchHitsMigration {

	private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion10To11.class);

	private static final boolean testRun = false;
	
	// key = old instanceId that is a uniqueInstanceId generated from the data source name
	// value = new instanceId that is a unique & valid instanceId generated from the data source name
	private final Map<String,String> convertedInstanceIDsCache = new HashMap<>();
	
	public BpcConfigurationIndexMigrationFromModelVersion10To11(OpenSearchService oss) {
		super(oss, 11);
	}
	
	/**
	 * Returns one index request for the hit, or null to drop it. The checks run in order and each
	 * may return early. An exception inside a branch is logged and control falls through, so a
	 * failed conversion still ends in an unchanged copy under the hit's own ID.
	 */
	@Override
	public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
		final Map<String,Object> sourceValues = hit.getSourceAsMap();
		// Documents whose index ID differs from their stored id field are not carried over at all.
		if( !hit.getId().equals(sourceValues.get("id"))) {
			LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
			return null;
		}
		if( "replication".equals(sourceValues.get("moduleId")) &&
		    "rdmsDataSourceName".equals(sourceValues.get("name")) ) {
			try {
				// This value is compared with the values of the old dataSourceName settings, so it
				// is matched as a data source name, not as an instance ID.
				final String oldDataSourceNameOfReplicationJob = (String)sourceValues.get("value");
				if(!StringUtil.isNullOrEmpty(oldDataSourceNameOfReplicationJob)) {
					final SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting(osClient, oldIndex, oldDataSourceNameOfReplicationJob);
					if(oldDataSourceNameSettingSearchHit != null) {
						final String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName(osClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap());
						// When the derived ID equals the stored value nothing needs rewriting, and
						// the hit falls through to the later checks and the plain copy at the end.
						if( !oldDataSourceNameOfReplicationJob.equals(newDataSourceInstanceId) ) {
							// Only the top-level value entry is replaced in this copy; every other
							// field keeps its original object.
							Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
							updatedSourceValues.put("value", newDataSourceInstanceId);
							return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
						}
					}
				}       
			} catch(Exception ex) {
				LOGGER.error("Failed to update the replication job instance setting named 'rdmsDataSourceName'.", ex);
			}        
		}
		if( "logservice".equals(sourceValues.get("moduleId")) &&
		    "rdms".equals(sourceValues.get("name")) ) {
			try {
				final Object rdmsObject = sourceValues.get("value");
				// Here the data source reference sits one level down, inside the rdms object, so a
				// copy of that object gets the new rdmsDataSourceName and is then placed into a
				// copy of the document.
				if( (rdmsObject instanceof Map) ) {
					@SuppressWarnings("unchecked") // inner type is Map<String,Object>
					final Map<String,Object> rdms = (Map<String,Object>)rdmsObject;
					if( rdms.containsKey("rdmsDataSourceName") ) {
						final Object rdmsDataSourceNameObject = rdms.get("rdmsDataSourceName");
						if( (rdmsDataSourceNameObject instanceof String) ) {
							final String oldDataSourceNameOfLogService = (String)rdmsDataSourceNameObject;
							if(!StringUtil.isNullOrEmpty(oldDataSourceNameOfLogService)) {
								final SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting(osClient, oldIndex, oldDataSourceNameOfLogService);
								if(oldDataSourceNameSettingSearchHit != null) {
									final String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName(osClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap());
									if( !oldDataSourceNameOfLogService.equals(newDataSourceInstanceId) ) {
										Map<String, Object> updatedRdms = new HashMap<>(rdms);
										updatedRdms.put("rdmsDataSourceName", newDataSourceInstanceId);
										Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
										updatedSourceValues.put("value", updatedRdms);
										return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
									}
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				LOGGER.error("Failed to update the log service instance setting named 'rdms'.", ex);
			}
		}
		// The identity provider configuration is handled the same way as the log service: its
		// nested datasource entry is looked up by name and replaced in copies of both maps.
		if( "backendconnection".equals(sourceValues.get("moduleId")) &&
			"identity_provider".equals(sourceValues.get("instanceType")) &&
			"identityProvider_configuration".equals(sourceValues.get("name"))) {
		    try {
		        final Object idpConfigObject = sourceValues.get("value");
		        if( (idpConfigObject instanceof Map) ) {
					@SuppressWarnings("unchecked") // inner type is Map<String,Object>
					final Map<String,Object> idpConfig = (Map<String,Object>)idpConfigObject;
		            if( idpConfig.containsKey("datasource") ) {
		                final Object dataSourceNameObject = idpConfig.get("datasource");
		                if( (dataSourceNameObject instanceof String) ) {
		                    final String oldDataSourceName = (String)dataSourceNameObject;
		                    if(!StringUtil.isNullOrEmpty(oldDataSourceName)) {
		                        final SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting(osClient, oldIndex, oldDataSourceName);
								if(oldDataSourceNameSettingSearchHit != null) {
		                            final String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName(osClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap());
									if( !oldDataSourceName.equals(newDataSourceInstanceId) ) {
		                                Map<String, Object> updatedIdpConfig = new HashMap<>(idpConfig);
		                                updatedIdpConfig.put("datasource", newDataSourceInstanceId);
		                                Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
		                                updatedSourceValues.put("value", updatedIdpConfig);
		                                return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
		                            }
		                        }
		                    }
		                }
		            }
		        }
		    } catch(Exception ex) {
		        LOGGER.error("Failed to update the JAAS JDBC identity provider setting named 'identityProvider_configuration'.", ex);
		    }
		}		
		if( "backendconnection".equals(sourceValues.get("moduleId")) &&
			"data_source".equals(sourceValues.get("instanceType"))) {
			final String settingName = (String)sourceValues.get("name");			
			// The dataSourceName setting is dropped from the new index; the name survives only as
			// the source of the derived instance ID.
			if("dataSourceName".equals(settingName)) {
				//
				// Skip the old setting "dataSourceName" as this one is removed.
				//				
				return null; // skip this setting
			}
			try {				
				// The cache gives every remaining setting of one old instance the same new
				// instance ID, whatever order the hits arrive in.
				final String newUniqueInstanceIdGeneratedFromDataSourceName = getNewUniqueInstanceIdGeneratedFromDataSourceName(osClient, oldIndex, sourceValues);				
				// The document ID is rebuilt from module, new instance ID and setting name, which
				// is why the request below uses newId rather than hit.getId().
				final String newId = createV1SettingId("backendconnection", newUniqueInstanceIdGeneratedFromDataSourceName, settingName);
				Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
				updatedSourceValues.put("id", newId);
				updatedSourceValues.put("instanceId", newUniqueInstanceIdGeneratedFromDataSourceName);
				if ("configuration".equals(settingName)) {
					final Object dataSourceConfigurationObject = updatedSourceValues.get("value");
					if( (dataSourceConfigurationObject instanceof Map) ) {
						@SuppressWarnings("unchecked") // inner type is Map<String,Object>
						final Map<String,Object> dataSourceConfiguration = (Map<String,Object>)dataSourceConfigurationObject;
		                // The configuration object also carried the data source name, which is
		                // removed here so it no longer duplicates the instance ID.
		                if( dataSourceConfiguration.containsKey("dataSourceName") ) {
		                	dataSourceConfiguration.remove("dataSourceName");
		                	updatedSourceValues.put("value", dataSourceConfiguration);
		                }
		            }
		        }
				return Collections.singletonList(new IndexRequest(newIndex.getName()).id(newId).source(updatedSourceValues, XContentType.JSON));
			} catch(Exception ex) {
				LOGGER.error("Failed to convert a data_source related backend connection setting.", ex);
			}
		}
		// For documents where no special logic is required, copy them to the new index:
		return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
	}
    
    /**
     * Pages through every dataSourceName setting of data_source instances in the old index, ten
     * per page, and returns the first whose value equals dataSourceName exactly. It returns null
     * when the name is null or empty or no setting matches. Matching is done in code, not in the
     * query, so one lookup may read all such settings. The scroll is released both when a hit is
     * found and after the last page.
     */
    private SearchHit getOldDataSourceNameSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, String dataSourceName) throws IOException {
    	if(!StringUtil.isNullOrEmpty(dataSourceName)) {
	    	final SearchRequest request = new SearchRequest()
	                .indices(oldIndex.getName())
	                .source(new SearchSourceBuilder()
	                        .size(10)
	                        .query(QueryBuilders.boolQuery()
	                                .must(QueryBuilders.termQuery("moduleId", "backendconnection"))
	                                .must(QueryBuilders.termQuery("instanceType", "data_source"))
	                                .must(QueryBuilders.termQuery("name", "dataSourceName"))
	                        ))
	                .scroll(new TimeValue(60000));
	        SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
	        if (response.getHits().getTotalHits().value > 0) {
	            do {
	                final SearchHit[] hits = response.getHits().getHits();
	                for (SearchHit hit : hits) {
	                	final Map<String,Object> sourceAsMap = hit.getSourceAsMap();
	                	final String dataSourceNameFromHit = (String)sourceAsMap.get("value");
	                	if(dataSourceName.equals(dataSourceNameFromHit)) {
	                		getOpenSearchService().releaseScrollId(response);
	                		return hit;
	                	}
	                }
	                // Later pages keep the scroll alive for 600000 ms, while the first request
	                // asked for 60000 ms.
	                response = osClient.scroll(new SearchScrollRequest(response.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
	            } while (response.getHits().getHits().length != 0);
	        }
	        getOpenSearchService().releaseScrollId(response);
    	}
        return null;
    }
    
    /**
     * Computes the new ID once per old instanceId and afterwards serves it from
     * convertedInstanceIDsCache. The data source name is read directly when sourceValues is itself
     * the dataSourceName setting; otherwise it is looked up in the old index by the instance's
     * setting ID. A name that is not found stays null, and convertToValidModuleInstanceId passes
     * null through unchanged.
     */
    private String getNewUniqueInstanceIdGeneratedFromDataSourceName(RestHighLevelClient osClient, IndexToMigrate oldIndex, Map<String,Object> sourceValues) throws OpenSearchRelatedException {
    	final String instanceId = (String)sourceValues.get("instanceId");
        if(convertedInstanceIDsCache.containsKey(instanceId)) {
        	return convertedInstanceIDsCache.get(instanceId);
        }
    	final String dataSourceName;
    	if( "dataSourceName".equals(sourceValues.get("name")) ) { 
    		dataSourceName = (String)sourceValues.get("value");
    	} else {
    		dataSourceName = queryDataSourceNameFromOldIndexForInstanceId(osClient, oldIndex, instanceId);
    	}
    	final String dataSourceNameConvertedToInstanceId = convertToValidModuleInstanceId(dataSourceName);
    	// Uniqueness is checked only against IDs assigned earlier in this run. The first instance
    	// to claim a converted name keeps it without a suffix, and later ones get -1, -2 and so
    	// on.
    	final String uniqueInstanceId = getUniqueModuleInstanceId(dataSourceNameConvertedToInstanceId, 0);
    	// Recording the result under the old ID lets later settings of the same instance reuse it,
    	// and makes getUniqueModuleInstanceId treat it as taken.
    	convertedInstanceIDsCache.put(instanceId, uniqueInstanceId);
    	return uniqueInstanceId;
    }
    
    /**
     * Fetches the old dataSourceName setting by its document ID, built from the old instance ID,
     * and returns the first hit's value. It returns null when nothing matches, and wraps I/O and
     * OpenSearch failures in OpenSearchRelatedException.
     */
    private String queryDataSourceNameFromOldIndexForInstanceId(RestHighLevelClient osClient, IndexToMigrate oldIndex, String instanceId) throws OpenSearchRelatedException {
    	final String oldDataSourceNameSettingId = createV1SettingId("backendconnection", instanceId, "dataSourceName");
    	try {
			final SearchRequest request = new SearchRequest()
			        .indices(oldIndex.getName())
			        .source(new SearchSourceBuilder()
			                .query(QueryBuilders.termQuery("id", oldDataSourceNameSettingId))
			        );
			final SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
			final SearchHit hits[] = response.getHits().getHits();
			if(hits != null && hits.length != 0) {
				return (String)hits[0].getSourceAsMap().get("value");
			}
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		}
    	return null;
    }
    
	/**
	 * Counter 0 means no suffix. Otherwise -counter is appended until the candidate is not yet a
	 * cached value. For example, with my-db and my-db-1 already assigned, a call with 0 finds
	 * my-db taken, recurses with 1, finds my-db-1 taken, and returns my-db-2.
	 */
	private String getUniqueModuleInstanceId(String dataSourceNameConvertedToInstanceId, int counter) {
		final String uniqueInstanceId = counter == 0 ? dataSourceNameConvertedToInstanceId : dataSourceNameConvertedToInstanceId + '-' + counter;
		if(convertedInstanceIDsCache.containsValue(uniqueInstanceId)) {
			counter++;
			return getUniqueModuleInstanceId(dataSourceNameConvertedToInstanceId, counter);
		}
		return uniqueInstanceId;
	}	
	
	/**
	 * Null or empty names are returned as they are. For example, " a - b " trims to "a - b",
	 * becomes "a---b" when each whitespace run turns into a dash, and ends as "a-b" once dash runs
	 * collapse. "Sales DB!" becomes "sales-db_" and then "sales-db" once the trailing underscore
	 * is stripped. Leading dashes and underscores are kept.
	 */
	public static String convertToValidModuleInstanceId(String dataSourceName) {
		if (StringUtil.isNullOrEmpty(dataSourceName)) {
			return dataSourceName;
		}
		String result = dataSourceName;
		// Trim and transform to lower case
		result = result.trim().toLowerCase();
		// Replace whitespaces with hyphen/dash:
		result = result.replaceAll("\\s+", "-");
		// Replace not allowed characters with underscore (beside the already converted whitespaces):
		result = result.replaceAll("[^a-z0-9_\\-]", "_");
		// Collapse two or more underscores into one:
		result = result.replaceAll("(_)\\1+", "$1");
		// Collapse two or more hyphens into one:
		result = result.replaceAll("(-)\\1+", "$1");
		// Remove hyphens or underscores at the end:
		result = result.replaceAll("[_\\-]+$", "");
		// Replace hyphens combined with underscore with one underscore:
		result = result.replaceAll("-_", "_");
		// Together with the previous line this merges a dash and an underscore that meet into one
		// underscore. For example, "a& b" becomes "a&-b", then "a_-b", and ends as "a_b".
		result = result.replaceAll("_-", "_");
		return result;
	}	
}
