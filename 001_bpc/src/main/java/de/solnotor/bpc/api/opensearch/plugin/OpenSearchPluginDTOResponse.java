/*
 * Pairs a DTO of type T with the OpenSearch host it came from.
 */
package de.solnotor.bpc.api.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;

public interface OpenSearchPluginDTOResponse<T extends OpenSearchPluginDTO> {
    OpenSearchHost getFromOpenSearchHost();

    T getDto();
}
