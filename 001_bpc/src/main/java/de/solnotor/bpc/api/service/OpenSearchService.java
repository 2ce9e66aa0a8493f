/*
 * Wraps an OpenSearch cluster: it hands out the shared high-level REST client or builds a
 * customised one, and manages indices, aliases, mappings, settings, templates, ingest pipelines,
 * locks and scrolls. It also mirrors the client's document calls and reports failures as
 * OpenSearchRelatedException and, where declared, OpenSearchIndexNotFoundException. Helpers link
 * aliases and index names in both directions. Managed indices are prepared per OSGi bundle.
 * Per-index metadata, including an int model version, is read and written by index name.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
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
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.osgi.framework.Bundle;

public interface OpenSearchService extends BpcService {

    RestHighLevelClient getClient();

    /**
     * Host, port and scheme getters are marked for removal, so new code should not depend on them.
     */
    @Deprecated(since = "4.1.8", forRemoval = true)
    String getHost();

    @Deprecated(since = "4.1.8", forRemoval = true)
    int getPort();

    @Deprecated(since = "4.1.8", forRemoval = true)
    String getScheme();

    String getOpenSearchVersion();

    /**
     * The callback receives the low-level RestClientBuilder, so the caller can adjust it before a
     * RestHighLevelClient is returned.
     */
    RestHighLevelClient createClient(CreateClientCustomizerCallback customizer);

    /**
     * Defaults for index creation are set and read as a raw settings map and an untyped list of
     * dynamic templates.
     */
    void setDefaultIndexCreationSettings(Map<String, Object> settings);

    Map<String, Object> getDefaultIndexCreationSettings();

    void setDefaultDynamicTemplates(List dynamicTemplates);

    List getDefaultDynamicTemplates();

    ManagedIndicesHandler getManagedIndicesHandler();

    /**
     * Neither state query declares a checked exception.
     */
    boolean hasIndexState(String indexName);

    BpcIndexState getIndexState(String indexName);

    boolean existsIndex(String indexName) throws OpenSearchRelatedException;

    // Create Index methods
    boolean createIndex(String indexName) throws OpenSearchRelatedException;
    /**
     * The overloads differ in return type: the two without mappings return a boolean, and the two
     * with mappings return a String.
     */
    boolean createIndex(String indexName, Map<String, Object> settings)
            throws OpenSearchRelatedException;
    String createIndex(String indexName, Map<String, Object> settings,
                       Map<String, Object> mappings)
            throws OpenSearchRelatedException;
    /**
     * This is the only overload that attaches an alias to the new index.
     */
    String createIndex(String indexName, String alias, Map<String, Object> settings,
                       Map<String, Object> mappings)
            throws OpenSearchRelatedException;

    // Mapping methods

    /**
     * @return a direct copy of the mapping as a map - may be modified without changes in the backend
     */
    Map<String, Object> getMapping(String indexName);

    /**
     * Unlike getMapping, which returns a plain map and throws nothing checked, this accepts an
     * alias or an index name. It also reports a missing mapping and a missing index as separate
     * exceptions.
     */
    MappingMetadata getMappingMetaData(String aliasOrIndexName)
            throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException,
            OpenSearchRelatedException;

    Map<String, Object> getSettings(String indexName);

    /**
     * Maps each field to its type name. getFieldNamesOfType returns the fields of a single given
     * type.
     */
    Map<String, String> getFieldsTypeMapping(String indexName);

    Set<String> getFieldNamesOfType(String indexName, String type);

    boolean copyIndexMapping(String sourceIndex, String targetIndex)
            throws OpenSearchRelatedException;

    /**
     * One overload checks a live index or alias; the other checks a mappings map the caller
     * already holds, for example before passing it to createIndex.
     */
    boolean hasDynamicTemplatesMapping(String indexOrAlias);

    boolean hasDynamicTemplatesMapping(Map<String, Object> mappings);

    // Delete Index methods
    boolean deleteIndex(String indexOrAlias) throws OpenSearchRelatedException;
    /**
     * Unlike the boolean deleteIndex, this variant also declares OpenSearchIndexNotFoundException,
     * so a missing index can surface as an exception.
     */
    void deleteIndexWithException(String indexOrAlias)
            throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    // Open/Close Index methods
    boolean closeIndex(String indexOrAlias) throws OpenSearchRelatedException;
    boolean openIndex(String indexOrAlias) throws OpenSearchRelatedException;

    // Alias methods
    String newIndexNameForAlias(String alias);
    /**
     * These helpers relate aliases to index names. One derives a new index name for an alias, one
     * maps an index name back to its alias, and one reads a creation timestamp as a long, given
     * the index name and its alias.
     */
    String aliasFromBpcIndexName(String indexName);
    long getCreationTimestampOfIndexName(String indexName, String alias);

    /**
     * Alias changes take the alias first and the index or alias second, and each reports its
     * outcome as a boolean.
     */
    boolean addAliasToIndex(String alias, String indexOrAlias) throws OpenSearchRelatedException;

    boolean moveAlias(String alias, String indexOrAlias)
            throws OpenSearchRelatedException;

    boolean removeAlias(String alias, String indexOrAlias)
            throws OpenSearchRelatedException;

    @NotNull
    Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException;

    @NotNull
    Set<String> getAliasesForIndexName(String indexOrAlias)
            throws OpenSearchRelatedException;

    /**
     * @return a list of indexnames - does not query any aliases
     */
    @NotNull
    Set<String> getIndexNamesWithAlias(String alias)
            throws OpenSearchRelatedException;

    /**
     * Resolves an alias to a single index name. getAllBpcIndexNamesWithAlias returns every match
     * as a list.
     */
    @NotNull
    String getBpcIndexNameForAlias(String aliasName) throws OpenSearchRelatedException;

    /**
     * The argument is a glob over index names.
     */
    @NotNull
    List<String> getAllIndexNamesWithPrefix(String prefixGlob) throws OpenSearchRelatedException;

    @NotNull
    List<String> getAllBpcIndexNamesWithAlias(String alias) throws OpenSearchRelatedException;

    // Refresh and Flush methods
    void refreshIndices(String... indices) throws OpenSearchRelatedException;
    /**
     * Both refresh and flush take varargs, so any number of index names can be passed.
     */
    void flushIndices(String... indices) throws OpenSearchRelatedException;

    // Reindex method
    void reindex(String source, String target, QueryBuilder sourceFilter)
            throws OpenSearchRelatedException;

    /**
     * Polls the task status once per pollIntervalMillis until completion, so the calling thread
     * blocks for the whole task.
     */
    void waitForTaskCompletionByPollingStatus(TaskId taskId, long pollIntervalMillis)
            throws OpenSearchRelatedException;

    // Meta-Data methods
    Map<String, Object> getMetaDataValues(String indexName);
    /**
     * Metadata getters declare no checked exceptions, while setters and removal can throw
     * OpenSearchRelatedException.
     */
    boolean setMetaDataValues(String indexName, Map<String, Object> values)
            throws OpenSearchRelatedException;
    Object getMetaDataValue(String indexName, String key);
    boolean setMetaDataValue(String indexName, String key, Object value)
            throws OpenSearchRelatedException;
    boolean removeMetaDataValue(String indexName, String key)
            throws OpenSearchRelatedException;
    /**
     * The model version is an int per index name, and its setter can throw.
     */
    int getModelVersion(String indexName);
    boolean setModelVersion(String indexName, int version) throws OpenSearchRelatedException;

    /**
     * Settings updates take an OpenSearch Settings.Builder, while mapping updates take a plain
     * map; both accept an index or an alias.
     */
    boolean updateIndexSettings(String indexOrAlias, Settings.Builder settings)
            throws OpenSearchRelatedException;

    boolean updateIndexMapping(String indexOrAlias, Map<String, Object> mappings)
            throws OpenSearchRelatedException;

    @NotNull
    Set<String> getTemplateNames() throws OpenSearchRelatedException;

    /**
     * Matches template names against a glob, the same way getAllIndexNamesWithPrefix matches index
     * names.
     */
    @NotNull
    Set<String> getTemplateNamesWithPrefix(String prefixGlob)
            throws OpenSearchRelatedException;

    boolean deleteTemplate(String templateName) throws OpenSearchRelatedException;
    boolean createTemplate(String templateName, Map<String, Object> model)
            throws OpenSearchRelatedException;

    /**
     * Prepares the managed indices belonging to an OSGi bundle. The map-based overload is marked
     * for removal.
     */
    void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException;

    @Deprecated(since = "4.1.18", forRemoval = true)
    void prepareManagedIndices(Map<String, Object> model)
            throws OpenSearchRelatedException;

    /**
     * acquireLock returns whether the named lock was obtained, and a holder pairs it with
     * releaseLock on the same name.
     */
    boolean acquireLock(String lockName) throws OpenSearchRelatedException;
    void releaseLock(String lockName) throws OpenSearchRelatedException;

    /**
     * A scroll can be released either from its SearchResponse or from the raw scroll id; the
     * boolean reports the outcome.
     */
    boolean releaseScrollId(SearchResponse response);

    boolean releaseScrollId(String scrollId);

    // IndexCatalog methods
    Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException;

    boolean isOpen(String indexName) throws OpenSearchRelatedException;

    boolean isClosed(String indexName) throws OpenSearchRelatedException;

    /**
     * Takes an attempt count and an array of index names, and is interruptible because it declares
     * InterruptedException.
     */
    boolean waitForOpenSearch(int attempts, String[] indices) throws InterruptedException;

    List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException;

    // reports disk space etc
    Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException;

    // reports installed plugins
    List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException;

    /**
     * The pipeline name is derived from an index name. The prepare, exists and delete calls then
     * take a pipeline id.
     */
    String getAttachmentsPipelineName(String index);

    void prepareAttachmentsPipeline(String pipelineId) throws OpenSearchRelatedException;

    boolean existsAttachmentsPipeline(String id) throws OpenSearchRelatedException;

    boolean deleteAttachmentsPipeline(String id) throws OpenSearchRelatedException;

    /**
     * Format date for queries to opensearch and indexing in opensearch
     */
    String formatForOpenSearch(Date date);

    /**
     * Format sql date for queries to opensearch and indexing in opensearch
     */
    String formatForOpenSearch(java.sql.Date date);

    /**
     * Format java TimeStamp for queries to opensearch and indexing in opensearch
     */
    String formatForOpenSearch(Timestamp time);

    /**
     * Format java Instant for queries to opensearch and indexing in opensearch
     */
    String formatForOpenSearch(Instant time);

    /**
     * Removes all read-only flags from managed indices
     * @return true when all open indices are not read-only (return value is not accurate when closed indices are read only)
     */
    boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException;

    /**
     * Index info can be looked up by concrete index name or by alias.
     */
    BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException;

    BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias)
            throws OpenSearchRelatedException;

    void refreshOpenSearchIndexTemplates(Setting setting) throws OpenSearchRelatedException;

    /**
     * These mirror the RestHighLevelClient calls of the same names, with the same request and
     * RequestOptions arguments, but declare service exceptions. mget is the only one that does not
     * declare OpenSearchIndexNotFoundException.
     */
    IndexResponse index(IndexRequest indexRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    BulkResponse bulk(BulkRequest bulkRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    DeleteResponse delete(DeleteRequest deleteRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    BulkByScrollResponse deleteByQuery(DeleteByQueryRequest deleteByQueryRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    GetResponse get(GetRequest getRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    MultiGetResponse mget(MultiGetRequest multiGetRequest, RequestOptions options) throws OpenSearchRelatedException;

    SearchResponse search(SearchRequest searchRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Hands each hit to the consumer instead of returning a SearchResponse, so no options argument
     * is taken.
     */
    void search(SearchRequest searchRequest, Consumer<SearchHit> consumer)
            throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * The customizer passed to createClient.
     */
    interface CreateClientCustomizerCallback {
        public void customize(RestClientBuilder httpClientBuilder);
    }
}
