/*
 * Exposes the latest security check report to Prometheus through a custom Collector. On each
 * scrape, collect fetches the report from CheckResultReportService through a 60-second cache. It
 * turns every check result into labelled score, max-score and last-run gauges, plus one unlabelled
 * overall ratio. collect is synchronized because the cache fields are shared between scrapes, and
 * unregister removes the collector from the default registry.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultReportService;
import de.solnotor.bpc.api.security.Report;
import de.solnotor.bpc.util.StringUtil;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class SecurityCheckMetricsCollector extends Collector {

	private static final Logger LOGGER = LogManager.getLogger(SecurityCheckMetricsCollector.class);

	private static final long REPORT_CACHE_TIME_IN_MILLIS = TimeUnit.SECONDS.toMillis(60);

	static final String METRIC_SCORE = "bpc_security_check_score";
	static final String METRIC_MAX_SCORE = "bpc_security_check_max_score";
	static final String METRIC_LAST_RUN = "bpc_security_check_last_run_timestamp_seconds";
	static final String METRIC_TOTAL_SCORE_RATIO = "bpc_security_score_ratio";

	/**
	 * The label order must match the order of the label values built in collect.
	 */
	private static final List<String> LABEL_NAMES = List.of(
			"check_result_id",
			"check_id",
			"module_id",
			"instance_id"
	);

	private final BpcServicesTracker<CheckResultReportService> checkResultReportServiceTracker;

	/**
	 * Both cache fields are read and written only through getCachedReport, which is called only
	 * from the synchronized collect.
	 */
	private Report cachedReport;

	private long cachedReportCreatedTimestamp;

	public SecurityCheckMetricsCollector(BundleContext bundleContext) {
		this.checkResultReportServiceTracker = new BpcServicesTracker<>(bundleContext, CheckResultReportService.class);
	}

	public void unregister() {
		LOGGER.info("unregister");
		// Removing the collector from the default registry stops later scrapes of that registry
		// from calling collect.
		CollectorRegistry.defaultRegistry.unregister(this);
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public synchronized List<MetricFamilySamples> collect() {

		LOGGER.debug("collect");

		Report report;
		try {
			report = getCachedReport();
		} catch (ServiceNotFoundException e) {
			// Without a report service nothing is exported, not even empty metric families.
			LOGGER.warn("Cannot export security check metrics: {}", e.getMessage());
			return Collections.emptyList();
		}

		GaugeMetricFamily scoreGauge = new GaugeMetricFamily(
				METRIC_SCORE,
				"Score of the latest security check result.",
                LABEL_NAMES
		);
		GaugeMetricFamily maxScoreGauge = new GaugeMetricFamily(
				METRIC_MAX_SCORE,
				"Maximum score of the latest security check result.",
                LABEL_NAMES
		);
		GaugeMetricFamily lastRunGauge = new GaugeMetricFamily(
				METRIC_LAST_RUN,
				"UTC timestamp in seconds of the latest security check result.",
                LABEL_NAMES
		);

		for (CheckResult checkResult : report.getCheckResults()) {
			List<String> labelValues = List.of(
					StringUtil.emptyStringWhenNull(checkResult.getIdentifier()),
					StringUtil.emptyStringWhenNull(checkResult.getCheckId()),
					StringUtil.emptyStringWhenNull(checkResult.getModuleId()),
					StringUtil.emptyStringWhenNull(checkResult.getInstanceId())
			);

			scoreGauge.addMetric(labelValues, checkResult.getScore());
			maxScoreGauge.addMetric(labelValues, checkResult.getMaxScore());
			// A result without a timestamp still gets score and max-score samples but no last-run
			// sample.
			if (checkResult.getTimestamp() != null) {
				// Converts milliseconds to seconds; for example, 1500 ms becomes 1.5.
				lastRunGauge.addMetric(labelValues, checkResult.getTimestamp().getTime() / 1000.0);
			}
		}

		List<MetricFamilySamples> mfs = new ArrayList<>(List.of(scoreGauge, maxScoreGauge, lastRunGauge));
		// The overall ratio is omitted for a report with no check results.
		if (!report.getCheckResults().isEmpty()) {
			mfs.add(new GaugeMetricFamily(
					METRIC_TOTAL_SCORE_RATIO,
					"Overall security score as shown in the security check report (0.0 - 1.0).",
					report.getTotalScore()
			));
		}
		return mfs;
	}

	private Report getCachedReport() throws ServiceNotFoundException {
		long now = System.currentTimeMillis();
		// Refetches when no report is cached or the cached one is older than 60000 ms. For
		// example, with a report cached at 0, a scrape at 60000 reuses it and one at 60001
		// refetches. If getService throws, the old report and timestamp stay unchanged and the
		// next scrape retries.
		if (cachedReport == null || (now - cachedReportCreatedTimestamp) > REPORT_CACHE_TIME_IN_MILLIS) {
			cachedReport = checkResultReportServiceTracker.getService().getReport();
			cachedReportCreatedTimestamp = now;
		}
		return cachedReport;
	}
}
