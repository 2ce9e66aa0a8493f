/*
 * Read-only view of time-series rows and of per-value field totals.
 */
package de.solnotor.bpc.module.monitor.resource.response;

import java.util.List;
import java.util.Map;

public interface MonitorTimeseriesAggregationData {

	List<Map<String, Object>> getData();

	List<Map<String, Object>> getFields();

}
