/*
 * Gives all BPC code one access point to OpenSearch: every request goes through getClient, which
 * hands out the shared client under CLIENT_LOCK. The constructor reads hosts, Basic auth and
 * client key settings, builds the client, waits for the cluster, then prepares indices and
 * migrates; if any step throws, the finally block shuts the service down before the exception
 * leaves. Index states are kept one per alias under INDEX_STATES_LOCK and destroyed on shutdown.
 * BPC index names follow "alias_millis", which newIndexNameForAlias creates and
 * aliasFromBpcIndexName and getCreationTimestampOfIndexName parse, and locks are indices whose
 * creation succeeds only once. Document calls turn a 404 index_not_found_exception into
 * OpenSearchIndexNotFoundException.
 */
package de.solnotor.bpc.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.BpcIndexInfoImpl;
import de.solnotor.bpc.core.opensearch.BpcIndexStateImpl;
import de.solnotor.bpc.core.opensearch.ManagedIndicesHandlerImpl;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.flush.FlushRequest;
import org.opensearch.action.admin.indices.open.OpenIndexRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.ingest.DeletePipelineRequest;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.ingest.PutPipelineRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.master.AcknowledgedResponse;
import org.opensearch.client.GetAliasesResponse;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.core.CountRequest;
import org.opensearch.client.indices.CloseIndexRequest;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetIndexTemplatesRequest;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.IndexTemplateMetadata;
import org.opensearch.client.indices.PutIndexTemplateRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.client.tasks.GetTaskRequest;
import org.opensearch.client.tasks.GetTaskResponse;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.cluster.metadata.AliasMetadata;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.XContentOpenSearchExtension;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.index.reindex.ReindexRequest;
import org.opensearch.search.SearchHit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Holds one RestHighLevelClient for the configured hosts, rebuilds it when it has stopped, and
 * wraps index, alias, mapping, template and pipeline calls. Client and transport errors are
 * rethrown as OpenSearchRelatedException.
 * <p>
 * On construction it waits for OpenSearch, creates the managed indices of the core bundle and of
 * every started BPC bundle, and migrates the configuration, notification and auditlog indices to
 * the model versions of this core.
 */
