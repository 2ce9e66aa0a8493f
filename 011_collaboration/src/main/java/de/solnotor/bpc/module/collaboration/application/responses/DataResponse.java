/*
 * Wraps a list of row maps and a total count into one map under the "total" and "items" keys,
 * which is returned either as an HTTP 200 JSON response or as the raw map.
 */
package de.solnotor.bpc.module.collaboration.application.responses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class DataResponse {
    public static final String TOTAL_KEY = "total";
    public static final String DATA_KEY = "items";
    private final Map<String, Object> responseMap = new HashMap<>();

    public DataResponse(List<Map<String, Object>> data, int total) {
        this.responseMap.put(TOTAL_KEY, total);
        this.responseMap.put(DATA_KEY, data);
    }

    public DataResponse(List<Map<String, Object>> data) {
        // The total falls back to the list size, so a list of three rows gives a total of 3, and a
        // null list throws here.
        this(data, data.size());
    }

    public Response get() {
        return Response.ok(this.responseMap).build();
    }

    public Map<String, Object> getAsMap() {
        return responseMap;
    }
}
