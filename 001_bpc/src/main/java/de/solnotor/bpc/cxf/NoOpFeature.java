package de.solnotor.bpc.cxf;

import org.apache.cxf.Bus;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.feature.Feature;
import org.apache.cxf.interceptor.InterceptorProvider;

/**
 * A feature implementation that performs no operations.
 *
 * This is used as a no-op feature when the desired feature is disabled via configuration.
 * It implements the Feature interface with methods that do nothing.
 */
public class NoOpFeature implements Feature {
    /**
     * All four initialize variants are empty. Registering this feature changes nothing on a
     * server, client or bus.
     */
    @Override
    public void initialize(Server server, Bus bus) {

    }

    @Override
    public void initialize(Client client, Bus bus) {

    }

    @Override
    public void initialize(InterceptorProvider interceptorProvider, Bus bus) {

    }

    @Override
    public void initialize(Bus bus) {

    }
}
