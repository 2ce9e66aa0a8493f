/*
 * Shape of a JSON log payload: a list of entries, each with a parent row map, child row maps and a
 * partialUpdate flag; the toString methods give readable debug text.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Unknown JSON properties make deserialization fail instead of being skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class LogData {

    public List<LogDataEntry> entries;

    public static class LogDataEntry {
        public boolean partialUpdate;
        public Map<String, Object> parent;
        public List<Map<String, Object>> childs;

        @Override
        public String toString() {
            return "LogDataEntry{" + 
                    "partialUpdate=" + partialUpdate + 
                    ", parent=" + parent + 
                    ", childs=" + childs + 
                    '}';
        }
    }


    @Override
    public String toString() {
        return "LogData{" + 
                ", entries=" + entries + 
                '}';
    }


}
