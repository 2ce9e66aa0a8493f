/*
 * Receives Decanter collect events as an OSGi EventHandler, keeps those matching the component
 * configuration, marshals each to JSON, strips unneeded fields and queues it in a BulkProcessor
 * that writes to the concrete index behind the bpc-logs alias. After each successful bulk, the
 * percolators manager is told about the new data on a one-thread executor. activate reads the
 * configuration, creates that executor and schedules the cleanup task; deactivate drains the bulk
 * processor, shuts the executor and then cancels the cleanup. A static lock serialises saving, and
 * an MDC marker keeps log lines produced while saving from being stored again.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.BpcIndexStateException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.karaf.decanter.api.marshaller.Marshaller;
import org.apache.karaf.decanter.appender.utils.EventFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.MDC;

/**
 * Decanter appender that stores the collected log events in the bpc-logs OpenSearch index
 * and periodically removes old entries from it.
 */
@Component(
        name = "de.solnotor.bpc.decanter.appender.opensearch",
        immediate = true,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        property = {
                "event.topics=decanter/collect/*",
                "marshaller.target=(dataFormat=json)"
        }
)
public class OpenSearchDecanterAppender implements EventHandler
{
    private static final Logger LOGGER = LogManager.getLogger( OpenSearchDecanterAppender.class );

    // Used as the index state lookup key, the managed index name, the percolator notification
    // target and the cleanup task key, so all four stay in step.
    private final static String INDEX_ALIAS_NAME = "bpc-logs";

    // Static, so saves from every instance of this class are serialised, including lazy index
    // preparation and bulk processor creation.
    private static final Object BPC_LOGS_INDEX_LOCK = new Object();

    @Reference
    public Marshaller marshaller;
    // Optional: while it is absent, saveReceivedLogEvent returns at once and events are dropped.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL)
    public OpenSearchService oss;

    // Optional: if it is absent, the notification callable hits a NullPointerException, which it
    // logs and returns.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL)
    public PercolatorsManager percolatorsManager;

    // Optional: if it is absent, starting and stopping the cleanup task throw inside their try
    // blocks and only log.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL)
    public IndexCleanupService indexCleanupService;

    private Dictionary<String, Object> config;
    private boolean enabled;
    private int cleanupPeriodInMinutes;
    private String deleteEntriesOlderThan;
    private String dateFieldToDeleteEntries;

    // Created on the first stored event and kept for the component's lifetime, bound to the client
    // that oss returned at that moment.
    private BulkProcessor bulkProcessor = null;

    // One thread, so the notifications after bulks run one at a time, in the order the bulks
    // completed.
    private ExecutorService informClientsExecutorService;

    public OpenSearchDecanterAppender()
    {
    }


    /**
     * Reads the configuration and starts the index cleanup task
     */
    @Activate
    public void activate( ComponentContext context)
    {
        // store configuration
        this.config = context.getProperties();
        // A missing key yields String.valueOf(null) = "null", which parses as false, so the
        // appender stays disabled.
        this.enabled = Boolean.parseBoolean( String.valueOf( this.config.get( "enabled" ) ) );

        // A missing or non-numeric value throws NumberFormatException here, and activate aborts
        // before the executor or the cleanup task exist; the two strings below become "null" when
        // missing.
        cleanupPeriodInMinutes = Integer.parseInt(String.valueOf(config.get("cleanupPeriodInMinutes")));
        deleteEntriesOlderThan = String.valueOf(config.get("deleteEntriesOlderThan"));
        dateFieldToDeleteEntries = String.valueOf(config.get("dateFieldToDeleteEntries"));

        // Created before anything can be stored, because the bulk listener submits to it.
        this.informClientsExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix( "bpc-logs-clients-informer" ));

