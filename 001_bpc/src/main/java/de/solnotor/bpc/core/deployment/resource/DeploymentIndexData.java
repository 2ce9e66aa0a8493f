package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

/**
 * One batch of documents read from a source index, together with the scroll id that fetches the
 * next batch.
 */
public class DeploymentIndexData {

    private String index;
    private String scrollId;
    private List<Map<String, Object>> data;

    public DeploymentIndexData() {
    }

    public DeploymentIndexData(String index, String scrollId, List<Map<String, Object>> data) {
        this.index = index;
        this.scrollId = scrollId;
        this.data = data;
    }

    /**
     * Get the name of the index.
     * @return the index name
     */
    public String getIndex() {
        return index;
    }

    /**
     * Get the scroll id to retrieve more data from the source index.
     * @return scroll id
     */
    public String getScrollId() {
        return scrollId;
    }

    /**
     * Get the data from source index.
     * @return the data to put to the target index
     */
    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * False for both null and empty data, so a paging loop can stop on either.
     */
    @JsonIgnore
    public boolean hasData() {
        return data != null && data.size() > 0;
    }

}
