/*
 * Collects query rows, metadata, an error text and a total, then flattens them into a map with the
 * keys error, items, meta, count and total.
 */
package de.solnotor.bpc.module.flextable.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtResponse {

    Map<String, Object> response = new HashMap<>();
    Map<String, Object> meta = new HashMap<>();
    int total = 0;
    String error;
    boolean isDetailQuery;

    private List<Map<String, Object>> result = new ArrayList<>();

    public FtResponse(boolean isDetailQuery) {
        this.isDetailQuery = isDetailQuery;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }


    /**
     * count is always the row count, and for a detail query total is replaced by it too. For
     * example, 3 rows with total 120 give count 3 and total 120, or 3 and 3 for a detail query.
     */
    public Map<String, Object> resultToMap() {
        // detail queries report the number of returned rows as total
        if (isDetailQuery) {
            setTotal(result.size());
        }
        response.put("error", error);
        response.put("items", result);
        response.put("meta", meta);
        response.put("count", result.size());

        response.put("total", total);
        return response;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void addToMeta(String key, Object o) {
        this.meta.put(key, o);
    }
}
