/*
 * Immutable address of one OpenSearch node, built by OpenSearchHosts.create and turned into an
 * HttpHost by createClient.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;

/**
 * Address of one OpenSearch node as scheme, host name and port.
 */
public class OpenSearchHostImpl implements OpenSearchHost {

    private final String schemeName;
    private final String hostName;
    private final int port;

    public OpenSearchHostImpl(String schemeName, String hostName, int port) {
        this.schemeName = schemeName;
        this.hostName = hostName;
        this.port = port;
    }

    @Override
    public String getSchemeName() {
        return schemeName;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return schemeName + "://" + hostName + ":" + port;
    }
}
