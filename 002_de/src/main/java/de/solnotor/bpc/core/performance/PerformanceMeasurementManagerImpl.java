/*
 * Receives performance measurements from clients and writes them asynchronously into the
 * bpc-performance index through a lazily built BulkProcessor. A cleanup task scheduled at
 * construction deletes old entries by their timestampUTC field. Each save first checks maintenance
 * mode. Then, under a lock shared by all instances, it makes sure the index is prepared, creates
 * the bulk processor on first use, stamps each measurement with session, user agent and time, and
 * queues it. shutdownService closes the bulk processor, cancels the cleanup task and stops the
 * service trackers.
 */
package de.solnotor.bpc.core.performance;

import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.es.BpcIndexCreateCallable;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.es.BpcIndexStateException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

/**
 * Implementation of the PerformanceMeasurementManager service.
 *
 */
public class PerformanceMeasurementManagerImpl implements PerformanceMeasurementManager, BpcService {
  
  private static final Logger LOG = Logger.getLogger(PerformanceMeasurementManagerImpl.class.getName());
  
  /**
   * Alias under which the index is prepared, the cleanup task is registered and failures are
   * reported; the writes themselves go to the concrete index name resolved from it.
   */
  private static final String INDEX_ALIAS_NAME = "bpc-performance";
  
  /**
   * Produces UTC text with millisecond precision and a literal Z; it is stored as timestampUTC,
   * the field the cleanup task checks.
   */
  private static final DateTimeFormatter UTC_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  
  /**
   * Static, so index preparation and the lazy creation of the bulk processor are serialized across
   * every instance of this class.
   */
  private static final Object PERFORMANCE_INDEX_LOCK = new Object();
  
  
  private final BundleContext bundleContext;
  
  private final BpcServicesTracker<ElasticsearchService> elasticSearchServiceTracker;
  
  private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
  
  private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;

  /**
   * Minutes between cleanup runs; the default is 60.
   */
  private int cleanupPeriodInMinutes;
  
  /**
   * Age threshold handed as text to the cleanup service, which parses it; the default is "4 weeks
   * ago".
   */
  private String deleteEntriesOlderThan;
  
