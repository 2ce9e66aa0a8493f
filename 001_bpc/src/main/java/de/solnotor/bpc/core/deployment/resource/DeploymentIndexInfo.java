/*
 * Holds one index's name, its aliases, settings and mapping as a plain value object with a
 * no-argument constructor for Jackson. The two @JsonIgnore helpers single out the case where
 * exactly one alias is set.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.Set;

public class DeploymentIndexInfo {

    private String indexName;
    private Set<String> aliases;
    private Map<String, Object> settings;
    private Map<String, Object> mapping;

    public DeploymentIndexInfo() {
    }

    public DeploymentIndexInfo(String indexName, Set<String> aliases, Map<String, Object> settings, Map<String, Object> mapping) {
        this.indexName = indexName;
        this.aliases = aliases;
        this.settings = settings;
        this.mapping = mapping;
    }

    public String getIndexName() {
        return indexName;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    /**
     * True only for a non-null set of size one; null, empty or two or more aliases all give false.
     */
    @JsonIgnore
    public boolean hasExactlyOneAliasSet() {
        return (aliases != null && aliases.size() == 1);
    }

    /**
     * Returns null unless exactly one alias is set, so callers need no separate size check before
     * using the result.
     */
    @JsonIgnore
    public String getTheOneAndOnlyAlias() {
        return hasExactlyOneAliasSet() ? aliases.iterator().next() : null;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public Map<String, Object> getMapping() {
        return mapping;
    }

    @Override
    public String toString() {
        return "DeploymentIndexInfo{" +
                "indexName='" + indexName + '\'' +
                ", aliases=" + aliases +
                ", settings=" + settings +
                ", mapping=" + mapping +
                '}';
    }

}
