/*
 * Samples registered Prometheus collectors on a schedule and bulk-indexes their gauge values into
 * the metrics index in OpenSearch, then passes the bulk response to the percolators manager. The
 * constructor starts two single-thread scheduled executors. One is a collector task that checks
 * every second which collectors are due and queues one document per due collector. The other is a
 * writer task that drains the shared queue every 15 seconds and sends the batch in one bulk
 * request. Collectors can be added through registerCollector at any time while the collector
 * thread reads the same list, and shutdownService cancels the cleanup task, then the collector,
 * then the writer, and finally empties the collector list.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import io.prometheus.client.Collector;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;

public class MetricsServiceImpl implements MetricsService, BpcService {
    private static final Logger LOGGER = LogManager.getLogger(MetricsServiceImpl.class);
    /**
     * Index name used for the bulk writes, for the percolator notification and as the key under
     * which the cleanup task is scheduled and cancelled.
     */
    public static final String INDEX_NAME = "bpc-metrics";

    /**
     * Unbounded hand-off between the collector thread, which adds, and the writer thread, which
     * polls; each entry is one document with name, value and timestamp.
     */
    private final BlockingQueue<Map<String, Object>> metricsToBeWrittenQueue = new LinkedBlockingDeque<>();

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;

    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;


    private ScheduledExecutorService metricsCollectorExecutorService;
    private ScheduledFuture<?> metricsCollectorExecutorHandle;
    private ScheduledExecutorService metricsWriterExecutorService;
    private ScheduledFuture<?> metricsWriterHandle;

    /**
     * Copy-on-write, so the collector thread iterates a stable snapshot while registerCollector
     * adds or removes entries from other threads.
     */
    private List<CollectorWithRuntimeInfos> collectorsWithRuntimeInfos;


    public MetricsServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        collectorsWithRuntimeInfos = new CopyOnWriteArrayList<>();
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);

        metricsCollectorExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-metrics-executor"));
        metricsWriterExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-metrics-writer"));
        // The collector tick is one second after a 15 second start delay; each collector's own
        // interval is enforced by mustRun, so intervals are honoured only to about one second.
        // With a fixed delay the next tick starts one second after the previous one ends, so ticks
        // never overlap.
        metricsCollectorExecutorHandle = metricsCollectorExecutorService.scheduleWithFixedDelay(new MetricsCollectorRunnable(), 15, 1, TimeUnit.SECONDS);
        // The writer's 15 seconds are measured from the end of the previous run, so a slow bulk
        // request delays the next batch instead of running beside it.
        metricsWriterHandle = metricsWriterExecutorService.scheduleWithFixedDelay(new MetricsWriterRunnable(), 15, 15, TimeUnit.SECONDS);

        // A failure to schedule the cleanup is only logged, so construction still succeeds.
        startMetricsIndexCleanupTask();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        stopMetricsIndexCleanupTask();

        if (metricsCollectorExecutorHandle != null) {
            // cancel(true) interrupts a collection in progress; it returns false when the task can
            // no longer be cancelled, which only changes the log message.
            if (metricsCollectorExecutorHandle.cancel(true)) {
                LOGGER.info("Running metrics collector cancelled");
            } else {
                LOGGER.warn("Failed to stop/cancel the running metrics collector");
            }
            metricsCollectorExecutorHandle = null;
        }

        if (metricsCollectorExecutorService != null) {
            try {
                metricsCollectorExecutorService.shutdownNow();
                // Nulling the fields lets a second shutdownService call skip these blocks.
                metricsCollectorExecutorService = null;
            } catch (RuntimeException ex) {
                LOGGER.error("Failed to shutdown the metrics collector executor");
            }
        }

        if (metricsWriterHandle != null) {
            // cancel(false) lets a bulk write in progress finish, and awaitTermination below waits
            // up to 30 seconds for it. Entries still in the queue afterwards are not written.
            if (metricsWriterHandle.cancel(false)) {
                LOGGER.info("Running metrics writer cancelled");
            } else {
                LOGGER.warn("Failed to stop/cancel the running metrics writer");
            }
            metricsWriterHandle = null;
        }

        if (metricsWriterExecutorService != null) {
            try {
                metricsWriterExecutorService.shutdownNow();
                metricsWriterExecutorService.awaitTermination(30, TimeUnit.SECONDS);
                metricsWriterExecutorService = null;
            } catch (RuntimeException | InterruptedException ex) {
                LOGGER.error("Failed to shutdown the metrics writer executor");
            }
        }

        collectorsWithRuntimeInfos.clear();
        collectorsWithRuntimeInfos = null;

        // Called last, after both executors are shut down and the collector list is released.
        BpcServicesTracker.stopAll(this);
    }



    private void startMetricsIndexCleanupTask() {
        LOGGER.info("startMetricsIndexCleanupTask");
        try {
            // Passes the index name, the timestamp field, the age bound "1 year ago" and a 4 hour
            // interval to the cleanup service; stopMetricsIndexCleanupTask cancels it later by the
            // same index name.
            indexCleanupServiceTracker.getService().scheduleDeleteTask(MetricsServiceImpl.INDEX_NAME, "timestamp", "1 year ago", 4, TimeUnit.HOURS);
        } catch (Exception ex) {
            LOGGER.error("Failed to schedule the index cleanup task for the index '" + MetricsServiceImpl.INDEX_NAME + "'.", ex);
        }
    }

    private void stopMetricsIndexCleanupTask() {
        LOGGER.info("stopMetricsIndexCleanupTask");
        try {
            indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(MetricsServiceImpl.INDEX_NAME);
        } catch (Exception ex) {
            LOGGER.warn("Failed to stop/cancel the running cleanup task for the index '" + MetricsServiceImpl.INDEX_NAME + "'.", ex);
        }
    }



    @Override
    public void registerCollector(String name, Collector collector, long collectEveryNumberOfSeconds) {
        LOGGER.info("registerCollector name={}, collector={}, collectEveryNumberOfSeconds={}", name, collector, collectEveryNumberOfSeconds);
        if (collector == null) {
            return;
        }

        // remove an already registered collector of the same type
        CollectorWithRuntimeInfos existingCollectorWithRuntimeInfos = null;
        // Sameness is by class, not by instance: registering a second collector of the same class
        // replaces the first one, even under a different name.
        for (CollectorWithRuntimeInfos collectorWithRuntimeInfos : collectorsWithRuntimeInfos) {
            if (collectorWithRuntimeInfos.isSameCollector(collector)) {
                existingCollectorWithRuntimeInfos = collectorWithRuntimeInfos;
                break;
            }
        }
        if (existingCollectorWithRuntimeInfos != null) {
            collectorsWithRuntimeInfos.remove(existingCollectorWithRuntimeInfos);
        }

        collectorsWithRuntimeInfos.add(new CollectorWithRuntimeInfos(name, collector, collectEveryNumberOfSeconds));
    }





    /* ------------------------------------------------------------------------------ */
    /* Classes */
    /* ------------------------------------------------------------------------------ */

    static class CollectorWithRuntimeInfos {
        private final String name;
        private final Collector collector;
        private final long collectEveryNumberOfSeconds;
        /**
         * -1 marks a collector that has never run, and mustRun treats it as due at once.
         */
        private long lastRunWasAtTimeInMillis;

        public CollectorWithRuntimeInfos(String name, Collector collector, long collectEveryNumberOfSeconds) {
            this.name = name;
            this.collector = collector;
            this.collectEveryNumberOfSeconds = collectEveryNumberOfSeconds;
            this.lastRunWasAtTimeInMillis = -1;
        }

        public boolean isSameCollector(Collector collector) {
            return this.collector.getClass().equals(collector.getClass());
        }

        /**
         * Due when the interval has passed since the last run. Example: an interval of 60 and a
         * last run at 1,000,000 ms give a due time of 1,060,000 ms. A tick at 1,059,999 ms skips
         * the collector and one at 1,060,000 ms runs it.
         */
        public boolean mustRun() {
            if (collectEveryNumberOfSeconds <= 0) {
                return false;
            }
            if (lastRunWasAtTimeInMillis <= -1) {
                return true;
            }
            if (lastRunWasAtTimeInMillis + TimeUnit.SECONDS.toMillis(collectEveryNumberOfSeconds) <= System.currentTimeMillis()) {
                return true;
            }
            return false;
        }

        /**
         * The collector runnable calls this in a finally block, so a failing collector also waits
         * a full interval before it is tried again.
         */
        public void setAsJustRun() {
            lastRunWasAtTimeInMillis = System.currentTimeMillis();
        }

        public Map<String, Object> collectAndConvertToOpenSearchSourceValue() {
            List<Collector.MetricFamilySamples> metricSamples = collector.collect();
            return convertToOpenSearchSource(metricSamples);
        }

        private Map<String, Object> convertToOpenSearchSource(List<Collector.MetricFamilySamples> metricSamples) {
            // One timestamp per document, taken before conversion, as an ISO-8601 string with
            // offset; the writer parses it back with the same formatter to decide which entries go
            // into a batch.
            String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

            Map<String, Object> values = new HashMap<>();
            for (Collector.MetricFamilySamples metricSample : metricSamples) {
                // Only gauges are stored, using the first sample of each family; other types are
                // logged and skipped. A gauge family with no samples makes get(0) throw, which the
                // collector runnable catches and logs.
                if (metricSample.type == Collector.Type.GAUGE) {
                    // only the first sample of each metric is used
                    values.put(metricSample.name, metricSample.samples.get(0).value);
                } else {
                    LOGGER.error("Please get in touch with the BPC developers. There is a implementation missing for the metric type: " + metricSample.type);
                }
            }

            // Returning null when no gauge was found tells the collector runnable not to queue
            // anything.
            if (values.isEmpty()) {
                return null;
            }

            // Document shape: the registration name, value as a map from metric family name to
            // number, and the timestamp string.
            Map<String, Object> openSearchSourceValue = new HashMap<>();
            openSearchSourceValue.put("name", name);
            openSearchSourceValue.put("value", values);
            openSearchSourceValue.put("timestamp", now);
            return openSearchSourceValue;
        }
    }


    class MetricsCollectorRunnable implements Runnable {
        public void run() {
            for (CollectorWithRuntimeInfos collectorWithRuntimeInfos : collectorsWithRuntimeInfos) {
                if (collectorWithRuntimeInfos.mustRun()) {
                    try {
                        Map<String, Object> openSearchSourceValue = collectorWithRuntimeInfos.collectAndConvertToOpenSearchSourceValue();
                        if (openSearchSourceValue != null) {
                            metricsToBeWrittenQueue.add(openSearchSourceValue);
                        }
                    } catch (Throwable t) {
                        LOGGER.error("Failed to execute a collector.", t);
                    } finally {
                        collectorWithRuntimeInfos.setAsJustRun();
                    }
                }

            }
        }
    }


    /**
     * Drains the queue up to the entries collected shortly before the run started, writes them in
     * one bulk request and reports the response to the percolators manager.
     */
    class MetricsWriterRunnable implements Runnable {

        public void run() {
            LOGGER.info("{}: Starting ...", this.getClass().getSimpleName());
            long startTime = System.currentTimeMillis();
            try {
                // The cutoff is half a second before the run started. The loop takes entries until
                // the queue is empty or until it has taken the first entry stamped after the
                // cutoff, which is still included. Example: entries stamped 100 ms before, 200 ms
                // after and 300 ms after the cutoff give a batch of the first two, and the third
                // stays queued for the next run.
                ZonedDateTime now = ZonedDateTime.now().minus(500, ChronoUnit.MILLIS);

                List<Map<String, Object>> entriesToWrite = new ArrayList<>();
                ZonedDateTime logEntryDateTime;
                do {
                    Map<String, Object> entryToWrite = metricsToBeWrittenQueue.poll();
                    if (entryToWrite == null) {
                        break;
                    }
                    entriesToWrite.add(entryToWrite);
                    logEntryDateTime = ZonedDateTime.parse((String) entryToWrite.get("timestamp"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                } while (!logEntryDateTime.isAfter(now));
                LOGGER.info("{}: {} entries to index ({} entries still in the queue)", this.getClass().getSimpleName(), entriesToWrite.size(), metricsToBeWrittenQueue.size());

                if (!entriesToWrite.isEmpty()) {
                    OpenSearchService oss = openSearchServiceTracker.getService();
                    BulkRequest bulkRequest = new BulkRequest();
                    bulkRequest.timeout(TimeValue.timeValueSeconds(60));
                    // IMMEDIATE refresh makes the documents searchable once the bulk call returns,
                    // before the percolator notification; the request timeout above is 60 seconds.
                    bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                    for (Map<String, Object> entryToWrite : entriesToWrite) {
                        bulkRequest.add(new IndexRequest().index(INDEX_NAME).source(entryToWrite, XContentType.JSON));
                    }

                    // write metrics to opensearch
                    BulkResponse bulkResponse = oss.bulk(bulkRequest, RequestOptions.DEFAULT);
                    if (bulkResponse.hasFailures()) {
                        // Throwing here skips the percolator notification and lands in the catch
                        // below, which logs the failure.
                        throw new Exception("Metrics indexing failed: " + bulkResponse.buildFailureMessage());
                    }

                    // inform clients about the written metrics
                    percolatorsManagerTracker.getService().informClientsAboutReplicatedData(oss, INDEX_NAME, bulkResponse);
                }
            } catch (Exception ex) {
                // Catching here keeps the fixed-delay writer task scheduled after a failed batch.
                LOGGER.error("{}: Failed to write the metrics in batch.", this.getClass().getSimpleName(), ex);
            } finally {
                LOGGER.info("{}: Finished after {} milliseconds", this.getClass().getSimpleName(), System.currentTimeMillis()-startTime);
            }
        }
    }

}
