package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Interface for handling managed indices
 * These indices can either be used when running OpenSearch locally or when using connector
 * <p>
 * Usage of indices can be defined by an application via {@link #prepareManagedIndices(Bundle)}, {@link #prepareManagedIndices(Map)}
 * or {@link #prepareManagedIndices(String, Map)}
 * <p>
 * The actual index name to be used is based on the following pattern: "[mode]-[alias name]-[time based suffix]"
 * e.g.: "remote-bps_notifications-20250131"
 */
public interface ManagedIndicesHandler {

    /**
     * Searches managed indices, that are configured via app principal, for first managed index config matching {@code aliasName}
     * First, the alias name passed is being searched for, if this did not return any result, the alias name followed by "-*"
     * (representing a wildcard) is searched for.
     * If multiple indices match, the first result index may be returned.
     *
     * @see ManagedIndexConfig#canBeUsedMatchingWildcard(String) for wildcard support within alias names
     *
     * @param aliasName aliasName of the managed index
     * @return {@code null}, if a managed index does not exist with the given {@code aliasName}, otherwise the {@link ManagedIndexConfig} instance or a wildcard managed index i.e. "aliasName-*"
     * that may be used to create a new index with name matching aliasName.
     */
    ManagedIndexConfig getManagedIndexConfig(String aliasName);

    /**
     * Checks if any of the given names contains a index that is marked as hidden
     *
     * @param names index names to be checked
     * @return true if any of the given names contains a hidden index, false otherwise
     */
    boolean isIndexWithHiddenFlag(Set<String> names);

    /**
     * Checks if the given aliasName matches the aliasName or the base aliasName of
     * a managed index
     * <p>
     * e.g.:
     * - *aliasName*: bps_mymodulename
     * - *baseAliasName*: bps_mymodulename-remote
     *
     * @param aliasName alias name to be checked
     * @return true, if aliasName is used for a managed index and false otherwise
     */
    boolean isManagedIndex(String aliasName);

    /**
     * Creates the managed OpenSearch index (if not already existing) and returns the actual index name based of the given
     * {@code aliasName}, {@code hidden}-flags, the used {@link de.solnotor.bpc.api.service.ServiceConstants#CFG_BpcOpenSearchMode} as well as
     * the current date.
     *
     * @param aliasName aliasName of the managed index
     * @return actual index name based of the given {@code aliasName}, {@code hidden}-flags, the used {@link de.solnotor.bpc.api.service.ServiceConstants#CFG_BpcOpenSearchMode}
     * as well as the current date
     *
     * @throws OpenSearchRelatedException when the aliasName is not configured as a managed index
     * @throws InvalidParameterException when the aliasName is contains a wildcard value
     * @throws OpenSearchNotAvailableException when OpenSearch is not available at the moment, retry later on
     */
    String createManagedIndex(String aliasName) throws OpenSearchRelatedException;

    /**
     * Creates the managed OpenSearch index (if not already existing)
     * @param aliasNames aliasName of the managed index
     * @return a map containing for each managed index name a index name that was created
     * @throws OpenSearchRelatedException when one of the aliasNames is not configured as a managed index
     * @throws InvalidParameterException when one of the aliasNames is contains a wildcard value or is null/empty
     * @throws OpenSearchNotAvailableException when OpenSearch is not available at the moment, retry later on
     */
    Map<String, String> createManagedIndices(Set<String> aliasNames) throws OpenSearchRelatedException;

    /**
     * Creates the managed OpenSearch index (if not already existing)
     * @param aliasName aliasName of the managed index
     * @param indexName optional indexName to be created
     * @param hidden flag that indicates if the index to be created should be hidden or not
     * @return the name of the created index
     * @throws OpenSearchRelatedException when the indexName does not match the configured aliasName
     * @throws InvalidParameterException when aliasName contains a wildcard value
     * @throws OpenSearchNotAvailableException when OpenSearch is not available at the moment, retry later on
     */
    String createManagedIndex(String aliasName, String indexName, boolean hidden) throws OpenSearchRelatedException;

    /**
     * Reads the managed index config of the bundle and prepares an OpenSearch index, related aliases as well as index
     * settings and mapping, by calling the {@link ServiceConstants#Service_OpenSearchLowLevelService} directly.
     * <p>
     * Preparing means:
     * - Checking if a managed index with same name already exists
     * - If not, an index will be created
     * - An index template will always be created/updated
     * <p>
     * Indexes defined here will be created with the postfix/suffix options according to the used
     * OpenSearch mode, valid values see {@link de.solnotor.bpc.api.service.ServiceConstants#CFG_BpcOpenSearchMode}
     * <p>
     *
     * The list of managed indexes that can be used is defined in the manifest.mf of the bundle:
     *<pre><code>
     *
     * BpcOpenSearchManagedIndex: [{ "name": "myAlias-read", "create_on_start": true, "mappings": {...}, "settings": {...} }, ...]
     * </code></pre>
     *
     * @param providerBundle Bundle within the managed indexes are configured
     *
     * @throws InvalidParameterException OpenSearch response when the supplied IndexConfig is malformed
     * @throws OpenSearchServerException OpenSearch related error
     */
    void prepareManagedIndices(Bundle providerBundle) throws OpenSearchRelatedException;


    /**
     * Reads the managed index configs and prepares an OpenSearch index, related aliases as well as index
     * settings and mapping, by calling the {@link ServiceConstants#Service_OpenSearchLowLevelService} directly.
     * <p>
     * Preparing means:
     * - Checking if a managed index with same name already exists
     * - If not, an index will be created
     * - An index template will always be created/updated
     * <p>
     * Indexes defined here will be created with the postfix options according to the used
     * OpenSearch mode, valid values see {@link de.solnotor.bpc.api.service.ServiceConstants#CFG_BpcOpenSearchMode}
     * <p>
     *
     * @param managedIndexConfigs map containing information about the OpenSearch indexes
     * @throws InvalidParameterException OpenSearch response when the supplied IndexConfig is malformed
     * @throws OpenSearchServerException OpenSearch related error
     */
    void prepareManagedIndices(Map<String, Object> managedIndexConfigs) throws OpenSearchRelatedException;

    /**
     * Reads the managed index configs and prepares an OpenSearch index, related aliases as well as index
     * settings and mapping, by calling the {@link ServiceConstants#Service_OpenSearchLowLevelService} directly.
     * <p>
     * Preparing means:
     * - Checking if a managed index with same name already exists
     * - If not, an index will be created
     * - An index template will always be created/updated
     * <p>
     * Indexes defined here will be created with the postfix options according to the used
     * OpenSearch mode, valid values see {@link de.solnotor.bpc.api.service.ServiceConstants#CFG_BpcOpenSearchMode}
     * <p>
     *
     * @param requestedBy (optional) name that is used to identify the requesting plugin for checking index creation restrictions
     * @param managedIndexConfigs map containing information about the OpenSearch indexes
     * @throws InvalidParameterException OpenSearch response when the supplied IndexConfig is malformed
     * @throws OpenSearchServerException OpenSearch related error
     */
    void prepareManagedIndices(String requestedBy, Map<String, Object> managedIndexConfigs) throws OpenSearchRelatedException;
}
