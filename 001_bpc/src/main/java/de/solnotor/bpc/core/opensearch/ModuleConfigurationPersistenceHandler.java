/*
 * Stores module configuration settings as JSON documents in the OpenSearch index
 * "bpc-configuration", keyed by the setting ID, and reads, queries and deletes them again. Writes
 * first make sure the index exists, then load the stored state so that only new or changed
 * settings are indexed, either singly or in one bulk request. Settings of type password are
 * encrypted by the PasswordEncryptorService just before indexing and decrypted right after
 * loading, so every comparison and every caller sees plain values. Reads go by single get,
 * multi-get, scrolled term searches or terms aggregations over the moduleId, instanceId and
 * instanceType fields. Most OpenSearch failures are turned into SettingException or
 * OpenSearchRelatedException, while a missing index is mostly treated as "nothing stored".
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.BpcIndexStateException;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

import static de.solnotor.bpc.core.exception.CoreErrorCode.MODULE_SETTINGS_DELETE_FAILED;
import static de.solnotor.bpc.core.exception.CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED;
import static de.solnotor.bpc.core.exception.CoreErrorCode.MODULE_SETTING_INVALID;
import static de.solnotor.bpc.util.MapUtil.mapOf;

/**
 * Instance methods share the OpenSearch service and the password encryptor given to the
 * constructor; the static read methods take the service as a parameter instead and never decrypt.
 */
public class ModuleConfigurationPersistenceHandler {

    private static final Logger LOGGER = LogManager.getLogger(ModuleConfigurationPersistenceHandler.class);
    /**
     * OpenSearch access for every instance method; some methods use it directly (get, mget, index,
     * bulk), others take the raw client from it.
     */
    private final OpenSearchService oss;
    /**
     * Encrypts password values before save and decrypts them after load; used only through the two
     * prepared-setting helpers.
     */
    private final PasswordEncryptorService passwordEncryptorService;

    public ModuleConfigurationPersistenceHandler(OpenSearchService oss, PasswordEncryptorService passwordEncryptorService) {
        this.oss = oss;
        this.passwordEncryptorService = passwordEncryptorService;
    }

    /**
     * Static, so all handler instances in the JVM share it and only one thread at a time checks or
     * creates the configuration index.
     */
    private final static Object PREPARE_BPC_CONFIGURATION_INDEX_LOCK = new Object();

