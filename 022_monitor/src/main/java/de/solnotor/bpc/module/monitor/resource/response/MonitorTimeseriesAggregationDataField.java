package de.solnotor.bpc.module.monitor.resource.response;

/**
 * One distinct value of the grouped field with its document count, sent to the client as
 * {"name": ..., "totalCount": ...}. Two entries are equal when name and count are equal.
 */
public record MonitorTimeseriesAggregationDataField(String name, Long totalCount) {
}