        startBpcLogsIndexCleanupTask();
    }

    /**
     * Stop the BulkProcessor
     */
    @Deactivate
    public void deactivate()
    {
        // Null when no event was ever stored.
        if ( this.bulkProcessor != null )
        {
            // Sends requests that are still queued and waits (bounded) for that final bulk, so its
            // notification is queued before the executor shuts down.
            try
            {
                this.bulkProcessor.awaitClose(1L, TimeUnit.MINUTES);
            }
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag, then goes on to shut down the executor and cancel
                // the cleanup.
                Thread.currentThread().interrupt();
            }
        }

        // shutdown lets queued notifications finish but rejects new submissions.
        if (this.informClientsExecutorService != null) this.informClientsExecutorService.shutdown();

        stopBpcLogsIndexCleanupTask();
    }

    @Override
    public void handleEvent( Event event )
    {
        try
        {
            // Filtering and marshalling run outside the lock; any failure here or in saving ends
            // in the catch, so the event dispatcher never sees an exception.
            if ( EventFilter.match( event, this.config ) )
            {
                String jsonString = marshaller.marshal( event );
                this.saveReceivedLogEvent(jsonString);
            }
        }
        catch(Exception e)
        {
            // catch all exceptions while saving the log entry
        }
    }


    private void saveReceivedLogEvent(String jsonString) throws ModuleNotFoundException, ServiceNotFoundException, OpenSearchRelatedException, BpcIndexStateException, IOException
    {
        synchronized (BPC_LOGS_INDEX_LOCK)
        {
            // Disabled, or without OpenSearch, the event is dropped without error.
            if ( !this.enabled || oss == null )
                return;

            if (jsonString != null)
            {
                // mark log entries created while storing, so they are not stored themselves
                MDC.put( "log_entries_initiator", "OpenSearchDecanterAppender" );
                try
                {
                    Map<String, Object> jsonMap = JsonUtil.jsonStringAsMap(jsonString);
                    // Expects the marshalled event to hold an MDC object; without one, mdc is
                    // null, the next check throws, and handleEvent drops the event.
                    Map<String, Object> mdc = (Map<String, Object>) jsonMap.get("MDC");

                    if (!mdc.containsKey("log_entries_initiator"))
                    {
                        // The callback creates the managed index for the alias; the index name is
                        // read only after prepareUsing returns.
                        BpcIndexState bpcLogsIndexState = oss.getIndexState(INDEX_ALIAS_NAME);
                        bpcLogsIndexState.prepareUsing(new BpcIndexCreateCallable()
                        {
                            @Override
                            public String createIndex(OpenSearchService oss)
                                    throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException
                            {
                                return oss.getManagedIndicesHandler().createManagedIndex(INDEX_ALIAS_NAME);
                            }
                        });

                        String indexName = bpcLogsIndexState.getIndexName();

                        // remove non-required fields from the log entry and format the @timestamp:
                        cleanupLogEntry(jsonMap);

                        if (this.bulkProcessor == null)
                        {
                            this.bulkProcessor = createBulkProcessor(oss);
                        }
                        // Only queues the request: the processor sends once 1000 requests gather
                        // or 15 seconds pass.
                        this.bulkProcessor.add(new IndexRequest(indexName).source(jsonMap));
                    }
                } finally
                {
                    MDC.remove("log_entries_initiator");
                }
            }
        }
    }

    private void cleanupLogEntry(Map<String, Object> jsonMap)
    {
        jsonMap.remove("name");
        jsonMap.remove("type");
        jsonMap.remove("component_name");
        jsonMap.remove("service_pid");
        jsonMap.remove("felix_fileinstall_filename");
        jsonMap.remove("osgi_ds_satisfying_condition_target");
        jsonMap.remove("component_id");
        jsonMap.remove("excluded_categories");
        jsonMap.remove("org_ops4j_pax_logging_appender_name");
        jsonMap.remove("loggerName");
        jsonMap.remove("loggerClass");
        jsonMap.remove("event_topics");
        // remove double-assigned message:
        jsonMap.remove("renderedMessage");

        // The comma decimal separator becomes a dot, e.g. 12:00:00,123 gives 12:00:00.123; a
        // missing field becomes the string "null".
        jsonMap.put("@timestamp", String.valueOf(jsonMap.get("@timestamp")).replace(",","."));

        String locClass = String.valueOf(jsonMap.get("loc_class"));
        // Keeps the simple name: de.x.Foo gives Foo; with no dot, lastIndexOf is -1 and the whole
        // value stays; a missing loc_class gives "null".
        jsonMap.put("loc_className", locClass.substring(locClass.lastIndexOf(".") + 1));
    }

    /**
     * Creates a new BulkProcessor
     *
     * @return An instance of BulkProcessor
     */
    private BulkProcessor createBulkProcessor(OpenSearchService oss)
    {
        LOGGER.info("createBulkProcessor oss=...");

        RestHighLevelClient osClient = oss.getClient();

        // Only the successful afterBulk acts; beforeBulk and the failure callback are empty, so a
        // failed bulk leaves no trace here.
        BulkProcessor.Listener listener = new BulkProcessor.Listener()
        {
            @Override
            public void beforeBulk(long l, BulkRequest bulkRequest)
            {
            }

            @Override
            public void afterBulk(long l, BulkRequest bulkRequest,
                                  BulkResponse bulkResponse)
            {

                try {
                    // The callable logs and returns its exception instead of throwing it, so a
                    // failing notification does not disturb the executor thread.
                    FutureTask<Exception> informClientsFutureTask = new FutureTask<Exception>(new Callable<Exception>() {
                        @Override
                        public Exception call() {
                            try {
                                percolatorsManager.informClientsAboutReplicatedData(oss, INDEX_ALIAS_NAME, bulkResponse);
                                // no error:
                                return null;
                            } catch (Exception ex) {
                                LOGGER.error(ex.getMessage(), ex);
                                return ex;
                            }
                        }
                    });
                    // Throws RejectedExecutionException after deactivate's shutdown (only for a
                    // bulk still running when the wait in deactivate ran out); the catch below
                    // logs it.
                    informClientsExecutorService.execute(informClientsFutureTask);

                } catch (Exception ex) {
                    LOGGER.error("Failed to inform the frontends about new performance data.", ex);
                }
            }

            @Override
            public void afterBulk(long l, BulkRequest bulkRequest, Throwable throwable)
            {
            }
        };

        // Each bulk goes out asynchronously over the client, whose completion drives the listener;
        // with one concurrent request, one bulk can be in flight while the next accumulates.
        return BulkProcessor.builder(
                (bulkRequest, bulkResponseActionListener) -> {
                    osClient.bulkAsync(bulkRequest, RequestOptions.DEFAULT, bulkResponseActionListener);
                },
                listener
        ).setBulkActions(1000)
                .setFlushInterval(TimeValue.timeValueSeconds(15))
                .setConcurrentRequests(1)// Set the number of concurrent requests allowed to be executed.
                .build();
    }

    /**
     * Stops the periodical deletion of entries in index
     */
    private void stopBpcLogsIndexCleanupTask()
    {
        LOGGER.info( "stopBpcLogsIndexCleanupTask" );
        try
        {
            // Cancels by the same alias name used when scheduling.
            indexCleanupService.cancelAndRemoveScheduledDeleteTask(INDEX_ALIAS_NAME);
        }
        catch (Exception ex)
        {
            LOGGER.warn("Failed to stop/cancel the running cleanup task for the index '" + INDEX_ALIAS_NAME + "'.", ex);
        }
    }

    /**
     * Starts periodical deletion of the entries older than deleteEntriesOlderThan in the index alias
     */
    private void startBpcLogsIndexCleanupTask()
    {
        LOGGER.info( "startBpcLogsIndexCleanupTask" );
        try
        {
            // The configured strings pass through unchanged, and the period is read as minutes.
            indexCleanupService.scheduleDeleteTask(INDEX_ALIAS_NAME, dateFieldToDeleteEntries, deleteEntriesOlderThan, cleanupPeriodInMinutes, TimeUnit.MINUTES);
        }
        catch (Exception ex)
        {
            LOGGER.error("Failed to schedule the index cleanup task for the index '"+INDEX_ALIAS_NAME+"'.", ex );
        }
    }
}