    /**
     * Must run before any write so that indexing does not hit a missing index; it is called by
     * both save paths but not by the read or delete methods.
     */
    private void prepareIndex() throws BpcIndexStateException, OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.debug("prepareIndex");
        synchronized (PREPARE_BPC_CONFIGURATION_INDEX_LOCK) {
            BpcIndexState bpcConfigurationIndexState = oss.getIndexState("bpc-configuration");
            // The index state object gets a callback that creates the managed index
            // "bpc-configuration"; when it calls it is decided by that object, not here.
            bpcConfigurationIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.getManagedIndicesHandler().createManagedIndex("bpc-configuration");
                }
            });
        }
    }

    /**
     * Compares the two settings by their serialized JSON bytes, byte for byte, so any difference
     * in the serialized output counts as a change; a null previous setting always counts as
     * different, while a null current setting is not handled.
     */
    public static boolean settingsAreDifferent(Setting previousSetting, Setting currentSetting) throws SettingException {
        byte[] previousSettingBytes = previousSetting == null ? null : previousSetting.toJsonAsBytes();
        byte[] currentSettingBytes = currentSetting.toJsonAsBytes();
        return previousSettingBytes == null || !Arrays.equals(previousSettingBytes, currentSettingBytes);
    }

    /**
     * Collects the non-null IDs of the given settings; duplicates collapse into one entry and a
     * null or empty collection gives an empty set, which the multi-get reader treats as "nothing
     * to read".
     */
    private Set<String> getSettingIDs(Collection<Setting> settings) {
        Set<String> result = new HashSet<>();
        if (settings != null && !settings.isEmpty()) {
            for (Setting setting : settings) {
                if (setting.getId() != null) {
                    result.add(setting.getId());
                }
            }
        }
        return result;
    }

    /**
     * Only the type decides, compared case-insensitively, so "Password" or "PASSWORD" also count;
     * a null setting is never a password setting.
     */
    private boolean isPasswordSetting(Setting setting) {
        return setting != null && "password".equalsIgnoreCase(setting.getType());
    }

    /**
     * For password settings the value is cast to String and encrypted, and the result is set on a
     * new SimpleSettingImpl built from the setting, not on the caller's object; all other settings
     * are returned as they are.
     */
    private Setting preparedSettingForSave(Setting settingToSave) {
        LOGGER.debug("preparedSettingForSave settingToSave=...");
        if (isPasswordSetting(settingToSave)) {
            String encryptedPassword = passwordEncryptorService.encrypt((String) settingToSave.getValue());
            SimpleSettingImpl passwordEncryptedSetting = new SimpleSettingImpl(settingToSave);
            passwordEncryptedSetting.setValue(encryptedPassword);
            return passwordEncryptedSetting;
        } else {
            return settingToSave;
        }
    }

    /**
     * Mirror of the save step: password values are decrypted into a new SimpleSettingImpl built
     * from the loaded one, so callers and the change check in the save methods work with plain
     * values.
     */
    private Setting preparedSettingAfterLoad(Setting loadedSetting) {
        LOGGER.debug("preparedSettingAfterLoad loadedSetting=...");
        if (isPasswordSetting(loadedSetting)) {
            String decryptedPassword = passwordEncryptorService.decrypt((String) loadedSetting.getValue());
            SimpleSettingImpl passwordDecryptedSetting = new SimpleSettingImpl(loadedSetting);
            passwordDecryptedSetting.setValue(decryptedPassword);
            return passwordDecryptedSetting;
        } else {
            return loadedSetting;
        }
    }

    /**
     * Returns true if the setting was written and false if the stored setting is equal; the
     * comparison uses the decrypted stored value, so saving an unchanged password, e.g. "abc"
     * stored encrypted and "abc" passed again, gives equal JSON and writes nothing.
     */
    public boolean saveSetting(Setting setting) throws SettingException {
        LOGGER.info("saveSetting setting:{}", setting);

        // A setting without ID cannot be addressed as a document, so it is rejected before any
        // OpenSearch call.
        if (setting == null || setting.getId() == null) {
            throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                    "Failed to save module setting. At least one mandatory field of the setting is not set: ${setting}",
                    mapOf("setting", "" + setting));
        }
        long saveSettingTime = System.currentTimeMillis();
        try {
            // The index must exist before the read below; otherwise the read would return null for
            // a missing index and the write would follow without preparation.
            prepareIndex();
            // Uses the instance reader, which decrypts password values, so the comparison sees the
            // same form the caller passes in.
            Setting previousSetting = readModuleSetting(setting.getId());
            if (previousSetting == null || settingsAreDifferent(previousSetting, setting)) {
                LOGGER.debug("{}: new/modified and gets saved", setting.getId());
                // The encrypted copy is what gets indexed; the caller's setting is what was
                // compared.
                Setting settingToSave = preparedSettingForSave(setting);
                oss.index(new IndexRequest()
                        .index("bpc-configuration")
                        .id(settingToSave.getId())
                        .source(settingToSave.toJsonAsBytes(), XContentType.JSON), RequestOptions.DEFAULT);
                return true;
            } else {
                LOGGER.debug("{}: not modified and must not be saved!", setting.getId());
                return false;
            }
        } catch (OpenSearchRelatedException ex) {
            throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                    "Failed to save the setting with the ID '${settingId}' due to an OpenSearch error: ${error}",
                    mapOf("settingId", setting.getId(), "error", ex.getMessage()), ex);
        } catch (Exception ex) {
            throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                    "Failed to save the setting with the ID '${settingId}'.",
                    mapOf("settingId", setting.getId(), "error", ex.getMessage()), ex);
        } finally {
            // Logs the duration on every path, also when an exception is thrown.
            LOGGER.info("{}: saveSetting done in {} ms", setting.getId(), (System.currentTimeMillis() - saveSettingTime));
        }
    }

    /**
     * Saves only the new or changed settings in one bulk request; if nothing changed no request is
     * sent at all.
     */
    protected void saveSettings(Collection<Setting> settings) throws SettingException {
        LOGGER.info("saveSettings settings=...");
        // Null or empty input is a no-op, not an error.
        if (settings == null || settings.isEmpty()) {
            return;
        }
        // All settings are validated before anything is read or written, so one setting without ID
        // stops the whole call and nothing of the collection is saved.
        for (Setting setting : settings) {
            if (setting == null || setting.getId() == null) {
                throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                        "Failed to save settings. At least one mandatory field of a setting is not set: ${setting}",
                        mapOf("setting", "" + setting));
            }
        }
        long saveSettingsTime = System.currentTimeMillis();
        try {
            prepareIndex();
            // One multi-get for all IDs instead of one get per setting; the result is keyed by
            // setting ID and already decrypted, which matches the lookup by getId below.
            Map<String, Setting> previousSettings = readModuleSettings(getSettingIDs(settings));
            // The bulk request waits at most 60 seconds on the server side.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for (Setting setting : settings) {
                try {
                    Setting previousSetting = previousSettings.get(setting.getId());
                    if (previousSetting == null || settingsAreDifferent(previousSetting, setting)) {
                        LOGGER.debug("{}: modified and gets prepared for save", setting.getId());
                        Setting settingToSave = preparedSettingForSave(setting);
                        bulkRequest.add(new IndexRequest()
                                .index("bpc-configuration")
                                .id(settingToSave.getId())
                                .source(settingToSave.toJsonAsBytes(), XContentType.JSON));
                    } else {
                        LOGGER.debug("{}: not modified and must not be saved!", setting.getId());
                    }
                } catch (SettingException e) {
                    throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                            "The setting with the ID '${settingId}' could not be saved.",
                            mapOf("settingId", setting.getId(), "error", e.getLocalizedMessage()), e);
                }
            }
            // An empty bulk request would be rejected by OpenSearch, so it is only sent when at
            // least one setting changed.
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = oss.bulk(bulkRequest, RequestOptions.DEFAULT);
                // Bulk items can fail one by one while the request itself succeeds; hasFailures
                // checks the items, and the combined failure message is put into the exception.
                if (bulkResponse.hasFailures()) {
                    throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                            "Failed to bulk save the module configuration settings: ${error}",
                            mapOf("error", bulkResponse.buildFailureMessage()));
                }
            }
        } catch (OpenSearchRelatedException ex) {
            throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                    "Failed to save the module configuration settings due to an OpenSearch error: ${error}",
                    mapOf("error", ex.getLocalizedMessage()), ex);
        } catch (Exception ex) {
            throw new SettingException(MODULE_SETTINGS_SAVE_FAILED,
                    "Failed to save the module configuration settings: ${error}",
                    mapOf("error", ex.getLocalizedMessage()), ex);
        } finally {
            // Logged in the finally block, so it runs after success and after every exception.
            LOGGER.debug("saveConfiguration time: {} ms", (System.currentTimeMillis() - saveSettingsTime));
        }
    }


    // Reads the settings with the given IDs, keyed by setting ID. Not meant for reading all settings.
    private Map<String, Setting> readModuleSettings(Set<String> settingIDs) throws SettingException, OpenSearchRelatedException {
        // Items that failed, documents that do not exist and documents without source are skipped
        // silently, so a missing ID simply has no entry in the map and callers treat it as new.
        LOGGER.debug("readModuleSettings settingIDs=...");
        Map<String, Setting> result = new HashMap<>();
        if (settingIDs == null || settingIDs.isEmpty()) { // No settingIDs -> nothing to search for.
            return result;
        }
        // Each ID becomes one get item against the configuration index; with IDs {"a", "b"} the
        // request holds two items and the response two item responses.
        MultiGetRequest multiGetReq = new MultiGetRequest();
        for (String settingID : settingIDs) {
            multiGetReq.add("bpc-configuration", settingID);
        }
        MultiGetResponse multiGetItemResponses = oss.mget(multiGetReq, RequestOptions.DEFAULT);
        for (MultiGetItemResponse itemResponse : multiGetItemResponses) {
            if (!itemResponse.isFailed()) {
                GetResponse response = itemResponse.getResponse();
                if (response != null && response.isExists()) {
                    byte[] settingBytes = response.getSourceAsBytes();
                    if (settingBytes != null) {
                        // The key is the document ID from OpenSearch, not the ID parsed from the
                        // source.
                        String settingId = response.getId();
                        Setting s = SettingFactory.parseJsonSetting(settingBytes);
                        result.put(settingId, preparedSettingAfterLoad(s));
                    }
                }
            }
        }
        return result;
    }

    //  Find the setting for a module based on the following parameters:
    //  moduleId (A unique identifier for the module): The ID that is used to identify the module.
    //  instanceId (A unique identifier for the instance).
    //  settingName (The name of the setting): should be the name/id of the actual setting.
    public static Setting readModuleSetting(OpenSearchService oss, String moduleId, String instanceId, String settingName) throws SettingException, OpenSearchRelatedException {
        LOGGER.debug("readModuleSetting oss=..., moduleId={}, instanceId={}, settingName={}", moduleId, instanceId, settingName);
        // The setting ID is derived from the three parts by SimpleSettingImpl.createId, so the
        // read is a direct get by document ID, not a search.
        String settingId = SimpleSettingImpl.createId(moduleId, instanceId, settingName);
        return readModuleSetting(oss, settingId);
    }

    /**
     * Returns the setting in its stored form: password values stay encrypted because this static
     * reader has no encryptor.
     */
    private static Setting readModuleSetting(OpenSearchService oss, String settingId) throws SettingException, OpenSearchRelatedException {
        LOGGER.debug("readModuleSetting oss=..., settingId={}", settingId);
        try {
            GetRequest getReq = new GetRequest()
                    .index("bpc-configuration")
                    .id(settingId);
            GetResponse response = oss.get(getReq, RequestOptions.DEFAULT);
            // Both a missing document and a document without source give null, as does a missing
            // index below, so callers cannot tell these cases apart.
            if (!response.isExists()) {
                return null;
            }
            byte[] settingBytes = response.getSourceAsBytes();
            if (settingBytes == null) {
                return null;
            }
            return SettingFactory.parseJsonSetting(settingBytes);
        } catch (OpenSearchIndexNotFoundException ex) {
            return null;
        }
    }

    /**
     * Same lookup as the static reader but decrypts password values; saveSetting depends on that
     * for its change check.
     */
    private Setting readModuleSetting(String settingId) throws SettingException, OpenSearchRelatedException {
        LOGGER.debug("readModuleSetting settingId={}", settingId);
        try {
            GetRequest getReq = new GetRequest()
                    .index("bpc-configuration")
                    .id(settingId);
            GetResponse response = oss.get(getReq, RequestOptions.DEFAULT);
            if (!response.isExists()) {
                return null;
            }
            byte[] settingBytes = response.getSourceAsBytes();
            if (settingBytes == null) {
                return null;
            }
            Setting s = SettingFactory.parseJsonSetting(settingBytes);
            return preparedSettingAfterLoad(s);
        } catch (OpenSearchIndexNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns all settings for a module and module instance like a tree node or a module instance with and without an
     * instanceType. The instanceType bundles instances for example. All matching settings will get loaded.
     *
     * @param moduleId   module ID which identifies the module
     * @param instanceId moduleID of the module instance
     * @return all settings for the module and instance ID (no instance type)
     * @throws SettingException Exception can get thrown on Exceptions like an error in OpenSearch query. See exception message for details.
     */
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId) throws SettingException {
        LOGGER.info("readModuleSettings moduleId={}, instanceId={}", moduleId, instanceId);
        return readModuleSettings(moduleId, instanceId, null);
    }

    /**
     * Returns all settings for a module and module instance like a tree node or a module instance and optional instance
     * type. The instanceType bundles instances for example. All matching settings will get loaded.
     *
     * @param moduleId     ModuleID which identifies the module
     * @param instanceId   ModuleID of the module instance
     * @param instanceType Instance type to match by this key-search
     * @return Map with all settings for the module and instance ID and instance type
     * @throws SettingException Exception can get thrown on Exceptions like an error in OpenSearch query. See exception message for details.
     */
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId, String instanceType) throws SettingException {
        // Results are keyed by setting name, not by ID, so two matching documents with the same
        // name leave only the one read last in the map.
        LOGGER.info("readModuleSettings moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);
        Map<String, Setting> settings = new HashMap<>();

        long startTime = System.currentTimeMillis();
        try {
            // TODO: setting.id "moduleId-instanceId-settingName"

            // Search for all settings that are equal moduleID, instanceID and optional instanceType

            QueryBuilder qb;
            // With no instance type only moduleId and instanceId have to match, so settings of
            // every instance type of that instance are returned.
            if (instanceType == null) {
                qb = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("moduleId", moduleId))
                        .must(QueryBuilders.termQuery("instanceId", instanceId));
            } else {
                qb = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("moduleId", moduleId))
                        .must(QueryBuilders.termQuery("instanceId", instanceId))
                        .must(QueryBuilders.termQuery("instanceType", instanceType));
            }
            LOGGER.info("readModuleSettings query: \n" + qb);
            // Pages of 250 hits are read through the scroll iterator; sorting by _doc fetches in
            // index order, which is the cheapest order for scrolling.
            SearchRequest searchReq = new SearchRequest()
                    .indices("bpc-configuration")
                    .source(new SearchSourceBuilder()
                            .size(250)
                            .query(qb)
                            .sort("_doc", SortOrder.ASC));
            LOGGER.info("readModuleSettings search request: {}", searchReq);
            // The iterator is closed by try-with-resources, also when parsing throws in the middle
            // of a page.
            try (SearchScrollIterator searchScrollIterator = new SearchScrollIterator(oss, searchReq)) {
                while (searchScrollIterator.hasNext()) {
                    SearchHits searchHits = searchScrollIterator.next();
                    for (SearchHit hit : searchHits) {
                        Setting s = SettingFactory.parseJsonSetting(hit.getSourceRef().toBytesRef().bytes);
                        // A hit whose document ID differs from the ID in its source, or whose
                        // source does not parse to a setting, is logged and skipped instead of
                        // failing the whole read.
                        if (s == null || !hit.getId().equals(s.getId())) {
                            LOGGER.warn("Skipping the invalid module setting: {}", s);
                            continue;
                        }
                        Setting psal = preparedSettingAfterLoad(s);
                        settings.put(psal.getName(), psal);
                    }
                }
            }
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOGGER.warn("Can't read the '{}' module settings. The OpenSearch index '{}' is missing. Should happen only on first start or when someone deleted that index!", moduleId, ex.getIndex());
            } else {
                LOGGER.error("Unhandled exception in ModuleManagerImpl.readModuleSettings(). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
                throw new SettingException(MODULE_SETTING_INVALID,
                        "Failed to read module settings for moduleId=${moduleId} and instanceId=${instanceId} due to an OpenSearch error: ${error}",
                        mapOf("moduleId", "" + moduleId, "instanceId", "" + instanceId, "error", "" + ex.getLocalizedMessage()),
                        ex);
            }
        } catch (Exception ex) {
            throw new SettingException(MODULE_SETTING_INVALID,
                    "Failed to read module settings. Invalid settings data for moduleId=${moduleId}, instanceId=${instanceId} and instanceType=${instanceType}",
                    mapOf("moduleId", "" + moduleId, "instanceId", "" + instanceId, "instanceType", "" + instanceType),
                    ex);
        } finally {
            LOGGER.info("readModuleSettings done in {} ms", (System.currentTimeMillis() - startTime));
        }
        return settings;
    }

    /**
     * Reads all settings from the bpc-configuration index by the specified index name.
     *
     * @param oss                       OpenSearchService which connected OpenSearch provides the requested data
     * @param bpcConfigurationIndexName index name of the index which contains the settings
     * @return Settings object which contains all found settings
     * @throws OpenSearchRelatedException an exception on an error with OpenSearch
     */
    public static Settings readAllSettingsFromBpcConfigurationIndex(OpenSearchService oss, String bpcConfigurationIndexName) throws OpenSearchRelatedException {
        // Reads every document of the named index in pages of 500 and parses each source map;
        // unlike the instance readers, password values are not decrypted and the document ID is
        // not checked against the setting.
        LOGGER.info("readAllSettingsFromBpcConfigurationIndex oss=..., bpcConfigurationIndexName={}", bpcConfigurationIndexName);
        SearchRequest searchReq = new SearchRequest()
                .indices(bpcConfigurationIndexName)
                .source(new SearchSourceBuilder().size(500).query(QueryBuilders.matchAllQuery()));

        Settings allSettings = new SettingsImpl();
        try (SearchScrollIterator searchScrollIterator = new SearchScrollIterator(oss, searchReq)) {
            while (searchScrollIterator.hasNext()) {
                SearchHits searchHits = searchScrollIterator.next();
                for (SearchHit hit : searchHits) {
                    Map<String, Object> sourceValues = hit.getSourceAsMap();
                    Setting setting = SettingFactory.parseMapSetting(sourceValues);
                    allSettings.add(setting);
                }
            }
        }
        return allSettings;
    }

    @NotNull
    public Set<String> readModuleInstanceIDs(String moduleId) throws OpenSearchRelatedException {
        LOGGER.debug("readModuleInstanceIDs moduleId={}", moduleId);
        return readModuleInstanceIDs(moduleId, null);
    }

    @NotNull
    public Set<String> readModuleInstanceIDs(String moduleId, String instanceType) throws OpenSearchRelatedException {
        LOGGER.debug("readModuleInstanceIDs moduleId={}, instanceType={}", moduleId, instanceType);
        try {
            Set<String> instanceIDs = new HashSet<>();
            RestHighLevelClient osClient = oss.getClient();
            QueryBuilder qb;

            // Settings stored with the instanceId "noinstance" are excluded, so they never show up
            // as an instance.
            if (instanceType == null) {
                qb = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("moduleId", moduleId))
                        .mustNot(QueryBuilders.termQuery("instanceId", "noinstance"));
            } else {
                qb = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("moduleId", moduleId))
                        .mustNot(QueryBuilders.termQuery("instanceId", "noinstance"))
                        .must(QueryBuilders.termQuery("instanceType", instanceType));
            }
            // The aggregation size of Integer.MAX_VALUE asks for all distinct instance IDs in one
            // response instead of the default bucket count.
            SearchRequest s = new SearchRequest()
                    .indices("bpc-configuration")
                    .source(new SearchSourceBuilder()
                            .size(0)
                            .query(qb)
                            .aggregation(AggregationBuilders.terms("instanceIds").field("instanceId").size(Integer.MAX_VALUE)));
            LOGGER.info("readModuleInstanceIDs search request: {}", s);
            SearchResponse sr = osClient.search(s, RequestOptions.DEFAULT);
            // Get the aggregation's bucket of all instanceIds
            Terms instances = sr.getAggregations().get("instanceIds");

            // For each entry
            LOGGER.info("agg instance keys: {}", instances.getBuckets().toString());
            // Each bucket key becomes one instance ID; the document count is only logged.
            for (Terms.Bucket entry : instances.getBuckets()) {
                String key = entry.getKeyAsString();        // Key
                long docCount = entry.getDocCount();        // Doc count
                instanceIDs.add(key);
                LOGGER.info("key [{}], doc_count [{}]", key, docCount);
            }
            return instanceIDs;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Finds the instance type of one instance by aggregating the distinct instanceType values of
     * its settings and requires that there is at most one.
     */
    public String readInstanceType(String moduleId, String instanceId) throws SettingException, OpenSearchRelatedException {
        LOGGER.info("readInstanceType moduleId={}, instanceId={}", moduleId, instanceId);
        try {
            RestHighLevelClient osClient = oss.getClient();
            SearchRequest s = new SearchRequest()
                    .indices("bpc-configuration")
                    .source(new SearchSourceBuilder()
                            .size(0)
                            .query(QueryBuilders.boolQuery().must(QueryBuilders.termQuery("moduleId", moduleId)).must(QueryBuilders.termQuery("instanceId", instanceId)))
                            .aggregation(AggregationBuilders.terms("instanceTypes").field("instanceType").size(Integer.MAX_VALUE)));
            LOGGER.info("readInstanceType search request: {}", s);
            SearchResponse sr = osClient.search(s, RequestOptions.DEFAULT);
            // Get the aggregation's bucket of all instance types
            Terms instanceTypesTerms = sr.getAggregations().get("instanceTypes");
            // For each entry
            LOGGER.info("agg instance types: {}", instanceTypesTerms.getBuckets().toString());
            List<String> instanceTypes = new ArrayList<>();
            for (Terms.Bucket entry : instanceTypesTerms.getBuckets()) {
                String key = entry.getKeyAsString();        // Key
                long docCount = entry.getDocCount();        // Doc count
                LOGGER.info("Key [{}], doc_count [{}", key, docCount);
                instanceTypes.add(key);
            }
            // More than one distinct value means inconsistent data and throws; e.g. buckets ["a",
            // "b"] throw, ["a"] returns "a", and no buckets, also when no setting has an
            // instanceType, return "none".
            if (instanceTypes.size() > 1) {
                // This SettingException is not caught by the two catches below and reaches the
                // caller as it is.
                throw new SettingException(MODULE_SETTING_INVALID,
                        "Invalid settings data for moduleId=${moduleId} and instanceId=${instanceId}. Only one instance type allowed, but found: ${instanceTypesFound}",
                        mapOf("moduleId", moduleId, "instanceId", instanceId, "instanceTypesFound", "" + instanceTypes));
            }
            if (instanceTypes.size() == 1) {
                return instanceTypes.get(0);
            } else {
                return "none";
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Deletes one setting document by its ID and returns the given setting; a null setting or a
     * setting without ID returns null without calling OpenSearch.
     */
    protected Setting deleteSetting(Setting setting) throws SettingException {
        LOGGER.info("delete setting: {}", setting);
        if (setting == null || setting.getId() == null) {
            return null;
        }
        try {
            RestHighLevelClient osClient = oss.getClient();
            DeleteRequest deleteRequest = new DeleteRequest().index("bpc-configuration").id(setting.getId());
            DeleteResponse response = osClient.delete(deleteRequest, RequestOptions.DEFAULT);
            // A document that does not exist is only logged; the setting is still returned, so
            // callers cannot tell a real delete from a missing document by the result.
            if (response.status() == RestStatus.NOT_FOUND) {
                LOGGER.warn("Could not find the setting to delete: {}", setting);
            }
            return setting;
        } catch (IOException | OpenSearchException ex) {
            throw new SettingException(MODULE_SETTINGS_DELETE_FAILED,
                    "Failed to delete the setting with the id '${settingId}' due to an OpenSearch error: ${error}",
                    mapOf("settingId", setting.getId(), "error", ex.getLocalizedMessage()), ex);
        } catch (Exception ex) {
            throw new SettingException(MODULE_SETTINGS_DELETE_FAILED,
                    "Failed to delete the setting with the id '${settingId}' due to: ${error}",
                    mapOf("settingId", setting.getId(), "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Deletes every setting document of the instance, of all instance types, in one
     * delete-by-query request.
     */
    public void deleteModuleInstance(String moduleId, String instanceId) throws OpenSearchRelatedException {
        LOGGER.info("deleteModuleInstance moduleId={}, instanceId={}", moduleId, instanceId);
        // To make sure, that all module instances and all its settings are really removed
        // we delete them using a query
        try {
            RestHighLevelClient osClient = oss.getClient();
            // Both terms must match, so other instances of the same module and settings of other
            // modules stay untouched.
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest("bpc-configuration").setQuery(QueryBuilders.boolQuery()
                    .must(QueryBuilders.termQuery("moduleId", moduleId))
                    .must(QueryBuilders.termQuery("instanceId", instanceId)));
            LOGGER.info("deleteModuleInstance delete by query request: {}", deleteByQueryRequest);
            BulkByScrollResponse dbqrsp = osClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            LOGGER.info("deleteModuleInstance Deleted {} related documents from bpc-configuration", dbqrsp.getDeleted());
        } catch (OpenSearchException ex) {
            // A missing index means there is nothing to delete, so only a warning is logged; all
            // other OpenSearch errors and I/O errors are wrapped into OpenSearchRelatedException.
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOGGER.warn("Ignoring deletion of not existing index.");
            } else {
                throw new OpenSearchRelatedException(ex);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
}
