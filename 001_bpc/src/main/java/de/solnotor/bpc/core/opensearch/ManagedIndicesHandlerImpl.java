package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.Destroyable;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.ManagedIndexConfig;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Implementation of the interface {@link ManagedIndicesHandler}
 * Handles the caching and lifecycle management of {@link ManagedIndexConfig}/{@link ManagedIndexConfigs}
 * over all bundles.
 */
public class ManagedIndicesHandlerImpl implements ManagedIndicesHandler, Destroyable, BundleListener {
    private static final Logger LOGGER = LogManager.getLogger(ManagedIndicesHandlerImpl.class);

    private final BundleContext bundleContext;
    private OpenSearchService oss;
    /**
     * Maps a bundle symbolic name to that bundle's configs. Bundles without configs get no entry.
     */
    private final Map<String, ManagedIndexConfigs> bundleSymbolicNameAndManagedIndexConfigs;
    /**
     * The lock is static, so it is shared by all instances. Every read and write of the plain
     * HashMap below happens while holding it.
     */
    private final static Object MANAGED_INDEX_CONFIGS_CONTAINER_LOCK = new Object();

    /**
     * Constructor
     * @param bundleContext Associated {@link BundleContext}
     * @param oss {@link OpenSearchService} used to create the indices
     */
    public ManagedIndicesHandlerImpl(BundleContext bundleContext, OpenSearchService oss) {
        this.bundleContext = bundleContext;
        this.oss = oss;
        bundleSymbolicNameAndManagedIndexConfigs = new HashMap<>();

        // The listener is added before the initial scan, so bundles that start meanwhile are not
        // missed. A bundle seen by both paths is harmless because preparation skips aliases that
        // already exist.
        if (bundleContext == null) {
            LOGGER.warn("Failed to add bundle listener due to missing BundleContext. " +
                        "Maybe a unit or integration test?");
        } else {
            bundleContext.addBundleListener(this);
        }

        if (bundleContext == null) {
            LOGGER.warn("Failed to prepare the managed indices of all registered BPC bundles due to missing BundleContext. " +
                        "Maybe a unit or integration test?");
        } else {
            prepareManagedIndicesOfAllBpcBackendBundles();
        }
    }

    /**
     * Removes the bundle listener and releases the {@link OpenSearchService} reference.
     */
    @Override
    public void destroy() {
        LOGGER.debug("destroy");

        if (bundleContext != null) {
            bundleContext.removeBundleListener(this);
        }

        // After this the instance must not create or prepare indices, because those paths use oss.
        oss = null;
    }

