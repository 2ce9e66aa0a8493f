/*
 * Declares one operation that registers a Prometheus collector under a name, with a count of
 * milliseconds.
 */
package de.solnotor.bpc.core.service;

import io.prometheus.client.Collector;

public interface MetricsService
{
    void registerCollector(final String name, final Collector collector, final long millis);
}
