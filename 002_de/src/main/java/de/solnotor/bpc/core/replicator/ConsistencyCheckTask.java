/*
 * Checks whether a replication job's source table and target Elasticsearch index hold the same
 * number of records within one last-update time window. process takes the job's replication start
 * date as the lower end of the window. It asks Elasticsearch for the highest last-update value in
 * the index to set the upper end. It then counts database rows over JDBC and index documents with
 * a range query between those limits. The counts are kept in fields that the getters and
 * areSourceAndTargetConsistent read, so process must run first. A count of -1 means no window
 * could be formed and nothing was counted.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.db.DataSourceNotFoundException;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.Max;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ConsistencyCheckTask {
    
    private static final Logger LOG = Logger.getLogger(ConsistencyCheckTask.class.getName());
    
    private ReplicationJob replicationJob;
    private DatabaseManager databaseManager;
    private ElasticsearchService es;
    
    /**
     * Used only as a prefix in log messages.
     */
    private String id; // ReplicationJobId
    private ReplicationSource source;
    private ReplicationTarget target;

    /**
     * The number of rows counted in the source database table or
     * -1 when the source database table was not read
     */
    private long numberOfSourceRows;
    
    /**
     * The number of documents counted in the target Elasticsearch index or
     * -1 when the target Elasticsearch index was not read
     */
    private long numberOfTargetDocuments;
    
    private ConsistencyCheckTask() {
    }
    
    public ConsistencyCheckTask(ReplicationJob replicationJob, DatabaseManager databaseManager, ElasticsearchService es) {
        this.replicationJob = replicationJob;
        this.databaseManager = databaseManager;
        this.es = es;
        // The id, source and target are read from the job once here and reused by every later
        // step.
        id = replicationJob.getId();
        source = replicationJob.getSource();
        target = replicationJob.getTarget();
    }
    
    public void process() throws DataSourceNotFoundException, SQLException, ElasticsearchRelatedException {
        LOG.info(id + ": process");
        long start = System.currentTimeMillis();
        
        try {
            // Lower end of the window is the configured replication start date of the job, taken
            // as an Instant.
            Instant lowerDateLimit = replicationJob.getSettings().getReplicationStartDateAsDate().toInstant();
            LOG.info(id + ": lower date limit: " + lowerDateLimit);

            // The upper end comes from the target index, so the window covers only what has
            // already reached Elasticsearch.
            Instant upperDateLimit = getUpperTargetDate();
            LOG.info(id + ": upper date limit: " + upperDateLimit);
            
            // Without a maximum from the index there is no window, so both counts become -1 and
            // areSourceAndTargetConsistent then returns false.
            if (upperDateLimit == null) {
                LOG.info(id + ": Could not perform the consistency check "
                        + "without an upper date limit from the Elasticsearch documents");
                numberOfSourceRows = -1;
                numberOfTargetDocuments = -1;
            } else {
                // widen the upper date limit by one millisecond
                upperDateLimit = upperDateLimit.plus(1, ChronoUnit.MILLIS);

                LOG.fine(id + ": adjusted upper date limit: " + upperDateLimit);
                // The database is counted first; if that throws, the exception leaves process and
                // numberOfTargetDocuments keeps its earlier value.
                numberOfSourceRows = countDatabaseRecords(Timestamp.from(lowerDateLimit), Timestamp.from(upperDateLimit));
                LOG.info(id + ": numberOfSourceRows ......: " + numberOfSourceRows);

                numberOfTargetDocuments = countElasticsearchDocuments(lowerDateLimit, upperDateLimit);
                LOG.info(id + ": numberOfTargetDocuments .: " + numberOfTargetDocuments);
            }
            
        } finally {
            // Runs on success and on exceptions alike, so the elapsed time is always logged.
            LOG.fine(id + ": process time: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Both counts must be known (not negative) and equal. Example: 120 rows and 120 documents give
     * true, while -1 and -1 give false although they are equal.
     */
    public boolean areSourceAndTargetConsistent() {
        return numberOfSourceRows >= 0 && numberOfTargetDocuments >= 0 
                && numberOfSourceRows == numberOfTargetDocuments;
    }

    public long getNumberOfSourceRows() {
        return numberOfSourceRows;
    }

    public long getNumberOfTargetDocuments() {
        return numberOfTargetDocuments;
    }

    /**
     * Counts the rows whose last-update column lies within both bounds, inclusive. Table and
     * column names come from the source configuration and are placed into the SQL text, because
     * JDBC parameters can bind only values; the two timestamps are bound as parameters.
     */
    private long countDatabaseRecords(Timestamp lowerDateLimit, Timestamp upperDateLimit) throws DataSourceNotFoundException, SQLException {
        LOG.info(id + ": countDatabaseRecords lowerDateLimit:" + lowerDateLimit + ", upperDateLimit:" + upperDateLimit);
        long start = System.currentTimeMillis();
        
        try {
            // Every path that ends without an exception replaces this value, so -1 is never
            // returned from here.
            long result = -1;
            Connection connection = null;
            PreparedStatement countPreparedStatement = null;
            ResultSet rs = null;
            try {
                // The data source is looked up by the name in the job's source configuration; a
                // missing one raises DataSourceNotFoundException to the caller.
                connection = databaseManager.getDataSource(source.getDataSourceName()).getConnection();
                
                String sqlTemplate = "SELECT count(*) AS COUNT"
                        + " FROM " + source.getTable()
                        + " WHERE " + source.getLastUpdateTimestampColumn() + " >= ?"
                        + " AND " + source.getLastUpdateTimestampColumn() + " <= ?";

                countPreparedStatement = connection.prepareStatement(
                        sqlTemplate,
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
                countPreparedStatement.setTimestamp(1, lowerDateLimit);
                countPreparedStatement.setTimestamp(2, upperDateLimit);
                
                LOG.fine(id + ": " + sqlTemplate + " (from: " + lowerDateLimit + ", to: " + upperDateLimit + ")");
                rs = countPreparedStatement.executeQuery();
                
                // A count query normally returns exactly one row; should none come back, the count
                // is taken as 0.
                if (rs.next()) {
                    result = rs.getLong("COUNT");
                } else {
                    result = 0;
                }

            } finally {
                // Each resource is closed in its own try, so a failing close is only logged and
                // neither skips the remaining closes nor replaces an exception already thrown.
                if (countPreparedStatement != null) {
                    try {
                        countPreparedStatement.close();
                    } catch (SQLException ex) {
                        LOG.log(Level.SEVERE, id + ": Closing count prepared statement failed.", ex);
                    }
                }
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ex) {
                        LOG.log(Level.SEVERE, id + ": Closing ResultSet failed.", ex);
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException ex) {
                        LOG.log(Level.SEVERE, id + ": Closing database connection failed.", ex);
                    }
                }
            }

            return result;
            
        } finally {
            LOG.fine(id + ": countDatabaseRecords time: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Requests no hits, only the maximum of the last-update field over all documents of the target
     * index. It returns that maximum as an Instant, or null when the index is empty or the field
     * yields no value.
     */
    private Instant getUpperTargetDate() throws ElasticsearchRelatedException {
        LOG.info(id + ": getUpperTargetDate");
        long start = System.currentTimeMillis();
        
        try {
            SearchRequest searchReq = new SearchRequest()
                    .indices(target.getIndex())
                    .source(new SearchSourceBuilder()
                            .size(0) // no need for documents
                            .query(QueryBuilders.matchAllQuery())
                            .aggregation(AggregationBuilders.max("max_lastupdate")
                                    .field(source.getLastUpdateTimestampColumn())));

            SearchResponse maxLastupdateDateResponse = es.getClient().search(searchReq, RequestOptions.DEFAULT);

            // An empty index has no maximum to read, so the caller gets null and skips counting.
            if (maxLastupdateDateResponse.getHits().getTotalHits().value == 0) {
                LOG.info(id + ": No documents found to get the upper target date");
                return null;
                
            } else {
                Max maxAgg = maxLastupdateDateResponse.getAggregations().get("max_lastupdate");

                LOG.info(id + ": maxAgg = " + maxAgg.getValueAsString());

                // For a date field the maximum comes back as epoch milliseconds in a double, which
                // the cast below turns back into a long, dropping any fraction.
                double maxAggValue = maxAgg.getValue();
                LOG.info(id + ": maxAggValue = " + maxAggValue);

                // the max aggregation yields NEGATIVE_INFINITY when no value could be aggregated,
                // e.g. when the aggregation field is not the correct one
                if (maxAggValue == Double.NEGATIVE_INFINITY) {
                    LOG.info(id + ": Aggregation value not found to get the upper target date. Is '"
                            + source.getLastUpdateTimestampColumn() + "' the correct aggregation field?");
                    return null;
                }

                Instant maxDate = Instant.ofEpochMilli((long) maxAggValue);
                LOG.fine(id + ": maxDate = " + maxDate);

                return maxDate;
            }

        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);

        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);

        } finally {
            LOG.fine(id + ": getUpperTargetDate time: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    private long countElasticsearchDocuments(Instant lowerDateLimit, Instant upperDateLimit) throws ElasticsearchRelatedException {
        LOG.info(id + ": countElasticsearchDocuments lowerDateLimit=" + lowerDateLimit + ", upperDateLimit=" + upperDateLimit);
        long start = System.currentTimeMillis();
        
        try {
            // trackTotalHits(true) makes the total exact, because Elasticsearch otherwise stops
            // counting total hits at a limit (10,000 by default).
            SearchRequest countReq = new SearchRequest()
                    .indices(target.getIndex())
                    .source(new SearchSourceBuilder()
                            .size(0) // no need for documents
                            .trackTotalHits(true)
                            .query(QueryBuilders.rangeQuery(source.getLastUpdateTimestampColumn())
                                    .gte(lowerDateLimit.toEpochMilli())
                                    .lte(upperDateLimit.toEpochMilli())
                            ));

            SearchResponse countResponse = es.getClient().search(countReq, RequestOptions.DEFAULT);
            return countResponse.getHits().getTotalHits().value;

        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);

        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);

        } finally {
            LOG.fine(id + ": countElasticsearchDocuments time: " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
