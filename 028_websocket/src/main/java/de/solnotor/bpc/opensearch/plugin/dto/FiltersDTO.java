package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The filters of one BPC server; a filter equal to one already held is not added again.
 */
public class FiltersDTO extends OpenSearchPluginDTO {

    private final List<FilterDTO> filters = new ArrayList<>();

    public FiltersDTO() {
    }

    public FiltersDTO(Map<String, Object> map) {
        getValueAsDTOList(map, "filters", FilterDTO::new).forEach(this::addFilter);
    }

    public void addFilter(FilterDTO filter) {
        if (!containsFilter(filter)) {
            filters.add(filter);
        }
    }

    public boolean containsFilter(FilterDTO filter) {
        return filters.contains(filter);
    }

    public List<FilterDTO> getFilters() {
        return filters;
    }

    @Override
    public Map<String, Object> asMap() {
        return Map.of("filters", asMaps(filters));
    }
}
