/*
 * Keeps an OpenSearch index in step with a database for one tail-sync replication job: it deletes
 * documents whose last-update field is older than a cutoff, and it reads each document's id values
 * and last-update time within a time window. Database column names are mapped to OpenSearch field
 * names through the target's converter before any query is built. Deletion reports failures as
 * OpenSearchRelatedException, while getRecordData never throws and returns either the records or
 * the caught error inside a GetDataResult. Every log line starts with the job id so that parallel
 * jobs can be told apart.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DbColumnNamesToOpenSearchFieldNamesConverter;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Holds no client of its own; deleteDocumentsOlderThan fetches the client from the service on each
 * call, and getRecordData searches through the service.
 */
class TailSyncOpenSearchHandler {

    private static final Logger LOGGER = LogManager.getLogger(TailSyncOpenSearchHandler.class);

    private final OpenSearchService oss;
    private final String osIndex;
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;
    private final String replicationJobId;

    TailSyncOpenSearchHandler(OpenSearchService oss, ReplicationTarget replicationTarget, String replicationJobId) {
        this.oss = oss;
        this.osIndex = replicationTarget.getIndex();
        dbColumnNamesToOpenSearchFieldNamesConverter = replicationTarget.getDbColumnNamesToOpenSearchFieldNamesConverter();
        this.replicationJobId = replicationJobId;
    }

    /**
     * Only logs; there is nothing to release.
     */
    void destroy() {
        LOGGER.info("{}: destroy", replicationJobId);
    }

    void deleteDocumentsOlderThan(String dbLastUpdateColumnName, Timestamp startTimestamp) throws OpenSearchRelatedException {
        LOGGER.info("{}: deleteDocumentsOlderThan dbLastUpdateColumnName={}, startTimestamp={}", replicationJobId, dbLastUpdateColumnName, startTimestamp);
        try {
            RestHighLevelClient osClient = oss.getClient();
            final String lastUpdateFieldInOpenSearch = dbColumnNamesToOpenSearchFieldNamesConverter.convert(dbLastUpdateColumnName);

            // The cutoff is compared as epoch milliseconds with a strict less-than, so with a
            // cutoff of 5000 ms a document stamped 4999 is deleted and one stamped 5000 stays.
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(osIndex)
                    .setQuery(QueryBuilders.rangeQuery(lastUpdateFieldInOpenSearch).lt(startTimestamp.getTime()))
                    .setRefresh(true);
            BulkByScrollResponse dbqrsp = osClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);

            LOGGER.info("{}: Deleted {} documents older than {} from '{}'", replicationJobId, dbqrsp.getDeleted(), startTimestamp, osIndex);
        } catch (IOException ex) {
            // I/O failures and errors reported by the server are both wrapped in the same checked
            // exception, so callers handle a single type.
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * The window is open at the bottom and closed at the top: with lower 1000 ms and upper 2000
     * ms, a document stamped 2000 is returned and one stamped 1000 is not, so back-to-back windows
     * neither overlap nor leave gaps.
     */
    GetDataResult getRecordData(String[] dbIdColumnNames, String dbLastUpdateColumnName, Timestamp lowerDateLimit, Timestamp upperDateLimit) {
        LOGGER.info("{}: getRecordData dbIdColumnNames={}, dbLastUpdateColumnName={}, lowerDateLimit={}, upperDateLimit={}", replicationJobId, dbIdColumnNames, dbLastUpdateColumnName, lowerDateLimit, upperDateLimit);
        final long startTimestamp = System.currentTimeMillis();
        try {
            final Map<String, RecordData> result = new HashMap<>();
            final List<String> openSearchFieldNamesToFetch = getFieldNamesToFetchFromOpenSearch(dbIdColumnNames, dbLastUpdateColumnName);
            final String lastUpdateFieldInOpenSearch = dbColumnNamesToOpenSearchFieldNamesConverter.convert(dbLastUpdateColumnName);

            final SearchRequest searchRequest = new SearchRequest().indices(osIndex)
                    .source(new SearchSourceBuilder()
                            .fetchSource(openSearchFieldNamesToFetch.toArray(new String[0]), null)
                            .size(10_000)// TODO: fetch with scrolling
                            .query(QueryBuilders
                                    .rangeQuery(lastUpdateFieldInOpenSearch)
                                    .gt(lowerDateLimit.getTime())
                                    .lte(upperDateLimit.getTime())
                            )
                    );
            oss.search(searchRequest, searchHit -> {
                Map<String, Object> source = searchHit.getSourceAsMap();
                // POJO with unknown number of fields not possible -> LinkedHashMap instead
                LinkedHashMap<String, Object> idColumnNamesAndValues = new LinkedHashMap<>();
                for (String dbIdColumnName : dbIdColumnNames) {
                    final String openSearchIdFieldName = dbColumnNamesToOpenSearchFieldNamesConverter.convert(dbIdColumnName);
                    idColumnNamesAndValues.put(dbIdColumnName, source.get(openSearchIdFieldName));//TODO: Error Handling ?
                }
                final Object lastUpdateFieldValueObject = source.get(lastUpdateFieldInOpenSearch);//TODO: Error Handling ?
                //TODO: check List of handled data types
                if (lastUpdateFieldValueObject instanceof String lastUpdateFieldValue) {
                    Calendar calendar = DatatypeConverter.parseDateTime(lastUpdateFieldValue);
                    RecordData recordData = new RecordData(idColumnNamesAndValues, calendar.getTime());
                    // Records are keyed by their record id, so if two hits share an id, the one
                    // seen later replaces the earlier one.
                    result.put(recordData.getRecordId(), recordData);
                } else {
                    LOGGER.error("{}: Unhandled type of lastUpdateFieldValueObject ({}):{}", replicationJobId, lastUpdateFieldValueObject, lastUpdateFieldValueObject.getClass().getName());
                }
            });
            // The map is only complete after oss.search returns, because the callback fills it
            // once for each hit.
            return new GetDataResult(result);
        } catch (Throwable throwable) {
            // potential OpenSearchRelatedException due to broken connection
            return new GetDataResult(throwable);
        } finally {
            // Runs on success and on failure alike, so the elapsed time is always logged.
            LOGGER.info("{}: getRecordData time: {} ms", replicationJobId, (System.currentTimeMillis() - startTimestamp));
        }
    }

    /**
     * Builds the source include list with the id fields first, in the given order, followed by the
     * last-update field; a null argument simply adds nothing.
     */
    private List<String> getFieldNamesToFetchFromOpenSearch(String[] dbIdColumnNames, String dbLastUpdateColumnName) {
        List<String> result = new ArrayList<>();
        if (dbIdColumnNames != null) {
            for (String dbIdColumnName : dbIdColumnNames) {
                result.add(dbColumnNamesToOpenSearchFieldNamesConverter.convert(dbIdColumnName));
            }
        }
        if (dbLastUpdateColumnName != null) {
            result.add(dbColumnNamesToOpenSearchFieldNamesConverter.convert(dbLastUpdateColumnName));
        }
        return result;
    }

}
