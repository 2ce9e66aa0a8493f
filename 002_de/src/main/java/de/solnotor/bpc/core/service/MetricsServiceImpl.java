/*
 * Collects metrics from registered Prometheus collectors and bulk-indexes them into Elasticsearch.
 * The constructor starts two single-thread schedulers. One is a collector task that checks every
 * second which collectors are due, turns their gauge samples into documents and puts them on a
 * shared blocking queue. The other is a writer task that every 15 seconds drains that queue into
 * one bulk request, preparing the metrics index first. Registered collectors live in a
 * copy-on-write list, so registration and the collector thread can touch it at the same time. A
 * cleanup task for old documents is scheduled at construction and cancelled on shutdown, which
 * also stops both schedulers and drops the collector list.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.es.BpcIndexCreateCallable;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.es.BpcIndexStateException;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import io.prometheus.client.Collector;

import java.io.IOException;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;

public class MetricsServiceImpl implements MetricsService, BpcService {

	private final static Logger LOG = Logger.getLogger(MetricsServiceImpl.class.getName());

	public final static String INDEX_NAME = "bpc-metrics";
	/**
	 * Hand-off between the collector thread, which adds, and the writer thread, which polls. It is
	 * unbounded, so add never blocks or fails for lack of capacity.
	 */
	private final BlockingQueue<Map<String, Object>> metricsToBeWrittenQueue = new LinkedBlockingDeque<>();

	private final BundleContext bundleContext;

	private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
	private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
	private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;

	private ScheduledExecutorService metricsCollectorExecutorService;
	private ScheduledFuture<?> metricsCollectorExecutorHandle;

	private ScheduledExecutorService metricsWriterExecutorService;
	private ScheduledFuture<?> metricsWriterHandle;

	/**
	 * Copy-on-write, so the collector thread iterates over a snapshot while registerCollector
	 * removes and adds entries, with no ConcurrentModificationException. shutdownService clears
	 * this list and sets it to null.
	 */
	private List<CollectorWithRuntimeInfos> collectorsWithRuntimeInfos;

	/**
	 * Creates a new instance of the MetricsService.
	 *
	 * @param ctx the {@link BundleContext} to use.
	 */
	public MetricsServiceImpl(BundleContext ctx) {
		bundleContext = ctx;
		collectorsWithRuntimeInfos = new CopyOnWriteArrayList<>();

		elasticsearchServiceTracker = new BpcServicesTracker<>(ctx, ElasticsearchService.class);
		percolatorsManagerTracker = new BpcServicesTracker<>(ctx, PercolatorsManager.class);
		indexCleanupServiceTracker = new BpcServicesTracker<>(ctx, IndexCleanupService.class);

		metricsCollectorExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-metrics-executor"));
		metricsWriterExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-metrics-writer"));

		// Both tasks first run 15 seconds after construction. The collector task ticks 1 second
		// after the previous tick ends, so a collector's real interval is rounded up to the next
		// tick: an interval of 5 runs about every 5 to 6 seconds. A slow collector delays all the
		// others.
		metricsCollectorExecutorHandle = metricsCollectorExecutorService.scheduleWithFixedDelay(new MetricsCollectorRunnable(), 15, 1, TimeUnit.SECONDS);
		// Fixed delay: the next write starts 15 seconds after the previous one finishes, however
		// long the bulk request took.
		metricsWriterHandle = metricsWriterExecutorService.scheduleWithFixedDelay(new MetricsWriterRunnable(), 15, 15, TimeUnit.SECONDS);

		// A failure here is only logged inside the method, so construction still succeeds without
		// a cleanup task.
		startMetricsIndexCleanupTask();
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");

		stopMetricsIndexCleanupTask();

		if (metricsCollectorExecutorHandle != null) {
			// Passing true interrupts a collector that is running at this moment.
			if (metricsCollectorExecutorHandle.cancel(true)) {
				LOG.info("Running metrics collector cancelled");
			} else {
				LOG.warning("Failed to stop/cancel the running metrics collector");
			}

			metricsCollectorExecutorHandle = null;
		}

		if (metricsCollectorExecutorService != null) {
			try {
				metricsCollectorExecutorService.shutdownNow();
				metricsCollectorExecutorService = null;
			} catch (RuntimeException ex) {
				LOG.log(Level.SEVERE, "Failed to shutdown the metrics collector executor");
			}
		}

		if (metricsWriterHandle != null) {
			// Passing false lets a running write go on. The shutdownNow below then interrupts it,
			// and awaitTermination waits up to 30 seconds for the thread to end. Entries still in
			// the queue are not written.
			if (metricsWriterHandle.cancel(false)) {
				LOG.info("Running metrics writer cancelled");
			} else {
				LOG.warning("Failed to stop/cancel the running metrics writer");
			}

			metricsWriterHandle = null;
		}

		if (metricsWriterExecutorService != null) {
			try {
				metricsWriterExecutorService.shutdownNow();
				metricsWriterExecutorService.awaitTermination(30, TimeUnit.SECONDS);
				metricsWriterExecutorService = null;
			} catch (RuntimeException | InterruptedException ex) {
				LOG.log(Level.SEVERE, "Failed to shutdown the metrics writer executor");
			}
		}

		// Shutdown drops every registration.
		collectorsWithRuntimeInfos.clear();
		collectorsWithRuntimeInfos = null;

		BpcServicesTracker.stopAll(this);
	}

	private void startMetricsIndexCleanupTask() {
		LOG.info("startMetricsIndexCleanupTask");

		try {
			// Asks the cleanup service for a delete task on INDEX_NAME. It passes the timestamp
			// field that each queued document carries, the age expression "1 year ago" and a
			// period of 4 hours.
			indexCleanupServiceTracker.getService().scheduleDeleteTask(INDEX_NAME, "timestamp", "1 year ago", 4, TimeUnit.HOURS);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to schedule the index cleanup task for the index '" + INDEX_NAME + "'.", ex);
		}
	}

	private void stopMetricsIndexCleanupTask() {
		LOG.info("stopMetricsIndexCleanupTask");

		try {
			indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_NAME);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to stop/cancel the running cleanup task for the index '" + INDEX_NAME + "'.", ex);
		}
	}

	/**
	 * At most one collector per class is kept: a new collector of the same class replaces the old
	 * entry. The replacement starts with no last run, so it is due at the next tick. A null
	 * collector is ignored. A zero or negative interval is stored, but mustRun never lets it run.
	 */
	@Override
	public void registerCollector(String name, Collector collector, long collectEveryNumberOfSeconds) {
		LOG.info("registerCollector name=" + name + ", collector=" + collector + ", collectEveryNumberOfSeconds=" + collectEveryNumberOfSeconds);

		if (collector == null) {
			return;
		}

		CollectorWithRuntimeInfos existingCollectorWithRuntimeInfos = null;
		for (CollectorWithRuntimeInfos collectorWithRuntimeInfos : collectorsWithRuntimeInfos) {
			if (collectorWithRuntimeInfos.isSameCollector(collector)) {
				existingCollectorWithRuntimeInfos = collectorWithRuntimeInfos;
				break;
			}
		}

		if (existingCollectorWithRuntimeInfos != null) {
			// Between this remove and the add below, a collector tick that takes its snapshot then
			// does not see this collector.
			collectorsWithRuntimeInfos.remove(existingCollectorWithRuntimeInfos);
		}

		collectorsWithRuntimeInfos.add(new CollectorWithRuntimeInfos(name, collector, collectEveryNumberOfSeconds));
	}

	/**
	 * Pairs a collector with the name written into its documents and with its interval. It also
	 * records when it last ran, so the one-second tick can skip collectors that are not yet due.
	 */
	static class CollectorWithRuntimeInfos {

		private final String name;
		private final Collector collector;
		private final long collectEveryNumberOfSeconds;
		/**
		 * -1 means the collector has never run. Only the collector thread reads or writes this
		 * field after registration.
		 */
		private long lastRunWasAtTimeInMillis;

		public CollectorWithRuntimeInfos(String name, Collector collector, long collectEveryNumberOfSeconds) {
			this.name = name;
			this.collector = collector;
			this.collectEveryNumberOfSeconds = collectEveryNumberOfSeconds;
			this.lastRunWasAtTimeInMillis = -1;
		}

		/**
		 * Checks if this CollectorWithRuntimeInfos represents a same kind of collector.
		 * It does not check if it displays the very same collector.
		 *
		 * @param collector checks if this CollectorWithRuntimeInfos is a same kind than this collector
		 * @return true if this is a same kind of collector, otherwise false
		 */
		public boolean isSameCollector(Collector collector) {
			// Compares runtime classes, so two different instances of one class count as the same.
			// The argument must not be null; registerCollector filters out null before calling
			// this.
			return this.collector.getClass().equals(collector.getClass());
		}

		/**
		 * Checks if the collector must be run now.
		 *
		 * @return true if the collector must be run, in other case false
		 */
		public boolean mustRun() {
			if (this.collectEveryNumberOfSeconds <= 0) {
				return false;
			}

			if (this.lastRunWasAtTimeInMillis <= -1) {
				return true;
			}

			// Example: interval 60 seconds, last run at 1,000,000 ms. The collector is due once
			// the current time reaches 1,060,000 ms.
			if ((this.lastRunWasAtTimeInMillis + TimeUnit.SECONDS.toMillis(this.collectEveryNumberOfSeconds)) <= System.currentTimeMillis()) {
				return true;
			}

			return false;
		}

		/**
		 * Sets the last run of this collector to the current system time.
		 */
		public void setAsJustRun() {
			this.lastRunWasAtTimeInMillis = System.currentTimeMillis();
		}

		/**
		 * Wraps up the call to the call that collects the metrics and converts them to values for Elasticsearch.
		 *
		 * @return usage values converted to one or more values for Elasticsearch
		 */
		public Map<String, Object> collectAndConvertToElasticsearchSourceValue() {
			List<Collector.MetricFamilySamples> metricSamples = collector.collect();
			return convertToElasticsearchSource(metricSamples);
		}

		/**
		 * Converts a list of MetricFamilySamples to an Elasticsearch value.
		 *
		 * @param metricSamples metrics to convert to an Elasticsearch value
		 * @return metrics converted to an Elasticsearch value
		 */
		private Map<String, Object> convertToElasticsearchSource(List<Collector.MetricFamilySamples> metricSamples) {
			// The timestamp is taken at conversion time in ISO offset format. The writer parses it
			// back with the same formatter to decide where a batch ends.
			String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

			Map<String, Object> values = new HashMap<>();
			for (Collector.MetricFamilySamples metricSample : metricSamples) {
				if (metricSample.type == Collector.Type.GAUGE) {
					// Only the first sample of each gauge family is kept, keyed by the family
					// name; labels and further samples are dropped. Families of any other type are
					// logged and left out.
					values.put(metricSample.name, metricSample.samples.get(0).value);
				} else {
					LOG.severe("Please get in touch with the BPC developers. There is a implementation missing for the metric type: " + metricSample.type);
				}
			}

			// No gauge values means no document; the collector task queues nothing for this run.
			if (values.isEmpty()) {
				return null;
			}

			// Document shape: name, then value as a map from family name to number, then
			// timestamp.
			Map<String, Object> elasticsearchSourceValue = new HashMap<>();
			elasticsearchSourceValue.put("name", name);
			elasticsearchSourceValue.put("value", values);
			elasticsearchSourceValue.put("timestamp", now);

			return elasticsearchSourceValue;
		}
	}

	class MetricsCollectorRunnable implements Runnable {

		@Override
		public void run() {
			for (CollectorWithRuntimeInfos collectorWithRuntimeInfos : collectorsWithRuntimeInfos) {
				if (collectorWithRuntimeInfos.mustRun()) {
					try {
						Map<String, Object> esSourceValue = collectorWithRuntimeInfos.collectAndConvertToElasticsearchSourceValue();
						if (esSourceValue != null) {
							metricsToBeWrittenQueue.add(esSourceValue);
						}
					} catch (Throwable t) {
						LOG.log(Level.SEVERE, "Failed to execute a collector.", t);
					} finally {
						// The collector is marked as run even when collect throws. A failing
						// collector is therefore retried only after its full interval, not at
						// every one-second tick.
						collectorWithRuntimeInfos.setAsJustRun();
					}
				}
			}
		}
	}

	class MetricsWriterRunnable implements Runnable {

		@Override
		public void run() {
			LOG.info(getClass().getSimpleName() + ": Starting ...");

			long startTime = System.currentTimeMillis();

			try {
				// Cut-off for this batch, half a second before now. It keeps documents queued at
				// the very end of this moment for the next run.
				ZonedDateTime now = ZonedDateTime.now().minus(500, ChronoUnit.MILLIS);

				List<Map<String, Object>> entriesToWrite = new ArrayList<>();

				ZonedDateTime logEntryDateTime;
				// Polls until the queue is empty or until it has taken one entry newer than the
				// cut-off. That entry is still included, because it is added before the check.
				// Example: cut-off 12:00:00.000, queued 11:59:59.900, 12:00:00.200, 12:00:01.000.
				// The first two are written; the third waits for the next run.
				do {
					Map<String, Object> entryToWrite = metricsToBeWrittenQueue.poll();
					if (entryToWrite == null) {
						break;
					}

					entriesToWrite.add(entryToWrite);

					logEntryDateTime = ZonedDateTime.parse((String) entryToWrite.get("timestamp"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
				} while (!logEntryDateTime.isAfter(now));

				LOG.info(getClass().getSimpleName() + ": " + entriesToWrite.size() + " entries to index (" + metricsToBeWrittenQueue.size() + " entries still in the queue)");

				// Nothing to write, so Elasticsearch is not contacted and the index is not
				// prepared.
				if (entriesToWrite.isEmpty()) {
					return;
				}

				// The entries are already off the queue here. If preparing the index or the bulk
				// request fails, the outer catch only logs them and does not put them back.
				ElasticsearchService es = getElasticsearchServiceWithPreparedMetricsIndex();

				try {
					RestHighLevelClient esClient = es.getClient();

					final BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
					// IMMEDIATE refresh makes the documents searchable when the bulk call returns,
					// which is before the percolator manager is told about them.
					bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

					for (Map<String, Object> entryToWrite : entriesToWrite) {
						bulkRequest.add(new IndexRequest().index(INDEX_NAME)
								.source(entryToWrite, XContentType.JSON));
					}

					BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
					// Any failed item fails the whole run through the outer catch. Percolator
					// clients are informed only when every item succeeded.
					if (bulkResponse.hasFailures()) {
						throw new Exception("Metrics indexing failed: " + bulkResponse.buildFailureMessage());
					} else {
						percolatorsManagerTracker.getService().informClientsAboutReplicatedData(es, INDEX_NAME, bulkResponse);
					}
				} catch (IOException ex) {
					// IO and Elasticsearch errors are wrapped and rethrown, then logged by the
					// outer catch like any other failure.
					throw new ElasticsearchRelatedException(ex);
				} catch (ElasticsearchException ex) {
					throw new ElasticsearchRelatedException(ex);
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, getClass().getSimpleName() + ": Failed to write the metrics in batch.", ex);
			} finally {
				LOG.info(getClass().getSimpleName() + ": Finished after " + (System.currentTimeMillis() - startTime) + " milliseconds");
			}
		}
	}

	/**
	 * <p>Returns the ElasticsearchService with a prepared metrics index</p>
	 *
	 * @return the current {@link ElasticsearchService}
	 * @throws ServiceNotFoundException      Thrown, if the requested {@link ElasticsearchService} is not available.
	 * @throws ElasticsearchRelatedException Thrown if a none of the required indices, templates or ilms could not be found or created.
	 * @throws BpcIndexStateException        Thrown, if the index {@link #INDEX_NAME} is not prepared correctly.
	 */
	private synchronized ElasticsearchService getElasticsearchServiceWithPreparedMetricsIndex() throws ServiceNotFoundException, ElasticsearchRelatedException, BpcIndexStateException, ModuleNotFoundException {
		LOG.info("getElasticsearchServiceWithPreparedMetricsIndex");

		final ElasticsearchService es = elasticsearchServiceTracker.getService();

		BpcIndexState metricsIndexState = es.getIndexState(INDEX_NAME);
		// isPrepared receives a callback that creates INDEX_NAME as a managed index. A false
		// result throws BpcIndexStateException, which ends the writer run in its log-only catch.
		if (metricsIndexState.isPrepared(es, new BpcIndexCreateCallable() {
			@Override
			public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
				return BpcIndex.createManagedIndex(es, INDEX_NAME);
			}
		})) {
			LOG.fine("The index '" + metricsIndexState.getIndexName() + "' for alias '" + metricsIndexState.getAlias() + "' is prepared and can be used.");
		} else {
			throw new BpcIndexStateException("The index '" + metricsIndexState.getIndexName() + "' for alias '" + metricsIndexState.getAlias() + "' is somehow not prepared.");
		}

		return es;
	}
}
