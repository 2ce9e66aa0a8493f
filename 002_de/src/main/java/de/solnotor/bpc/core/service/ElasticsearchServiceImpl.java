/*
 * Wraps one Elasticsearch RestHighLevelClient behind the ElasticsearchService interface and builds
 * index, alias, mapping, metadata, template, pipeline and cluster helpers on top of it. The
 * constructor stores the connection settings, builds the client, waits for the cluster and creates
 * the indices listed in managed_indices.json, and only then marks the service Active. Almost every
 * operation fetches the client through getClient, which under CLIENT_LOCK rebuilds it when
 * reflection shows its I/O reactor has stopped, and wraps IOException and ElasticsearchException
 * in ElasticsearchRelatedException. Concrete index names follow an alias_millis pattern made by
 * newIndexNameForAlias and parsed back by aliasFromBpcIndexName and
 * getCreationTimestampOfIndexName. Per-alias BpcIndexState objects are cached in indexStates and
 * released, together with the client, by shutdownService.
 */
package de.solnotor.bpc.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.es.BpcIndexInfo;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchIndexMappingNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchIndexNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.PaxWebUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.ingest.DeletePipelineRequest;
import org.elasticsearch.action.ingest.GetPipelineRequest;
import org.elasticsearch.action.ingest.GetPipelineResponse;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.client.core.MainResponse;
import org.elasticsearch.client.indices.CloseIndexRequest;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.client.indices.GetIndexTemplatesRequest;
import org.elasticsearch.client.indices.GetIndexTemplatesResponse;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.client.indices.IndexTemplateMetadata;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.client.tasks.GetTaskRequest;
import org.elasticsearch.client.tasks.GetTaskResponse;
import org.elasticsearch.client.tasks.TaskId;
import org.elasticsearch.client.tasks.TaskSubmissionResponse;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentElasticsearchExtension;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.discovery.MasterNotDiscoveredException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * Each instance owns a single client, which is built in the constructor, may be replaced in
 * getClient, and is closed in shutdownService. The lifecycle status decides whether a replacement
 * is allowed, and the two static locks order client and index-state access against shutdown.
 */
public class ElasticsearchServiceImpl implements ElasticsearchService {

    private static final Logger LOG = Logger.getLogger(ElasticsearchServiceImpl.class.getName());

    /**
     * May be null, as getIndexState expects from test code. It is used to register index state
     * event handlers, to look up the trust store for HTTPS in createClient, and to collect the
     * managed index configs of all bundles in getIndexInfos.
     */
    private BundleContext bundleContext;

    // ---------------------------------------------------------
    // status
    // ---------------------------------------------------------

    private ElasticsearchServiceStatus status;

    /**
     * The constructor sets Starting and switches to Active only after a complete start.
     * shutdownService sets ShuttingDown under CLIENT_LOCK and ends in ShutDown. getClient rebuilds
     * a stopped client only while the status is Active, so no new client appears during start or
     * after shutdown has begun.
     */
    public enum ElasticsearchServiceStatus {
        Starting,
        Active,
        ShuttingDown,
        ShutDown
    }

    // ---------------------------------------------------------
    // fields
    // ---------------------------------------------------------

    private RestHighLevelClient _client;
    /**
     * Counts every createClient call, including the first one in the constructor. The increment
     * sits in a finally block, so a build that throws is counted too. The value only shows up in
     * the warning that getClient logs when it replaces a stopped client.
     */
    private long _clientRecreationsCnt = 0;

    /**
     * Set from the info call made in createClient. It stays null when that call fails on the first
     * build, keeps the previous value when it fails on a rebuild, and is reset to null on
     * shutdown.
     */
    private String _version;

    private String esHost;
    private int esPort;
    private String esScheme;
    private String esUsername;
    private String esPassword;

    /**
     * Maps an alias to its BpcIndexState. It is a ConcurrentHashMap, yet every lookup-and-insert
     * and the final clear happen under INDEX_STATES_LOCK, so two callers asking for the same alias
     * never create two states or two event handlers.
     */
    private Map<String, BpcIndexState> indexStates;

    /**
     * Both locks are static, so all instances of this class share them; two service instances in
     * one JVM serialize their client and index-state work on the same monitors.
     */
    private static final Object INDEX_STATES_LOCK = new Object();
    private static final Object CLIENT_LOCK = new Object();

    // ---------------------------------------------------------
    // instantiation
    // ---------------------------------------------------------

    private ElasticsearchServiceImpl() {
    }

    /**
     * Reads the connection settings from system properties through the bundle configuration. The
     * defaults are localhost, port 9200 and scheme http, with no username or password, so no
     * credentials are sent unless both properties are set.
     */
    public ElasticsearchServiceImpl(BundleContext bundleContext, CoreBundleConfiguration conf) throws UnknownHostException, ElasticsearchRelatedException {
        this(bundleContext,
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.es.host", "localhost"),
                conf.getSystemPropertyValueAsInt("de.solnotor.bpc.core.es.port", 9200),
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.es.scheme", "http"),
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.es.username", null),
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.es.password", null)
        );
    }


