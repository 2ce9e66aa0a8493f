/*
 * Holds an index alias with its settings and mappings maps; validity depends on the alias alone,
 * whatever the maps contain.
 */
package de.solnotor.bpc.core.indeximporter.resource;

import de.solnotor.bpc.util.StringUtil;

import java.util.Map;

public record IndexImportMetadata(String indexAlias, Map<String, Object> settings, Map<String, Object> mappings) {
    public boolean isValid() {
        return !StringUtil.isNullOrEmpty(indexAlias);
    }
}
