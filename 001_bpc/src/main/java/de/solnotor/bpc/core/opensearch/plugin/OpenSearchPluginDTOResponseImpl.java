/*
 * Pairs a plugin DTO with the OpenSearch host it came from, in a holder whose two fields are set
 * once at construction.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchPluginDTOResponse;
import de.solnotor.bpc.core.service.OpenSearchHostImpl;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;

import org.apache.http.HttpHost;

public class OpenSearchPluginDTOResponseImpl<T extends OpenSearchPluginDTO> implements OpenSearchPluginDTOResponse<T> {

    private final OpenSearchHost fromOpenSearchHost;
    private final T dto;

    /**
     * Converts an Apache HttpHost to the host type used here by copying its scheme, host name and
     * port, then delegates to the other constructor.
     */
    public OpenSearchPluginDTOResponseImpl(HttpHost fromOpenSearchHost, T dto) {
        this(new OpenSearchHostImpl(
                fromOpenSearchHost.getSchemeName(),
                fromOpenSearchHost.getHostName(),
                fromOpenSearchHost.getPort()),
            dto
        );
    }
    /**
     * The dto is stored as given; nothing is copied or checked for null.
     */
    public OpenSearchPluginDTOResponseImpl(OpenSearchHost fromOpenSearchHost, T dto) {
        this.fromOpenSearchHost = fromOpenSearchHost;
        this.dto = dto;
    }

    @Override
    public OpenSearchHost getFromOpenSearchHost() {
        return fromOpenSearchHost;
    }

    @Override
    public T getDto() {
        return dto;
    }

}
