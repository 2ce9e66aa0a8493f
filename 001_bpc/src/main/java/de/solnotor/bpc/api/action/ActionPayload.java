package de.solnotor.bpc.api.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Request body of an action: the action's id, the module instance it is started from, the
 * "bpc://service/instanceId/path" URL of the action service, the selected records and the action's
 * configuration. Action services send it on to their target as JSON.
 */
public class ActionPayload {

    @JsonProperty(value = "id")
    private String id;

    @JsonProperty(value = "instanceId")
    private String instanceId;

    @JsonProperty(value = "bpcUrl")
    private String bpcUrl;

    @JsonProperty(value = "records")
    private List<Map<String, Object>> records;

    @JsonProperty(value = "config")
    private Map<String, Object> config;

    public String getId() {
        return id;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getBpcUrl() {
        return bpcUrl;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