  /**
   * Created on the first save and reused afterwards; shutdownService checks for null because no
   * save may have happened.
   */
  private BulkProcessor bulkProcessor = null;
  
  
  public PerformanceMeasurementManagerImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
    this.bundleContext = bundleContext;
    // Both settings are read before the cleanup task is scheduled at the end of the constructor,
    // which needs them.
    this.cleanupPeriodInMinutes = coreBundleConfiguration.getSystemPropertyValueAsInt("de.solnotor.bpc.core.performance.cleanupPeriodInMinutes", 60);
    this.deleteEntriesOlderThan = coreBundleConfiguration.getSystemPropertyValueAsString("de.solnotor.bpc.core.performance.deleteEntriesOlderThan", "4 weeks ago");
    this.elasticSearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    this.coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext, CoreBundleService.class);
    this.indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);

    // Scheduled at construction, so cleanup runs even before any measurement is saved.
    startPerformanceIndexCleanupTask();
  }
  
  
  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }
  
  
  @Override
  public void shutdownService() {
    LOG.info("shutdownService");
    // The trackers are stopped last, after the bulk processor that holds a client obtained through
    // one of them.
    if (bulkProcessor != null) {
      bulkProcessor.close();
    }
    stopPerformanceIndexCleanupTask();
    BpcServicesTracker.stopAll(this);
  }
  
  
  /**
   * Prepares the bpc-performance index and writes the given measurements into it.
   */
  @Override
  public void savePerformanceData(final String sessionId, final String userAgent, final List<Map<String, Object>> measurements)
    throws PerformanceMeasurementException, ServiceNotFoundException, MaintenanceModeEnabledException
  {
    LOG.info("savePerformanceData sessionId=" + sessionId + ", userAgent=" + userAgent + ", measurements=...");
    
    // In maintenance mode nothing is prepared or queued.
    if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
      throw new MaintenanceModeEnabledException();
    }
  
    /*
      Check if all is prepared for getting the performance measurement data: if necessary create and initialize the
      performance index, start the bulk processor and insert the data.
    */
    
    final ElasticsearchService es = elasticSearchServiceTracker.getService();
    
    // The lock is held for the whole save, so concurrent saves queue their measurements one call
    // at a time.
    synchronized (PERFORMANCE_INDEX_LOCK) {
      final String indexName;
      
      try {
        final BpcIndexState bpcPerformanceIndexState = es.getIndexState(INDEX_ALIAS_NAME);
        // isPrepared receives a callback that creates a managed index for the alias; a false
        // result becomes BpcIndexStateException, which the catch below wraps like any other
        // failure.
        if (!bpcPerformanceIndexState.isPrepared(es, new BpcIndexCreateCallable() {
          
          @Override public String createIndex()
            throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException
          {
            return BpcIndex.createManagedIndex(es, INDEX_ALIAS_NAME);
          }
          
        })) {
          throw new BpcIndexStateException("The performance measurement index '" + bpcPerformanceIndexState.getIndexName()
            + "' for alias '" + bpcPerformanceIndexState.getAlias() + "' is somehow not prepared."
          );
        }
        
        LOG.fine("The index '" + bpcPerformanceIndexState.getIndexName() + "' for alias '" + bpcPerformanceIndexState.getAlias()
          + "' is prepared and can be used for performance measurement."
        );
        
        // Every IndexRequest targets this concrete index name, not the alias.
        indexName = bpcPerformanceIndexState.getIndexName();
        
      } catch (Exception ex) {
        // Any failure here is reported as PERFORMANCE_MEASUREMENT_FAILED with the alias as the
        // index property, and no measurement of this call is queued.
        throw new PerformanceMeasurementException(
          CoreErrorCode.PERFORMANCE_MEASUREMENT_FAILED,
          "Failed to prepare the performance measurement index '${index}'.",
          MapUtil.mapOf("index", INDEX_ALIAS_NAME),
          ex
        );
      }
  
      
      // Initialize bulk processor if this is the first usage
      if (bulkProcessor == null) {
        bulkProcessor = createBulkProcessor(es);
      }
  
      // Process the passed measurement data
      final ZonedDateTime localDateTime = ZonedDateTime.now();
  
      // The caller's maps are changed in place, so they must be mutable; existing session,
      // user-agent, timestamp or timestampUTC entries are overwritten.
      for (Map<String, Object> measurement : measurements) {
        measurement.put("session", sessionId);
        measurement.put("user-agent", userAgent);
        measurement.put("timestamp", localDateTime.toInstant().toEpochMilli());
        // All measurements of one call share one instant, written both as epoch milliseconds and
        // as UTC text.
        measurement.put("timestampUTC", UTC_TIMESTAMP_FORMATTER.format(localDateTime));
  
        // add to bulk processor
        bulkProcessor.add(new IndexRequest(indexName).source(measurement));
      }
    }
  }
  
  
  /**
   * Builds a processor that sends each bulk with bulkAsync on the Elasticsearch client taken once
   * here.
   */
  private BulkProcessor createBulkProcessor(final ElasticsearchService es) {
    LOG.info("createBulkProcessor es=...");
    final RestHighLevelClient esClient = es.getClient();

    // Results of flushed bulks are ignored and failures are logged. savePerformanceData returns
    // once requests are queued, not once they are written.
    BulkProcessor.Listener listener = new BulkProcessor.Listener() {
      @Override
      public void beforeBulk(long executionId, BulkRequest request) {}
      @Override
      public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {}
      @Override
      public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
        // Called when a whole bulk request fails; failures of single items inside a returned
        // response go to the empty method above.
        LOG.log(Level.SEVERE, "Failed to store " + request.numberOfActions() + " performance measurements in the index '" + INDEX_ALIAS_NAME + "'.", failure);
      }
    };

    BiConsumer<BulkRequest, ActionListener<BulkResponse>> bulkConsumer =
      (request, bulkListener) -> esClient.bulkAsync(
        request,
        RequestOptions.DEFAULT,
        bulkListener
      );

    // A bulk is sent when 10000 requests are queued or every 60 seconds, with at most one in
    // flight; for example, 25000 measurements give two full bulks, each sent as it fills, and 5000
    // sent at the next timed flush.
    return BulkProcessor.builder(bulkConsumer, listener)
      .setBulkActions(10000)
      .setFlushInterval(TimeValue.timeValueSeconds(60))
      .setConcurrentRequests(1)
      .build();
  }
  

  private void stopPerformanceIndexCleanupTask() {
    LOG.info("stopPerformanceIndexCleanupTask");
    
    try {
      // Errors are only logged, so shutdown goes on to stop the trackers.
      indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_ALIAS_NAME);
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Failed to stop/cancel the running cleanup task for the index '" + INDEX_ALIAS_NAME + "'.", ex);
    }
  }
  

  private void startPerformanceIndexCleanupTask() {
    LOG.info("startPerformanceIndexCleanupTask");
    
    try {
      // Removes entries whose timestampUTC is older than deleteEntriesOlderThan, running every
      // cleanupPeriodInMinutes minutes.
      indexCleanupServiceTracker.getService().scheduleDeleteTask(
        INDEX_ALIAS_NAME,
        "timestampUTC",
        deleteEntriesOlderThan,
        cleanupPeriodInMinutes,
        TimeUnit.MINUTES
      );
    } catch (Exception ex) {
      // A scheduling failure is only logged, so the constructor still completes and the index is
      // left without cleanup.
      LOG.log(Level.SEVERE, "Failed to schedule the index cleanup task for the index '" + INDEX_ALIAS_NAME + "'.", ex);
    }
  }
  
}
