/*
 * Reshapes timeseries aggregation responses into chart rows, in order: an optional "beforestart"
 * row, then one row per histogram bucket with "date", "totalCount" and one count per field value,
 * then an optional "afterend" row. The fields set collects field values with their document counts
 * from the edge responses and from the main "distinctValues" aggregation. The query must use the
 * aggregation names "distinctValues", "tsAgg" and "fieldAgg".
 */
package de.solnotor.bpc.module.monitor.resource.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.aggregations.bucket.terms.Terms;

public class MonitorTimeseriesAggregationDataImpl implements MonitorTimeseriesAggregationData {

	private final List<Map<String, Object>> data = new ArrayList<>();
	/**
	 * A HashSet keeps no order. Whether one value seen in several responses ends up as a single
	 * entry depends on how MonitorTimeseriesAggregationDataField defines equals.
	 */
	private final Set<MonitorTimeseriesAggregationDataField> fields = new HashSet<>();

	/**
	 * sr must not be null. The other two responses are optional and only add the edge rows.
	 */
	public MonitorTimeseriesAggregationDataImpl(SearchResponse sr, SearchResponse allBeforeStartDateResponse, SearchResponse allAfterEndDateResponse) {
		if(allBeforeStartDateResponse != null){
			Terms beforeStartDateFieldAgg = allBeforeStartDateResponse.getAggregations().get("distinctValues");
			Map<String, Object> beforeStartDateFieldRecord = new HashMap<>();
			beforeStartDateFieldRecord.put("date", "beforestart");

			for(Terms.Bucket entry: beforeStartDateFieldAgg.getBuckets()){
				// Row keys use String.valueOf(getKey()), while fields use getKeyAsString(). The
				// two can differ when the terms aggregation applies a format.
				beforeStartDateFieldRecord.put(String.valueOf(entry.getKey()), entry.getDocCount());
				fields.add(getField(entry.getKeyAsString(), entry.getDocCount()));
			}
			data.add(beforeStartDateFieldRecord);
		}
		// Each histogram bucket must contain a nested "fieldAgg" terms aggregation, or the loop
		// below fails with a null reference.
		Histogram agg = sr.getAggregations().get("tsAgg");
		for(Histogram.Bucket entry: agg.getBuckets()) {
			Map<String, Object> record = new HashMap<>();
			record.put("date", entry.getKeyAsString());
			record.put("totalCount", entry.getDocCount());
			Terms fieldAgg = entry.getAggregations().get("fieldAgg");
			for (Terms.Bucket fieldBucket : fieldAgg.getBuckets()) {
				Object key = fieldBucket.getKey();
				// Both branches produce the same string for String keys.
				if(key instanceof String){
					record.put((String) key, fieldBucket.getDocCount());
				}else{
					record.put(String.valueOf(key), fieldBucket.getDocCount());
				}
				}
			data.add(record);
		}
		if(allAfterEndDateResponse != null){
			Terms afterEndDateFieldAgg = allAfterEndDateResponse.getAggregations().get("distinctValues");
			Map<String, Object> afterEndDateFieldRecord = new HashMap<>();
			afterEndDateFieldRecord.put("date", "afterend");

			for(Terms.Bucket entry: afterEndDateFieldAgg.getBuckets()){
				afterEndDateFieldRecord.put(String.valueOf(entry.getKey()), entry.getDocCount());
				fields.add(getField(entry.getKeyAsString(), entry.getDocCount()));
			}
			data.add(afterEndDateFieldRecord);
		}
		// The counts here cover the whole queried range. They only add entries to fields, not a
		// row.
		Terms fieldAgg = sr.getAggregations().get("distinctValues");
		for(Terms.Bucket entry: fieldAgg.getBuckets()){
			fields.add(getField(entry.getKeyAsString(), entry.getDocCount()));
		}
	}

	private MonitorTimeseriesAggregationDataField getField(String name, Long totalCount) {
		return new MonitorTimeseriesAggregationDataField(name, totalCount);
	}

	@Override
	public List<Map<String, Object>> getData() {
		// Returns the internal list itself, so callers share and can change it.
		return data;
	}

	@Override
	public Set<MonitorTimeseriesAggregationDataField> getFields() {
		return fields;
	}
}
