/*
 * Flattens up to three Elasticsearch search responses into chart rows and a list of field totals.
 * All the work happens in the constructor, and the getters only return the lists it built. Rows go
 * in this order: an optional "beforestart" row, one row per histogram bucket, then an optional
 * "afterend" row. Each row holds a "date" plus one count per distinct field value.
 */
package de.solnotor.bpc.module.monitor.resource.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;

public class MonitorTimeseriesAggregationDataImpl implements MonitorTimeseriesAggregationData {

	private List<Map<String, Object>> data;
	private List<Map<String, Object>> fields;

	/**
	 * sr must not be null and must carry a "tsAgg" histogram with a "fieldAgg" terms
	 * sub-aggregation, plus a "distinctValues" terms aggregation; the two range responses may be
	 * null but, when given, need "distinctValues".
	 */
	public MonitorTimeseriesAggregationDataImpl(
		SearchResponse sr,
		SearchResponse allBeforeStartDateResponse,
		SearchResponse allAfterEndDateResponse) {
		data = new ArrayList<>();
		fields = new ArrayList<>();

		if (allBeforeStartDateResponse != null) {
			Terms beforeStartDateFieldAgg = allBeforeStartDateResponse.getAggregations().get("distinctValues");

			Map<String, Object> beforeStartDateFieldRecord  = new HashMap<>();
			beforeStartDateFieldRecord.put("date", "beforestart");
			for (Terms.Bucket entry : beforeStartDateFieldAgg.getBuckets()) {
				// Range rows get no "totalCount", only one count per value under its string key.
				beforeStartDateFieldRecord.put(String.valueOf(entry.getKey()), entry.getDocCount());
			}
			data.add(beforeStartDateFieldRecord);
		}

		Histogram agg = sr.getAggregations().get("tsAgg");
		for (Histogram.Bucket entry : agg.getBuckets()) {
			Map<String, Object> record = new HashMap<>();
			// A bucket of 5 documents, 3 with value "A" and 2 with "B", yields a row with date,
			// totalCount 5, A 3 and B 2.
			record.put("date", entry.getKeyAsString());
			record.put("totalCount", entry.getDocCount());

			Terms fieldAgg = entry.getAggregations().get("fieldAgg");
			for (Terms.Bucket fieldBucket : fieldAgg.getBuckets()) {
				Object key = fieldBucket.getKey();
				// Non-string term keys are stringified, so a numeric term 7 becomes the key "7".
				if (key instanceof String) {
					record.put((String) key, fieldBucket.getDocCount());
				} else {
					record.put(String.valueOf(key), fieldBucket.getDocCount());
				}
			}
			data.add(record);
		}

		if (allAfterEndDateResponse != null) {
			Terms afterEndDateFieldAgg = allAfterEndDateResponse.getAggregations().get("distinctValues");

			Map<String, Object> afterEndDateFieldRecord = new HashMap<>();
			afterEndDateFieldRecord.put("date", "afterend");
			for (Terms.Bucket entry : afterEndDateFieldAgg.getBuckets()) {
				afterEndDateFieldRecord.put(String.valueOf(entry.getKey()), entry.getDocCount());
			}
			data.add(afterEndDateFieldRecord);
		}


		// Field totals come only from the main response, not from the before or after responses.
		Terms fieldAgg = sr.getAggregations().get("distinctValues");
		for (Terms.Bucket entry : fieldAgg.getBuckets()) {
			fields.add(getField(entry.getKeyAsString(), entry.getDocCount()));
		}
	}

	private Map<String, Object> getField(String name, Long totalCount) {
		Map<String, Object> record = new HashMap<>();
		record.put("name", name);
		record.put("totalCount", totalCount);
		return record;
	}

	@Override
	public List<Map<String, Object>> getData() {
		// Returns the internal list itself, so a caller's changes show up in later calls.
		return data;
	}

	@Override
	public List<Map<String, Object>> getFields() {
		return fields;
	}
}