    /**
     * The fields are assigned before createClient because it reads esHost, esPort, esScheme and
     * the credentials. The index state map is created before anything can fail, so
     * shutdownService, called from the finally block, always finds a map to iterate.
     */
    public ElasticsearchServiceImpl(BundleContext bundleContext, String host, int port, String scheme, String username, String password) throws ElasticsearchRelatedException {
        LOG.info("ElasticsearchServiceImpl bundleContext=" + bundleContext + ", host=" + host + ", port=" + port + ", scheme=" + scheme + ", username=" + username + ", password=...");

        this.bundleContext = bundleContext;
        status = ElasticsearchServiceStatus.Starting;
        // Set to true only by the last statement of the try block, so the finally block can tell a
        // full start from one that threw at any earlier point.
        boolean started = false;

        try {
            esHost = host;
            esPort = port;
            esScheme = scheme;

            esUsername = username;
            esPassword = password;

            indexStates = new ConcurrentHashMap<>();
            // Building the client does not need a reachable cluster; only the info call inside
            // createClient talks to the server, and its failure is ignored.
            _client = createClient();

            LOG.info(": Hi Elasticsearch " + _client.toString());

            LOG.finest("Read managed indices configuration file");
            // The map is expected to hold a managedIndices list of per-index maps with name,
            // optional create_on_start, settings and mappings; prepareManagedIndices reads exactly
            // those keys.
            Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap("managed_indices.json");
            // Can block for up to about 30 seconds, because prepareManagedIndices first waits for
            // cluster health before it checks and creates any index.
            prepareManagedIndices(managedIndicesConfigMap);
            started = true;
        } finally {
            // Only a completed start makes the service Active. When reading the managed indices
            // configuration or preparing the indices throws, the client is closed before the
            // exception reaches the caller.
            if (started) {
                status = ElasticsearchServiceStatus.Active;
            } else {
                shutdownService();
            }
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
        // Can run while other threads still call getClient, and it is also called from the
        // constructor when the start fails, in which case the status moves straight from Starting
        // to ShutDown.
        LOG.info("shutdownService");

        // The status changes under the same lock getClient holds, so a concurrent getClient either
        // finishes its rebuild first or sees ShuttingDown and skips the rebuild.
        synchronized (CLIENT_LOCK) {
            status = ElasticsearchServiceStatus.ShuttingDown;
        }
        try {
            // Runs first, while the client and the cached index states are still in place.
            BpcServicesTracker.stopAll(this);

            // Each cached state first unregisters its event handler and the map is cleared
            // afterwards. A later getIndexState call would create and register a fresh state.
            synchronized (INDEX_STATES_LOCK) {
                for (BpcIndexState indexState : indexStates.values()) {
                    indexState.unregisterEventHandler();
                }
                indexStates.clear();
            }

            synchronized (CLIENT_LOCK) {
                if (_client != null) {
                    try {
                        _client.close();
                    } catch (IOException ex) {
                        LOG.log(Level.WARNING, "Failed to close the Elasticsearch client", ex);
                    } finally {
                        // Runs in finally, so the reference is dropped even when close throws;
                        // from then on getClient returns null because the status is no longer
                        // Active and nothing rebuilds the client.
                        _client = null;
                        _version = null;
                    }
                }
            }
        } finally {
            // Runs even when stopAll or the index state cleanup throws, so the status always ends
            // at ShutDown.
            status = ElasticsearchServiceStatus.ShutDown;
        }
    }


    // ---------------------------------------------------------
    // index state management
    // ---------------------------------------------------------

    // ---
    // used for BPC index state monitoring
    // ---

    @Override
    public BpcIndexState getIndexState(String indexAlias) {
        // Creates a state lazily on the first request for an alias and returns the same instance
        // afterwards. Only a newly created state registers its event handler, and only when a
        // bundle context exists. Without a context the state is still cached, but without a
        // handler.
        LOG.info("getIndexState indexAlias=" + indexAlias);
        synchronized (INDEX_STATES_LOCK) {
            BpcIndexState indexState = indexStates.get(indexAlias);
            if (indexState == null) {
                indexState = new BpcIndexState(this, indexAlias);
                if (bundleContext != null) {
                    indexState.registerEventHandler(bundleContext);
                } else {
                    LOG.warning("Failed to register the index state event handler due to missing bundle context. Hopefully this is just called from test code.");
                }
                indexStates.put(indexAlias, indexState);
            }
            return indexState;
        }
    }


    // ---------------------------------------------------------
    // client management
    // ---------------------------------------------------------

    private RestHighLevelClient createClient() {
        LOG.info("createClient");
        try {
            // Connects to a single host; all connection details come from the fields set in the
            // constructor.
            RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(esHost, esPort, esScheme));
            final CredentialsProvider credentialsProvider;
            // Credentials are attached only when both username and password are non-null; if only
            // one is set, the client connects without authentication.
            if (esUsername != null && esPassword != null) {
                credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(esUsername, esPassword));

                restClientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    }
                });
            } else {
                credentialsProvider = null;
            }

            // check for HTTPS. In this case we must use the PaxWeb related TrustStore
            if ("https".equalsIgnoreCase(esScheme)) {
                try {
                    // Builds an SSL context whose trusted certificates come from the key store
                    // returned by PaxWebUtil.getTrustStore. Passing null as the trust strategy
                    // leaves certificate checking to the regular trust manager over that store.
                    final SSLContext sslContext = SSLContexts.custom()
                            .loadTrustMaterial(PaxWebUtil.getTrustStore(bundleContext), null).build();

                    // this callback replaces the one above, so the credentials must be set here again
                    restClientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                        @Override
                        public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                            HttpAsyncClientBuilder builder = httpClientBuilder.setSSLContext(sslContext);
                            if (credentialsProvider != null) {
                                builder = builder.setDefaultCredentialsProvider(credentialsProvider);
                            }
                            return builder;
                        }
                    });
                } catch (Exception ex) {
                    // If the trust store cannot be loaded, the earlier callback stays in effect:
                    // credentials are still sent, and the HTTP client uses its default SSL setup.
                    LOG.log(Level.SEVERE, "Failed to set the pax web related truststore to the Elasticsearch client.", ex);
                }
            }

            // Both callbacks above are applied when the high-level client builds its low-level
            // client here.
            RestHighLevelClient restHighLevelClient = new RestHighLevelClient(restClientBuilder);

            try {
                // Acts as a first round trip to the server and records the version number for
                // getEsVersion; any failure, such as an unreachable host, is ignored so the client
                // is still returned.
                MainResponse infoResponse = restHighLevelClient.info(RequestOptions.DEFAULT);
                _version = infoResponse.getVersion().getNumber();
            } catch (Exception ex) {
                // silent ignore
            }

            return restHighLevelClient;
        } finally {
            // Increments even when building throws, keeping the counter equal to the number of
            // build attempts.
            _clientRecreationsCnt++;
        }
    }

    //
    // Checks via reflection whether the I/O reactor of the underlying async HTTP client has been shut down.
    //
    private boolean isIOReactorStopped(RestHighLevelClient client) {
        // Follows three private fields: RestClient.client, then the async HTTP client's connmgr,
        // then its ioreactor. getDeclaredField only looks at the exact runtime class, so if the
        // library layout differs, the lookup throws. In that case a warning is logged and false is
        // returned, and getClient keeps the existing client.
        LOG.fine("isIOReactorStopped client=" + client);
        boolean result = false;
        try {
            RestClient lowLevelClient = client.getLowLevelClient();

            Field clientField = RestClient.class.getDeclaredField("client");
            clientField.setAccessible(true);
            Object clientFieldValue = clientField.get(lowLevelClient);

            Field connmgrField = clientFieldValue.getClass().getDeclaredField("connmgr");
            connmgrField.setAccessible(true);
            Object connmgrFieldValue = connmgrField.get(clientFieldValue);

            Field ioreactorField = connmgrFieldValue.getClass().getDeclaredField("ioreactor");
            ioreactorField.setAccessible(true);
            Object ioreactorFieldValue = ioreactorField.get(connmgrFieldValue);

            if (ioreactorFieldValue instanceof DefaultConnectingIOReactor) {
                DefaultConnectingIOReactor ioreactor = (DefaultConnectingIOReactor) ioreactorFieldValue;

                IOReactorStatus ioReactorStatus = ioreactor.getStatus();
                // Only SHUTTING_DOWN and SHUT_DOWN count as stopped. Any other reactor status, or
                // a reactor that is not a DefaultConnectingIOReactor, yields false.
                if (ioReactorStatus == IOReactorStatus.SHUTTING_DOWN
                        || ioReactorStatus == IOReactorStatus.SHUT_DOWN) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to check if the I/O reactor of the Elasticsearch RestHighLevelClient is in status 'STOPPED'.", ex);
            result = false;
        }

        return result;
    }

    @Override
    public RestHighLevelClient getClient() {
        LOG.fine("getClient");
        // Every Elasticsearch operation in this class calls this per request, so the reflection
        // check runs under CLIENT_LOCK on each call. The client is replaced only while Active and
        // only when a client exists. During Starting or after shutdown the current field value,
        // possibly null, is returned unchanged.
        synchronized (CLIENT_LOCK) {
            // We will not re-create the client in case of another service shutdown is triggered in the meantime
            if (status == ElasticsearchServiceStatus.Active) {
                if (_client != null) {
                    if (isIOReactorStopped(_client)) {
                        LOG.warning("Not good ... the I/O reactor status of the Elasticsearch client is in status 'STOPPED' and must be re-created. This has already been done: " + _clientRecreationsCnt + " times");
                        // The replacement gets a fresh info call, and _version is refreshed if
                        // that call succeeds.
                        _client = createClient();
                    }
                }
            }
            return _client;
        }
    }

    @Override
    public String getEsHost() {
        return esHost;
    }

    @Override
    public int getPort() {
        return esPort;
    }

    @Override
    public String getEsScheme() {
        return esScheme;
    }

    @Override
    public String getEsVersion() {
        return _version;
    }

    public String getEsUsername() {
        return esUsername;
    }

    public String getEsPassword() {
        return esPassword;
    }

    // ---------------------------------------------------------
    // general related Elasticsearch functionality
    // ---------------------------------------------------------

    @Override
    public boolean existsIndex(String indexOrAliasName) throws ElasticsearchRelatedException {
        // Returns true when the name is an alias, otherwise when it is an index, so it also
        // answers true for an alias whose index has a different name. Both checks use the same
        // client instance fetched once.
        LOG.info("existsIndex indexOrAliasName:" + indexOrAliasName);
        try {
            RestHighLevelClient client = getClient();
            if (client.indices().existsAlias(new GetAliasesRequest(indexOrAliasName), RequestOptions.DEFAULT)) {
                return true;
            } else {
                if (client.indices().exists(new GetIndexRequest(indexOrAliasName), RequestOptions.DEFAULT)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean createIndex(String indexName) throws ElasticsearchRelatedException {
        // Creates an index with default settings and no alias. A request the cluster did not
        // acknowledge returns false with a warning, while transport or server errors are thrown
        // wrapped.
        LOG.info("createIndex name:" + indexName);
        try {
            CreateIndexResponse createIndexResponse = getClient().indices().create(new CreateIndexRequest(indexName), RequestOptions.DEFAULT);
            if (createIndexResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Creation of index '" + indexName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean createIndex(String indexName, Map<String, ?> settings) throws ElasticsearchRelatedException {
        LOG.info("createIndex indexName:" + indexName + ", settings:" + settings);
        try {

            CreateIndexResponse createIndexResponse = getClient().indices().create(new CreateIndexRequest(indexName).settings(settings), RequestOptions.DEFAULT);
            if (createIndexResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Creation of index '" + indexName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public String createIndex(String aliasName, Map<String, ?> settings, Map<String, Object> mappings) throws ElasticsearchRelatedException {
        LOG.fine("createIndex aliasName:" + aliasName + ", settings:" + settings + ", mappings:" + mappings);

        if (StringUtil.isNullOrEmpty(aliasName)) {
            throw new NullPointerException("An aliasName must be given.");
        }

        return createIndex(aliasName, null, settings, mappings);
    }

    @Override
    public String createIndex(String aliasName, String indexName, Map<String, ?> settings, Map<String, Object> mappings) throws ElasticsearchRelatedException {
        LOG.info("createIndex aliasName:" + aliasName + ", indexName:" + indexName + ", settings:" + settings + ", mappings:" + mappings);

        // There must be a alias- and / or an indexName defined
        if (StringUtil.isNullOrEmpty(aliasName) && StringUtil.isNullOrEmpty(indexName)) {
            // Signals a missing argument with a NullPointerException rather than an
            // IllegalArgumentException.
            throw new NullPointerException("An aliasName and/or indexName must be given.");
        }

        // If no indexName is given we use the aliasname as prefix
        if (StringUtil.isNullOrEmpty(indexName)) {
            // For example, alias orders becomes orders_ followed by the current epoch
            // milliseconds, which aliasFromBpcIndexName maps back to orders.
            indexName = newIndexNameForAlias(aliasName);
        }
        LOG.finest("created index name: " + indexName);

        CreateIndexRequest cir = new CreateIndexRequest(indexName);

        // set alias
        if (!StringUtil.isNullOrEmpty(aliasName)) {
            LOG.finest("add alias: " + aliasName);
            // The alias is created atomically with the index, so readers using the alias never see
            // it point at nothing.
            cir.alias(new Alias(aliasName));
        }

        // set settings
        if (settings != null) {
            LOG.finest("add settings");
            cir.settings(settings);
        }

        // set mapping
        if (mappings != null) {
            LOG.finest("add mapping " + mappings);
            cir.mapping(mappings);
        }

        // create the index
        LOG.fine("create Index: " + Strings.toString(cir));

        try {
            getClient().indices().create(cir, RequestOptions.DEFAULT);
            return indexName;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public Map<String, Object> getMapping(String indexName) {
        LOG.fine("getMapping indexName=" + indexName);
        try {
            return getMappingMetaData(indexName).sourceAsMap();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the mapping of the index '" + indexName + "'.", ex);
            return null;
        }
    }

    @Override
    public MappingMetadata getMappingMetaData(String indexName) throws ElasticsearchIndexMappingNotFoundException, ElasticsearchIndexNotFoundException, ElasticsearchRelatedException {
        try {
            GetMappingsResponse response = getClient().indices().getMapping(new GetMappingsRequest()
                            .indices(indexName)
                    , RequestOptions.DEFAULT);

            Map<String, MappingMetadata> mappings = response.mappings();
            if (mappings == null || mappings.isEmpty()) {
                throw new ElasticsearchIndexMappingNotFoundException(indexName);
            } else {
                return mappings.values().iterator().next();
            }

        } catch (ElasticsearchStatusException ex) {
            // e.g. for a nonexisting index.
            if (RestStatus.NOT_FOUND == ex.status() && ex.getMessage().contains("index_not_found_exception")) {
                throw new ElasticsearchIndexNotFoundException(indexName);
            } else {
                throw new ElasticsearchRelatedException(ex);
            }
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }


    @Override
    public Map<String, Object> getSettings(String indexName) {
        LOG.fine("getSettings indexName=" + indexName);
        try {

            GetSettingsResponse response = getClient().indices().getSettings(new GetSettingsRequest()
                            .indices(indexName)
                    , RequestOptions.DEFAULT);

            if (response == null) {
                return null;
            }

            ImmutableOpenMap<String, Settings> indexToSettings = response.getIndexToSettings();
            Settings settings = indexToSettings.get(indexName);
            // TODO New API version does not allow access to getAsStructuredMap anymore. Search for workaround?
            try {
                // getAsStructuredMap is not public, so it is called reflectively. It turns flat
                // keys such as index.number_of_shards into nested maps.
                Method getAsStructuredMapMethod = settings.getClass().getDeclaredMethod("getAsStructuredMap");
                getAsStructuredMapMethod.setAccessible(true);
                Map<String, Object> structuredMap = (Map<String, Object>) getAsStructuredMapMethod.invoke(settings);
                // Only the subtree under index is returned. For example, index.number_of_shards is
                // returned as the key number_of_shards.
                return (Map<String, Object>) structuredMap.get("index");
            } catch (Exception e) {
                return null;
            }

        } catch (ElasticsearchException ex) {
            // A missing index is only logged; like every other failure here, it ends in the null
            // return below.
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOG.log(Level.SEVERE, "Failed to get the settings of the not existing index '" + indexName + "'.");
            } else {
                // unknown elasticsearch exception
                LOG.log(Level.SEVERE, "Unhandled exception in ElasticsearchServiceImpl.getSettings(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the settings of the index '" + indexName + "'.", ex);
        }
        return null;
    }

    @Override
    public Map<String, String> getFieldsTypeMapping(String index) {
        LOG.info("getFieldsTypeMapping index=" + index);
        Map<String, String> result = new HashMap<>();
        Map<String, Object> map = getMapping(index);
        if (map != null) {
            LinkedHashMap<String, LinkedHashMap<String, String>> properties = (LinkedHashMap<String, LinkedHashMap<String, String>>) map.get("properties");
            if (properties != null) {
                for (String key : properties.keySet()) {
                    LinkedHashMap<String, String> value = properties.get(key);
                    String columnType = value.get("type");
                    if (columnType != null) {
                        LOG.info("Elasticsearch fieldname:" + key + ", type:" + columnType);
                        result.put(key, columnType);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Set<String> getFieldNamesOfType(String index, String type) {
        LOG.info("getFieldNamesOfType index=" + index + ", type=" + type);
        Set<String> result = new HashSet<>();
        Map<String, String> fieldsTypeMapping = getFieldsTypeMapping(index);
        for (String fieldName : fieldsTypeMapping.keySet()) {
            String fieldType = fieldsTypeMapping.get(fieldName);
            if (fieldType.equalsIgnoreCase(type)) {
                result.add(fieldName);
            }
        }
        return result;
    }


    @Override
    public boolean copyIndexMapping(String sourceIndexName, String targetIndexName) throws ElasticsearchRelatedException {
        LOG.fine("copyIndexMapping sourceIndexName:" + sourceIndexName + ", targetIndexName:" + targetIndexName);
        try {
            RestHighLevelClient client = getClient();
            GetMappingsResponse mappingsResponse = client.indices().getMapping(new GetMappingsRequest().indices(sourceIndexName), RequestOptions.DEFAULT);
            Map<String, MappingMetadata> mappingsByIndex = mappingsResponse.mappings();

            for (MappingMetadata mappingMetaData : mappingsByIndex.values()) {
                PutMappingRequest pmr = new PutMappingRequest(targetIndexName);
                pmr.source(mappingMetaData.sourceAsMap());

                AcknowledgedResponse putMappingResponse = client.indices().putMapping(pmr, RequestOptions.DEFAULT);
                if (putMappingResponse.isAcknowledged()) {
                    // ok
                } else {
                    LOG.warning("Setting the source mapping to the target index '" + targetIndexName + "' has not been acknowledged.");
                    return false;
                }
            }
            return true;

        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean hasDynamicTemplatesMapping(String indexName) {
        LOG.info("hasDynamicTemplatesMapping indexName=" + indexName);
        return hasDynamicTemplatesMapping(getMapping(indexName));
    }

    @Override
    public boolean hasDynamicTemplatesMapping(Map<String, Object> mapping) {
        return mapping != null && mapping.containsKey("dynamic_templates");
    }

    @Override
    public boolean deleteIndex(String indexName) throws ElasticsearchRelatedException {
        LOG.info("deleteIndex indexName:" + indexName);
        try {
            AcknowledgedResponse deleteIndexResponse = getClient().indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
            if (deleteIndexResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Deletion of index '" + indexName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOG.log(Level.INFO, "The Elasticsearch index '" + indexName + "' to delete does not exist.");
                return false;
            }

            // unknown ElasticsearchException ...
            LOG.log(Level.SEVERE, "Unhandled exception in ElasticsearchServiceImpl.deleteIndex(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            throw new ElasticsearchRelatedException(ex);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Could not delete the Elasticsearch index '" + indexName + "'", t);
        }
        return false;
    }

    @Override
    public boolean closeIndex(String indexName) throws ElasticsearchRelatedException {
        LOG.info("closeIndex indexName:" + indexName);
        try {
            AcknowledgedResponse closeIndexResponse = getClient().indices().close(new CloseIndexRequest(indexName), RequestOptions.DEFAULT);
            if (closeIndexResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Closing the index '" + indexName + "' has not been acknowledged");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean openIndex(String indexName) throws ElasticsearchRelatedException {
        LOG.info("openIndex indexName:" + indexName);
        try {
            AcknowledgedResponse openIndexResponse = getClient().indices().open(new OpenIndexRequest(indexName), RequestOptions.DEFAULT);
            if (openIndexResponse.isAcknowledged()) {
                return true;
            }
            LOG.warning("Opening the index '" + indexName + "' has not been acknowledged.");
            return false;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public String newIndexNameForAlias(String aliasName) {
        LOG.info("newIndexNameForAlias:" + aliasName);
        return aliasName + "_" + new Date().getTime();
    }

    @Override
    public String aliasFromBpcIndexName(String indexName) {
        LOG.info("aliasFromBpcIndexName:" + indexName);
        if (indexName == null || indexName.length() <= 0) {
            return null;
        }

        // TODO its hard these days to parse a bpc-compliant indexname ...
        Pattern pattern = Pattern.compile("^(.+)_\\d+$");
        Matcher matcher = pattern.matcher(indexName);
        if (matcher.find()) {
            String aliasName = matcher.group(1);
            return aliasName;
        }
        return null;
    }

    @Override
    public long getCreationTimestampOfIndexName(String aliasName, String indexName) {
        LOG.fine("getCreationTimestampOfIndexName aliasName:" + aliasName + " indexName:" + indexName);

        // check for null values
        if (aliasName == null || indexName == null) {
            return -1;
        }

        // check if the correct prefix is used
        if (!indexName.startsWith(aliasName + "_")) {
            return -1;
        }

        String creationTimestampString = indexName.substring(aliasName.length() + 1);
        try {
            return Long.valueOf(creationTimestampString);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not convert '" + creationTimestampString + "' to a long value.", ex);
            return -1;
        }
    }

    @Override
    public boolean addAliasToIndex(String aliasName, String indexName) throws ElasticsearchRelatedException {
        LOG.info("addAliasToIndex alias:" + aliasName + ", index:" + indexName);
        try {
            IndicesAliasesRequest.AliasActions addAliasAction =
                    new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                            .index(indexName)
                            .alias(aliasName);
            IndicesAliasesRequest addAliasRequest = new IndicesAliasesRequest().addAliasAction(addAliasAction);
            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(addAliasRequest, RequestOptions.DEFAULT);

            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Adding the alias '" + aliasName + "' to the index '" + indexName + "' has not been acknowledged");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean moveAlias(String sourceIndexName, String targetIndexName) throws ElasticsearchRelatedException {
        LOG.info("moveAlias sourceIndexName:" + sourceIndexName + ", targetIndexName:" + targetIndexName);

        Set<String> sourceIndexAliases = getAliasesForIndexName(sourceIndexName);
        LOG.fine("Source index aliases = " + sourceIndexAliases);
        try {
            if (sourceIndexAliases.isEmpty()) {
                return true; // nothing to do
            }

            IndicesAliasesRequest moveAliasRequest = new IndicesAliasesRequest();
            for (String sourceIndexAlias : sourceIndexAliases) {
                // The add and the remove for each alias go into one request, which Elasticsearch
                // applies as a single atomic alias update, so the alias never points at both
                // indices or at neither.
                IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(targetIndexName).alias(sourceIndexAlias);
                IndicesAliasesRequest.AliasActions removeAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(sourceIndexName).alias(sourceIndexAlias);
                moveAliasRequest.addAliasAction(addAliasAction);
                moveAliasRequest.addAliasAction(removeAliasAction);
            }
            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(moveAliasRequest, RequestOptions.DEFAULT);

            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Alias modification has not been acknowledged. Source index:" + sourceIndexName + ", target index:" + targetIndexName);
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean removeAlias(String indexName, String aliasName) throws ElasticsearchRelatedException {
        LOG.info("removeAlias indexName:" + indexName + ", aliasName=" + aliasName);
        try {
            IndicesAliasesRequest.AliasActions removeAliasAction =
                    new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                            .index(indexName)
                            .alias(aliasName);
            IndicesAliasesRequest removeAliasRequest = new IndicesAliasesRequest().addAliasAction(removeAliasAction);

            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(removeAliasRequest, RequestOptions.DEFAULT);
            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Alias modification has not been acknowledged. Index:" + indexName + ", alias:" + aliasName);
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    @NotNull
    public Set<String> getAliasesForIndexName(String indexName) throws ElasticsearchRelatedException {
        LOG.info("getAliasesForIndexName indexName:" + indexName);
        try {
            Set<String> result = new HashSet<>();

            GetAliasesResponse response = getClient().indices().getAlias(new GetAliasesRequest().indices(indexName), RequestOptions.DEFAULT);
            for (String aliasIndexName : response.getAliases().keySet()) {
                Set<AliasMetadata> metaDatas = response.getAliases().get(aliasIndexName);
                for (AliasMetadata metaData : metaDatas) {
                    result.add(metaData.alias());
                }
            }
            return result;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    @NotNull
    public Set<String> getIndexNamesWithAlias(String aliasName) throws ElasticsearchRelatedException {
        LOG.info("getIndexNamesWithAlias aliasName:" + aliasName);
        try {
            GetAliasesResponse response = getClient().indices().getAlias(new GetAliasesRequest().aliases(aliasName), RequestOptions.DEFAULT);
            return new HashSet<>(response.getAliases().keySet());
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    @NotNull
    public String getBpcIndexNameForAlias(String indexAlias) throws ElasticsearchRelatedException {
        LOG.info("getBpcIndexNameForAlias indexAlias:" + indexAlias);
        Set<String> indexNames = getIndexNamesWithAlias(indexAlias);
        if (indexNames != null && indexNames.size() != 0) {
            if (indexNames.size() == 1) {
                return indexNames.iterator().next();
            } else {
                throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_FAILED, "The Elasticsearch alias '${indexAlias}' has multiple indices assigned. Please fix this.", MapUtil.mapOf("indexAlias", indexAlias));
            }
        } else {
            throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_FAILED, "The Elasticsearch alias '${indexAlias}' is probably an index and not just an alias for an index. Please fix this.", MapUtil.mapOf("indexAlias", indexAlias));
        }
    }

    @Override
    @NotNull
    public List<String> getAllIndexNamesWithPrefix(String indexNamePrefix) throws ElasticsearchRelatedException {
        LOG.info("getAllIndexNamesWithPrefix indexNamePrefix:" + indexNamePrefix);
        try {
            List<String> result = new ArrayList<>();

            // Fetches every index name with the wildcard and filters locally; a null prefix keeps
            // all names.
            GetIndexResponse response = getClient().indices().get(new GetIndexRequest("*"), RequestOptions.DEFAULT);
            String[] allIndexNames = response.getIndices();
            if (allIndexNames != null) {
                for (String indiceName : allIndexNames) {
                    if (indexNamePrefix == null || indiceName.startsWith(indexNamePrefix)) {
                        result.add(indiceName);
                    }
                }
            }
            return result;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    @NotNull
    public List<String> getAllBpcIndexNamesWithAlias(String bpcAlias) throws ElasticsearchRelatedException {
        LOG.info("getAllBpcIndexNamesWithAliasPrefix bpcAlias:" + bpcAlias);
        List<String> result = new ArrayList<>();
        List<String> allIndicesWithAliasPrefix = getAllIndexNamesWithPrefix(bpcAlias);
        for (String indexName : allIndicesWithAliasPrefix) {
            String extractedAliasFromIndexName = aliasFromBpcIndexName(indexName);
            if (bpcAlias.equals(extractedAliasFromIndexName) && !result.contains(indexName)) {
                result.add(indexName);
            }
        }
        return result;
    }

    @Override
    public void refreshIndices(String... indexNames) throws ElasticsearchRelatedException {
        LOG.info("refreshIndices indexNames:" + Arrays.toString(indexNames));
        try {
            RefreshResponse refreshResponse = getClient().indices().refresh(new RefreshRequest(indexNames), RequestOptions.DEFAULT);
            LOG.info("Refresh request successful? " + (refreshResponse.getStatus() == RestStatus.OK) + ". Executed with " + refreshResponse.getSuccessfulShards() + " successful shards and " + refreshResponse.getFailedShards() + " failed shards.");
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public void flushIndices(String... indexNames) throws ElasticsearchRelatedException {
        // waitIfOngoing makes the request wait for a running flush instead of failing; as with
        // refresh, the outcome is only logged.
        LOG.info("flushIndices indexNames:" + Arrays.toString(indexNames));
        try {
            FlushRequest flushRequest = new FlushRequest(indexNames).waitIfOngoing(true);
            FlushResponse flushResponse = getClient().indices().flush(flushRequest, RequestOptions.DEFAULT);
            LOG.info("Flush request successful? " + (flushResponse.getStatus() == RestStatus.OK) + ". Executed with " + flushResponse.getSuccessfulShards() + " successful shards and " + flushResponse.getFailedShards() + " failed shards.");
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public void reindex(String sourceIndexName, String targetIndexName, QueryBuilder filterQuery) throws ElasticsearchRelatedException {
        LOG.info("reindex sourceIndexName:" + sourceIndexName + ", targetIndexName:" + targetIndexName + ", filterQuery:" + filterQuery);
        try {
            ReindexRequest request = new ReindexRequest().setSourceIndices(sourceIndexName).setDestIndex(targetIndexName).setRefresh(true).setSourceQuery(filterQuery);

            TaskSubmissionResponse reindexTaskSubmissionResponse = getClient().submitReindexTask(request, RequestOptions.DEFAULT);
            // The submission response carries the task as a node:id string, which TaskId parses
            // into node and numeric id.
            TaskId reindexTaskId = new TaskId(reindexTaskSubmissionResponse.getTask());

            waitForTaskCompletionByPollingStatus(reindexTaskId, 3000);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (RuntimeException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public void waitForTaskCompletionByPollingStatus(TaskId taskId, long pollTimeInMillis) throws ElasticsearchRelatedException {
        LOG.info("waitForTaskCompletionByPollingStatus taskId=" + taskId + ", pollTimeInMillis=" + pollTimeInMillis);
        try {
            Optional<GetTaskResponse> getTaskResponse;
            do {
                threadSleepAndIgnoreInterruptions(pollTimeInMillis);

                GetTaskRequest getTaskRequest = new GetTaskRequest(taskId.getNodeId(), taskId.getId());
                // The tasks API returns an empty Optional when the task is not found, which ends
                // the loop as if the task had finished.
                getTaskResponse = getClient().tasks().get(getTaskRequest, RequestOptions.DEFAULT);

            } while (getTaskResponse.isPresent() && !getTaskResponse.get().isCompleted());
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (RuntimeException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Thread.sleep clears the interrupted status when it throws. That status is not set again
     * here, so polling loops using this helper keep running after an interrupt.
     */
    private void threadSleepAndIgnoreInterruptions(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "Ignored thread sleep interruption.", e);
        }
    }

    @Override
    public Map<String, Object> getMetaDataValues(String indexName) {
        // read meta data from elastic search
        LOG.info("getMetaDataValues indexName:" + indexName);
        Map<String, Object> mappingsMap = getMapping(indexName);
        if (mappingsMap != null) {
            return (Map<String, Object>) mappingsMap.get("_meta");
        }
        return null;
    }

    @Override
    public boolean setMetaDataValues(String indexName, Map<String, Object> values) throws ElasticsearchRelatedException {
        // save given data to meta data of given index
        LOG.info("setMetaDataValues indexName=" + indexName + ", values=" + values);
        try {
            Map<String, Object> mappings = new HashMap<>();
            mappings.put("_meta", values);
            String mappingsAsJsonString = JsonUtil.getInstance().convertPojoToJsonString(mappings);
            LOG.info("mappingsAsJsonString = " + mappingsAsJsonString);
            PutMappingRequest request = new PutMappingRequest(indexName).source(mappingsAsJsonString, XContentType.JSON);

            AcknowledgedResponse putMappingResponse = getClient().indices().putMapping(request, RequestOptions.DEFAULT);
            if (putMappingResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Mapping update on index '" + indexName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public Object getMetaDataValue(String indexName, String propertyName) {
        // return/get one single value from meta data of given index
        LOG.info("getMetaDataValue indexName=" + indexName + ", propertyName=" + propertyName);
        Map<String, Object> props = getMetaDataValues(indexName);
        if (props != null) {
            return props.get(propertyName);
        }
        return null;
    }

    @Override
    public boolean setMetaDataValue(String indexName, String propertyName, Object propertyValue) throws ElasticsearchRelatedException {
        // set/save/overwrite only one single value within elastic search meta data of given index
        LOG.info("setMetaDataValue indexName=" + indexName + ", propertyName=" + propertyName + ", propertyValue=" + propertyValue);
        Map<String, Object> props = getMetaDataValues(indexName);
        if (props == null) {
            props = new HashMap<String, Object>();
        }
        props.put(propertyName, propertyValue);
        return setMetaDataValues(indexName, props);
    }

    @Override
    public boolean removeMetaDataValue(String indexName, String propertyName) throws ElasticsearchRelatedException {
        // remove a single value from elastic search meta data of given index
        LOG.info("removeMetaDataValue indexName=" + indexName + ", propertyName=" + propertyName);
        Map<String, Object> props = getMetaDataValues(indexName);
        if (props == null) {
            return true;
        } else {
            props.remove(propertyName);
            return setMetaDataValues(indexName, props);
        }
    }

    @Override
    public int getModelVersion(String indexName) {
        LOG.info("getModelVersion indexName:" + indexName);
        // read MODEL_VERSION as an integer from the indices meta data
        Object modelVersionObject = getMetaDataValue(indexName, "model_version");
        if (modelVersionObject instanceof Integer) {
            LOG.info("Found the model version '" + modelVersionObject + "' in [" + indexName + "]");
            return (Integer) modelVersionObject;
        } else {
            LOG.info("Did not find the model version in [" + indexName + "]. Using 1 as the version");
            return 1;
        }
    }

    @Override
    public boolean setModelVersion(String indexName, int modelVersion) throws ElasticsearchRelatedException {
        LOG.info("setModelVersion indexName:" + indexName + ", modelVersion:" + modelVersion);
        // set MODEL_VERSION as an integer to the indices meta data
        return setMetaDataValue(indexName, "model_version", modelVersion);
    }

    @Override
    public @NotNull
    Set<String> getTemplateNames() throws ElasticsearchRelatedException {
        LOG.info("getTemplateNames");
        try {
            Set<String> result = new HashSet<>();

            GetIndexTemplatesResponse getIndexTemplatesResponse = getClient().indices().getIndexTemplate(new GetIndexTemplatesRequest("*"), RequestOptions.DEFAULT);
            List<IndexTemplateMetadata> indexTemplates = getIndexTemplatesResponse.getIndexTemplates();
            for (IndexTemplateMetadata indexTemplate : indexTemplates) {
                result.add(indexTemplate.name());
            }
            return result;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    @NotNull
    public Set<String> getTemplateNamesWithPrefix(String prefix) throws ElasticsearchRelatedException {
        LOG.info("getTemplateNamesWithPrefix prefix=" + prefix);
        Set<String> result = new HashSet<>();
        for (String templateName : getTemplateNames()) {
            if (templateName.startsWith(prefix)) {
                result.add(templateName);
            }
        }
        return result;
    }

    @Override
    public boolean deleteTemplate(String templateName) throws ElasticsearchRelatedException {
        LOG.info("deleteTemplate templateName=" + templateName);
        try {
            AcknowledgedResponse deleteIndexTemplateResponse = getClient().indices().deleteTemplate(new DeleteIndexTemplateRequest(templateName), RequestOptions.DEFAULT);
            if (deleteIndexTemplateResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Deletion of the index template '" + templateName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean createTemplate(String templateName, Map<String, Object> templateValue) throws ElasticsearchRelatedException {
        LOG.info("createTemplate templateName=" + templateName + ", templateValue=...");
        try {
            AcknowledgedResponse putIndexTemplateResponse = getClient().indices().putTemplate(new PutIndexTemplateRequest(templateName).source(templateValue), RequestOptions.DEFAULT);
            if (putIndexTemplateResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Creation of the template '" + templateName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean updateIndexSettings(String indexName, Settings.Builder settingsBuilder) throws ElasticsearchRelatedException {
        LOG.info("updateIndexSettings indexName=" + indexName + ", settingsBuilder=" + settingsBuilder);
        try {
            AcknowledgedResponse updateSettingsResponse = getClient().indices().putSettings(new UpdateSettingsRequest(indexName).settings(settingsBuilder), RequestOptions.DEFAULT);
            if (updateSettingsResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Updating the settings of the index '" + indexName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws ElasticsearchRelatedException {
        LOG.info("updateIndexMapping indexName=" + indexName + ", mapping=...");
        try {
            PutMappingRequest putMappingRequest = new PutMappingRequest(indexName).source(mapping);
            AcknowledgedResponse updateMappingsResponse = getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
            if (updateMappingsResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Updating the mappings of the index '" + indexName + "' has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }


    /**
     * Integer division truncates both parts. For example, 5999 ms elapsed with a 30000 ms limit
     * gives (5 / 30 seconds).
     */
    private static String getWaitTime(long startTime, long maxRetryTimeMillis) {
        return "(" + ((System.currentTimeMillis() - startTime) / 1000) + " / " + (maxRetryTimeMillis / 1000) + " seconds)";
    }

    /**
     * Polls the cluster health until Elasticsearch is reachable or waitMaxSeconds have passed.
     *
     * @param waitMaxSeconds the maximum time to wait in seconds
     * @param indices        the indices to check for at least yellow status, or null for the whole cluster
     * @return true if Elasticsearch is available
     */
    @Override
    public boolean waitForElasticsearch(int waitMaxSeconds, String[] indices) throws InterruptedException {
        // With indices null, the request waits for at least RED, so any health answer that does
        // not time out counts as available. With indices, the cluster must reach at least YELLOW
        // for them. Each attempt has a 1 second server timeout and a failed attempt sleeps 2
        // seconds, so 30 seconds allow roughly ten tries. The deadline is checked only before each
        // attempt, so the total can overrun by one attempt, and zero seconds returns false at
        // once.
        LOG.info("waitForElasticsearch waitMaxSeconds:" + waitMaxSeconds + ", indices:" + (indices == null ? null : Arrays.toString(indices)));
        long retryMillis = 2 * 1000;
        long maxRetryTimeMillis = waitMaxSeconds * 1000;
        long startTimeMillis = System.currentTimeMillis();

        while (System.currentTimeMillis() < startTimeMillis + maxRetryTimeMillis) {
            try {
                ClusterHealthRequest request;
                if (indices == null) {
                    request = new ClusterHealthRequest()
                            .waitForStatus(ClusterHealthStatus.RED)
                            .timeout(TimeValue.timeValueMillis(1000));
                } else {
                    request = new ClusterHealthRequest(indices)
                            .waitForStatus(ClusterHealthStatus.YELLOW)
                            .timeout(TimeValue.timeValueMillis(1000));
                }

                final ClusterHealthResponse clusterHealthResponse = getClient().cluster().health(request, RequestOptions.DEFAULT);
                if (clusterHealthResponse.isTimedOut()) {
                    LOG.warning("Elasticsearch cannot be reached. Did get a timeout. " + getWaitTime(startTimeMillis, maxRetryTimeMillis));
                    Thread.sleep(retryMillis);
                    // A timed-out health answer means the requested status was not reached in
                    // time, so the loop waits and tries again until the deadline.
                    continue;
                } else {
                    LOG.info("Elasticsearch is available!");
                    return true;
                }
            } catch (NoNodeAvailableException ex) {
                LOG.warning("Elasticsearch cannot be reached (host=" + esHost + ", port=" + esPort + ", scheme=" + esScheme + "). Still no started? " + getWaitTime(startTimeMillis, maxRetryTimeMillis));
                Thread.sleep(retryMillis);
            } catch (MasterNotDiscoveredException ex) {
                LOG.warning("Elasticsearch cannot be reached (host=" + esHost + ", port=" + esPort + ", scheme=" + esScheme + "). But we are very close. " + getWaitTime(startTimeMillis, maxRetryTimeMillis));
                Thread.sleep(retryMillis);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Elasticsearch cannot be reached (host=" + esHost + ", port=" + esPort + ", scheme=" + esScheme + "). Unhandled exception received. " + getWaitTime(startTimeMillis, maxRetryTimeMillis), ex);
                Thread.sleep(retryMillis);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ElasticsearchServiceImpl{" +
                "client=" + _client +
                '}';
    }

    /**
     * Creates all managed indices defined in a map of maps.
     *
     * @param managedIndicesConfigMap the map of maps containing the index configuration data
     * @throws ElasticsearchRelatedException
     */
    @Override
    public void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws ElasticsearchRelatedException {
        // The result of the wait is not checked. If the cluster is still unreachable, the
        // following existsIndex call throws and the exception leaves this method, which makes the
        // constructor shut the service down.
        LOG.fine("prepareManagedIndices managedIndicesConfigMap=" + managedIndicesConfigMap);
        try {
            // We have to wait for Elasticsearch
            waitForElasticsearch(30, null);
            if (managedIndicesConfigMap != null && managedIndicesConfigMap.containsKey("managedIndices")) {

                List<Map<String, Object>> managedIndices = (List<Map<String, Object>>) managedIndicesConfigMap.get("managedIndices");
                for (Map<String, Object> indexConfiguration : managedIndices) {

                    // if "create_on_start" == null => "true" by default will be used
                    if (indexConfiguration.containsKey("create_on_start") && !indexConfiguration.get("create_on_start").equals(true)) {
                        continue;
                    }

                    String aliasName = (String) indexConfiguration.get("name");

                    // skip existing indices
                    if (aliasName != null && !existsIndex(aliasName) && getIndexNamesWithAlias(aliasName).size() == 0) {
                        LOG.finest("No index or alias with name " + aliasName + " found. Create index now.");

                        Map<String, Object> mappings = (Map<String, Object>) indexConfiguration.get("mappings");
                        Map<String, Object> settings = (Map<String, Object>) indexConfiguration.get("settings");

                        // Produces a concrete index named after the alias plus epoch milliseconds,
                        // with the alias attached, so later calls can address it by the alias.
                        createIndex(aliasName, settings, mappings);
                    } else {
                        LOG.info("Skip creation of existing index or alias " + aliasName);
                        continue;
                    }
                }
            }
        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, "Failed prepare managed indices", e);
            // The interrupt flag is restored and no exception leaves the method, so the
            // constructor still completes and sets the service Active.
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public boolean releaseScrollId(SearchResponse searchResponse) {
        LOG.fine("releaseScrollId searchResponse=" + searchResponse);
        if(searchResponse != null) {
            return releaseScrollId(searchResponse.getScrollId());
        } else {
            return false;
        }
    }

    @Override
    public boolean releaseScrollId(String scrollId) {
        // Clearing frees the server-side search context. Any Throwable is reduced to false, and
        // only the scroll id is logged, without the exception.
        LOG.fine("releaseScrollId scrollId=" + scrollId);
        if(scrollId != null) {
            try {
                ClearScrollRequest request = new ClearScrollRequest();
                request.addScrollId(scrollId);
                
                ClearScrollResponse clearScrollResponse = getClient().clearScroll(request, RequestOptions.DEFAULT);
                boolean success = clearScrollResponse.isSucceeded();
                return success;
            } catch (Throwable t) {
                LOG.warning("Failed to release the scroll id: " + scrollId);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public Map<String, IndexInfo> getIndexInfos() throws ElasticsearchRelatedException {
        LOG.fine("getIndexInfos");
        try {
            // implementation is not perfect at all, but ...
            GetAliasesResponse aliasesResponseOfAllIndices = getClient().indices().getAlias(new GetAliasesRequest().indices("*"), RequestOptions.DEFAULT);
            Map<String, Map<String, Object>> indexAliasWithManagedIndexConfigs = BpcIndex.getManagedIndexConfigsFromAllBpcBackendBundles(bundleContext);

            Map<String, IndexInfo> indexInfos = new HashMap<>();
            List<Map<String, Object>> indexCatalog = getIndexCatalog();
            for (Map<String, Object> indexMetaData : indexCatalog) {
                String index = MapUtil.getValueAsString(indexMetaData, "index", null);
                String health = MapUtil.getValueAsString(indexMetaData, "health", "");
                String state = MapUtil.getValueAsString(indexMetaData, "status", "");

                // These _cat figures are Lucene document counts, which can differ from the count
                // API result stored as docsCount; -1 marks a missing value.
                long docsCountLucene = MapUtil.getValueAsLong(indexMetaData, "docs.count", -1L);
                long docsDeletedLucene = MapUtil.getValueAsLong(indexMetaData, "docs.deleted", -1L);

                // Issues one count request per catalog row, and -1 is stored when that request
                // fails.
                long docsCount = getDocsCount(index);
                Set<String> aliases = extractAliases(index, aliasesResponseOfAllIndices);
                boolean bpcConformIndex = isBpcConformIndex(index, aliases);
                boolean indexWithHiddenFlag = isIndexWithHiddenFlag(aliases, indexAliasWithManagedIndexConfigs);

                // here we create the index infos
                IndexInfo indexInfo = new IndexInfo(index);
                indexInfo.setHealth(health);
                indexInfo.setState(state);

                indexInfo.setDocsCount(docsCount);
                indexInfo.setDocsCountLucene(docsCountLucene);
                indexInfo.setDocsDeletedLucene(docsDeletedLucene);

                indexInfo.setAliases(aliases);

                indexInfo.setBpcConform(bpcConformIndex);
                indexInfo.setHidden(indexWithHiddenFlag);

                indexInfos.put(index, indexInfo);
            }

            return indexInfos;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Looks the index up in the alias response fetched once for all indices and returns only the
     * alias names.
     */
    private Set<String> extractAliases(String indexName, GetAliasesResponse aliasesResponseOfAllIndices) {
        Set<String> result = new HashSet<>();
        if (aliasesResponseOfAllIndices != null) {
            final Map<String, Set<AliasMetadata>> indexNamesWithAliases = aliasesResponseOfAllIndices.getAliases();
            if (indexNamesWithAliases != null) {
                Set<AliasMetadata> aliasMetaDatas = indexNamesWithAliases.get(indexName);
                for (AliasMetadata aliasMetaData : aliasMetaDatas) {
                    result.add(aliasMetaData.alias());
                }
            }
        }
        return result;
    }

    /**
     * An index counts as conforming only when it has exactly one alias and that alias equals the
     * one parsed from its name. For example, orders_12 with alias orders gives true, two aliases
     * give false, and a plain orders index gives false because no alias is parsed from it.
     */
    private boolean isBpcConformIndex(String indexName, Set<String> aliases) {
        if (aliases == null || aliases.size() != 1) {
            return false;
        } else {
            String usedAliasName = aliases.iterator().next();
            String requiredAliasName = aliasFromBpcIndexName(indexName);
            return usedAliasName.equals(requiredAliasName);
        }
    }

    /**
     * An index is hidden when any of its aliases has a managed config whose hidden value is the
     * Boolean true.
     */
    private boolean isIndexWithHiddenFlag(Set<String> aliases, Map<String, Map<String, Object>> indexAliasWithManagedIndexConfigs) {
        for (String indexAlias : aliases) {
            if (indexAliasWithManagedIndexConfigs.containsKey(indexAlias)) {
                Map<String, Object> managedIndexConfig = indexAliasWithManagedIndexConfigs.get(indexAlias);
                if (managedIndexConfig.containsKey("hidden") && managedIndexConfig.get("hidden").equals(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isOpen(String indexName) throws ElasticsearchRelatedException {
        LOG.fine("isOpen indexName=" + indexName);
        final Map<String, Object> indexMetaData = getIndexMetaData(indexName);
        return "open".equals(indexMetaData.get("status"));
    }

    @Override
    public boolean isClosed(String indexName) throws ElasticsearchRelatedException {
        LOG.fine("isClosed indexName=" + indexName);
        final Map<String, Object> indexMetaData = getIndexMetaData(indexName);
        return "close".equals(indexMetaData.get("status"));
    }

    private Map<String, Object> getIndexMetaData(String indexName) throws ElasticsearchRelatedException {
        try {
            // The name is trimmed and appended to the path. If an alias or wildcard matches
            // several rows, only the first row is returned.
            try (InputStream inputStream = openElasticsearchGetEndpointAsJsonInputStream("/_cat/indices/" + indexName.trim())) {
                ObjectMapper mapper = new ObjectMapper();
                List<Map> indexMetaDatas = mapper.readValue(inputStream, List.class);
                return indexMetaDatas.get(0);
            }

        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public List<Map<String, Object>> getIndexCatalog() throws ElasticsearchRelatedException {
        try {
            try (InputStream inputStream = openElasticsearchGetEndpointAsJsonInputStream("/_cat/indices")) {
                ObjectMapper mapper = new ObjectMapper();

                return mapper.readValue(inputStream, List.class);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Counts all documents through the count API and returns -1 when the response is not OK or any
     * exception occurs.
     */
    private long getDocsCount(String indexName) {
        LOG.info("getDocsCount indexName=" + indexName);
        long result = -1L;
        try {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(QueryBuilders.matchAllQuery());

            CountRequest countRequest = new CountRequest(indexName);
            countRequest.source(searchSourceBuilder);

            CountResponse countResponse = getClient().count(countRequest, RequestOptions.DEFAULT);
            if (countResponse.status() == RestStatus.OK) {
                result = countResponse.getCount();
            }
        } catch (Exception e) {
            // silent ignore
        }
        return result;
    }


    @Override
    public Map<String, Object> getFilesystemStats() throws ElasticsearchRelatedException {
        try {
            try (InputStream inputStream = openElasticsearchGetEndpointAsJsonInputStream("/_nodes/stats/fs")) {
                ObjectMapper mapper = new ObjectMapper();

                return mapper.readValue(inputStream, Map.class);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }


    @Override
    public List<Map<String, Object>> getInstalledPlugins() throws ElasticsearchRelatedException {
        try {
            try (InputStream inputStream = openElasticsearchGetEndpointAsJsonInputStream("/_cat/plugins")) {
                ObjectMapper mapper = new ObjectMapper();

                return mapper.readValue(inputStream, List.class);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Sends a GET through the low-level client with format=json, so the _cat endpoints answer with
     * JSON instead of text tables. The caller owns the returned stream and closes it. An error
     * status from the server is raised by the low-level client as an IOException and wrapped here.
     */
    private InputStream openElasticsearchGetEndpointAsJsonInputStream(String endpoint) throws ElasticsearchRelatedException {
        try {
            Request req = new Request("GET", endpoint);
            req.addParameter("format", "json");
            return getClient().getLowLevelClient().performRequest(req).getEntity().getContent();
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    // ------------------------------------------------------------------------------------
    // Ingestion and pipelines
    // Used for indexing the inline content of binary fields (attachments)
    // ------------------------------------------------------------------------------------

    @Override
    public String getAttachmentsPipelineName(String indexAlias) {
        // The same name is used to create, check and delete the pipeline, so all three stay in
        // step for a given alias.
        return "bpc-attachments-" + indexAlias;
    }

    @Override
    public void prepareAttachmentsPipeline(String indexAlias) throws ElasticsearchRelatedException {
        LOG.info("prepareAttachmentsPipeline indexAlias=" + indexAlias);

        final String pipelineName = getAttachmentsPipelineName(indexAlias);

        try {
            //
            // build pipeline configuration json and create the pipeline permanently.
            //
            Set<String> binaryFields = getFieldNamesOfType(indexAlias, "binary");

            XContentBuilder pipelineBuilder = XContentFactory.jsonBuilder().prettyPrint();
            pipelineBuilder.startObject();
            {
                pipelineBuilder.field("description", "BPC attachment pipeline for index '" + indexAlias + "'.");
                pipelineBuilder.startArray("processors");
                for (String binaryField : binaryFields) {
                    pipelineBuilder.startObject();
                    {
                        pipelineBuilder.startObject("attachment");
                        {
                            pipelineBuilder.field("field", binaryField);
                            pipelineBuilder.field("target_field", "bpc-attachment-" + binaryField);
                            pipelineBuilder.field("ignore_missing", true);
                        }
                        pipelineBuilder.endObject();
                    }
                    pipelineBuilder.endObject();
                }
                pipelineBuilder.endArray();
            }
            pipelineBuilder.endObject();

            PutPipelineRequest request = new PutPipelineRequest(
                    // Pipeline Id
                    pipelineName,
                    // (Content, XContent Type)
                    BytesReference.bytes(pipelineBuilder),
                    XContentType.JSON
            );

            // Storing the pipeline replaces any earlier pipeline with the same id; whether it was
            // acknowledged is only logged.
            AcknowledgedResponse response = getClient().ingest().putPipeline(request, RequestOptions.DEFAULT);
            LOG.info("prepareAttachmentsPipeline : Pipeline '" + pipelineName + "' creation acknowledged? " + response.isAcknowledged());
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean existsAttachmentsPipeline(String indexAlias) throws ElasticsearchRelatedException {
        LOG.info("existsAttachmentsPipeline indexAlias=" + indexAlias);
        // A null alias returns false without asking the server.
        if (indexAlias == null) {
            return false;
        }
        final String pipelineName = getAttachmentsPipelineName(indexAlias);
        try {
            GetPipelineRequest getPipelineRequest = new GetPipelineRequest(pipelineName);
            GetPipelineResponse getPipelineResponse = getClient().ingest().getPipeline(getPipelineRequest, RequestOptions.DEFAULT);
            boolean exists = getPipelineResponse.isFound();
            LOG.info("existsAttachmentsPipeline indexAlias=" + indexAlias + " exists? " + exists);
            return exists;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public boolean deleteAttachmentsPipeline(String indexAlias) throws ElasticsearchRelatedException {
        LOG.info("deleteAttachmentsPipeline indexAlias=" + indexAlias);
        final String pipelineName = getAttachmentsPipelineName(indexAlias);
        try {
            DeletePipelineRequest deletePipelineRequest = new DeletePipelineRequest(pipelineName);
            AcknowledgedResponse deletePipelineResponse = getClient().ingest().deletePipeline(deletePipelineRequest, RequestOptions.DEFAULT);
            if (deletePipelineResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Deleting the pipeline '" + pipelineName + "' of the index '" + indexAlias + "' has not been acknowledged.");
                return false;
            }
        } catch (ElasticsearchStatusException ex) {
            // if getting a 404 then the pipeline does not exist
            // return true in that one case.
            if (ex.status().equals(RestStatus.NOT_FOUND)) {
                LOG.info("deleteAttachmentsPipeline : Pipeline '" + pipelineName + "' does not exist!");
                return true;
            } else {
                throw new ElasticsearchRelatedException(ex);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public String formatForElasticsearch(Date dateValue) {
        if (dateValue != null) {
            return formatForElasticsearch(dateValue.toInstant());
        }
        return null;
    }

    /**
     * java.sql.Date.toInstant throws UnsupportedOperationException, so this overload uses
     * toString, which gives the date in the yyyy-mm-dd form.
     */
    @Override
    public String formatForElasticsearch(java.sql.Date dateValue) {
        if (dateValue != null) {
            return dateValue.toString();
        }
        return null;
    }

    /**
     * Timestamp.toInstant keeps the fractional seconds before UTC formatting.
     */
    @Override
    public String formatForElasticsearch(Timestamp timestampValue) {
        if (timestampValue != null) {
            return formatForElasticsearch(timestampValue.toInstant());
        }
        return null;
    }

    @Override
    public String formatForElasticsearch(Instant instantValue) {
        if (instantValue != null) {
            // Uses the formatter Elasticsearch itself uses for dates in XContent, so values
            // written with this method match its default date format.
            return XContentElasticsearchExtension.DEFAULT_FORMATTER.format(ZonedDateTime.ofInstant(instantValue, ZoneOffset.UTC));
        }
        return null;
    }

    @Override
    public boolean removeAllReadOnlyFlags() throws ElasticsearchRelatedException {
        // Remove the flag "read_only_allow_delete" from all indices
        try {
            Settings.Builder settings = Settings.builder().put("index.blocks.read_only_allow_delete", (String) null);
            AcknowledgedResponse updateSettingsResponse =
                    getClient().indices().putSettings(new UpdateSettingsRequest("_all").settings(settings), RequestOptions.DEFAULT);
            if (updateSettingsResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Removing the read only flag of all indices has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws ElasticsearchRelatedException {
        if (existsIndex(indexName)) {
            String indexAlias = aliasFromBpcIndexName(indexName);

            Map<String, Object> indexSettings = getSettings(indexName);
            Map<String, Object> indexMappings = getMapping(indexName);

            return new BpcIndexInfo(indexAlias, indexName, indexSettings, indexMappings);
        } else {
            return null;
        }
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws ElasticsearchRelatedException {
        if (existsIndex(indexAlias)) {
            String indexName = getBpcIndexNameForAlias(indexAlias);

            Map<String, Object> indexSettings = getSettings(indexName);
            Map<String, Object> indexMappings = getMapping(indexName);

            return new BpcIndexInfo(indexAlias, indexName, indexSettings, indexMappings);
        } else {
            return null;
        }
    }
}
