/*
 * Holds one exported index as an alias, mappings and documents, and isValid accepts it only when
 * the alias is non-empty.
 */
package de.solnotor.bpc.core.indeximporter.resource;

import de.solnotor.bpc.util.StringUtil;

import java.util.Map;

public record IndexExportData(
        String indexAlias,
        Map<String, Object> mappings,
        Map<String, Map<String, Object>> data) {

    public boolean isValid() {
        return !StringUtil.isNullOrEmpty(indexAlias);

    }
}
