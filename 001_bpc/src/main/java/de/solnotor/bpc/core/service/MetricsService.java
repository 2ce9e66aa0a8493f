package de.solnotor.bpc.core.service;

import io.prometheus.client.Collector;

public interface MetricsService
{
    /**
     * Registers a Prometheus collector under the given name, together with the interval in seconds
     * at which it is collected.
     */
    void registerCollector(final String name, final Collector collector, final long collectEveryNumberOfSeconds);
}
