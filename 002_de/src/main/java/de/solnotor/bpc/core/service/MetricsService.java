/*
 * Declares registering a named Prometheus collector with an interval.
 */
package de.solnotor.bpc.core.service;

import io.prometheus.client.Collector;

public interface MetricsService {

	void registerCollector(String name, Collector collector, long interval);
}