public class OpenSearchServiceImpl implements OpenSearchService {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchServiceImpl.class);

    /**
     * Comma separated URLs, e.g. "https://os1:9200,https://os2:9200".
     */
    public static final String CORE_CONFIGURATION_OPENSEARCH_HOSTS = "de.solnotor.bpc.core.opensearch.hosts";
    /**
     * Basic auth is used only when the user name is non-empty; the password may then be null.
     */
    public static final String CORE_CONFIGURATION_OPENSEARCH_USERNAME = "de.solnotor.bpc.core.opensearch.username";
    public static final String CORE_CONFIGURATION_OPENSEARCH_PASSWORD = "de.solnotor.bpc.core.opensearch.password";
    /**
     * Alias of a client key in the Pax Web keystore, for TLS client authentication at OpenSearch.
     */
    public static final String CORE_CONFIGURATION_OPENSEARCH_PRIVATE_KEY_ALIAS = "de.solnotor.bpc.core.opensearch.privatekey.alias";
    /**
     * Without this value the key password stays null, which OpenSearchPrivateKeyData reads as the
     * keystore password.
     */
    public static final String CORE_CONFIGURATION_OPENSEARCH_PRIVATE_KEY_PASSWORD = "de.solnotor.bpc.core.opensearch.privatekey.password";

    /**
     * Only templates with this prefix are managed by refreshOpenSearchIndexTemplates; other
     * templates in OpenSearch are left alone.
     */
    private static final String TEMPLATES_NAME_PREFIX = "bpc:";
    /**
     * Appended to a lock name to form the lock index, e.g. "migration" gives
     * "migration_creation_lock".
     */
    private static final String LOCK_INDEX_SUFFIX = "_creation_lock";

    /**
     * May be null; the constructor then skips preparing the core bundle's indices.
     */
    private final BundleContext bundleContext;

    /**
     * Volatile so that getClient and other threads see status changes without holding a lock.
     */
    private volatile OpenSearchServiceStatus status;

    /**
     * Starting and Active are set by the constructor; ShuttingDown and ShutDown by
     * shutdownService. getClient rebuilds the client only while Active.
     */
    public enum OpenSearchServiceStatus {
        Starting,
        Active,
        ShuttingDown,
        ShutDown
    }

    /**
     * Parsed once in the constructor; the first entry is what getHost, getPort and getScheme
     * report.
     */
    private final List<OpenSearchHost> hosts;
    /**
     * Null when no user name is configured.
     */
    private final OpenSearchBasicAuthData basicAuthData;
    /**
     * Null when no key alias is configured.
     */
    private final OpenSearchPrivateKeyData privateKeyData;

    /**
     * Read and replaced under CLIENT_LOCK in getClient and shutdownService; null after shutdown,
     * so getClient then returns null.
     */
    private RestHighLevelClient client;
    /**
     * Holds the version string between lookups; dropped when the client is closed.
     */
    private final OpenSearchVersionCache versionCache = new OpenSearchVersionCache();
    /**
     * Lets existsAttachmentsPipeline skip the server round trip for aliases already seen with a
     * pipeline; prepareAttachmentsPipeline marks entries and deleteAttachmentsPipeline drops them.
     */
    private final AttachmentsPipelineExistenceCache attachmentsPipelineExistenceCache = new AttachmentsPipelineExistenceCache(60_000L);

    /**
     * A ConcurrentHashMap, so hasIndexState can read it without the lock.
     */
    private final Map<String, BpcIndexState> indexStates = new ConcurrentHashMap<>();
    /**
     * Stays null if the constructor fails before creating it, which shutdownService checks.
     */
    private ManagedIndicesHandlerImpl managedIndicesHandler;

    /**
     * Stored and returned as given, without copying.
     */
    private Map<String, Object> defaultIndexCreationSettings;
    private List defaultDynamicTemplates;

    /**
     * Static, so both locks are shared by every instance of this class.
     */
    private static final Object INDEX_STATES_LOCK = new Object();
    private static final Object CLIENT_LOCK = new Object();

    // ---------------------------------------------------------
    // instantiation
    // ---------------------------------------------------------

    public OpenSearchServiceImpl(BundleContext bundleContext, CoreBundleConfiguration conf)
            throws OpenSearchRelatedException, IndexMigrationException {
        LOGGER.info("OpenSearchServiceImpl bundleContext=..., conf=...");
        this.bundleContext = bundleContext;
        // Starting until the constructor ends; getClient does not rebuild a stopped client in this
        // phase.
        this.status = OpenSearchServiceStatus.Starting;

        // Without configuration, the service connects to http://localhost:9200 without credentials.
        this.hosts = OpenSearchHosts.create(conf.getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_HOSTS, "http://localhost:9200"));
        // An empty or missing user name disables Basic auth whatever the password.
        String userName = conf.getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_USERNAME, null);
        this.basicAuthData = StringUtil.isNullOrEmpty(userName) ? null
                : new OpenSearchBasicAuthData(userName, conf.getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_PASSWORD, null));
        String privateKeyAlias = conf.getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_PRIVATE_KEY_ALIAS, null);
        String privateKeyPassword = conf.getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_PRIVATE_KEY_PASSWORD, null);
        // The key password becomes a char array; a missing one stays null.
        this.privateKeyData = StringUtil.isNullOrEmpty(privateKeyAlias) ? null
                : new OpenSearchPrivateKeyData(privateKeyAlias, privateKeyPassword == null ? null : privateKeyPassword.toCharArray());
        // The password is not logged.
        LOGGER.info("OpenSearch hosts={}, username={}, privateKeyAlias={}", hosts, userName, privateKeyAlias);
        // Set only after the last migration, so any exception, runtime ones included, leads to
        // shutdown in the finally block.
        boolean started = false;

        try {
            // Must exist before waitForOpenSearch, which sends its requests through getClient.
            this.client = createClient(null);

            // 30 attempts; an unreachable cluster is only logged and startup goes on to the index
            // preparation.
            if (!waitForOpenSearch(30, null)) {
                LOGGER.error("OpenSearch is not reachable at {}.", hosts);
            }

            // The handler prepares the managed indices of all started BPC bundles and of those
            // starting later. The core bundle itself is still starting, so it is prepared here.
            this.managedIndicesHandler = new ManagedIndicesHandlerImpl(bundleContext, this);
            if (bundleContext != null) {
                managedIndicesHandler.prepareManagedIndices(bundleContext.getBundle());
            }

            // Migration order: configuration, then notification, then auditlog index.
            BpcIndicesMigrator migrator = new BpcIndicesMigrator(this);
            migrator.migrateBpcConfigurationIndex();
            migrator.migrateBpcNotificationIndex();
            migrator.migrateBpcAuditlogIndex();
            started = true;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new OpenSearchRelatedException(ex);
        } finally {
            // Active only on full success; otherwise shutdownService ends in ShutDown and the
            // exception propagates.
            if (started) {
                status = OpenSearchServiceStatus.Active;
            } else {
                shutdownService();
            }
        }
    }

    /**
     * Parses the configured hosts: URLs separated by commas. A URL without port uses 9200.
     */
    public static class OpenSearchHosts {

        public static List<OpenSearchHost> create(String hostsString) {
            List<OpenSearchHost> result = new ArrayList<>();
            for (String url : hostsString.split(",")) {
                if (!url.isBlank()) {
                    // URI.create throws IllegalArgumentException for malformed text, such as a
                    // space inside the URL.
                    URI uri = URI.create(url.trim());
                    if (uri.getScheme() == null || uri.getHost() == null) {
                        throw new IllegalArgumentException("Not the URL of an OpenSearch host: '" + url.trim() + "'");
                    }
                    result.add(new OpenSearchHostImpl(uri.getScheme(), uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 9200));
                }
            }
            return result;
        }
    }

    // ---------------------------------------------------------
    // shutdown
    // ---------------------------------------------------------

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // ShuttingDown comes first, so getClient stops replacing a stopped client while the client
        // is being closed.
        status = OpenSearchServiceStatus.ShuttingDown;
        try {
            // Each state is destroyed and the map cleared under the lock getIndexState uses, so no
            // new state appears in between.
            synchronized (INDEX_STATES_LOCK) {
                for (BpcIndexState indexState : indexStates.values()) {
                    indexState.destroy();
                }
                indexStates.clear();
            }
            // Null if the constructor failed before creating the handler.
            if (managedIndicesHandler != null) {
                managedIndicesHandler.destroy();
            }
            synchronized (CLIENT_LOCK) {
                if (client != null) {
                    try {
                        // Even when close throws, the field is cleared and the cached version
                        // dropped.
                        client.close();
                    } catch (IOException ex) {
                        LOGGER.warn("Failed to close the OpenSearch client", ex);
                    } finally {
                        client = null;
                        versionCache.invalidate();
                    }
                }
            }
        } finally {
            // ShutDown is set even when a destroy call throws; that exception still propagates.
            status = OpenSearchServiceStatus.ShutDown;
        }
    }

    // ---------------------------------------------------------
    // client management
    // ---------------------------------------------------------

    @Override
    public RestHighLevelClient createClient(CreateClientCustomizerCallback customizer) {
        LOGGER.info("createClient customizer={}", customizer);
        // Each configured host becomes an HttpHost, and the low-level client is given all of them.
        HttpHost[] httpHosts = hosts.stream()
                .map(host -> new HttpHost(host.getHostName(), host.getPort(), host.getSchemeName()))
                .toArray(HttpHost[]::new);
        // TLS setup is requested if any host uses https, compared ignoring case.
        boolean mustSetSslContext = hosts.stream().anyMatch(host -> "https".equalsIgnoreCase(host.getSchemeName()));

        RestClientBuilder restClientBuilder = RestClient.builder(httpHosts)
                .setHttpClientConfigCallback(new OpenSearchHttpClientConfigCallback(bundleContext, basicAuthData, mustSetSslContext, privateKeyData));
        // The customizer runs after the config callback is set, so it sees and can change the
        // prepared builder.
        if (customizer != null) {
            customizer.customize(restClientBuilder);
        }
        // The new client is not kept in the field; only the constructor and getClient store it.
        return new RestHighLevelClient(restClientBuilder);
    }

    @Override
    public RestHighLevelClient getClient() {
        synchronized (CLIENT_LOCK) {
            // A stopped client (its I/O reactor has shut down) is replaced, but not during a
            // shutdown of this service.
            if (status == OpenSearchServiceStatus.Active && client != null && !client.getLowLevelClient().isRunning()) {
                LOGGER.warn("The OpenSearch client has stopped and is created again.");
                client = createClient(null);
            }
            // Null after shutdown.
            return client;
        }
    }

    @Override
    public String getHost() {
        // Only the first configured host is reported; with no host configured get(0) throws
        // IndexOutOfBoundsException.
        return hosts.get(0).getHostName();
    }

    @Override
    public int getPort() {
        return hosts.get(0).getPort();
    }

    @Override
    public String getScheme() {
        return hosts.get(0).getSchemeName();
    }

    @Override
    public String getOpenSearchVersion() {
        // Locks on the cache so one thread asks the server while others wait for its result; on
        // failure the lookup is marked failed and whatever version the cache holds is returned.
        synchronized (versionCache) {
            if (versionCache.isLookupDue()) {
                try {
                    versionCache.setVersion(getClient().info(RequestOptions.DEFAULT).getVersion().getNumber());
                } catch (Exception ex) {
                    LOGGER.warn("Failed to get the version of OpenSearch.", ex);
                    versionCache.markLookupFailed();
                }
            }
            return versionCache.getVersion();
        }
    }

    @Override
    public void setDefaultIndexCreationSettings(Map<String, Object> settings) {
        this.defaultIndexCreationSettings = settings;
    }

    @Override
    public Map<String, Object> getDefaultIndexCreationSettings() {
        return defaultIndexCreationSettings;
    }

    @Override
    public void setDefaultDynamicTemplates(List dynamicTemplates) {
        this.defaultDynamicTemplates = dynamicTemplates;
    }

    @Override
    public List getDefaultDynamicTemplates() {
        return defaultDynamicTemplates;
    }

    // ---------------------------------------------------------
    // index states and managed indices
    // ---------------------------------------------------------

    @Override
    public ManagedIndicesHandler getManagedIndicesHandler() {
        return managedIndicesHandler;
    }

    @Override
    public boolean hasIndexState(String indexAlias) {
        // Reads the concurrent map without the lock, so a state being created at that moment may
        // not be seen yet.
        return indexStates.containsKey(indexAlias);
    }

    @Override
    public BpcIndexState getIndexState(String indexAlias) {
        // At most one state per alias, so only one event handler per alias is registered.
        synchronized (INDEX_STATES_LOCK) {
            return indexStates.computeIfAbsent(indexAlias, alias -> new BpcIndexStateImpl(this, alias));
        }
    }

    @Override
    public void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException {
        managedIndicesHandler.prepareManagedIndices(bundle);
    }

    @Override
    public void prepareManagedIndices(Map<String, Object> model) throws OpenSearchRelatedException {
        managedIndicesHandler.prepareManagedIndices(model);
    }

    // ---------------------------------------------------------
    // indices
    // ---------------------------------------------------------

    @Override
    public boolean existsIndex(String indexOrAliasName) throws OpenSearchRelatedException {
        LOGGER.debug("existsIndex indexOrAliasName={}", indexOrAliasName);
        try {
            // True for an alias as well as for a concrete index.
            return getClient().indices().existsAlias(new GetAliasesRequest(indexOrAliasName), RequestOptions.DEFAULT)
                    || getClient().indices().exists(new GetIndexRequest(indexOrAliasName), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean createIndex(String indexName) throws OpenSearchRelatedException {
        // Without settings OpenSearch uses its defaults; no alias or mapping is set.
        return createIndex(indexName, null);
    }

    @Override
    public boolean createIndex(String indexName, Map<String, Object> settings) throws OpenSearchRelatedException {
        LOGGER.info("createIndex indexName={}, settings={}", indexName, settings);
        CreateIndexRequest request = new CreateIndexRequest(indexName);
        if (settings != null) {
            request.settings(settings);
        }
        try {
            // A rejected request, such as for an existing name, throws and is wrapped; false only
            // means not acknowledged.
            if (getClient().indices().create(request, RequestOptions.DEFAULT).isAcknowledged()) {
                return true;
            }
            LOGGER.warn("Creation of index '{}' has not been acknowledged.", indexName);
            return false;
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public String createIndex(String aliasName, Map<String, Object> settings, Map<String, Object> mappings)
            throws OpenSearchRelatedException {
        // Unlike the four-argument form, this one requires an alias, and the index name is always
        // generated from it.
        if (StringUtil.isNullOrEmpty(aliasName)) {
            throw new NullPointerException("An aliasName must be given.");
        }
        return createIndex(aliasName, null, settings, mappings);
    }

    /**
     * The first argument is the alias (may be null), the second the index name; without an index
     * name one is generated from the alias.
     */
    @Override
    public String createIndex(String aliasName, String indexName, Map<String, Object> settings, Map<String, Object> mappings)
            throws OpenSearchRelatedException {
        LOGGER.info("createIndex aliasName={}, indexName={}, settings={}, mappings=...", aliasName, indexName, settings);
        // At least one of the names is needed; empty strings count as missing and also give
        // NullPointerException.
        if (StringUtil.isNullOrEmpty(aliasName) && StringUtil.isNullOrEmpty(indexName)) {
            throw new NullPointerException("An aliasName and/or indexName must be given.");
        }
        if (StringUtil.isNullOrEmpty(indexName)) {
            // The generated name ends in the current time in milliseconds, which
            // aliasFromBpcIndexName and getCreationTimestampOfIndexName later parse.
            indexName = newIndexNameForAlias(aliasName);
        }

        CreateIndexRequest request = new CreateIndexRequest(indexName);
        if (!StringUtil.isNullOrEmpty(aliasName)) {
            // Index and alias are created in the same request.
            request.alias(new Alias(aliasName));
        }
        if (settings != null) {
            request.settings(settings);
        }
        if (mappings != null) {
            request.mapping(mappings);
        }
        try {
            // The acknowledged flag is not checked; the given or generated name is returned
            // whenever no exception is thrown.
            getClient().indices().create(request, RequestOptions.DEFAULT);
            return indexName;
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean deleteIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("deleteIndex indexName={}", indexName);
        try {
            // Only a missing index gives false; an unacknowledged deletion still returns true and
            // is only logged.
            deleteIndexWithException(indexName);
            return true;
        } catch (OpenSearchIndexNotFoundException ex) {
            LOGGER.info("The OpenSearch index '{}' to delete does not exist.", indexName);
            return false;
        }
    }

    @Override
    public void deleteIndexWithException(String indexName) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            AcknowledgedResponse response = getClient().indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
            if (!response.isAcknowledged()) {
                LOGGER.warn("Deletion of index '{}' has not been acknowledged.", indexName);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            // A 404 index_not_found_exception is thrown as OpenSearchIndexNotFoundException inside
            // indexNotFoundOrRelated; any other server error is wrapped.
            throw indexNotFoundOrRelated(ex, indexName);
        }
    }

    @Override
    public boolean closeIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("closeIndex indexName={}", indexName);
        try {
            // Closing or opening an unknown index throws and is wrapped; false only means not
            // acknowledged.
            return acknowledged(getClient().indices().close(new CloseIndexRequest(indexName), RequestOptions.DEFAULT).isAcknowledged(),
                    "Closing the index '" + indexName + "'");
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean openIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("openIndex indexName={}", indexName);
        try {
            return acknowledged(getClient().indices().open(new OpenIndexRequest(indexName), RequestOptions.DEFAULT).isAcknowledged(),
                    "Opening the index '" + indexName + "'");
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Logs a warning with the given description and passes the flag through, so callers can return
     * it directly.
     */
    private static boolean acknowledged(boolean acknowledged, String what) {
        if (!acknowledged) {
            LOGGER.warn("{} has not been acknowledged.", what);
        }
        return acknowledged;
    }

    /**
     * Throws OpenSearchIndexNotFoundException for a 404 "index_not_found_exception", otherwise
     * returns the exception to throw.
     */
    private static OpenSearchRelatedException indexNotFoundOrRelated(OpenSearchException ex, String... indices)
            throws OpenSearchIndexNotFoundException {
        // Both the 404 status and the error type in the message must match; String.valueOf keeps a
        // null message from throwing. Several names are joined with commas, e.g. "a,b".
        if (ex.status() == RestStatus.NOT_FOUND && String.valueOf(ex.getMessage()).contains("index_not_found_exception")) {
            throw new OpenSearchIndexNotFoundException(indices == null ? null : String.join(",", indices));
        }
        return new OpenSearchRelatedException(ex);
    }

    // ---------------------------------------------------------
    // mappings and settings
    // ---------------------------------------------------------

    @Override
    public Map<String, Object> getMapping(String indexName) {
        // Any failure, a missing index included, is logged and gives null, which
        // getFieldsTypeMapping and getMetaDataValues treat as no mapping.
        try {
            return getMappingMetaData(indexName).sourceAsMap();
        } catch (Exception ex) {
            LOGGER.error("Failed to get the mapping of the index '{}'.", indexName, ex);
            return null;
        }
    }

    @Override
    public MappingMetadata getMappingMetaData(String aliasOrIndexName)
            throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        try {
            Map<String, MappingMetadata> mappings = getClient().indices()
                    .getMapping(new GetMappingsRequest().indices(aliasOrIndexName), RequestOptions.DEFAULT).mappings();
            if (mappings == null || mappings.isEmpty()) {
                throw new OpenSearchIndexMappingNotFoundException(aliasOrIndexName);
            }
            // For an alias over several indices only the first mapping, in the map's iteration
            // order, is returned.
            return mappings.values().iterator().next();
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw indexNotFoundOrRelated(ex, aliasOrIndexName);
        }
    }

    /**
     * @return the settings below "index" as a structured map, e.g. {"number_of_shards": "1", ...}
     */
    @Override
    public Map<String, Object> getSettings(String indexName) {
        try {
            GetSettingsResponse response = getClient().indices().getSettings(new GetSettingsRequest().indices(indexName), RequestOptions.DEFAULT);
            Map<String, Settings> indexToSettings = response.getIndexToSettings();
            // Prefers the entry of the given name; for an alias the keys are the concrete index
            // names, so the first entry is taken.
            Settings settings = indexToSettings.containsKey(indexName) ? indexToSettings.get(indexName)
                    : indexToSettings.values().stream().findFirst().orElse(null);
            if (settings == null) {
                return null;
            }
            // The flat settings are written as JSON and parsed back into a nested map whose
            // "index" branch holds keys such as "uuid" and "creation_date", which acquireLock
            // reads.
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            settings.toXContent(builder, ToXContent.EMPTY_PARAMS);
            builder.endObject();
            return (Map<String, Object>) XContentHelper.convertToMap(BytesReference.bytes(builder), false, XContentType.JSON).v2().get("index");
        } catch (Exception ex) {
            // Every failure yields null; acquireLock then treats the creation time and uuid as
            // unknown.
            LOGGER.error("Failed to get the settings of the index '{}'.", indexName, ex);
            return null;
        }
    }

    @Override
    public Map<String, String> getFieldsTypeMapping(String indexName) {
        Map<String, String> result = new HashMap<>();
        Map<String, Object> mapping = getMapping(indexName);
        if (mapping != null) {
            // Only top-level properties are read, so fields nested inside objects are not listed;
            // a property without "type" is skipped.
            Map<String, Map<String, Object>> properties = (Map<String, Map<String, Object>>) mapping.get("properties");
            if (properties != null) {
                for (Map.Entry<String, Map<String, Object>> property : properties.entrySet()) {
                    Object fieldType = property.getValue().get("type");
                    if (fieldType != null) {
                        result.put(property.getKey(), fieldType.toString());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Set<String> getFieldNamesOfType(String indexName, String type) {
        Set<String> result = new HashSet<>();
        for (Map.Entry<String, String> field : getFieldsTypeMapping(indexName).entrySet()) {
            // Compared ignoring case, e.g. "binary" matches "BINARY".
            if (field.getValue().equalsIgnoreCase(type)) {
                result.add(field.getKey());
            }
        }
        return result;
    }

    @Override
    public boolean copyIndexMapping(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException {
        LOGGER.debug("copyIndexMapping sourceIndexName={}, targetIndexName={}", sourceIndexName, targetIndexName);
        // A missing source index throws OpenSearchIndexNotFoundException before the target is
        // touched.
        return updateIndexMapping(targetIndexName, getMappingMetaData(sourceIndexName).sourceAsMap());
    }

    @Override
    public boolean hasDynamicTemplatesMapping(String indexName) {
        return hasDynamicTemplatesMapping(getMapping(indexName));
    }

    @Override
    public boolean hasDynamicTemplatesMapping(Map<String, Object> mapping) {
        // Only the top level of the mapping is checked; null counts as no dynamic templates.
        return mapping != null && mapping.containsKey("dynamic_templates");
    }

    @Override
    public boolean updateIndexSettings(String indexName, Settings.Builder settingsBuilder) throws OpenSearchRelatedException {
        LOGGER.info("updateIndexSettings indexName={}, settingsBuilder={}", indexName, settingsBuilder);
        try {
            // Only the keys in the builder are sent; the index's other settings stay.
            return acknowledged(getClient().indices().putSettings(new UpdateSettingsRequest(indexName).settings(settingsBuilder), RequestOptions.DEFAULT).isAcknowledged(),
                    "Updating the settings of the index '" + indexName + "'");
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws OpenSearchRelatedException {
        LOGGER.info("updateIndexMapping indexName={}, mapping=...", indexName);
        try {
            return acknowledged(getClient().indices().putMapping(new PutMappingRequest(indexName).source(mapping), RequestOptions.DEFAULT).isAcknowledged(),
                    "Updating the mappings of the index '" + indexName + "'");
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    // ---------------------------------------------------------
    // meta data in the mapping's "_meta"
    // ---------------------------------------------------------

    @Override
    public Map<String, Object> getMetaDataValues(String indexName) {
        Map<String, Object> mapping = getMapping(indexName);
        // Null when the mapping cannot be read or has no "_meta".
        return mapping == null ? null : (Map<String, Object>) mapping.get("_meta");
    }

    @Override
    public boolean setMetaDataValues(String indexName, Map<String, Object> values) throws OpenSearchRelatedException {
        LOGGER.info("setMetaDataValues indexName={}, values={}", indexName, values);
        Map<String, Object> mapping = new HashMap<>();
        // OpenSearch replaces the whole "_meta" object on a mapping update, so keys missing from
        // the map are dropped; setMetaDataValue merges first for that reason.
        mapping.put("_meta", values);
        return updateIndexMapping(indexName, mapping);
    }

    @Override
    public Object getMetaDataValue(String indexName, String key) {
        Map<String, Object> values = getMetaDataValues(indexName);
        return values == null ? null : values.get(key);
    }

    /**
     * Keeps the other keys of "_meta".
     */
    @Override
    public boolean setMetaDataValue(String indexName, String key, Object value) throws OpenSearchRelatedException {
        Map<String, Object> values = getMetaDataValues(indexName);
        // Copied, so the map from the mapping is not changed and a missing "_meta" starts empty.
        values = values == null ? new HashMap<>() : new HashMap<>(values);
        values.put(key, value);
        return setMetaDataValues(indexName, values);
    }

    @Override
    public boolean removeMetaDataValue(String indexName, String key) throws OpenSearchRelatedException {
        Map<String, Object> values = getMetaDataValues(indexName);
        if (values == null) {
            // With no "_meta", or no readable mapping, there is nothing to remove, so true without
            // a request.
            return true;
        }
        values = new HashMap<>(values);
        values.remove(key);
        return setMetaDataValues(indexName, values);
    }

    /**
     * @return "_meta.model_version" of the index, or 1 when it has none
     */
    @Override
    public int getModelVersion(String indexName) {
        Object modelVersion = getMetaDataValue(indexName, "model_version");
        // Only an Integer counts; a value stored as another type also yields 1.
        if (modelVersion instanceof Integer) {
            return (Integer) modelVersion;
        }
        LOGGER.info("Did not find the model version in [{}]. Using 1 as the version", indexName);
        return 1;
    }

    @Override
    public boolean setModelVersion(String indexName, int modelVersion) throws OpenSearchRelatedException {
        LOGGER.info("setModelVersion indexName={}, modelVersion={}", indexName, modelVersion);
        // Goes through setMetaDataValue, so the other "_meta" keys are kept.
        return setMetaDataValue(indexName, "model_version", modelVersion);
    }

    // ---------------------------------------------------------
    // aliases and index names
    // ---------------------------------------------------------

    /**
     * For example "bpc-notification" gives "bpc-notification_1718000000000".
     */
    @Override
    public String newIndexNameForAlias(String aliasName) {
        return aliasName + "_" + System.currentTimeMillis();
    }

    @Override
    public String aliasFromBpcIndexName(String indexName) {
        if (indexName == null || indexName.isEmpty()) {
            return null;
        }
        // The greedy group runs up to the last "_digits": "bpc-notification_1718000000000" gives
        // "bpc-notification", "a_1_2" gives "a_1", and a name without such a suffix gives null.
        Matcher matcher = Pattern.compile("^(.+)_\\d+$").matcher(indexName);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Override
    public long getCreationTimestampOfIndexName(String indexName, String aliasName) {
        // -1 when the name does not start with the alias plus "_".
        if (aliasName == null || indexName == null || !indexName.startsWith(aliasName + "_")) {
            return -1;
        }
        // Example: alias "x" and name "x_42" give 42; "x_abc" cannot be parsed and also gives -1.
        String creationTimestamp = indexName.substring(aliasName.length() + 1);
        try {
            return Long.parseLong(creationTimestamp);
        } catch (NumberFormatException ex) {
            LOGGER.error("Could not convert '{}' to a long value.", creationTimestamp, ex);
            return -1;
        }
    }

    @Override
    public boolean addAliasToIndex(String aliasName, String indexName) throws OpenSearchRelatedException {
        LOGGER.info("addAliasToIndex aliasName={}, indexName={}", aliasName, indexName);
        return updateAliases(new IndicesAliasesRequest().addAliasAction(
                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(indexName).alias(aliasName)));
    }

    /**
     * Moves every alias of the source index to the target index in one request. The callers pass
     * the source index first and the target index second.
     */
    @Override
    public boolean moveAlias(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException {
        LOGGER.info("moveAlias sourceIndexName={}, targetIndexName={}", sourceIndexName, targetIndexName);
        Set<String> sourceIndexAliases = getAliasesForIndexName(sourceIndexName);
        // An index without aliases needs no change and counts as success.
        if (sourceIndexAliases.isEmpty()) {
            return true;
        }
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        // Add and remove of every alias go into one request, which OpenSearch applies as a whole,
        // so the alias is never on neither or both indices.
        for (String alias : sourceIndexAliases) {
            request.addAliasAction(new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(targetIndexName).alias(alias));
            request.addAliasAction(new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(sourceIndexName).alias(alias));
        }
        return updateAliases(request);
    }

    @Override
    public boolean removeAlias(String aliasName, String indexName) throws OpenSearchRelatedException {
        LOGGER.info("removeAlias aliasName={}, indexName={}", aliasName, indexName);
        return updateAliases(new IndicesAliasesRequest().addAliasAction(
                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(indexName).alias(aliasName)));
    }

    private boolean updateAliases(IndicesAliasesRequest request) throws OpenSearchRelatedException {
        try {
            // A missing acknowledgement is logged with the list of actions.
            return acknowledged(getClient().indices().updateAliases(request, RequestOptions.DEFAULT).isAcknowledged(),
                    "Alias modification " + request.getAliasActions());
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Shared by the alias queries so they all wrap errors the same way.
     */
    private Map<String, Set<AliasMetadata>> getAliases(GetAliasesRequest request) throws OpenSearchRelatedException {
        try {
            return getClient().indices().getAlias(request, RequestOptions.DEFAULT).getAliases();
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    @NotNull
    public Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException {
        Set<String> result = new HashSet<>();
        // Without indices the request covers all indices; an alias on several indices is collected
        // once.
        for (Set<AliasMetadata> aliases : getAliases(new GetAliasesRequest()).values()) {
            aliases.forEach(alias -> result.add(alias.alias()));
        }
        return result;
    }

    @Override
    @NotNull
    public Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException {
        Set<String> result = new HashSet<>();
        for (Set<AliasMetadata> aliases : getAliases(new GetAliasesRequest().indices(indexName)).values()) {
            aliases.forEach(alias -> result.add(alias.alias()));
        }
        return result;
    }

    @Override
    @NotNull
    public Set<String> getIndexNamesWithAlias(String aliasName) throws OpenSearchRelatedException {
        // The keys are the concrete index names that carry the alias.
        return new HashSet<>(getAliases(new GetAliasesRequest().aliases(aliasName)).keySet());
    }

    @Override
    @NotNull
    public String getBpcIndexNameForAlias(String indexAlias) throws OpenSearchRelatedException {
        Set<String> indexNames = getIndexNamesWithAlias(indexAlias);
        // Exactly one index must carry the alias; none or several throw with the alias filled into
        // the message template.
        if (indexNames.size() == 1) {
            return indexNames.iterator().next();
        } else if (indexNames.isEmpty()) {
            throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_FAILED,
                    "The OpenSearch alias '${indexAlias}' is probably an index and not just an alias for an index. Please fix this.",
                    MapUtil.mapOf("indexAlias", indexAlias));
        } else {
            throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_FAILED,
                    "The OpenSearch alias '${indexAlias}' has multiple indices assigned. Please fix this.",
                    MapUtil.mapOf("indexAlias", indexAlias));
        }
    }

    /**
     * A null prefix gives every index name.
     */
    @Override
    @NotNull
    public List<String> getAllIndexNamesWithPrefix(String indexNamePrefix) throws OpenSearchRelatedException {
        try {
            List<String> result = new ArrayList<>();
            // Lists every index with "*" and filters by prefix on the client side.
            for (String indexName : getClient().indices().get(new GetIndexRequest("*"), RequestOptions.DEFAULT).getIndices()) {
                if (indexNamePrefix == null || indexName.startsWith(indexNamePrefix)) {
                    result.add(indexName);
                }
            }
            return result;
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * The names "alias_digits" of the given alias, whether the alias is assigned to them or not.
     */
    @Override
    @NotNull
    public List<String> getAllBpcIndexNamesWithAlias(String bpcAlias) throws OpenSearchRelatedException {
        List<String> result = new ArrayList<>();
        // The prefix alone would also match names such as "bpc-notificationX_1"; the alias check
        // keeps only names whose part before the last "_digits" equals the alias.
        for (String indexName : getAllIndexNamesWithPrefix(bpcAlias)) {
            if (bpcAlias.equals(aliasFromBpcIndexName(indexName))) {
                result.add(indexName);
            }
        }
        return result;
    }

    // ---------------------------------------------------------
    // refresh, flush, reindex, tasks
    // ---------------------------------------------------------

    @Override
    public void refreshIndices(String... indexNames) throws OpenSearchRelatedException {
        try {
            // With no names the refresh covers all indices.
            getClient().indices().refresh(new RefreshRequest(indexNames), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void flushIndices(String... indexNames) throws OpenSearchRelatedException {
        try {
            // waitIfOngoing(true) waits for a flush that is already running instead of skipping
            // it.
            getClient().indices().flush(new FlushRequest(indexNames).waitIfOngoing(true), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Runs as a task on the server and polls its status every 3000 ms. The copied documents are
     * searchable once this returns.
     */
    @Override
    public void reindex(String sourceIndexName, String targetIndexName, QueryBuilder filterQuery) throws OpenSearchRelatedException {
        LOGGER.info("reindex sourceIndexName={}, targetIndexName={}, filterQuery={}", sourceIndexName, targetIndexName, filterQuery);
        try {
            // setRefresh(true) refreshes the target when the task ends, which is why the copies
            // are searchable on return.
            ReindexRequest request = new ReindexRequest().setSourceIndices(sourceIndexName).setDestIndex(targetIndexName).setRefresh(true);
            if (filterQuery != null) {
                request.setSourceQuery(filterQuery);
            }
            // Submitted as a task, so the HTTP call returns at once with a task id to poll.
            String task = getClient().submitReindexTask(request, RequestOptions.DEFAULT).getTask();
            waitForTaskCompletionByPollingStatus(new TaskId(task), 3000);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void waitForTaskCompletionByPollingStatus(TaskId taskId, long pollTimeInMillis) throws OpenSearchRelatedException {
        LOGGER.info("waitForTaskCompletionByPollingStatus taskId={}, pollTimeInMillis={}", taskId, pollTimeInMillis);
        try {
            Optional<GetTaskResponse> response;
            do {
                // Sleeps before each poll, so even a finished task costs at least one interval,
                // e.g. 3000 ms for reindex.
                Thread.sleep(pollTimeInMillis);
                // An absent response ends the loop as if the task were done.
                response = getClient().tasks().get(new GetTaskRequest(taskId.getNodeId(), taskId.getId()), RequestOptions.DEFAULT);
            } while (response.isPresent() && !response.get().isCompleted());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new OpenSearchRelatedException(ex);
        } catch (IOException | RuntimeException ex) {
            // Runtime failures such as OpenSearchException are wrapped as well.
            throw new OpenSearchRelatedException(ex);
        }
    }

    // ---------------------------------------------------------
    // templates
    // ---------------------------------------------------------

    @Override
    @NotNull
    public Set<String> getTemplateNames() throws OpenSearchRelatedException {
        try {
            Set<String> result = new HashSet<>();
            for (IndexTemplateMetadata template : getClient().indices().getIndexTemplate(new GetIndexTemplatesRequest("*"), RequestOptions.DEFAULT).getIndexTemplates()) {
                result.add(template.name());
            }
            return result;
        } catch (OpenSearchStatusException ex) {
            // OpenSearch answers 404 when there is no template at all.
            if (ex.status() == RestStatus.NOT_FOUND) return new HashSet<>();
            throw new OpenSearchRelatedException(ex);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    @NotNull
    public Set<String> getTemplateNamesWithPrefix(String prefix) throws OpenSearchRelatedException {
        Set<String> result = new HashSet<>();
        for (String templateName : getTemplateNames()) {
            // A null prefix throws NullPointerException.
            if (templateName.startsWith(prefix)) {
                result.add(templateName);
            }
        }
        return result;
    }

    @Override
    public boolean deleteTemplate(String templateName) throws OpenSearchRelatedException {
        LOGGER.info("deleteTemplate templateName={}", templateName);
        try {
            return acknowledged(getClient().indices().deleteTemplate(new DeleteIndexTemplateRequest(templateName), RequestOptions.DEFAULT).isAcknowledged(),
                    "Deletion of the index template '" + templateName + "'");
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean createTemplate(String templateName, Map<String, Object> template) throws OpenSearchRelatedException {
        LOGGER.info("createTemplate templateName={}, template=...", templateName);
        try {
            return acknowledged(getClient().indices().putTemplate(new PutIndexTemplateRequest(templateName).source(template), RequestOptions.DEFAULT).isAcknowledged(),
                    "Creation of the template '" + templateName + "'");
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * The setting's value maps template names to templates. Only names starting with "bpc:" are
     * handled: such templates in OpenSearch that the setting no longer names are deleted, the
     * others are created or updated.
     */
    @Override
    public void refreshOpenSearchIndexTemplates(Setting setting) throws OpenSearchRelatedException {
        LOGGER.info("refreshOpenSearchIndexTemplates setting={}", setting);
        // Unchecked cast of the setting's value; keys without the "bpc:" prefix are ignored
        // entirely.
        Map<String, Map<String, Object>> newTemplates = (Map<String, Map<String, Object>>) setting.getValue();
        Set<String> newTemplateNames = new HashSet<>();
        for (String templateName : newTemplates.keySet()) {
            if (templateName.startsWith(TEMPLATES_NAME_PREFIX)) {
                newTemplateNames.add(templateName);
            }
        }
        for (String oldTemplateName : getTemplateNamesWithPrefix(TEMPLATES_NAME_PREFIX)) {
            if (!newTemplateNames.contains(oldTemplateName)) {
                // Deletions come first; then every named template is put again, whether it changed
                // or not.
                deleteTemplate(oldTemplateName);
            }
        }
        for (String templateName : newTemplateNames) {
            createTemplate(templateName, newTemplates.get(templateName));
        }
    }

    // ---------------------------------------------------------
    // locks
    // ---------------------------------------------------------

    /**
     * The lock is the index "lockName_creation_lock", whose creation succeeds only once. Its
     * "_meta" names the owner; a stale lock (see IndexLockOwner) is removed and acquired again
     * only by the process that creates the takeover lock named from the stale index's uuid, and
     * only while the lock is still that index, so a lock just created by another process is kept.
     */
    @Override
    public boolean acquireLock(String lockName) throws OpenSearchRelatedException {
        LOGGER.info("acquireLock lockName={}", lockName);
        String lockIndexName = lockName + LOCK_INDEX_SUFFIX;
        IndexLockOwner owner = IndexLockOwner.current();
        // Fast path: the lock index did not exist, so this process now holds the lock.
        if (createLockIndex(lockIndexName, owner)) {
            return true;
        }
        // Creation time and uuid come from the index settings; if they cannot be read, the
        // creation time counts as 0.
        Map<String, Object> lockSettings = getSettings(lockIndexName);
        long lockCreationMillis = lockSettings == null ? 0L : MapUtil.getValueAsLong(lockSettings, "creation_date", 0L);
        IndexLockOwner lockOwner = IndexLockOwner.fromMetaData(getMetaDataValues(lockIndexName));
        // IndexLockOwner decides with the creation time, the current time and a liveness check on
        // a process id; a pid with no process counts as not alive.
        if (owner.considersStale(lockOwner, lockCreationMillis, System.currentTimeMillis(),
                pid -> ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false))) {
            Object staleUuid = lockSettings == null ? null : lockSettings.get("uuid");
            // Without the uuid no takeover lock can be named, so the lock is left as it is.
            if (staleUuid == null) {
                return false;
            }
            // Example: lock "m" with uuid "AbC" gives "m_takeover_abc_creation_lock"; lowercased
            // because index names must be lower case.
            String takeoverLockIndexName = lockName + "_takeover_" + staleUuid.toString().toLowerCase(Locale.ROOT) + LOCK_INDEX_SUFFIX;
            // Only one process can create this takeover index, so at most one removes the stale
            // lock at a time.
            if (!createLockIndex(takeoverLockIndexName, owner)) {
                return false;
            }
            try {
                Map<String, Object> currentSettings = getSettings(lockIndexName);
                // If the lock index is gone or now has another uuid, it was replaced meanwhile and
                // the takeover is given up.
                if (currentSettings == null || !staleUuid.equals(currentSettings.get("uuid"))) {
                    return false;
                }
                LOGGER.warn("Removing the stale lock '{}' of {}", lockIndexName, lockOwner);
                deleteIndex(lockIndexName);
                // Another process may create the lock between the delete and this create; then
                // this returns false.
                return createLockIndex(lockIndexName, owner);
            } finally {
                // The takeover index is deleted on every path once it was created.
                deleteIndex(takeoverLockIndexName);
            }
        }
        return false;
    }

    private boolean createLockIndex(String lockIndexName, IndexLockOwner owner) throws OpenSearchRelatedException {
        try {
            // The owner goes into the mapping's "_meta", where IndexLockOwner.fromMetaData reads
            // it back.
            CreateIndexRequest request = new CreateIndexRequest(lockIndexName).mapping(Map.of("_meta", owner.toMetaData()));
            return getClient().indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
        } catch (OpenSearchException ex) {
            // An existing index is the normal lock-taken case and gives false; other server errors
            // are wrapped.
            if (String.valueOf(ex.getMessage()).contains("resource_already_exists_exception")) {
                return false;
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void releaseLock(String lockName) throws OpenSearchRelatedException {
        LOGGER.info("releaseLock lockName={}", lockName);
        // Deletes the lock index whoever holds it; a missing lock index is only logged.
        deleteIndex(lockName + LOCK_INDEX_SUFFIX);
    }

    // ---------------------------------------------------------
    // scrolls
    // ---------------------------------------------------------

    @Override
    public boolean releaseScrollId(SearchResponse searchResponse) {
        // A null response gives false.
        return searchResponse != null && releaseScrollId(searchResponse.getScrollId());
    }

    @Override
    public boolean releaseScrollId(String scrollId) {
        if (scrollId == null) {
            return false;
        }
        try {
            ClearScrollRequest request = new ClearScrollRequest();
            request.addScrollId(scrollId);
            // Any failure is logged without its cause and gives false, so cleanup code can call
            // this without handling exceptions.
            return getClient().clearScroll(request, RequestOptions.DEFAULT).isSucceeded();
        } catch (Exception ex) {
            LOGGER.warn("Failed to release the scroll id: {}", scrollId);
            return false;
        }
    }

    // ---------------------------------------------------------
    // index catalog, cluster and nodes
    // ---------------------------------------------------------

    @Override
    public Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException {
        // One alias request for all indices instead of one per index.
        Map<String, Set<AliasMetadata>> aliasesOfAllIndices = getAliases(new GetAliasesRequest().indices("*"));
        Map<String, IndexInfo> indexInfos = new HashMap<>();
        for (Map<String, Object> indexMetaData : getIndexCatalog()) {
            String index = MapUtil.getValueAsString(indexMetaData, "index", null);
            Set<String> aliases = new HashSet<>();
            // An index without aliases gets an empty set.
            aliasesOfAllIndices.getOrDefault(index, Set.of()).forEach(alias -> aliases.add(alias.alias()));

            IndexInfo indexInfo = new IndexInfo(index);
            indexInfo.setHealth(MapUtil.getValueAsString(indexMetaData, "health", ""));
            indexInfo.setState(MapUtil.getValueAsString(indexMetaData, "status", ""));
            // Missing shard and replica counts become -1, missing sizes 0.
            indexInfo.setNumberOfShards(MapUtil.getValueAsInt(indexMetaData, "pri", -1));
            indexInfo.setNumberOfReplicas(MapUtil.getValueAsInt(indexMetaData, "rep", -1));
            // The Lucene counts come from _cat/indices; docsCount is counted by a query and may
            // differ. -1 means unknown.
            indexInfo.setDocsCount(getDocsCount(index));
            indexInfo.setDocsCountLucene(MapUtil.getValueAsLong(indexMetaData, "docs.count", -1L));
            indexInfo.setDocsDeletedLucene(MapUtil.getValueAsLong(indexMetaData, "docs.deleted", -1L));
            // Plain byte counts, because getJson asks _cat for bytes=b.
            indexInfo.setStoreSizeInBytes(MapUtil.getValueAsLong(indexMetaData, "store.size", 0L));
            indexInfo.setPrimaryStoreSizeInBytes(MapUtil.getValueAsLong(indexMetaData, "pri.store.size", 0L));
            indexInfo.setAliases(aliases);
            // Conforming means exactly one alias, which is the index name without its "_digits".
            indexInfo.setBpcConform(aliases.size() == 1 && aliases.iterator().next().equals(aliasFromBpcIndexName(index)));
            // The hidden flag is derived from the aliases by the managed indices handler.
            indexInfo.setHidden(managedIndicesHandler.isIndexWithHiddenFlag(aliases));
            indexInfos.put(index, indexInfo);
        }
        return indexInfos;
    }

    /**
     * Returns -1 when the count fails.
     */
    private long getDocsCount(String indexName) {
        try {
            // One count request per index, so getIndexInfos makes one such call for each index in
            // the catalog.
            return getClient().count(new CountRequest(indexName), RequestOptions.DEFAULT).getCount();
        } catch (Exception ex) {
            return -1L;
        }
    }

    /**
     * Compares against the "status" column of _cat/indices.
     */
    @Override
    public boolean isOpen(String indexName) throws OpenSearchRelatedException {
        // An index missing from the catalog makes the request fail, wrapped as
        // OpenSearchRelatedException.
        return "open".equals(getIndexCatalogEntry(indexName).get("status"));
    }

    @Override
    public boolean isClosed(String indexName) throws OpenSearchRelatedException {
        return "close".equals(getIndexCatalogEntry(indexName).get("status"));
    }

    private Map<String, Object> getIndexCatalogEntry(String indexName) throws OpenSearchRelatedException {
        // The name is trimmed and appended to the path as it is; only the first row is used, so a
        // pattern that matches several indices reports on one of them.
        return ((List<Map<String, Object>>) getJson("/_cat/indices/" + indexName.trim(), true)).get(0);
    }

    @Override
    public List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException {
        return (List<Map<String, Object>>) getJson("/_cat/indices", true);
    }

    @Override
    public Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException {
        return (Map<String, Object>) getJson("/_nodes/stats/fs", false);
    }

    @Override
    public List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException {
        return (List<Map<String, Object>>) getJson("/_cat/plugins", true);
    }

    /**
     * A _cat endpoint is asked for JSON with sizes in bytes.
     */
    private Object getJson(String endpoint, boolean catEndpoint) throws OpenSearchRelatedException {
        try {
            Request request = new Request("GET", endpoint);
            if (catEndpoint) {
                request.addParameter("format", "json");
                request.addParameter("bytes", "b");
            }
            // A fresh ObjectMapper parses the body into plain maps and lists: an array for _cat
            // endpoints, an object for the others. Error statuses arrive as a ResponseException,
            // which is an IOException.
            return new ObjectMapper().readValue(getClient().getLowLevelClient().performRequest(request).getEntity().getContent(), Object.class);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Asks for the cluster health until OpenSearch answers, at most the given number of attempts
     * with 2 s in between.
     *
     * @param attempts the maximum number of attempts
     * @param indices  the indices that must be at least yellow, or null for the whole cluster
     * @return true if OpenSearch is available
     */
    @Override
    public boolean waitForOpenSearch(int attempts, String[] indices) throws InterruptedException {
        LOGGER.info("waitForOpenSearch attempts={}, indices={}", attempts, indices == null ? null : Arrays.toString(indices));
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                // Without indices, waiting for RED only requires the cluster to answer.
                ClusterHealthRequest request = (indices == null ? new ClusterHealthRequest().waitForStatus(ClusterHealthStatus.RED)
                        : new ClusterHealthRequest(indices).waitForStatus(ClusterHealthStatus.YELLOW))
                        .timeout(TimeValue.timeValueMillis(1000));
                // isTimedOut is true when the required status was not reached within 1000 ms; the
                // cluster answered, but the attempt still fails.
                if (!getClient().cluster().health(request, RequestOptions.DEFAULT).isTimedOut()) {
                    LOGGER.info("OpenSearch is available!");
                    return true;
                }
                LOGGER.warn("OpenSearch did not reach the required status in time (attempt {} of {}).", attempt, attempts);
            } catch (Exception ex) {
                // Only the exception text is logged, not the stack trace.
                LOGGER.warn("OpenSearch cannot be reached at {} (attempt {} of {}): {}", hosts, attempt, attempts, ex.toString());
            }
            // No sleep after the last attempt; 30 attempts sleep 29 times 2 s on top of the
            // request times.
            if (attempt < attempts) {
                Thread.sleep(2000);
            }
        }
        return false;
    }

    // ---------------------------------------------------------
    // attachments pipelines
    // ---------------------------------------------------------

    @Override
    public String getAttachmentsPipelineName(String indexAlias) {
        // Example: alias "docs" gives "bpc-attachments-docs".
        return "bpc-attachments-" + indexAlias;
    }

    /**
     * Creates or replaces the pipeline that extracts the content of each binary field of the
     * index into "bpc-attachment-field" (OpenSearch plugin ingest-attachment).
     */
    @Override
    public void prepareAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {
        LOGGER.info("prepareAttachmentsPipeline indexAlias={}", indexAlias);
        String pipelineName = getAttachmentsPipelineName(indexAlias);
        try {
            XContentBuilder pipeline = XContentFactory.jsonBuilder().startObject()
                    .field("description", "BPC attachment pipeline for index '" + indexAlias + "'.")
                    .startArray("processors");
            // One attachment processor per binary field of the alias's top-level mapping; with
            // none the pipeline has an empty processor list.
            for (String binaryField : getFieldNamesOfType(indexAlias, "binary")) {
                pipeline.startObject().startObject("attachment")
                        .field("field", binaryField)
                        .field("target_field", "bpc-attachment-" + binaryField)
                        .field("ignore_missing", true)
                        .endObject().endObject();
            }
            pipeline.endArray().endObject();
            // A put replaces an existing pipeline of the same name; the acknowledgement is not
            // checked.
            getClient().ingest().putPipeline(new PutPipelineRequest(pipelineName, BytesReference.bytes(pipeline), XContentType.JSON), RequestOptions.DEFAULT);
            // Marked only after the put did not throw.
            attachmentsPipelineExistenceCache.markExisting(indexAlias);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean existsAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {
        // A null alias gives false without a request.
        if (indexAlias == null) {
            return false;
        }
        // A cached hit skips the server; absence is never cached, so a missing pipeline is checked
        // again on every call.
        if (attachmentsPipelineExistenceCache.isKnownToExist(indexAlias)) {
            return true;
        }
        try {
            boolean exists = getClient().ingest().getPipeline(new GetPipelineRequest(getAttachmentsPipelineName(indexAlias)), RequestOptions.DEFAULT).isFound();
            if (exists) {
                attachmentsPipelineExistenceCache.markExisting(indexAlias);
            }
            return exists;
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * A pipeline that does not exist counts as deleted.
     */
    @Override
    public boolean deleteAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {
        LOGGER.info("deleteAttachmentsPipeline indexAlias={}", indexAlias);
        // The cache entry is dropped before the request, so a failed deletion leads to a fresh
        // check next time.
        attachmentsPipelineExistenceCache.invalidate(indexAlias);
        String pipelineName = getAttachmentsPipelineName(indexAlias);
        try {
            return acknowledged(getClient().ingest().deletePipeline(new DeletePipelineRequest(pipelineName), RequestOptions.DEFAULT).isAcknowledged(),
                    "Deleting the pipeline '" + pipelineName + "'");
        } catch (OpenSearchException ex) {
            // 404 means there is nothing to delete and counts as success.
            if (ex.status() == RestStatus.NOT_FOUND) {
                return true;
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    // ---------------------------------------------------------
    // date formats
    // ---------------------------------------------------------

    @Override
    public String formatForOpenSearch(Date dateValue) {
        // Goes through the Instant form, so the text is in UTC and includes the time.
        return dateValue == null ? null : formatForOpenSearch(dateValue.toInstant());
    }

    /**
     * Only the year-month-day text; java.sql.Date has no time part.
     */
    @Override
    public String formatForOpenSearch(java.sql.Date dateValue) {
        return dateValue == null ? null : dateValue.toString();
    }

    @Override
    public String formatForOpenSearch(Timestamp timestampValue) {
        // Also formatted in UTC through the Instant form.
        return timestampValue == null ? null : formatForOpenSearch(timestampValue.toInstant());
    }

    /**
     * Formatted in UTC, so the text does not depend on the JVM's time zone.
     */
    @Override
    public String formatForOpenSearch(Instant instantValue) {
        return instantValue == null ? null : XContentOpenSearchExtension.DEFAULT_FORMATTER.format(ZonedDateTime.ofInstant(instantValue, ZoneOffset.UTC));
    }

    @Override
    public boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException {
        // A null value removes the block setting; "_all" applies it to every index.
        return updateIndexSettings("_all", Settings.builder().put("index.blocks.read_only_allow_delete", (String) null));
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException {
        // Null when neither an index nor an alias of that name exists.
        if (!existsIndex(indexName)) {
            return null;
        }
        // The alias is derived from the name and is null for a name without a "_digits" suffix.
        return new BpcIndexInfoImpl(aliasFromBpcIndexName(indexName), indexName, getSettings(indexName), getMapping(indexName));
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws OpenSearchRelatedException {
        if (!existsIndex(indexAlias)) {
            return null;
        }
        // Throws when the alias is a concrete index or spans several indices.
        String indexName = getBpcIndexNameForAlias(indexAlias);
        return new BpcIndexInfoImpl(indexAlias, indexName, getSettings(indexName), getMapping(indexName));
    }

    // ---------------------------------------------------------
    // documents
    // ---------------------------------------------------------

    @Override
    public IndexResponse index(IndexRequest indexRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            // The given options are passed on unchanged.
            return getClient().index(indexRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw indexNotFoundOrRelated(ex, indexRequest.index());
        }
    }

    @Override
    public BulkResponse bulk(BulkRequest bulkRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            return getClient().bulk(bulkRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            // All indices of the bulk request are joined into the not-found message.
            throw indexNotFoundOrRelated(ex, bulkRequest.getIndices().toArray(new String[0]));
        }
    }

    @Override
    public DeleteResponse delete(DeleteRequest deleteRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            return getClient().delete(deleteRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw indexNotFoundOrRelated(ex, deleteRequest.index());
        }
    }

    @Override
    public BulkByScrollResponse deleteByQuery(DeleteByQueryRequest deleteByQueryRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            return getClient().deleteByQuery(deleteByQueryRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw indexNotFoundOrRelated(ex, deleteByQueryRequest.indices());
        }
    }

    @Override
    public GetResponse get(GetRequest getRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            return getClient().get(getRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw indexNotFoundOrRelated(ex, getRequest.index());
        }
    }

    @Override
    public MultiGetResponse mget(MultiGetRequest multiGetRequest, RequestOptions options) throws OpenSearchRelatedException {
        try {
            // Failures for single documents stay inside the response; only transport and server
            // errors are wrapped, with no not-found translation.
            return getClient().mget(multiGetRequest, options);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public SearchResponse search(SearchRequest searchRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            return getClient().search(searchRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw indexNotFoundOrRelated(ex, searchRequest.indices());
        }
    }

    /**
     * Scrolls over all hits of the request and releases the scroll at the end.
     */
    @Override
    public void search(SearchRequest searchRequest, Consumer<SearchHit> consumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // try-with-resources closes the iterator even when the consumer throws; each page's hits
        // go to the consumer in order.
        try (SearchScrollIterator searchScrollIterator = new SearchScrollIterator(this, searchRequest)) {
            while (searchScrollIterator.hasNext()) {
                for (SearchHit hit : searchScrollIterator.next()) {
                    consumer.accept(hit);
                }
            }
        } catch (OpenSearchException ex) {
            // An OpenSearchException from the iterator or the consumer gets the same not-found
            // translation as the other search method.
            throw indexNotFoundOrRelated(ex, searchRequest.indices());
        }
    }

    @Override
    public String toString() {
        // Lists the hosts only; credentials are not part of the text.
        return "OpenSearchServiceImpl{hosts=" + hosts + '}';
    }
}
