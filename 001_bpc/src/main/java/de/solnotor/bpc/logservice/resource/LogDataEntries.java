/*
 * Collects parent documents and their child documents, keyed by parent ID in insertion order, for
 * JSON output as an entries list. A parent must first be registered with addEntry before
 * addChildDocument can append to its children. getEntries and getParentIDs list in the same order,
 * so index i of one matches index i of the other.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(
        ignoreUnknown = false
)
public class LogDataEntries implements Iterable<LogDataEntries.Entry> {
    /**
     * Adding an existing ID again replaces its entry but keeps its place. For example, adding a,
     * then b, then a again gives IDs [a, b], holding a's new entry.
     */
    private final Map<String, Entry> orderedEntries = new LinkedHashMap<>();

    public LogDataEntries() {
    }

    @JsonIgnore
    public boolean isEmpty() {
        return orderedEntries.isEmpty();
    }

    /**
     * Builds a fresh list on each call, so changing the list leaves this object alone. The Entry
     * records and their child lists are still shared.
     */
    @JsonProperty("entries")
    public List<Entry> getEntries() {
        List<Entry> result = new ArrayList<>();
        orderedEntries.forEach((logDataId, logDataEntry) -> result.add(logDataEntry));
        return result;
    }

    @JsonIgnore
    public List<String> getParentIDs() {
        List<String> result = new ArrayList<>();
        orderedEntries.forEach((logDataId, logDataEntry) -> result.add(logDataId));
        return result;
    }

    @JsonIgnore
    public void addEntry(String parentId, Map<String, Object> parentDocument) {
        addEntry(parentId, parentDocument, null);
    }

    @JsonIgnore
    public void addEntry(String parentId, Map<String, Object> parentDocument, List<Map<String, Object>> childDocuments) {
        // A null child list becomes an empty ArrayList, so addChildDocument has a list to append
        // to.
        this.orderedEntries.put(parentId, new Entry(
                parentDocument,
                childDocuments == null ? new ArrayList<>() : childDocuments
        ));
    }

    @JsonIgnore
    public void addChildDocument(String parentId, Map<String, Object> childDocument) {
        Entry entry = orderedEntries.get(parentId);

        // A child whose parent ID was never added is dropped without error.
        if (entry != null) {
            entry.childDocuments.add(childDocument);
        }
    }

    @Override
    @NotNull
    public Iterator<Entry> iterator() {
        return orderedEntries.values().iterator();
    }

    @Override
    public String toString() {
        return "LogDataEntries{" +
                "entries=" + orderedEntries +
                '}';
    }

    /**
     * NON_EMPTY leaves out a null parent and an empty children list, so a parent with no children
     * is written without a children key.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public record Entry(
            @JsonProperty("parent") Map<String, Object> parentDocument,
            @JsonProperty("children") List<Map<String, Object>> childDocuments
    ) {
        @JsonIgnore
        public boolean hasParentDocument() {
            return parentDocument != null;
        }

        @JsonIgnore
        public boolean hasChildDocuments() {
            return childDocuments != null;
        }

        @JsonProperty("parent")
        @Override
        public Map<String, Object> parentDocument() {
            return parentDocument;
        }

        @JsonProperty("children")
        @Override
        public List<Map<String, Object>> childDocuments() {
            return childDocuments;
        }
    }
}
