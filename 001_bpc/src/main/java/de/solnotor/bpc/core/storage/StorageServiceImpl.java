/*
 * Stores and serves items in per-store OpenSearch indices. Each store id maps to the lowercase
 * index name "bpc-store-" + id. Every get, create, update and delete call builds a
 * StoragePersistenceHandler on whichever OpenSearchService the tracker currently holds, and checks
 * the session's rights on the loaded item. Create and update validate the item first, then check
 * for an existing item, then create the index if it is missing, and only then save. Backup jobs
 * are scheduled from the shared default backup setting, which event handlers replace. Those jobs
 * are rescheduled on construction and, when a store index alias is deleted, removed again.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StorageGeneralException;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Serves as the store API and as a BpcService, so the bundle lifecycle can reach getBundleContext
 * and shutdownService.
 */
public class StorageServiceImpl implements StorageService, BpcService {

    private static final Logger LOG = Logger.getLogger(StorageServiceImpl.class.getName());

    /**
     * Prepended to store ids to form index names. restartBackupJobs and the index-deleted handler
     * also use it to tell store indices apart from all other indices.
     */
    private static final String INDEX_PREFIX = "bpc-store-";

    /**
     * Prefixed to the name of every backup job this class schedules or deletes.
     */
    private static final String BACKUP_JOB_PREFIX = "core:storageservice:";

    /**
     * Setting name watched in the "_core" module's update events to refresh
     * defaultStorageServiceIndicesBackupSetting.
     */
    public static final String DEFAULT_STORAGE_SERVICE_INDICES_BACKUP_SETTING_NAME = "defaultStorageServiceIndicesBackup";

    private final BundleContext bundleContext;

    /**
     * Written by the setting-updated handler and read each time a job is scheduled. While it is
     * null, scheduleBackupJobForIndexAliases schedules nothing.
     */
    private Setting defaultStorageServiceIndicesBackupSetting;

    /**
     * Both trackers stay null when no bundle context is given, so getOpenSearchService and the
     * backup calls need a real context.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker = null;
    private BpcServicesTracker<BackupManager> backupManagerTracker = null;

    private final EventRegistration eventRegistration;

    /**
     * Builds the trackers, registers both event handlers and then tries to schedule backup jobs
     * for the stores that already exist.
     */
    public StorageServiceImpl(final BundleContext bundleContext, final Setting defaultStorageServiceIndicesBackupSetting) {

        this.bundleContext = bundleContext;
        this.defaultStorageServiceIndicesBackupSetting = defaultStorageServiceIndicesBackupSetting;

        if (bundleContext != null) {

            this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);

        } else {
            LOG.warning("BundleContext is null? Hopefully this is just an integration test.");
        }

        // Created even for a null context, so the handlers are registered in either case.
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forModuleUpdatedEvents("_core", DEFAULT_STORAGE_SERVICE_INDICES_BACKUP_SETTING_NAME,
            new DefaultStorageServiceIndicesBackupSettingUpdatedEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new IndexDeletedEventHandler());

