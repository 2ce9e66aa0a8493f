/*
 * Turns raw monitor column values into display text by looking up, per column, a formatter or a
 * custom renderer in the monitor column configuration. Only String values are handled. A column's
 * formatter wins over its custom renderer, and any other value is returned unchanged. Each of the
 * two inner helpers caches, per column name, either the setting it found or Boolean.FALSE, so the
 * configuration is read once per column for the life of this object. Both helpers share the
 * translation map through translateIfAvailable, which swaps a key for its translated text when one
 * exists.
 */
package de.solnotor.bpc.module.monitor.resource;

import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class MonitorColumnRendererFormatter {

    private static final String DEFAULT_RENDERER = "defaultRenderer";

    /**
     * Maps a renderer name to its settings map. applyCustomRenderer reads a "valueMap" entry from
     * it whose keys are raw values and whose values are maps holding a "label".
     */
    private final Map<String, Object> customRenderConfig;
    private final Map<String, Object> translationsForBpcLanguage;
    /**
     * Maps a column name to a map of that column's settings, such as "formatter" and
     * "customRenderer". Entries that are not maps are ignored.
     */
    private final Map<String, Object> monitorColumnsConfig;

    private final ColumnFormatter formatter;
    private final ColumnCustomRenderer customRenderer;

    public MonitorColumnRendererFormatter(Map<String, Object> customRenderConfig, Map<String, Object> translationsForBpcLanguage, Map<String, Object> monitorColumnsConfig) {
        this.customRenderConfig = customRenderConfig;
        this.translationsForBpcLanguage = translationsForBpcLanguage;
        this.monitorColumnsConfig = monitorColumnsConfig;

        formatter = new ColumnFormatter();
        customRenderer = new ColumnCustomRenderer();
    }

    ColumnFormatter getFormatter() {
        return formatter;
    }

    ColumnCustomRenderer getCustomRenderer() {
        return customRenderer;
    }

    boolean canBeAppliedOnColumnValue(Object columnValue) {
        // Object -> Check here if the value can be used with applyRendererOrFormatter.
        // Currently, only String values are supported (ignores primitive types etc. for now)

        return columnValue instanceof String;
    }

    /**
     * Mirrors the checks of applyRendererOrFormatter, so a true result means that call will pass
     * the value through one of the two helpers. Asking also fills the helpers' caches for the
     * column.
     */
    boolean shouldApplyRendererOrFormatter(String columnName, Object columnValue) {
        if (canBeAppliedOnColumnValue(columnValue)) {
            if (formatter.canBeAppliedOnColumn(columnName)) {
                return true;
            } else return customRenderer.canBeAppliedOnColumn(columnName);
        }

        return false;
    }

    Object applyRendererOrFormatter(String columnName, Object columnValue) {

        if (canBeAppliedOnColumnValue(columnValue)) {
            // The formatter is tried first, so a column with both a formatter and a custom
            // renderer is only formatted.
            if (formatter.canBeAppliedOnColumn(columnName)) {
                return formatter.applyOnColumn(columnName, columnValue);
            } else if (customRenderer.canBeAppliedOnColumn(columnName)) {
                return customRenderer.applyOnColumn(columnName, String.valueOf(columnValue));
            }
        }
        return columnValue;
    }

    /**
     * Returns null when there is no column config, no column name, a column entry that is not a
     * map, or no such setting.
     */
    private Object getMonitorColumnConfig(String columnName, String settingName) {
        if (monitorColumnsConfig != null) {
            if (columnName != null) {
                Object monitorColumnConfigObject = monitorColumnsConfig.get(columnName);
                if (monitorColumnConfigObject instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> monitorColumnConfig = (Map<String, Object>) monitorColumnConfigObject;
                    return monitorColumnConfig.get(settingName);
                }
            }
        }
        return null;
    }
    private String translateIfAvailable(String text) {
        // A key that is present but mapped to a non-String value yields the text unchanged, the
        // same as a missing key.
        if (translationsForBpcLanguage != null && translationsForBpcLanguage.containsKey(text)) {
            Object translatedValue = translationsForBpcLanguage.get(text);
            if (translatedValue instanceof String) {
                return (String) translatedValue;
            }
            return text;
        }
        return text;
    }

    /**
     * Applies one of the named formatters uppercase, lowercase or translate, matched without
     * regard to case. Any other name passes the value through as its string form.
     */
    class ColumnFormatter {

        private final Map<String, Object> cachedFormatter;

        ColumnFormatter() {
            cachedFormatter = new HashMap<>();
        }

        /**
         * The cache holds either the formatter name or Boolean.FALSE, so a column without a
         * formatter is looked up only once. Config changes after the first lookup are not seen.
         */
        boolean canBeAppliedOnColumn(String columnName) {
            Object cachedFormatterObject = cachedFormatter.get(columnName);
            if (cachedFormatterObject != null) {
                return !Boolean.FALSE.equals(cachedFormatterObject);
            } else {
                String formatter = getFormatterOfColumnFromMonitorConfig(columnName);
                if (formatter != null) {
                    cachedFormatter.put(columnName, formatter);
                    return true;
                } else {
                    cachedFormatter.put(columnName, Boolean.FALSE);
                    return false;
                }
            }
        }

        private String getFormatterOfColumnFromMonitorConfig(String columnName) {
            Object formatterObject = getMonitorColumnConfig(columnName, "formatter");
            if (formatterObject instanceof String) {
                String formatterStr = (String) formatterObject;
                // An empty formatter string counts as no formatter, so the column is cached as
                // FALSE.
                if (!StringUtil.isNullOrEmpty(formatterStr)) {
                    return formatterStr;
                }
            }
            return null;
        }

        private String getFormatterOfColumn(String columnName) {
            return (String) cachedFormatter.get(columnName);
        }

        /**
         * Reads the name from the cache, so canBeAppliedOnColumn must have returned true for this
         * column first. Otherwise the name is null and toLowerCase in applyFormatter throws a
         * NullPointerException.
         */
        String applyOnColumn(String columnName, Object columnValue) {
            String formatterOfColumn = getFormatterOfColumn(columnName);
            return applyFormatter(formatterOfColumn, columnValue);
        }

        String applyFormatter(String formatter, Object columnValue) {

            String result;
            // Example: formatter "UpperCase" with value "open" gives "OPEN". Formatter "translate"
            // gives the translation of "open" if the map has one, else "open".
            switch (formatter.toLowerCase()) {
                case "uppercase":
                    result = columnValue.toString().toUpperCase();
                    break;
                case "lowercase":
                    result = columnValue.toString().toLowerCase();
                    break;
                case "translate":
                    result = translateIfAvailable(columnValue.toString());
                    break;
                default:
                    result = columnValue.toString();
                    break;
            }

            return result;
        }
    }

    /**
     * Maps a raw value to a label through a named renderer in customRenderConfig, then translates
     * that label.
     */
    class ColumnCustomRenderer {
        private final Map<String, Object> cachedCustomRenderer;
        ColumnCustomRenderer() {
            cachedCustomRenderer = new HashMap<>();
        }

        boolean canBeAppliedOnColumn(String columnName) {
            Object cachedCustomRendererObject = cachedCustomRenderer.get(columnName);
            if (cachedCustomRendererObject != null) {
                return !Boolean.FALSE.equals(cachedCustomRendererObject);
            } else {
                String customRenderer = getCustomRendererOfColumnFromMonitorConfig(columnName);
                if (customRenderer != null) {
                    cachedCustomRenderer.put(columnName, customRenderer);
                    return true;
                } else {
                    cachedCustomRenderer.put(columnName, Boolean.FALSE);
                    return false;
                }
            }
        }

        /**
         * The "customRenderer" setting may be true, meaning the default renderer; false or absent,
         * meaning none; or a renderer name string. Any other type counts as none.
         */
        private String getCustomRendererOfColumnFromMonitorConfig(String columnName) {
            Object customRendererObject = getMonitorColumnConfig(columnName, "customRenderer");
            if (customRendererObject == null) {
                // Nothing configured ... use the value as it is
                return null;
            } else if (customRendererObject instanceof Boolean) {
                Boolean customRendererEnabled = (Boolean) customRendererObject;
                if (customRendererEnabled) {
                    // Explicitely enable -> default renderer
                    return DEFAULT_RENDERER;
                } else {
                    // Nothing configured ... use the value as it is
                    return null;
                }
            } else if (customRendererObject instanceof String) {
                return (String) customRendererObject;
            }
            return null;
        }

        private String getCustomRendererOfColumn(String columnName) {
            return (String) cachedCustomRenderer.get(columnName);
        }

        String applyOnColumn(String columnName, Object columnValue) {
            String customRendererOfColumn = getCustomRendererOfColumn(columnName);
            return applyCustomRenderer(customRendererOfColumn, String.valueOf(columnValue));
        }

        String applyCustomRenderer(String rendererName, String columnValue) {

            // A null name or one missing from customRenderConfig falls back to the default
            // renderer, so an unknown name still renders through "defaultRenderer" if that is
            // configured.
            if (rendererName == null || !customRenderConfig.containsKey(rendererName)) {
                rendererName = DEFAULT_RENDERER;
            }

            Object rendererConfig = customRenderConfig.get(rendererName);
            if (!(rendererConfig instanceof Map<?, ?>)) {
                return columnValue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> rendererMap = (Map<String, Object>) rendererConfig;
            Object valueMapObject = rendererMap.get("valueMap");
            if (!(valueMapObject instanceof Map<?, ?>)) {
                return columnValue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> valueMap = (Map<String, Object>) valueMapObject;
            // Keys are compared ignoring case, and the first match in the map's iteration order
            // wins. Example: value "open" matches key "OPEN" whose entry is {label:
            // "status.open"}, so the result is the translation of "status.open", or "status.open"
            // itself when no translation exists.
            for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(columnValue)) {
                    Object mappedValue = entry.getValue();
                    // A matching entry without a String label returns the original value at once
                    // rather than looking at further keys.
                    if (mappedValue instanceof Map<?, ?>) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> mappedValueMap = (Map<String, Object>) mappedValue;
                        Object label = mappedValueMap.get("label");
                        if (label instanceof String) {
                            return translateIfAvailable((String) label);
                        }
                    }
                    // No map : original value
                    return columnValue;
                }
            }

            // No matching key: original value
            return columnValue;
        }
    }
}
