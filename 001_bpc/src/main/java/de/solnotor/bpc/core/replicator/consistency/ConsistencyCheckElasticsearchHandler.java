/*
 * Reads two figures from one Elasticsearch index for a consistency check: the latest value of a
 * last-update timestamp field, and the number of documents whose timestamp lies in a given range.
 * Both queries ask for no hits (size 0) and use only aggregation or total-hit data. Elasticsearch
 * and I/O errors are wrapped in ElasticsearchRelatedException, and each call logs its duration
 * under the logging prefix. getUpperTargetDate can yield null, which countDocuments cannot take as
 * a limit, so a caller must check it first.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.service.ElasticsearchService;

import java.io.IOException;
import java.time.Instant;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.Max;
import org.elasticsearch.search.builder.SearchSourceBuilder;

class ConsistencyCheckElasticsearchHandler {

    private static final Logger LOG = Logger.getLogger(ConsistencyCheckElasticsearchHandler.class.getName());

    private final ElasticsearchService es;
    private final String esIndex;
    /**
     * Name of the date field that both queries aggregate or filter on; its values are handled as
     * epoch milliseconds.
     */
    private final String lastUpdateTimestampColumn;
    private final String loggingPrefix;

    ConsistencyCheckElasticsearchHandler(ElasticsearchService es, String esIndex, String lastUpdateTimestampColumn, String loggingPrefix) {
        this.es = es;
        this.esIndex = esIndex;
        this.lastUpdateTimestampColumn = lastUpdateTimestampColumn;
        this.loggingPrefix = loggingPrefix;
    }

    /**
     * Returns the newest timestamp in the index, or null when the index has no documents or the
     * field holds no values.
     */
    Instant getUpperTargetDate() throws ElasticsearchRelatedException {
        LOG.info(loggingPrefix + ": getUpperTargetDate");

        long start = System.currentTimeMillis();
        try {

            SearchRequest searchReq = new SearchRequest()
                    .indices(esIndex)
                    .source(new SearchSourceBuilder()
                            .size(0)
                            .query(QueryBuilders.matchAllQuery())
                            .aggregation(AggregationBuilders.max("max_lastupdate").field(lastUpdateTimestampColumn)));

            SearchResponse maxLastupdateDateResponse = es.getClient().search(searchReq, RequestOptions.DEFAULT);
            // No hits means an empty index, so there is no maximum to read.
            if (maxLastupdateDateResponse.getHits().getTotalHits().value == 0) {
                LOG.info(loggingPrefix + ": No documents found to get the upper target date");
                return null;
            }

            Max maxAgg = maxLastupdateDateResponse.getAggregations().get("max_lastupdate");
            LOG.info(loggingPrefix + ": maxAgg = " + maxAgg.getValueAsString());
            double maxAggValue = maxAgg.getValue();
            LOG.info(loggingPrefix + ": maxAggValue = " + maxAggValue);
            // The max aggregation yields negative infinity when no document has a value in the
            // field, for example when the field name is wrong.
            if (maxAggValue == Double.NEGATIVE_INFINITY) {
                LOG.info(loggingPrefix + ": Aggregation value not found to get the upper target date. Is '" + lastUpdateTimestampColumn + "' the correct aggregation field?");
                return null;
            }

            // The cast drops any fraction, so 1500.9 becomes 1500 ms after the epoch.
            Instant maxDate = Instant.ofEpochMilli((long) maxAggValue);
            LOG.fine(loggingPrefix + ": maxDate = " + maxDate);

            return maxDate;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        } finally {
            LOG.fine(loggingPrefix + ": getUpperTargetDate time: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    long countDocuments(Instant lowerDateLimit, Instant upperDateLimit) throws ElasticsearchRelatedException {
        LOG.info(loggingPrefix + ": countDocuments lowerDateLimit=" + lowerDateLimit + ", upperDateLimit=" + upperDateLimit);

        long start = System.currentTimeMillis();
        try {
            SearchRequest countReq = new SearchRequest()
                    .indices(esIndex)
                    .source(new SearchSourceBuilder()
                            .size(0)
                            .trackTotalHits(true)
                            .query(QueryBuilders.rangeQuery(lastUpdateTimestampColumn)
                                    .gte(lowerDateLimit.toEpochMilli())
                                    .lte(upperDateLimit.toEpochMilli())));

            SearchResponse countResponse = es.getClient().search(countReq, RequestOptions.DEFAULT);
            return countResponse.getHits().getTotalHits().value;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        } finally {
            LOG.fine(loggingPrefix + ": countDocuments time: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

}