        // Try to initiate the backup jobs. This may fail as the OpenSearch may not be available (yet).
        if (bundleContext != null) {
            // Runs last, after the setting field, the trackers and the handlers are in place,
            // because scheduling reads all of them. Failures here are only logged inside
            // restartBackupJobs, so construction still succeeds when OpenSearch is unreachable.
            restartBackupJobs();
        } else {
            LOG.warning("BundleContext is null? Hopefully this is just an integration test.");
        }
    }

    /**
     * May be called by the lifecycle if the bundle is stopped.
     */
    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        BpcServicesTracker.stopAll(this);
        // Removes both handlers, so later index deletions and setting changes no longer reach this
        // instance.
        this.eventRegistration.unregisterAllEventHandler();
    }

    /**
     * See BpcService implementation.
     */
    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    /**
     * Deletes the backup job of a store whose index alias was deleted. For example, alias
     * "bpc-store-notes" removes job "core:storageservice:bpc-store-notes". Aliases without the
     * store prefix are ignored.
     */
    private class IndexDeletedEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            // Only events that carry an "IndexDeleted" property are handled. That property is read
            // as a map holding an "aliasOfBpcIndex" string.
            return Arrays.asList(event.getPropertyNames()).contains("IndexDeleted");
        }

        @Override
        @SuppressWarnings("unchecked")
        public void processEvent(Event event) {

            LOG.info(getClass().getSimpleName() + ".processEvent event=...");

            // The property value is cast to a map without a check.
            final Map<String, Object> msg = (Map) event.getProperty("IndexDeleted");

            final String aliasOfDeletedIndex = (String) msg.get("aliasOfBpcIndex");

            // The prefix check compares case-sensitively, which matches the names from
            // getIndexName because those are lowercased.
            if (aliasOfDeletedIndex.startsWith(INDEX_PREFIX)) {

                // Any failure, including a missing BackupManager, is logged and not rethrown, so
                // the event is simply dropped.
                try {
                    backupManagerTracker.getService().deleteBackupJob(BACKUP_JOB_PREFIX + aliasOfDeletedIndex);
                } catch (final Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to process the index deleted event: " + event, ex);
                }
            }
        }
    }

    /**
     * Only swaps the setting field. Jobs already scheduled keep their old setting until they are
     * scheduled again through restartBackupJobs or a newly created index.
     */
    private class DefaultStorageServiceIndicesBackupSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(final Setting setting) {

            LOG.info(getClass().getSimpleName() + ".processSetting setting=...");

            defaultStorageServiceIndicesBackupSetting = setting;
        }
    }

    /**
     * Asks the OpenSearch for all alias + related indices with the prefix
     * and tries to reschedule a backup job for all indices (grouped by the alias).
     */
    public synchronized void restartBackupJobs() {

        LOG.info("restartBackupJobs");

        // Synchronized, so concurrent restarts do not interleave their scheduling.
        try {

            // Every index whose name carries the store prefix schedules one job over all of its
            // aliases. Two prefixed indices therefore cause two scheduling calls.
            final Map<String, IndexInfo> allIndices = getOpenSearchService().getIndexInfos();

            for (final IndexInfo indexInfo : allIndices.values()) {

                if (indexInfo.getIndex().startsWith(INDEX_PREFIX)) {
                    scheduleBackupJobForIndexAliases(indexInfo.getAliases());
                }
            }

        } catch (final ServiceNotFoundException ex) {
            // Also reached when getOpenSearchService itself finds no service, not just when the
            // BackupManager is missing. In both cases the loop stops and nothing is rethrown.
            LOG.log(Level.SEVERE, "Cannot schedule a storage service backup job without the BackupManager");
        } catch (final OpenSearchRelatedException ex) {
            LOG.log(Level.WARNING, "Ignoring storage service backup exception.", ex);
        }
    }

    /**
     * @throws ServiceNotFoundException when the BackupManager is currently not available
     */
    private void scheduleBackupJobForIndexAliases(final Set<String> aliases) throws ServiceNotFoundException {

        LOG.info("scheduleBackupJobForIndexAliases aliases=" + aliases);

        // A null setting skips scheduling silently.
        if (defaultStorageServiceIndicesBackupSetting != null) {

            // The job name is built from the backup setting's key for the given aliases, not from
            // the raw alias set.
            final BackupSetting backupSetting = BackupSettingFactory.createFrom(defaultStorageServiceIndicesBackupSetting, aliases);

            backupManagerTracker.getService()
                .scheduleBackupJobWithSettings(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(), backupSetting);
        }
    }

    /**
     * Single-name wrapper used by the missing-index callbacks. It logs a missing service instead
     * of throwing, since the callback method declares no exceptions.
     */
    private void scheduleBackupJobForIndexAlias(final String alias) {

        LOG.info("scheduleBackupJobForIndexAlias alias=" + alias);

        try {
            // Receives the name the persistence handler passes to the callback.
            scheduleBackupJobForIndexAliases(SetUtil.setOf(alias));
        } catch (final ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to schedule a backup job for the index alias: " + alias + " due to a missing service.", ex);
        }
    }

    @Override
    public String getIndexName(final String storeId) {
        // Example: store id "Notes" gives "bpc-store-" + "Notes", lowercased to "bpc-store-notes".
        return (INDEX_PREFIX + storeId).toLowerCase();
    }

    @Override
    public Set<String> getIndexNames(final Set<String> storeNameGlobs) {
        // Globs are not expanded, only prefixed and lowercased. Inputs that differ only in case,
        // such as "A" and "a", collapse into one entry because of the set.
        final Set<String> result = new HashSet<>();
        for (final String storeNameGlob : storeNameGlobs) {
            result.add(getIndexName(storeNameGlob));
        }
        return result;
    }

    /**
     * Delivers the relating OpenSearchService currently discovered by the tracker.
     */
    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        // Throws ServiceNotFoundException when no instance is currently tracked.
        return this.openSearchServiceTracker.getService();
    }

    /**
     * {@inheritDoc}
     *
     * @throws StorageGeneralException when a provided parameter cannot be parsed/deserialized from a string
     */
    @Override
    public StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filtersAsJsonArray, String sort, String timeZoneId, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException, StoreNotFoundException {

        LOG.info("getItems storeId=" + storeId + ", start=" + start + ", limit=" + limit + ", query=" + query + ", filtersAsJsonArray=" + filtersAsJsonArray + ", sort=" + sort + ", timeZoneId=" + timeZoneId + ", userSession=...");

        // Stays null when no filter string is given. The null is passed on unchanged to the
        // list-based getItems.
        List<BpcDataFilter> filters = null;
        if (!StringUtil.isNullOrEmpty(filtersAsJsonArray)) {
            try {
                filters = BpcDataFilter.fromJsonArray(filtersAsJsonArray);
            } catch (final Exception ex) {
                // Any parse failure is wrapped with STORAGE_JSON_PARSE_EXCEPTION, so callers see
                // one exception type.
                throw new StorageGeneralException(BpcErrorCode.STORAGE_JSON_PARSE_EXCEPTION,
                    "Parsing a JSON filters string to a EsDataFilter list failed.",
                    ex);
            }
        }

        List<BpcDataSort> sorts = null;
        if (!StringUtil.isNullOrEmpty(sort)) {
            // Any exception from JSON parsing falls back to the compact format. A failure in the
            // compact parser is not caught here.
            try {
                // Try to parse the sorting as a JSON array
                sorts = BpcDataSort.fromJsonArray(sort);
            } catch (final Exception ex) {
                // Try to parse the sorting as a compact format
                sorts = BpcDataSort.fromCompactFormat(sort);
            }
        }

        return getItems(storeId, start, limit, query, filters, sorts, timeZoneId, userSession);
    }

    /**
     * Loads and returns a collection of StoreItems from a persistence implementation.
     *
     * @param storeId uuid (or alias + last part of index name) of the store
     * @param start parameter for paging
     * @param limit parameter for paging, defines the maximum number of elements returned from the storage service
     * @param query for searching by a text string
     * @param filters for searching or sorting
     * @param sorts for sorting the loaded items
     * @param timeZoneId the related time zone id of the requesting user
     * @param userSession to manage the depending rights if filtering is needed
     * @throws ServiceNotFoundException when no relating (Es) persistence service instance was found
     * @throws OpenSearchRelatedException when a error persistence occurs
     * @throws StoreNotFoundException when the store with the storeId and its index alias is missing
     */
    @Override
    public StoreItems getItems(String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters, List<BpcDataSort> sorts, String timeZoneId, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException {

        LOG.info("getItems storeId=" + storeId + ", start=" + start + ", limit=" + limit + ", query=" + query + ", filters=" + filters + ", sorts=" + sorts + ", timeZoneId=" + timeZoneId + ", userSession=...");

        // Set the defaults ...
        if (start == null || start < 0) {
            // A null or negative start becomes 0.
            start = 0;
            LOG.finest("Not start parameter or out of range. Set start to " + start);
        }
        if (limit == null || limit < 0 || limit > 10000) {
            // A null, negative or over-large limit becomes 1000 and is not clamped to 10000.
            // Example: 20000 gives 1000, 10000 is kept, and 0 is kept.
            limit = 1000;
            LOG.finest("Not limit parameter or out of range. Set limit to " + limit);
        }

        final String indexName = getIndexName(storeId);

        // A new handler is built for each call, so it always uses the OpenSearchService the
        // tracker holds at that moment.
        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        return persistenceHandler.loadStoreItems(indexName, storeId, start, limit, query, filters, sorts, timeZoneId, userSession);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoreItem getItem(String storeId, String itemId, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException {

        LOG.info("getItem storeId=" + storeId + ", itemId=" + itemId + ", userSession=...");

        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        final String indexName = getIndexName(storeId);

        // Throws when the store or item is missing, so the rights check below only sees a loaded
        // item.
        final StoreItem storeItem = persistenceHandler.loadStoreItem(indexName, storeId, itemId);

        // Read rights are checked after loading. An unreadable item ends in
        // StoreItemRightsException, not a not-found exception.
        if (!storeItem.isReadableBy(userSession)) {
            throw new StoreItemRightsException(storeId, itemId);
        }

        return storeItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createItem(String storeId, StoreItem storeItem, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemExistsAlreadyException, StoreIndexPreparationException, StoreItemJsonException, StoreNotFoundException, StoreItemValidationException {

        LOG.info("createItem storeId=" + storeId + ", storeItem=" + storeItem + ", userSession=...");

        // Validation runs before any service lookup, so invalid items fail without touching
        // OpenSearch.
        validateStoreItem(storeItem);

        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        final String indexName = getIndexName(storeId);

        // Check if the StoreItem was already existing (in the Store).
        try {
            // A missing store or item is caught below and means the item may be created.
            StoreItem existingStoreItem = persistenceHandler.loadStoreItem(indexName, storeId, storeItem.getId());

            if (existingStoreItem != null) {
                // Thrown inside the try block but not caught by the not-found catch, so it reaches
                // the caller.
                throw new StoreItemExistsAlreadyException(storeId, storeItem.getId());
            }

        } catch (final StoreNotFoundException | StoreItemNotFoundException ex) {
            // Item or Store was not found so it can safely be created (in the course of the following method call).
        }

        // The callback schedules a backup job by the name it receives. This way stores created
        // after startup get jobs too, not only those found by restartBackupJobs.
        persistenceHandler.createIndexIfMissing(indexName, new IfIndexWasMissingCallable() {
            @Override
            public void doSomethingWithTheMissingIndex(String indexName) {
                scheduleBackupJobForIndexAlias(indexName);
            }
        });

        persistenceHandler.saveStoreItem(indexName, storeId, storeItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoreItem updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemRightsException, StoreIndexPreparationException, StoreNotFoundException, StoreItemJsonException, StoreItemValidationException {

        LOG.info("updateOrCreateItem storeId=" + storeId + ", storeItem=" + storeItem + ", userSession=...");

        // Runs the same checks as createItem before any service lookup.
        validateStoreItem(storeItem);

        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        final String indexName = getIndexName(storeId);

        // Check if the StoreItem already exists in case of an update. Not existing elements will be created later on.
        StoreItem existingStoreItem = null;
        try {
            // When the item exists, the session needs write rights on the stored version. A new
            // item has no stored version, so no write check applies to it.
            existingStoreItem = persistenceHandler.loadStoreItem(indexName, storeId, storeItem.getId());

            if (!existingStoreItem.isWriteableBy(userSession)) {
                // Thrown inside the try block and not swallowed by the not-found catch.
                throw new StoreItemRightsException(storeId, storeItem.getId());
            }

        } catch (final StoreNotFoundException | StoreItemNotFoundException ex) {
            // Item or Store was not found so it can safely be created (in the course of the following method call).
        }

        persistenceHandler.createIndexIfMissing(indexName, new IfIndexWasMissingCallable() {
            @Override
            public void doSomethingWithTheMissingIndex(String indexName) {
                scheduleBackupJobForIndexAlias(indexName);
            }
        });

        // Saves over an existing item or creates a new one; the persistence handler takes the same
        // call either way.
        persistenceHandler.saveStoreItem(indexName, storeId, storeItem);
        // Returns the item as it was before saving, or null when the item was created.
        return existingStoreItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoreItem deleteItem(String storeId, String itemId, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException {

        LOG.info("deleteItem storeId=" + storeId + ", itemId=" + itemId + ", userSession=...");

        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());
        final String indexName = getIndexName(storeId);

        // Not-found cases propagate as exceptions, so deleting an absent item fails instead of
        // doing nothing.
        final StoreItem storeItem = persistenceHandler.loadStoreItem(indexName, storeId, itemId);

        // Delete rights are checked before deleting, and the removed item is returned to the
        // caller.
        if (storeItem.isDeletableBy(userSession)) {
            persistenceHandler.deleteStoreItem(indexName, storeId, itemId);
            return storeItem;
        } else {
            throw new StoreItemRightsException(storeId, itemId);
        }
    }

    /**
     * Just checks for important fields and values.
     */
    private void validateStoreItem(StoreItem storeItem) throws StoreItemValidationException {

        // Fields are checked in order: id, value, read restriction, write restriction. The first
        // failing field name goes into the exception. A restriction must be both present and
        // report itself valid.
        LOG.info("validateStoreItem storeItem=...");

        if (StringUtil.isNullOrEmpty(storeItem.getId())) {
            throw new StoreItemValidationException("id");
        }
        if (storeItem.getValue() == null) {
            throw new StoreItemValidationException("value");
        }

        if (storeItem.getReadRestriction() == null || !storeItem.getReadRestriction().isValid()) {
            throw new StoreItemValidationException("readRestriction");
        }
        if (storeItem.getWriteRestriction() == null || !storeItem.getWriteRestriction().isValid()) {
            throw new StoreItemValidationException("writeRestriction");
        }
    }
}
