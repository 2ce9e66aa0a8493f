/*
 * Mutable bean for a response's log entries: the no-argument constructor and setter let Jackson
 * fill it, and the getter returns the stored list itself, not a copy.
 */
package de.solnotor.bpc.module.vam.dto.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * Represents a log containing multiple log entries.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiLog {

    /**
     * In XML, an entries element wraps one entry element per item; when the input has no entries,
     * the field stays null.
     */
    @JsonProperty("entries")
    @JacksonXmlElementWrapper(localName = "entries")
    @JacksonXmlProperty(localName = "entry")
    private List<ApiLogEntry> entries;

    public ApiLog() {
    }

    public ApiLog(List<ApiLogEntry> entries) {
        this.entries = entries;
    }

    public List<ApiLogEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<ApiLogEntry> entries) {
        this.entries = entries;
    }
}
