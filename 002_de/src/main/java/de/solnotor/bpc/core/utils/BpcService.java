/*
 * Contract for a service that exposes its OSGi bundle context and can be shut down.
 */
package de.solnotor.bpc.core.utils;

import org.osgi.framework.BundleContext;

public interface BpcService {

    BundleContext getBundleContext();

    void shutdownService();
}
