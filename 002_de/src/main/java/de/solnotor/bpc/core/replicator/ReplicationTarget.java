/*
 * Holds where replicated data goes: a target index name, optional index creation settings,
 * mappings and dynamic templates, and a converter from database column names to field names.
 * Values come from a job's module configuration or straight from the second constructor, which the
 * first delegates to. Fields are set once, and the getters hand out new shallow copies, so callers
 * can change what they get back without touching this object.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The replication target to replicate data to.
 *
 */
public class ReplicationTarget {
    private final static Logger LOG = Logger.getLogger(ReplicationTarget.class.getName());

    public final static String TARGET_INDEX = "targetIndex";
    public final static String TARGET_INDEX_CREATION_SETTINGS = "targetIndexCreationSettings";
    public final static String TARGET_INDEX_MAPPINGS = "targetIndexMappings";
    public final static String TARGET_INDEX_DYNAMIC_TEMPLATES = "targetIndexDynamicTemplates";
    public final static String TARGET_INDEX_CASE_SENSITIVITY_OF_FIELDS = "targetIndexCaseSensitivityOfFields";

    private final String index; // no default value 
    private final Map indexCreationSettings;
    private final Map indexMappings;
    private final List dynamicTemplates;
    private final DbColumnNamesToEsFieldNamesConverter dbColumnNamesToEsFieldNamesConverter;

    /**
     * When a setting is absent, each one defaults to null except the case sensitivity, which falls
     * back to "asSource" and is passed unchanged to the converter.
     */
    public ReplicationTarget(ModuleConfiguration jobConfig) {
        this(
                jobConfig.getSettingValue(TARGET_INDEX).asString(null),
                jobConfig.getSettingValue(TARGET_INDEX_CREATION_SETTINGS).asMap(null),
                jobConfig.getSettingValue(TARGET_INDEX_MAPPINGS).asMap(null),
                jobConfig.getSettingValue(TARGET_INDEX_DYNAMIC_TEMPLATES).asList(null),
                jobConfig.getSettingValue(TARGET_INDEX_CASE_SENSITIVITY_OF_FIELDS).asString("asSource")
        );
    }

    public ReplicationTarget(String index, Map indexCreationSettings, Map indexMappings, List dynamicTemplatesMapping, String caseSensitivityOfFields) {
        // Lowercasing means a configured "MyIndex" is stored and used as "myindex"; a null index
        // stays null because there is no default.
        this.index = (index != null) ? index.toLowerCase() : index;
        this.indexCreationSettings = indexCreationSettings;
        this.indexMappings = indexMappings;
        this.dynamicTemplates = dynamicTemplatesMapping;
        this.dbColumnNamesToEsFieldNamesConverter = new DbColumnNamesToEsFieldNamesConverter(caseSensitivityOfFields);
    }

    public String getIndex() {
        return index;
    }

    /**
     * An empty map counts the same as a missing one, so this one check is enough before using the
     * settings.
     */
    public boolean hasIndexCreationSettings() {
        return (indexCreationSettings != null) && (!indexCreationSettings.isEmpty());
    }

    public Map getIndexCreationSettings() {
        // Returns null rather than an empty map, so a configured empty map reads back as null;
        // mappings and dynamic templates follow the same rule.
        return hasIndexCreationSettings() ? new HashMap(indexCreationSettings) : null;
    }

    public boolean hasIndexMappings() {
        return (indexMappings != null) && (!indexMappings.isEmpty());
    }

    public Map getIndexMappings() {
        return hasIndexMappings() ? new HashMap(indexMappings) : null;
    }

    public boolean hasDynamicTemplates() {
        return (dynamicTemplates != null) && (!dynamicTemplates.isEmpty());
    }

    public List getDynamicTemplates() {
        return hasDynamicTemplates() ? new ArrayList(dynamicTemplates) : null;
    }

    public DbColumnNamesToEsFieldNamesConverter getDbColumnNamesToEsFieldNamesConverter() {
        return dbColumnNamesToEsFieldNamesConverter;
    }

    @Override
    public String toString() {
        // Prints the stored collections themselves, so an empty map shows as {} here even though
        // its getter returns null.
        return "ReplicationTarget{"
                + "index='" + index + '\''
                + ", indexCreationSettings=" + indexCreationSettings
                + ", indexMappings=" + indexMappings
                + ", dynamicTemplates=" + dynamicTemplates
                + ", dbColumnNamesToEsFieldNamesConverter=" + dbColumnNamesToEsFieldNamesConverter
                + '}';
    }

}
