/*
 * Holds one sort instruction, a property name and a direction string; fromJsonArray parses a list
 * of them from a JSON array of objects.
 */
package de.solnotor.bpc.module.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class MonitorDataSort {

    private String property;
    private String direction;

    /**
     * Jackson creates instances through this constructor and then sets the fields, which it finds
     * through the public getters.
     */
    private MonitorDataSort() {}

    public MonitorDataSort(String property, String direction) {
        this.property = property;
        this.direction = direction;
    }

    public static List<MonitorDataSort> fromJsonArray(String sortJson) throws JsonProcessingException {
        ObjectMapper om = new ObjectMapper();
        return om.readValue(sortJson, new TypeReference<List<MonitorDataSort>>(){});
    }

    public String getProperty() {
        return property;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Gives, for example, "date : desc".
     */
    public String toString() {
        return property + " : " + direction;
    }
}
