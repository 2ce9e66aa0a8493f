/*
 * Carries the input of a bulk action: the targeted process ids, bound from the JSON property
 * processIds, plus typed accessors over the config map inherited through getConfig. Each accessor
 * reads one fixed key and returns null when the map or the key is absent, so callers must treat
 * every value as optional. The string accessors pass strings through and turn any other non-null
 * value into its toString form.
 */
package de.solnotor.bpc.module.monitor.api.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.action.ActionPayload;

import java.util.List;
import java.util.Map;

public class BulkActionPayload extends ActionPayload {

    @JsonProperty(value = "processIds")
    private List<String> processIds;

    public List<String> getProcessIds() {
        return processIds;
    }

    public void setProcessIds(List<String> processIds) {
        this.processIds = processIds;
    }

    public String getFilter() {
        Map<String, Object> config = getConfig();
        Object result = config != null ? config.get("filter") : null;
        return result instanceof String ? (String) result : (result != null ? result.toString() : null);
    }

    public String getQuery() {
        Map<String, Object> config = getConfig();
        Object result = config != null ? config.get("query") : null;
        return result instanceof String ? (String) result : (result != null ? result.toString() : null);
    }

    public String getView() {
        Map<String, Object> config = getConfig();
        Object result = config != null ? config.get("view") : null;
        return result instanceof String ? (String) result : (result != null ? result.toString() : null);
    }

    public String getTimezoneOffset() {
        Map<String, Object> config = getConfig();
        Object result = config != null ? config.get("timezoneOffset") : null;
        // A numeric offset such as -60 stored under this key comes back as the string "-60"; only
        // a missing key or a null map yields null.
        return result instanceof String ? (String) result : (result != null ? result.toString() : null);
    }

    public String getTimezoneName() {
        Map<String, Object> config = getConfig();
        Object result = config != null ? config.get("timezoneName") : null;
        return result instanceof String ? (String) result : (result != null ? result.toString() : null);
    }

    public Integer getDataLimit() {
        Map<String, Object> config = getConfig();
        Object result = config != null ? config.get("dataLimit") : null;
        // Unlike the string accessors, this one does no conversion: a stored "500" string or a
        // Long yields null, and only an Integer 500 yields 500.
        return result instanceof Integer ? (Integer) result : null;
    }

    public String getType() {
        Map<String, Object> config = getConfig();
        Object result = config != null ? config.get("type") : null;
        return result instanceof String ? (String) result : (result != null ? result.toString() : null);
    }
}
