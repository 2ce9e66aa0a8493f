/*
 * Removes timeseries that an HTTP repository API reports as deleted from the Elasticsearch index
 * tied to one API id. The constructor resolves that API id from a module instance, and update
 * reads the API's url, credentials and application. It asks the API for deletions from the last
 * four hours and streams the JSON array body into processDeletedTimeseriesResponse. That method
 * turns each entry's ID into a delete, sends the deletes to Elasticsearch in bulks, then refreshes
 * the index. The caller gets a map whose "deleted" flag tells whether the whole pass succeeded.
 */
package de.solnotor.bpc.module.webtsm.application;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.module.webtsm.Elasticsearch;
import de.solnotor.bpc.module.webtsm.WebtsmModule;
import de.solnotor.bpc.module.webtsm.WebtsmModuleInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class TsmCacheUpdater {
	
    private static final Logger LOG = Logger.getLogger(TsmCacheUpdater.class.getName());
    
    private final ElasticsearchService elasticsearchService;
    private final Elasticsearch es;
    private final WebtsmModule tsmModule = WebtsmUtils.getModuleInstance();
    
    /**
     * Stays null when the constructor gets a null instance id; otherwise it holds a non-empty
     * value.
     */
    private String apiId;
    
    public TsmCacheUpdater(String instanceId) throws Exception {
        this.es = tsmModule.getElasticsearch();            
        this.elasticsearchService = tsmModule.getElasticsearch().getElasticsearchService();
        if (instanceId != null) {
        	WebtsmModuleInstance mi = WebtsmUtils.getViewerInstanceByInstanceId(instanceId);
        	String apiId = WebtsmUtils.getInstanceSettingValueAsString(mi, "api_id");
        	// A missing or empty api_id setting fails construction, so an updater built from an
        	// instance id never carries an empty id.
        	if (apiId == null || apiId.length() == 0) throw new Exception("ApiID not found");
        	this.apiId = apiId;
        }
    }
    
    public HashMap<String, Object> update() throws ElasticsearchRelatedException, IOException, InterruptedException {
    	
    	
    	String baseUrl = WebtsmUtils.getValueFromApiConfig(apiId, "url");
        String username = WebtsmUtils.getValueFromApiConfig(apiId, "username");
        String password = WebtsmUtils.getValueFromApiConfig(apiId, "password");
        String application = WebtsmUtils.getValueFromApiConfig(apiId, "application");
        
        // If any of the four config values is absent, update returns null instead of a result map
        // and sends no request.
        if (!(baseUrl != null && username != null && password != null && application != null )) {
        	return null;
        }
        
        
		//##########################################
		//### Did anything get deleted?
		baseUrl =  baseUrl +  "api/repositories/" + application;
		HttpClient client = tsmModule.getHttpClient();
	    // The builder is shared state for the request below; each request sent with it times out
	    // after one minute.
	    HttpRequest.Builder requestbuilder = HttpRequest.newBuilder()
	            .timeout(Duration.ofMinutes(1))
	            .header("Accept", HakomApi.acceptHeaderValue(apiId))
	            .header("Authorization", 
	            		HakomApi.basicAuth(
	                        WebtsmUtils.getValueFromApiConfig(apiId, "username"),
	                        WebtsmUtils.getValueFromApiConfig(apiId, "password")));
	   
	    // The since parameter is a UTC timestamp four hours before now, so a run at 14:30 UTC asks
	    // for deletions since a time part of 10:30:00Z.
	    baseUrl += "/deletedtimeseries?since=" + DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(Instant.now().minus(4, ChronoUnit.HOURS));
	    LOG.info("DELETED URL: "  + baseUrl);
	    
	    HttpRequest request = requestbuilder.uri(URI.create(baseUrl)).build();
	    
	    // Blocks until the response headers arrive; the body is read lazily from the stream as the
	    // parser consumes it.
	    HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

        boolean deletedSuccess;
        // Try-with-resources closes the response body after processing, even when parsing fails
        // partway.
        try (InputStream body = response != null ? response.body() : null) {
            deletedSuccess = response != null && processDeletedTimeseriesResponse(body);
        }
        					
        LOG.info("DELETED SUCCESS: " + deletedSuccess);
        
        HashMap<String, Object> map = new HashMap<>();
        map.put("deleted", deletedSuccess);
        return map;
		
    }
    
    private void forcedElasticsearchIndicesRefresh(String... indexNames) throws IOException {
        //force elasticsearch refresh of indices to make the changes visible
        LOG.warning("REFRESHING INDEX:");
        es.getClient().indices().refresh(new RefreshRequest(indexNames), RequestOptions.DEFAULT);
    }
    
    /**
     * Synchronized, so overlapping calls on the same updater run their bulk deletes one after
     * another. Returns true only when the array was fully processed, every bulk succeeded and the
     * refresh finished.
     */
    private synchronized boolean processDeletedTimeseriesResponse(InputStream deletedTimeseriesJsonReader) throws ElasticsearchRelatedException {
        LOG.info("processDeletedTimeseriesResponse apiId="+this.apiId+", deletedTimeseriesJsonReader="+deletedTimeseriesJsonReader);

        if (deletedTimeseriesJsonReader == null) {
            LOG.warning("No timeseries data to delete given.");
            return false;
        }

        if (elasticsearchService == null) {
            LOG.warning("Cannot do anything. The ElasticsearchService is missing.");
            return false;

        }

        // The target index is looked up by API id; without it nothing can be deleted.
        String indexName = es.getIndexNameByApiId(apiId);
        if (indexName == null) {
            LOG.warning("Delete Timeseries failed. Index for alias '"+indexName+"' not found.");
            return false;
        }
        
        RestHighLevelClient esClient = es.getClient();
        
        JsonParser jsonParser = null;
        try {

            ObjectMapper mapper = new ObjectMapper();
            // A streaming parser reads one array element at a time, so a long list is never held
            // in memory as a whole.
            jsonParser = mapper.getFactory().createParser(deletedTimeseriesJsonReader);

            JsonToken token = jsonParser.nextToken();
                    
            if (token == null) {
                LOG.warning("No timeseries data to delete given.");
                return false;
            }
            // The body must start with a JSON array; an object or scalar at the top level is
            // rejected before any delete is queued.
            if (!JsonToken.START_ARRAY.equals(token)) {
                LOG.warning("No valid timeseries data to delete given (must be a list/array).");
                return false;
            } //else valid array. continue

            // counter tracks deletes in the current bulk, and overallCounter tracks the total for
            // logging. With 2500 entries, two bulks of 1000 are sent inside the loop and 500 are
            // sent afterwards.
            int counter = 0;
            long overallCounter = 0;
            int blockSize = 1000;
            
            BulkRequest bulkRequest = new BulkRequest();
            
            // The loop stops at the first token that is not an object start, normally the array's
            // closing bracket. An entry with no "ID" key is turned into the id text "null".
            while (jsonParser.nextToken() == JsonToken.START_OBJECT) { // loop through timeseries objects
                Map<String, Object> timeseriesEntry = jsonParser.readValueAs(Map.class);
                
                counter++;
                overallCounter++;
                
                //##################
                //Delete single entry:
                String timeseriesEntryId = ""+timeseriesEntry.get("ID");

                //Deletes are grouped into bulk requests of blockSize entries.
                bulkRequest.add(new DeleteRequest(indexName, timeseriesEntryId));
                
                if (counter == blockSize) {
                	// The count is logged before the bulk is sent, so it includes entries whose
                	// deletion may still fail.
                	LOG.info("Deleted " + overallCounter+ " timeseries");
                    BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    if (bulkResponse.hasFailures()) {
                        throw new Exception("Timeseries data could not be deleted: " + bulkResponse.buildFailureMessage());
                    }
                    // The counter and request are reset so the next entries start a fresh bulk of
                    // up to blockSize deletes.
                    counter = 0;
                    bulkRequest = new BulkRequest();
                }
            }
            
            // Sends the final partial bulk. An empty array skips this step and goes straight to
            // the refresh.
            if (counter > 0) {
            	LOG.info("Deleted " + overallCounter+ " timeseries");
                BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) {
                    throw new Exception("Timeseries data could not be deleted: " + bulkResponse.buildFailureMessage());
                }
            }
            
            // The refresh makes the deletions visible to searches right away.
            forcedElasticsearchIndicesRefresh(indexName);

        } catch (Throwable e) {
            // Catches any failure, including a failed bulk. Bulks sent before the failure stay
            // applied.
            LOG.log(Level.SEVERE, "Could not delete timeseries entries from the elasticsearch index: " + indexName,e);
            return false;
        } finally {
            // Closes the parser whether processing succeeded or failed; a failure while closing is
            // ignored.
            if (jsonParser != null) {
                try {
                    jsonParser.close();
                } catch (IOException e) {}
            }
        }
        return true;
    }
}
