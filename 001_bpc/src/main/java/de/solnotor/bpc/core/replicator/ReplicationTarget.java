/*
 * Holds the description of the index a replication job writes to: its name, plus the creation
 * settings, mappings and dynamic templates needed when the index does not exist. As with
 * ReplicationSource, values come from a ModuleConfiguration or the Builder and meet in the private
 * constructor. That constructor lowercases the name and builds a
 * DbColumnNamesToOpenSearchFieldNamesConverter from the field case setting. The has* methods treat
 * null and empty alike, and the get* methods return shallow copies or null.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the target configuration (Index) for the data replication
 * process.
 */
public class ReplicationTarget {

    public static final String TARGET_INDEX = "targetIndex";
    public static final String TARGET_INDEX_CREATION_SETTINGS = "targetIndexCreationSettings";
    public static final String TARGET_INDEX_MAPPINGS = "targetIndexMappings";
    public static final String TARGET_INDEX_DYNAMIC_TEMPLATES = "targetIndexDynamicTemplates";
    public static final String TARGET_INDEX_CASE_SENSITIVITY_OF_FIELDS = "targetIndexCaseSensitivityOfFields";

    /**
     * Default for the field case setting, applied by both the configuration constructor and the
     * Builder; its meaning is up to the converter that receives it.
     */
    public static final String DEFAULT_TARGET_INDEX_CASE_SENSITIVITY_OF_FIELDS = "asSource";

    private final String index;
    /**
     * Raw Map and List types: their contents come straight from the configuration values and are
     * not checked here.
     */
    private final Map indexCreationSettings;
    private final Map indexMappings;
    private final List dynamicTemplates;
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

    /**
     * Missing settings leave the name, settings, mappings and templates null.
     */
    public ReplicationTarget(ModuleConfiguration jobConfig) {
        this(
                jobConfig.getSettingValue(TARGET_INDEX).asString(null),
                jobConfig.getSettingValue(TARGET_INDEX_CREATION_SETTINGS).asMap(null),
                jobConfig.getSettingValue(TARGET_INDEX_MAPPINGS).asMap(null),
                jobConfig.getSettingValue(TARGET_INDEX_DYNAMIC_TEMPLATES).asList(null),
                jobConfig.getSettingValue(TARGET_INDEX_CASE_SENSITIVITY_OF_FIELDS).asString(DEFAULT_TARGET_INDEX_CASE_SENSITIVITY_OF_FIELDS)
        );
    }

    private ReplicationTarget(Builder builder) {
        this(
                builder.index,
                builder.indexCreationSettings,
                builder.indexMappings,
                builder.dynamicTemplates,
                builder.caseSensitivityOfFields
        );
    }

    /**
     * Constructor.
     *
     * @param index                     name of the target index
     * @param indexCreationSettings     index creation settings (needed in case the index does not exist)
     * @param indexMappings             index mappings (needed in case the index does not exist)
     * @param dynamicTemplatesMapping   dynamic templates mapping (needed in case the index does not exist)
     * @param caseSensitivityOfFields   how database column names are converted to index field names
     */
    private ReplicationTarget(String index, Map indexCreationSettings, Map indexMappings, List dynamicTemplatesMapping,
                              String caseSensitivityOfFields) {

        // index names are always kept in lowercase
        this.index = index != null ? index.toLowerCase() : index;

        // The collections are stored as given, not copied, so later changes to the passed map or
        // list show through the has* and get* methods.
        this.indexCreationSettings = indexCreationSettings;
        this.indexMappings = indexMappings;
        this.dynamicTemplates = dynamicTemplatesMapping;

        // The converter is created even when the setting is null, for example after
        // Builder.caseSensitivityOfFields(null).
        this.dbColumnNamesToOpenSearchFieldNamesConverter = new DbColumnNamesToOpenSearchFieldNamesConverter(caseSensitivityOfFields);
    }

    public String getIndex() {
        return index;
    }

    public boolean hasIndexCreationSettings() {
        return indexCreationSettings != null && !indexCreationSettings.isEmpty();
    }

    public Map getIndexCreationSettings() {
        // An empty map counts as absent, so callers get null for both null and an empty map.
        // Otherwise they get a new HashMap with the same entries, so adding or removing keys does
        // not affect this target, while nested values stay shared. Mappings and templates below
        // follow the same pattern.
        return hasIndexCreationSettings() ? new HashMap(indexCreationSettings) : null;
    }

    public boolean hasIndexMappings() {
        return indexMappings != null && !indexMappings.isEmpty();
    }

    public Map getIndexMappings() {
        return hasIndexMappings() ? new HashMap(indexMappings) : null;
    }

    public boolean hasDynamicTemplates() {
        return dynamicTemplates != null && !dynamicTemplates.isEmpty();
    }

    public List getDynamicTemplates() {
        return hasDynamicTemplates() ? new ArrayList(dynamicTemplates) : null;
    }

    public DbColumnNamesToOpenSearchFieldNamesConverter getDbColumnNamesToOpenSearchFieldNamesConverter() {
        return dbColumnNamesToOpenSearchFieldNamesConverter;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof with pattern binding rejects null and also accepts subclasses; the converter
        // takes part through its own equals.
        if (o instanceof ReplicationTarget that) {
            return Objects.equals(index, that.index) &&
                    Objects.equals(indexCreationSettings, that.indexCreationSettings) &&
                    Objects.equals(indexMappings, that.indexMappings) &&
                    Objects.equals(dynamicTemplates, that.dynamicTemplates) &&
                    Objects.equals(dbColumnNamesToOpenSearchFieldNamesConverter, that.dbColumnNamesToOpenSearchFieldNamesConverter);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, indexCreationSettings, indexMappings, dynamicTemplates, dbColumnNamesToOpenSearchFieldNamesConverter);
    }

    @Override
    public String toString() {
        return "ReplicationTarget{" +
                "index='" + index + '\'' +
                ", indexCreationSettings=" + indexCreationSettings +
                ", indexMappings=" + indexMappings +
                ", dynamicTemplates=" + dynamicTemplates +
                ", dbColumnNamesToOpenSearchFieldNamesConverter=" + dbColumnNamesToOpenSearchFieldNamesConverter +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same fluent pattern as the source Builder; only the case setting is preset, and everything
     * else stays null until it is set.
     */
    public static class Builder {

        private String index;
        private Map indexCreationSettings;
        private Map indexMappings;
        private List dynamicTemplates;
        private String caseSensitivityOfFields = DEFAULT_TARGET_INDEX_CASE_SENSITIVITY_OF_FIELDS;

        private Builder() {
        }

        public Builder index(String index) {
            this.index = index;
            return this;
        }

        public Builder indexCreationSettings(Map indexCreationSettings) {
            this.indexCreationSettings = indexCreationSettings;
            return this;
        }

        public Builder indexMappings(Map indexMappings) {
            this.indexMappings = indexMappings;
            return this;
        }

        public Builder dynamicTemplates(List dynamicTemplates) {
            this.dynamicTemplates = dynamicTemplates;
            return this;
        }

        public Builder caseSensitivityOfFields(String caseSensitivityOfFields) {
            this.caseSensitivityOfFields = caseSensitivityOfFields;
            return this;
        }

        /**
         * Each call creates a new target from the current values, lowercasing the index name
         * again.
         */
        public ReplicationTarget build() {
            return new ReplicationTarget(this);
        }
    }

}
