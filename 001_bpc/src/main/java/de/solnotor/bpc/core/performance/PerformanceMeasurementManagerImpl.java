/*
 * Buffers frontend performance measurements and writes them in bulk into the index behind the
 * "bpc-performance" alias. A periodic delete task, scheduled at construction and cancelled in
 * shutdownService(), keeps that index trimmed. savePerformanceData() makes sure the index exists,
 * stamps each measurement with session, user agent and one shared timestamp, and hands it to a
 * lazily built BulkProcessor. After each successful bulk, the listener queues a task on a
 * single-thread executor that passes the bulk response to PercolatorsManager so clients learn
 * about the new data. Collaborating services are looked up through trackers when they are needed.
 */
package de.solnotor.bpc.core.performance;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

public class PerformanceMeasurementManagerImpl implements PerformanceMeasurementManager, BpcService
{

    private static final Logger LOGGER = LogManager.getLogger( PerformanceMeasurementManagerImpl.class );
    /**
     * Used to resolve or create the index, as the key of the cleanup task, and as the index name
     * handed to PercolatorsManager.
     */
    private static final String INDEX_ALIAS_NAME = "bpc-performance";
    /**
     * The override zone converts the instant before formatting, so a local time of 14:30:00.000 at
     * +02:00 is written as "T12:30:00.000Z" whatever the server's zone.
     */
    private static final DateTimeFormatter UTC_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).withZone( ZoneOffset.UTC );
    /**
     * Static, so all instances share this monitor for index preparation and bulk processor
     * creation.
     */
    private static final Object PERFORMANCE_INDEX_LOCK = new Object();
    private final BundleContext bundleContext;

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;

    /**
     * Both values come from system properties in the constructor; the defaults are 60 minutes and
     * "4 weeks ago".
     */
    private int cleanupPeriodInMinutes;
    private String deleteEntriesOlderThan;
    /**
     * Built on the first savePerformanceData() call while holding PERFORMANCE_INDEX_LOCK, so one
     * instance builds it once; it stays null if nothing was saved.
     */
    private BulkProcessor bulkProcessor = null;
    
    /**
     * With one thread, inform tasks run one after another in the order they were queued.
     */
    private final ExecutorService informClientsExecutorService;


    public PerformanceMeasurementManagerImpl(BundleContext bundleContext,
                                             CoreBundleConfiguration coreBundleConfiguration)
    {
        this.bundleContext = bundleContext;
        this.cleanupPeriodInMinutes = coreBundleConfiguration.getSystemPropertyValueAsInt("de.solnotor.bpc.core.performance.cleanupPeriodInMinutes", 60);
        this.deleteEntriesOlderThan = coreBundleConfiguration.getSystemPropertyValueAsString("de.solnotor.bpc.core.performance.deleteEntriesOlderThan", "4 weeks ago");
        this.openSearchServiceTracker = new BpcServicesTracker<>( bundleContext, OpenSearchService.class );
        this.coreBundleServiceTracker = new BpcServicesTracker<>( bundleContext, CoreBundleService.class );
        this.indexCleanupServiceTracker = new BpcServicesTracker<>( bundleContext, IndexCleanupService.class );
        this.percolatorsManagerTracker = new BpcServicesTracker<>( bundleContext, PercolatorsManager.class );

        this.informClientsExecutorService = Executors.newFixedThreadPool( 1, new ThreadFactoryWithNamePrefix( "bpc-core-performance-data-clients-informer" ) );

        // Runs at construction, so cleanup starts before any measurement is saved; a failure is
        // only logged and construction still succeeds.
        startPerformanceIndexCleanupTask();
    }

    @Override
    public BundleContext getBundleContext()
    {
        return bundleContext;
    }

    @Override
    public void shutdownService()
    {
        LOGGER.info( "shutdownService" );

        // Closing flushes buffered measurements and waits (bounded) for that final bulk, so its
        // inform task is queued before the executor shuts down.
        if( null != this.bulkProcessor ) {
            try {
                this.bulkProcessor.awaitClose( 1L, TimeUnit.MINUTES );
            } catch( final InterruptedException ex ) {
                LOGGER.warn( "Interrupted while waiting for the performance bulk processor to close.", ex );
                // Catching InterruptedException clears the interrupt flag, so it is set again
                // before the rest of the shutdown continues.
                Thread.currentThread().interrupt();
            }
        }

        // shutdown() lets inform tasks already queued finish but accepts no new ones.
        if( null != this.informClientsExecutorService )
            this.informClientsExecutorService.shutdown();

        stopPerformanceIndexCleanupTask();
        BpcServicesTracker.stopAll( this );
    }

    @Override
    public void savePerformanceData(String sessionId, String userAgent, List<Map<String, Object>> measurements) throws PerformanceMeasurementException, ServiceNotFoundException, MaintenanceModeEnabledException
    {
        LOGGER.info( "savePerformanceData sessionId=..., userAgent={}, measurements=...", userAgent );

        // Checked before the index is touched, so nothing is buffered while maintenance mode is
        // on.
        if( coreBundleServiceTracker.getService().isMaintenanceModeEnabled() )
            throw new MaintenanceModeEnabledException();

        final OpenSearchService oss = openSearchServiceTracker.getService();
        String indexName;

        synchronized (PERFORMANCE_INDEX_LOCK)
        {
            try
            {
                BpcIndexState bpcPerformanceIndexState = oss.getIndexState( INDEX_ALIAS_NAME );
                // The callback creates a managed index for the alias; the index state decides
                // whether to call it, and the lock stops concurrent calls from running this
                // preparation at the same time.
                bpcPerformanceIndexState.prepareUsing( new BpcIndexCreateCallable() {
                    @Override
                    public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                        return oss.getManagedIndicesHandler().createManagedIndex( INDEX_ALIAS_NAME );
                    }
                } );

                // Each IndexRequest below targets this concrete index name, not the alias.
                indexName = bpcPerformanceIndexState.getIndexName();
            }
            catch( Exception ex )
            {
                // Any failure of the preparation, checked or unchecked, is wrapped; the props map
                // supplies the alias name for the "${index}" placeholder.
                throw new PerformanceMeasurementException( CoreErrorCode.PERFORMANCE_MEASUREMENT_FAILED, "Failed to prepare the performance measurement index '${index}'.", MapUtil.mapOf( "index", INDEX_ALIAS_NAME ), ex );
            }

            if( null == this.bulkProcessor )
                this.bulkProcessor = createBulkProcessor( oss );

            // Read once per call, so all measurements in one call share the same epoch
            // milliseconds and UTC text.
            final ZonedDateTime localDateTime = ZonedDateTime.now();

            for( Map<String, Object> measurement : measurements )
            {
                // Writes into the caller's maps: these keys replace any entries with the same name
                // that the frontend sent, and the caller sees the added fields afterwards.
                measurement.put( "session", sessionId );
                measurement.put( "user-agent", userAgent );
                measurement.put( "timestamp", localDateTime.toInstant().toEpochMilli() );
                measurement.put( "timestampUTC", UTC_TIMESTAMP_FORMATTER.format( localDateTime ) );

                // add() only buffers; the request is sent once 1000 have gathered or the 15-second
                // flush runs, so a normal return does not mean the data is already stored.
                this.bulkProcessor.add( new IndexRequest( indexName ).source( measurement ) );
            }
        }

    }

    /**
     * Bulks are sent asynchronously through the client of the given service, and failures are only
     * logged by the listener.
     */
    private BulkProcessor createBulkProcessor(final OpenSearchService oss)
    {
        LOGGER.info( "createBulkProcessor oss=..." );

        final RestHighLevelClient osClient = oss.getClient();

        BulkProcessor.Listener listener = new BulkProcessor.Listener()
        {
            @Override
            public void beforeBulk(long executionId, BulkRequest request)
            {
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, BulkResponse bulkResponse)
            {
                try
                {
                    // Looked up for each bulk; if the lookup throws, the catch below logs it and
                    // no client is informed about this bulk.
                    final PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
                    // Runs off the listener's thread so that client notification does not hold up
                    // bulk handling; an exception is logged and returned as the task's result
                    // rather than thrown.
                    FutureTask<Exception> informClientsFutureTask = new FutureTask<>(new Callable<Exception>()
                    {
                        @Override
                        public Exception call()
                        {
                            try
                            {
                                percolatorsManager.informClientsAboutReplicatedData( oss, INDEX_ALIAS_NAME, bulkResponse );
                                return null;
                            }
                            catch( Exception ex )
                            {
                                LOGGER.error( ex.getMessage(), ex );
                                return ex;
                            }
                        }
                    });

                    informClientsExecutorService.execute( informClientsFutureTask );
                }
                catch( Exception ex )
                {
                    LOGGER.error( "Failed to inform the frontends about new performance data.", ex );
                }
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, Throwable failure)
            {
                // Called when the whole bulk request failed; the log shows how many measurements
                // it held.
                LOGGER.error( "Failed to store " + request.numberOfActions() + " performance measurements in the index '" + INDEX_ALIAS_NAME + "'.", failure );
            }
        };

        BulkProcessor.Builder builder = BulkProcessor.builder(
                (request, bulkListener) -> {
                    osClient.bulkAsync( request, RequestOptions.DEFAULT, bulkListener );
                },
                listener
        );
        // A bulk goes out at 1000 buffered measurements or after 15 seconds, whichever comes
        // first; one concurrent request lets one bulk be in flight while the next one fills.
        builder.setBulkActions( 1000 );
        builder.setFlushInterval( TimeValue.timeValueSeconds( 15 ) );
        builder.setConcurrentRequests( 1 );

        return builder.build();
    }

    private void stopPerformanceIndexCleanupTask()
    {
        LOGGER.info( "stopPerformanceIndexCleanupTask" );

        try
        {
            // A failure is logged as a warning, so shutdownService() still goes on to stop the
            // trackers.
            this.indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask( INDEX_ALIAS_NAME );
        }
        catch( Exception ex ) {
            LOGGER.warn( "Failed to stop/cancel the running cleanup task for the index '" + INDEX_ALIAS_NAME + "'.", ex );
        }
    }

    private void startPerformanceIndexCleanupTask()
    {
        LOGGER.info( "startPerformanceIndexCleanupTask" );

        try
        {
            // Periodically deletes the entries which are older than the configured age.
            this.indexCleanupServiceTracker.getService().scheduleDeleteTask( INDEX_ALIAS_NAME, "timestampUTC", this.deleteEntriesOlderThan, this.cleanupPeriodInMinutes, TimeUnit.MINUTES );
        }
        catch( Exception ex ) {
            LOGGER.error( "Failed to schedule the index cleanup task for the index '" + INDEX_ALIAS_NAME + "'.", ex );
        }
    }
}
