package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Map;
import java.util.Objects;

/**
 * Configuration for a managed index
 * <p>
 * If aliasName is contains an "*" in the end, it can only be used to return the name of the index to be created
 * In the case "createOnStart" is set to true, a dedicated alias name can be passed to create a managed index
 * with an alias name matching the aliasName containing the wildcard.
 */
public class ManagedIndexConfig {

    /**
     * Name of the managed index
     */
    private final String aliasName;
    /**
     * Defines if the managed index will be created when the application starts
     */
    private final boolean createOnStart;
    /**
     * Defines if the managed index should be hidden when creating it
     */
    private final boolean hidden;
    /**
     * OpenSearch settings to be used for the OpenSearch index
     */
    private final Map<String, Object> settings;
    /**
     * OpenSearch mapping to be used for the OpenSearch index
     */
    private final Map<String, Object> mappings;

    /**
     * Constructor for managed index configuration
     * @param aliasName index alias name
     * @param createOnStart defines if the index will be created when using {@link ManagedIndicesHandler#prepareManagedIndices(Bundle)}
     * @param hidden defines if the index should be hidden when creating it
     * @param settings OpenSearch index settings
     * @param mappings OpenSearch index mapping
     */
    public ManagedIndexConfig(String aliasName, boolean createOnStart, boolean hidden, Map<String, Object> settings, Map<String, Object> mappings) {
        // Only aliasName is checked here. An empty aliasName is accepted (hasAliasName reports
        // it), and settings or mappings may be null, which hasSettings and hasMappings allow for.
        Objects.requireNonNull(aliasName, "aliasName must not be null");

        this.aliasName = aliasName;
        this.createOnStart = createOnStart;
        this.hidden = hidden;
        // Both maps are stored as given and are not copied, so later changes made through the
        // caller's map show up here and in equals.
        this.settings = settings;
        this.mappings = mappings;
    }

    /**
     * Constructor reading managed index parameters from a {@code Map}
     * @param managedIndexConfig map containing the managed index parameters
     *                           It's expected that the parameters match the following keys:
     *                           <ul>
     *                              <li>name -> aliasName</li>
     *                              <li>create_on_start -> createOnStart</li>
     *                              <li>hidden -> hidden</li>
     *                              <li>settings -> OpenSearch index settings</li>
     *                              <li>mappings -> OpenSearch index mapping</li>
     *                          </ul>
     */
    public ManagedIndexConfig(Map<String, Object> managedIndexConfig) {
        // A missing "name" key yields null and therefore a NullPointerException from the other
        // constructor. create_on_start defaults to true and hidden defaults to false.
        this(
                MapUtil.getValueAsString(managedIndexConfig, "name", null),
                MapUtil.getValueAsBoolean(managedIndexConfig, "create_on_start", true),
                MapUtil.getValueAsBoolean(managedIndexConfig, "hidden", false),
                MapUtil.getValueAsMap(managedIndexConfig, "settings", null),
                MapUtil.getValueAsMap(managedIndexConfig, "mappings", null)
        );
    }

    /**
     * Gets the aliasName of the managed index
     * @return aliasName of the managed index
     */
    public String getAliasName() {
        return aliasName;
    }

    /**
     * Checks if the alias name is set.
     * @return true if alias name is not null and not empty
     */
    public boolean hasAliasName() {
        return !StringUtil.isNullOrEmpty(aliasName);
    }

    /**
     * Checks if this managed index config can be used to return the given indexAliasName
     * @param indexAliasName alias name to be checked
     * @return true if the given indexAliasName matches the aliasName of the managed index config, false otherwise
     */
    public boolean canBeUsedForExactAliasName(String indexAliasName) {
        // Case-insensitive, whereas the equality guard in canBeUsedMatchingWildcard is
        // case-sensitive.
        return aliasName != null && aliasName.equalsIgnoreCase(indexAliasName);
    }

    /**
     * Checks if this managed index config can be used to return indexAliasName when this index configuration contains an
     * alias name using a wildcard, i.e. "aliasName-*"
     * @param indexAliasName alias name that should match the alias name including the wildcard
     * @return true if indexAliasName matches the aliasName of this managed index config containing a wildcard, false otherwise
     */
    public boolean canBeUsedMatchingWildcard(String indexAliasName) {
        // Only aliases ending in "-*" act as wildcards. An argument identical to the pattern
        // itself is never a match.
        if (indexAliasName == null
                || aliasName == null
                || !aliasName.endsWith("-*")
                || indexAliasName.equals(aliasName)) {
            return false;
        }

        // Drops only the "*" and keeps the hyphen, e.g. "bps_logs-*" becomes "bps_logs-".
        String aliasNamePrefix = aliasName.substring(0, aliasName.length() -1 );

        // "bps_logs-a" matches, while "bps_logs-" and "bps_logs" do not. The prefix test is
        // case-sensitive, but the exclusion of the bare prefix ignores case.
        return indexAliasName.startsWith(aliasNamePrefix) && !indexAliasName.equalsIgnoreCase(aliasNamePrefix);
    }

    /**
     * Indicates if the index should be created on start of the application
     * @return true if the index should be created on start, false otherwise
     */
    public boolean isCreateOnStart() {
        return createOnStart;
    }

    /**
     * Indicates if the index should be hidden
     * @return true if the index should be hidden, false otherwise
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Indicates if index settings are present
     * @return true if settings are not null and not empty
     */
    public boolean hasSettings() {
        return settings != null && !settings.isEmpty();
    }

    /**
     * Gets the index settings to be used when creating the index
     * @return index settings to be used when creating the index
     */
    public Map<String, Object> getSettings() {
        return settings;
    }

    /**
     * Indicates if index mappings are present
     * @return true if mappings are not null and not empty
     */
    public boolean hasMappings() {
        return mappings != null && !mappings.isEmpty();
    }

    /**
     * Gets the index mappings to be used when creating the index
     * @return index mappings to be used when creating the index
     */
    public Map<String, Object> getMappings() {
        return mappings;
    }

    /**
     * Compares the {@code aliasName}, {@code createOnStart}, {@code hidden},  {@code settings} and {@code mappings}
     * of two ManagedIndexConfig
     * @param o Object to be compared
     * @return true if all above listed fields are equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManagedIndexConfig that = (ManagedIndexConfig) o;
        // The maps are compared by content, so configs are equal only if settings and mappings
        // hold the same entries.
        return createOnStart == that.createOnStart && hidden == that.hidden
                && Objects.equals(aliasName, that.aliasName) && Objects.equals(settings, that.settings)
                && Objects.equals(mappings, that.mappings);
    }

    /**
     * Generates the hash code of the object, but only within {@code aliasName}.
     * @return hash code for this object
     */
    @Override
    public int hashCode() {
        // Hashing aliasName alone stays consistent with equals. Configs that differ only in flags
        // or maps collide but remain unequal.
        return Objects.hash(aliasName);
    }

    @Override
    public String toString() {
        return "ManagedIndexConfig{" +
                "aliasName='" + aliasName + '\'' +
                ", createOnStart=" + createOnStart +
                ", hidden=" + hidden +
                ", settings=" + settings +
                ", mappings=" + mappings +
                '}';
    }
}