    /**
     * Returns the first {@link ManagedIndexConfig} which has an exact alias name or matching
     * wildcard pattern.
     * @param indexAliasName Alias name
     * @return Returns the {@link ManagedIndexConfig} instance if registered
     * for the alias name otherwise 'null'
     */
    @Override
    public ManagedIndexConfig getManagedIndexConfig(String indexAliasName) {
        LOGGER.info("getManagedIndexConfigFromAllBpcBackendBundles indexAliasName={}", indexAliasName);
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            return _getManagedIndexConfig(indexAliasName);
        }
    }

    /**
     * Returns true if at least one alias of the given aliases contains a mapping
     * of a ManagedIndexConfig indicating that the corresponding created index must
     * use the hidden flag in OpenSearch.
     */
    @Override
    public boolean isIndexWithHiddenFlag(Set<String> aliases) {
        // Null or empty input returns false without taking the lock.
        if (aliases == null || aliases.isEmpty()) {
            return false;
        } else {
            synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
                for (String indexAlias : aliases) {
                    final ManagedIndexConfig managedIndexConfig = _getManagedIndexConfig(indexAlias);

                    if (managedIndexConfig != null && managedIndexConfig.isHidden()) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * The caller must hold the lock. An exact alias match in any bundle wins over any wildcard
     * match. Within each pass, the bundle order follows HashMap iteration, so when several bundles
     * match, which one is returned is not fixed.
     */
    private ManagedIndexConfig _getManagedIndexConfig(String indexAliasName) {
        LOGGER.info("_getManagedIndexConfig indexAliasName={}", indexAliasName);
        // Check for exact name at first
        if (StringUtil.isNullOrEmpty(indexAliasName)) {
            return null;
        } else {
            for (final ManagedIndexConfigs manageIndexConfigsOfBundle :
                    bundleSymbolicNameAndManagedIndexConfigs.values()) {
                for (ManagedIndexConfig managedIndexConfig : manageIndexConfigsOfBundle) {
                    if (managedIndexConfig.canBeUsedForExactAliasName(indexAliasName)) {
                        return managedIndexConfig; // exit directly on first exact match
                    }
                }
            }

            // Check then for wildcard matching
            for (final ManagedIndexConfigs manageIndexConfigsOfBundle :
                    bundleSymbolicNameAndManagedIndexConfigs.values()) {
                for (ManagedIndexConfig managedIndexConfig : manageIndexConfigsOfBundle) {
                    if (managedIndexConfig.canBeUsedMatchingWildcard(indexAliasName)) {
                        return managedIndexConfig; // exit directly on first match
                    }
                }
            }

            return null;
        }
    }

    /**
     * Checks for a registered {@link ManagedIndexConfig} instance of
     * the given alias name.
     * @param indexAliasName Alias name
     * @return Returns 'true' if registered otherwise 'false'
     */
    @Override
    public boolean isManagedIndex(String indexAliasName) {
        return getManagedIndexConfig(indexAliasName) != null;
    }

    /**
     * Creates an index with an index name generated by the algorithm of {@link OpenSearchService} for
     * the given index template name / alias name.
     * @param indexAliasName Index template name / alias name
     * @return Name of the created index
     * @throws OpenSearchRelatedException
     */
    @Override
    public String createManagedIndex(String indexAliasName) throws OpenSearchRelatedException {
        LOGGER.info("createManagedIndex indexAliasName={}", indexAliasName);
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            return _createManagedIndex(indexAliasName, null, true);
        }
    }

    /**
     * Creates indices with index names generated by the algorithm of {@link OpenSearchService} for
     * the given index names / alias names.
     * @param indexAliasNames Set of index template names / alias names
     * @return Map with the mapping of 'indexAliasName' to the name of the created index
     * @throws OpenSearchRelatedException
     */
    @Override
    public Map<String, String> createManagedIndices(Set<String> indexAliasNames) throws OpenSearchRelatedException {
        LOGGER.info("createManagedIndices indexAliasNames={}", indexAliasNames);
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            final Map<String, String> aliasAndCreatedIndexNames = new HashMap<>();

            // A null or empty set yields an empty map. If one creation throws, the indices created
            // before it remain and no map is returned.
            if (indexAliasNames != null && !indexAliasNames.isEmpty()) {
                for (String indexAliasName : indexAliasNames) {
                    final String nameOfCreatedIndex = _createManagedIndex(indexAliasName, null, true);
                    aliasAndCreatedIndexNames.put(indexAliasName, nameOfCreatedIndex);
                }
            }

            return aliasAndCreatedIndexNames;
        }
    }

    /**
     * Creates an index with the mappings and settings provided by the corresponding
     * {@link ManagedIndexConfig} (if registered) which is associated with the
     * given aliasIndexName.
     * @param indexAliasName Index template name / alias name
     * @param indexName Name of the index (may be 'null')
     * @param addAlias If 'true' the alias is added to the index
     * @return Name of the created index
     * @throws OpenSearchRelatedException
     */
    @Override
    public String createManagedIndex(String indexAliasName, String indexName, boolean addAlias)
            throws OpenSearchRelatedException {
        LOGGER.info("createManagedIndex indexAliasName={}, indexName={}, addAlias={}",
                    indexAliasName, indexName, addAlias);
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            return _createManagedIndex(indexAliasName, indexName, addAlias);
        }
    }

    private String _createManagedIndex(String indexAliasName, String indexName, boolean addAlias)
            throws OpenSearchRelatedException {
        LOGGER.info("_createManagedIndex indexAliasName={}, indexName={}, addAlias={}",
                    indexAliasName, indexName, addAlias);
        final ManagedIndexConfig indexConfiguration = _getManagedIndexConfig(indexAliasName);
        return _createManagedIndex(indexAliasName, indexName, addAlias, indexConfiguration);
    }

    /**
     * Settings from the config take precedence and fall back to the OpenSearch defaults. Mappings
     * have no fallback and may be passed as null. With addAlias false, no alias is passed, so only
     * the index is created.
     */
    private String _createManagedIndex(
            String indexAliasName, String indexName, boolean addAlias, ManagedIndexConfig indexConfiguration
    ) throws OpenSearchRelatedException {
        LOGGER.info("_createManagedIndex indexAliasName={}, indexName={}, addAlias={}, indexConfiguration=...",
                indexAliasName, indexName, addAlias);

        Map<String, Object> settings = null;

        if (indexConfiguration != null && indexConfiguration.hasSettings()) {
            settings = indexConfiguration.getSettings();
        }

        if (settings == null) {
            settings = oss.getDefaultIndexCreationSettings();
        }

        Map<String, Object> mappings = null;

        if (indexConfiguration != null && indexConfiguration.hasMappings()) {
            mappings = indexConfiguration.getMappings();
        }

        // The returned name comes from OpenSearchService, which generates it when indexName is
        // null.
        return oss.createIndex(addAlias ? indexAliasName : null, indexName, settings, mappings);
    }

    private void prepareManagedIndicesOfAllBpcBackendBundles() {
        LOGGER.info("prepareManagedIndicesOfAllBpcBackendBundles");
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            // Only bundles already ACTIVE are scanned. Later starts arrive through bundleChanged.
            for (Bundle bundle : bundleContext.getBundles()) {
                if (bundle.getState() == Bundle.ACTIVE && BpcBundleUtil.isBpcBackendBundle(bundle)) {
                    final ManagedIndexConfigs managedIndexConfigs = _cacheManageIndexConfigsFromBundle(bundle);

                    // A failure in one bundle is logged so the remaining bundles are still
                    // prepared.
                    try {
                        _prepareManagedIndices(managedIndexConfigs);
                    } catch (OpenSearchRelatedException ex) {
                        LOGGER.error("Error while preparing managed indices of bundle: " + bundle.getSymbolicName(), ex);
                    }
                }
            }
        }
    }

    /**
     * Collects the managed indices configurations of the given bundle
     * and ensures that those which are defined as 'createOnStart' are created in OpenSearch.
     * @param bundle {@link Bundle}
     * @throws OpenSearchRelatedException
     */
    @Override
    public void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException {
        LOGGER.info("prepareManagedIndices bundle=...");
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            final ManagedIndexConfigs managedIndexConfigs = _cacheManageIndexConfigsFromBundle(bundle);
            _prepareManagedIndices(managedIndexConfigs);
        }
    }

    /**
     * Uses the given map definition of {@link ManagedIndexConfigs} entries and
     * ensures that those which are defined as 'createOnStart' are created in OpenSearch.
     * @param managedIndicesConfigMap {@link Map}
     * @throws OpenSearchRelatedException
     */
    @Override
    public void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap)
            throws OpenSearchRelatedException {
        LOGGER.info("prepareManagedIndices managedIndicesConfigMap=...");
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            // These configs are not cached, so lookups by alias will not find them later.
            final ManagedIndexConfigs managedIndexConfigs = new ManagedIndexConfigs(managedIndicesConfigMap);
            _prepareManagedIndices(managedIndexConfigs);
        }
    }

    /**
     * Caches the given map definition of {@link ManagedIndexConfigs} entries under the given
     * bundle symbolic name and ensures that those which are defined as 'createOnStart' are created in OpenSearch.
     * @param bundleSymbolicName  {@link org.osgi.framework.Bundle}::getSymbolicName
     * @param managedIndicesConfigMap {@link Map}
     * @throws OpenSearchRelatedException
     */
    @Override
    public void prepareManagedIndices(String bundleSymbolicName, Map<String, Object> managedIndicesConfigMap)
            throws OpenSearchRelatedException {
        LOGGER.info("prepareManagedIndices bundleSymbolicName={}, managedIndicesConfigMap=...",
                    bundleSymbolicName);
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            final ManagedIndexConfigs managedIndexConfigs = new ManagedIndexConfigs(managedIndicesConfigMap);

            // An empty config set neither replaces an existing entry for the name nor creates any
            // index.
            if (!managedIndexConfigs.isEmpty()) {
                bundleSymbolicNameAndManagedIndexConfigs.put(bundleSymbolicName, managedIndexConfigs);
                _prepareManagedIndices(managedIndexConfigs);
            }
        }
    }

    /**
     * An index is created only when neither an index nor an alias with that name exists, so
     * repeated calls do not add indices. The first exception stops the loop, leaving the later
     * configs unprepared.
     */
    private void _prepareManagedIndices(ManagedIndexConfigs managedIndexConfigs) throws OpenSearchRelatedException {
        LOGGER.info("_prepareManagedIndices managedIndexConfigs=...");
        if (managedIndexConfigs != null) {
            for (ManagedIndexConfig managedIndexConfig : managedIndexConfigs) {
                if (managedIndexConfig.isCreateOnStart()) {
                    final String aliasName = managedIndexConfig.getAliasName();

                    if (aliasName != null && !oss.existsIndex(aliasName) &&
                        oss.getIndexNamesWithAlias(aliasName).isEmpty()) {
                        // only generate/create a new index if no alias exists
                        LOGGER.debug("No index or alias with name {} found. Create index now.", aliasName);
                        _createManagedIndex(aliasName, null, true, managedIndexConfig);
                    } else {
                        LOGGER.info("Skip creation of existing index or alias {}", aliasName);
                    }
                }
            }
        }
    }

    /**
     * An empty result is returned but not cached, so an older entry under the same symbolic name
     * stays in place.
     */
    private ManagedIndexConfigs _cacheManageIndexConfigsFromBundle(Bundle bundle) {
        LOGGER.info("_cacheManageIndexConfigsFromBundle bundle={}", bundle);
        final ManagedIndexConfigs managedIndexConfigs = new ManagedIndexConfigs(bundle);

        if (!managedIndexConfigs.isEmpty()) {
            bundleSymbolicNameAndManagedIndexConfigs.put(bundle.getSymbolicName(), managedIndexConfigs);
        }

        return managedIndexConfigs;
    }

    /**
     * Removes the caches entries of the corresponding bundle
     * @param moduleBundleSymbolicName symbolic bundle name ({@link Bundle#getSymbolicName()} value)
     */
    private void _uncacheManageIndexConfigsOfBundle(String moduleBundleSymbolicName) {
        LOGGER.info("_uncacheManageIndexConfigsOfBundle moduleBundleSymbolicName={}", moduleBundleSymbolicName);
        bundleSymbolicNameAndManagedIndexConfigs.remove(moduleBundleSymbolicName);
    }

    /**
     * Method for {@link BundleListener}
     * @param bundleEvent {@link BundleEvent}
     */
    @Override
    public void bundleChanged(BundleEvent bundleEvent) {
        LOGGER.debug("bundleChanged bundleEvent=...");

        final Bundle bundle = bundleEvent.getBundle();

        // Non-BPC bundles and the core bundle are ignored. Other event types fall through the
        // switch without any action.
        if (!BpcBundleUtil.isBpcBackendBundle(bundle)) {
            return;
        } else if (BpcBundleUtil.isBpcBackendCoreBundle(bundle)) {
            return;
        }

        switch (bundleEvent.getType()) {
            case BundleEvent.STARTED -> {
                LOGGER.info("Found started backend bundle, caching and preparing managed indices of bundle: {}", bundle);
                processBpcBundleStartedEvent(bundle);
            }
            // A stopped bundle only loses its cached configs. Indices already created in
            // OpenSearch are kept.
            case BundleEvent.STOPPED,
                 BundleEvent.UNINSTALLED -> {
                LOGGER.info("Found stopped/uninstalled backend bundle, removing cached managed indices of bundle: {}", bundle);
                processBpcBundleStoppedEvent(bundle);
            }
        }
    }

    private void processBpcBundleStartedEvent(Bundle bundle) {
        LOGGER.info("processBpcBundleStartedEvent bundle={}", bundle);
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            try {
                final ManagedIndexConfigs managedIndexConfigs = _cacheManageIndexConfigsFromBundle(bundle);
                _prepareManagedIndices(managedIndexConfigs);
            } catch (OpenSearchRelatedException ex) {
                LOGGER.error("Error while preparing managed indices of bundle: {}",
                        bundle.getSymbolicName(), ex);
            }
        }
    }

    private void processBpcBundleStoppedEvent(Bundle bundle) {
        LOGGER.info("processBpcBundleStoppedEvent bundle={}", bundle);
        synchronized (MANAGED_INDEX_CONFIGS_CONTAINER_LOCK) {
            _uncacheManageIndexConfigsOfBundle(bundle.getSymbolicName());
        }
    }
}
