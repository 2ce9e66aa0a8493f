package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * A DTO exchanged between the BPC servers and the BPC OpenSearch plugin, as REST body or inside a
 * websocket message. asMap() gives its JSON object (plain JSON values only), and the subclass's
 * constructor that takes a Map reads that object back, so new X(x.asMap()) equals x. Equality and
 * toString follow asMap().
 */
public abstract class OpenSearchPluginDTO {

    public abstract Map<String, Object> asMap();

    /**
     * The JSON objects of the given DTOs, in their order.
     */
    protected static List<Map<String, Object>> asMaps(Iterable<? extends OpenSearchPluginDTO> dtos) {
        List<Map<String, Object>> result = new ArrayList<>();
        dtos.forEach(dto -> result.add(dto.asMap()));
        return result;
    }

    /**
     * Reads the JSON array of objects under the key into DTOs; a missing key gives an empty list.
     */
    @SuppressWarnings("unchecked")
    protected static <T> List<T> getValueAsDTOList(Map<String, Object> map, String key, Function<Map<String, Object>, T> dtoCreator) {
        List<T> result = new ArrayList<>();
        Object value = map == null ? null : map.get(key);
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                result.add(dtoCreator.apply((Map<String, Object>) entry));
            }
        }
        return result;
    }

    /**
     * The DTO of the JSON object under the key, or null when there is none.
     */
    protected static <T> T getValueAsDTO(Map<String, Object> map, String key, Function<Map<String, Object>, T> dtoCreator) {
        Map<String, Object> value = MapUtil.getValueAsMap(map, key, null);
        return value == null ? null : dtoCreator.apply(value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass() && asMap().equals(((OpenSearchPluginDTO) o).asMap()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), asMap());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + asMap();
    }
}
