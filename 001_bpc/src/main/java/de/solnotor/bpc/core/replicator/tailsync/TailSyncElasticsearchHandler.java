/*
 * Handles the Elasticsearch side of a tail sync for one index. It deletes documents whose
 * last-update field is older than a given time. It also collects the ID fields and last-update
 * time of documents in a date window, keyed by record ID. Reading pages through a scroll that is
 * released when reading stops, and read failures come back inside GetDataResult rather than being
 * thrown, while deletion wraps its errors in ElasticsearchRelatedException. Every log line starts
 * with the replication job ID.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.service.ElasticsearchService;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

class TailSyncElasticsearchHandler {

    private static final Logger LOG = Logger.getLogger(TailSyncElasticsearchHandler.class.getName());

    private final ElasticsearchService es;
    private final String esIndex;
    private final String replicationJobId;

    TailSyncElasticsearchHandler(ElasticsearchService es, String esIndex, String replicationJobId) {
        this.es = es;
        this.esIndex = esIndex;
        this.replicationJobId = replicationJobId;
    }

    void destroy() {
        LOG.info(replicationJobId + ": destroy");
    }

    /**
     * Removes each document whose last-update value is strictly below startTimestamp in epoch
     * milliseconds; a document stamped exactly at startTimestamp stays.
     */
    void deleteDocumentsOlderThan(String lastUpdateField, Timestamp startTimestamp) throws ElasticsearchRelatedException {
        LOG.info(replicationJobId + ": deleteDocumentsOlderThan "
                + "lastUpdateField=" + lastUpdateField + ", "
                + "startTimestamp=" + startTimestamp);
        try {
            RestHighLevelClient esClient = es.getClient();

            DeleteByQueryRequest deleteByQueryRequest
                    = new DeleteByQueryRequest(esIndex)
                            .setQuery(QueryBuilders
                                    .rangeQuery(lastUpdateField)
                                    .lt(startTimestamp.getTime()));

            BulkByScrollResponse dbqrsp = esClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            LOG.info(replicationJobId + ": Deleted " + dbqrsp.getDeleted() + " documents older than "
                    + startTimestamp + " from '" + esIndex + "'");
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Each matching document becomes a RecordData keyed by its record ID; a later hit with the
     * same ID replaces an earlier one in the map.
     */
    GetDataResult getRecordData(String[] dbIdColumnNames, String dbLastUpdateColumnName, Timestamp lowerDateLimit, Timestamp upperDateLimit) {

        LOG.info(replicationJobId + ": getRecordData "
                + "dbIdColumnNames=..., "
                + "dbLastUpdateColumnName=" + dbLastUpdateColumnName + ", "
                + "lowerDateLimit=" + lowerDateLimit + ", "
                + "upperDateLimit="+upperDateLimit);

        long startTimestamp = System.currentTimeMillis();
        try {
            HashMap<String, RecordData> result = new HashMap<>();

            RestHighLevelClient esClient = es.getClient();

            ArrayList<String> fieldNamesToFetch = new ArrayList<>();
            // Only the ID fields and the last-update field are fetched from the source, which
            // keeps pages small.
            fieldNamesToFetch.addAll(Arrays.asList(dbIdColumnNames));
            fieldNamesToFetch.add(dbLastUpdateColumnName);

            SearchRequest searchRequest = new SearchRequest()
                    .indices(esIndex)
                    .source(new SearchSourceBuilder()
                            .fetchSource(fieldNamesToFetch.toArray(new String[0]), null)
                            .size(10000)
                            .query(QueryBuilders.rangeQuery(dbLastUpdateColumnName)
                                    .gt(lowerDateLimit.getTime())
                                    .lte(upperDateLimit.getTime())))
                    .scroll(new TimeValue(60000));

            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            try {
            // The first page is processed even when empty, and the loop stops at the first empty
            // scroll page; with 25000 matches it reads pages of 10000, 10000 and 5000, then one
            // empty page.
            do {
                for (SearchHit hit : searchResponse.getHits().getHits()) {

                    Map<String, Object> source = hit.getSourceAsMap();

                    LinkedHashMap<String, Object> idColumnNamesAndValues = new LinkedHashMap<>();
                    for (String columnName : dbIdColumnNames) {
                        // A field missing from the source gives a null ID value.
                        idColumnNamesAndValues.put(columnName, source.get(columnName));
                    }

                    Object lastUpdateColumnValueObject = source.get(dbLastUpdateColumnName);
                    // The last-update value must be a date-time string in XML Schema form; any
                    // other type, including null, is logged and the hit is skipped. A string that
                    // fails to parse throws and ends the whole read.
                    if (lastUpdateColumnValueObject instanceof String) {
                        Calendar calendar = DatatypeConverter.parseDateTime((String) lastUpdateColumnValueObject);
                        RecordData recordData = new RecordData(idColumnNamesAndValues, calendar.getTime());
                        result.put(recordData.getRecordId(), recordData);
                    } else {
                        LOG.log(Level.SEVERE, replicationJobId + ": Unhandled type of lastUpdateColumnValueObject ("
                                + lastUpdateColumnValueObject + "):"
                                + (lastUpdateColumnValueObject == null ? "null" : lastUpdateColumnValueObject.getClass().getName()));
                    }

                }
                // Each scroll request uses the scroll ID of the current page and renews the
                // 60-second keep-alive.
                searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
            } while (searchResponse.getHits().getHits().length != 0);
            } finally {
            // Releases the scroll context once reading stops, after the last page or a failure.
            es.releaseScrollId(searchResponse);
            }

            return new GetDataResult(result);
        } catch (IOException | ElasticsearchException ex) {
            return new GetDataResult(ex);
        } catch (Throwable throwable) {
            return new GetDataResult(throwable);
        } finally {
            LOG.info(replicationJobId + ": getRecordData time: " + (System.currentTimeMillis() - startTimestamp) + "ms");
        }

    }

}
