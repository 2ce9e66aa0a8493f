/*
 * Declares the platform's Elasticsearch operations and exposes the RestHighLevelClient behind
 * them: index lifecycle (create, open, close, delete, reindex), aliases and templates, mappings,
 * settings and per-index metadata, cluster and plugin status, scroll release, an attachments
 * pipeline and date formatting. Index names, aliases and prefixes pass between these calls as
 * plain strings. Most calls that change state declare ElasticsearchRelatedException, while several
 * reads such as getMapping, getSettings or getMetaDataValue declare no checked exception at all.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.core.es.BpcIndexInfo;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.exception.ElasticsearchIndexMappingNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchIndexNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.BpcService;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.tasks.TaskId;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.jetbrains.annotations.NotNull;

public interface ElasticsearchService extends BpcService
{
    /**
     * Exposes the raw client for requests that the methods below do not cover.
     */
    RestHighLevelClient getClient();

    String getEsHost();

    int getPort();

    String getEsScheme();

    String getEsVersion();

    /**
     * Declares no checked exception, unlike existsIndex just below, which declares
     * ElasticsearchRelatedException.
     */
    BpcIndexState getIndexState(String indexName);

    boolean existsIndex(String indexName) throws ElasticsearchRelatedException;

    boolean createIndex(String indexName) throws ElasticsearchRelatedException;

    boolean createIndex(String indexName, Map<String, ?> parameters) throws ElasticsearchRelatedException;

    /**
     * Takes a name prefix instead of a full name and returns a String rather than a boolean; the
     * overload below also takes a second name part.
     */
    String createIndex(String indexNamePrefix, Map<String, ?> settings, Map<String, Object> mappings) throws ElasticsearchRelatedException;

    String createIndex(String indexNamePrefix, String indexNameSecondPart, Map<String, ?> settings, Map<String, Object> mappings) throws ElasticsearchRelatedException;

    Map<String, Object> getMapping(String indexName);

    /**
     * Unlike getMapping, this reports a missing mapping and a missing index through dedicated
     * exceptions, so callers can tell those two cases apart from other Elasticsearch failures.
     */
    MappingMetadata getMappingMetaData(String indexName) throws ElasticsearchIndexMappingNotFoundException, ElasticsearchIndexNotFoundException, ElasticsearchRelatedException;

    Map<String, Object> getSettings(String indexName);

    Map<String, String> getFieldsTypeMapping(String indexName);

    Set<String> getFieldNamesOfType(String indexName, String type);

    boolean copyIndexMapping(String sourceIndexName, String targetIndexName) throws ElasticsearchRelatedException;

    /**
     * One overload takes an index name, the other a mapping map already in hand, for example one
     * returned by getMapping.
     */
    boolean hasDynamicTemplatesMapping(String indexName);

    boolean hasDynamicTemplatesMapping(Map<String, Object> mapping);

    boolean deleteIndex(String indexName) throws ElasticsearchRelatedException;

    boolean closeIndex(String indexName) throws ElasticsearchRelatedException;

    boolean openIndex(String indexName) throws ElasticsearchRelatedException;

    /**
     * None of these three name and timestamp helpers declare a checked exception, so they can be
     * called without Elasticsearch error handling.
     */
    String newIndexNameForAlias(String alias);

    String aliasFromBpcIndexName(String indexName);

    long getCreationTimestampOfIndexName(String indexName, String alias);

    boolean addAliasToIndex(String aliasName, String indexName) throws ElasticsearchRelatedException;

    boolean moveAlias(String aliasName, String indexName) throws ElasticsearchRelatedException;

    boolean removeAlias(String aliasName, String indexName) throws ElasticsearchRelatedException;

    @NotNull
    Set<String> getAliasesForIndexName(String indexName) throws ElasticsearchRelatedException;

    @NotNull
    Set<String> getIndexNamesWithAlias(String alias) throws ElasticsearchRelatedException;

    @NotNull
    String getBpcIndexNameForAlias(String alias) throws ElasticsearchRelatedException;

    @NotNull
    List<String> getAllIndexNamesWithPrefix(String prefix) throws ElasticsearchRelatedException;

    @NotNull
    List<String> getAllBpcIndexNamesWithAlias(String alias) throws ElasticsearchRelatedException;

    /**
     * Takes index names as varargs, so a single call can cover several indices.
     */
    void refreshIndices(String... indexNames) throws ElasticsearchRelatedException;

    void flushIndices(String... indexNames) throws ElasticsearchRelatedException;

    /**
     * Returns nothing; the QueryBuilder is the query applied to the source index.
     */
    void reindex(final String sourceIndexName, final String targetIndexName, QueryBuilder query) throws ElasticsearchRelatedException;

    /**
     * Takes the TaskId of a running Elasticsearch task plus a repeat time in milliseconds.
     */
    void waitForTaskCompletionByPollingStatus(TaskId taskId, long repeatTimeMillis) throws ElasticsearchRelatedException;

    /**
     * Metadata reads declare no checked exception, while the writes return a boolean and declare
     * ElasticsearchRelatedException; getModelVersion and setModelVersion form an int-typed pair
     * beside the generic key and value calls.
     */
    Map<String, Object> getMetaDataValues(String indexName);

    boolean setMetaDataValues(String indexName, Map<String, Object> metaData) throws ElasticsearchRelatedException;

    Object getMetaDataValue(String indexName, String key);

    boolean setMetaDataValue(String indexName, String key, Object value) throws ElasticsearchRelatedException;

    boolean removeMetaDataValue(String indexName, String key) throws ElasticsearchRelatedException;

    int getModelVersion(String indexName);

    boolean setModelVersion(String indexName, int version) throws ElasticsearchRelatedException;

    /**
     * Settings go in as an Elasticsearch Settings.Builder, whereas updateIndexMapping takes a
     * plain map of the same shape getMapping returns.
     */
    boolean updateIndexSettings(String indexName, Settings.Builder settings) throws ElasticsearchRelatedException;
    boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws ElasticsearchRelatedException;

    /**
     * Also declared non-null, like the alias and index name lookups above.
     */
    @NotNull
    Set<String> getTemplateNames() throws ElasticsearchRelatedException;
    @NotNull
    Set<String> getTemplateNamesWithPrefix(String prefix) throws ElasticsearchRelatedException;

    boolean deleteTemplate(String templateName) throws ElasticsearchRelatedException;
    boolean createTemplate(String templateName, Map<String, Object> config) throws ElasticsearchRelatedException;

    void prepareManagedIndices(Map<String, Object> versionConfig) throws ElasticsearchRelatedException;

    /**
     * A scroll can be released by passing either the SearchResponse that carries it or just its
     * scroll id string.
     */
    boolean releaseScrollId(SearchResponse response);
    boolean releaseScrollId(String scrollId);

    /**
     * Returns IndexInfo values keyed by String; any field an implementation leaves unset keeps the
     * IndexInfo defaults, such as -1 for the counts.
     */
    Map<String, IndexInfo> getIndexInfos() throws ElasticsearchRelatedException;

    /**
     * isOpen and isClosed are separate queries, and both declare ElasticsearchRelatedException.
     */
    boolean isOpen(String indexName) throws ElasticsearchRelatedException;

    boolean isClosed(String indexName) throws ElasticsearchRelatedException;

    /**
     * Blocks and declares InterruptedException, so callers must handle interruption; the timeout
     * is in seconds and the index names come as an array.
     */
    boolean waitForElasticsearch(int timeoutSec, String[] indexNames) throws InterruptedException;

    List<Map<String, Object>> getIndexCatalog() throws ElasticsearchRelatedException;

    Map<String, Object> getFilesystemStats() throws ElasticsearchRelatedException;

    List<Map<String, Object>> getInstalledPlugins() throws ElasticsearchRelatedException;


    /**
     * Only the name lookup takes a version and declares no exception; the other three take a
     * pipeline name, such as one built by getAttachmentsPipelineName.
     */
    String getAttachmentsPipelineName(String version);
    void prepareAttachmentsPipeline(String pipelineName) throws ElasticsearchRelatedException;
    boolean existsAttachmentsPipeline(String pipelineName) throws ElasticsearchRelatedException;
    boolean deleteAttachmentsPipeline(String pipelineName) throws ElasticsearchRelatedException;


    /**
     * Overloads are chosen by static type: java.sql.Date and Timestamp both extend java.util.Date,
     * so a Timestamp held in a Date variable goes to this overload and not to the Timestamp one.
     */
    String formatForElasticsearch(Date date);
    String formatForElasticsearch(java.sql.Date date);
    String formatForElasticsearch(Timestamp time);
    String formatForElasticsearch(Instant instant);

    boolean removeAllReadOnlyFlags() throws ElasticsearchRelatedException;

    /**
     * Two lookups of a BpcIndexInfo, one keyed by index name and one by alias.
     */
    BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws ElasticsearchRelatedException;
    BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexName) throws ElasticsearchRelatedException;


}
