package de.solnotor.bpc.api.opensearch.plugin;

/**
 * Address of one OpenSearch node as scheme, host name and port.
 */
public interface OpenSearchHost {

    /**
     * @return scheme to connect to this host
     */
    String getSchemeName();

    /**
     * @return URL/IP to connect to this host
     */
    String getHostName();

    /**
     * @return port to connect to this host
     */
    int getPort();
}
