/*
 * Exposes aggregated data as a list of string-keyed row maps plus a set of field descriptors.
 */
package de.solnotor.bpc.module.monitor.resource.response;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MonitorTimeseriesAggregationData {
	
	public List<Map<String, Object>> getData();
	public Set<MonitorTimeseriesAggregationDataField> getFields();

}
