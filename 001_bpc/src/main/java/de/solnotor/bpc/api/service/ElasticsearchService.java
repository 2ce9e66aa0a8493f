package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.es.BpcIndexInfo;
import de.solnotor.bpc.api.es.BpcIndexState;
import de.solnotor.bpc.api.es.IndexInfo;
import de.solnotor.bpc.api.es.ManagedIndicesHandler;
import de.solnotor.bpc.api.exception.ElasticsearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.ElasticsearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;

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

/**
 * The ElasticsearchService is responsible to do all requests and updates to elasticsearch
 */
public interface ElasticsearchService extends BpcService {

  /**
   * Raw client for requests this interface does not offer. The audit logger uses it for its bulk
   * indexing. Requests sent through it do not pass through any of the helper methods below.
   */
  RestHighLevelClient getClient();

  /**
   * Host of the configured connection. It is read together with getPort and getEsScheme.
   */
  String getEsHost();

  /**
   * Port of the configured connection, as a plain int.
   */
  int getPort();

  /**
   * Scheme of the configured connection, returned as a string.
   */
  String getEsScheme();

  /**
   * Version of the connected Elasticsearch, given only as a string. No parsed form is offered
   * here.
   */
  String getEsVersion();

  /**
   * Set the default index settings used when creating new indices.
   *
   * @param newSettings
   */
  void setDefaultIndexCreationSettings(Map<String, ?> newSettings);

  /**
   * Get the default index creation settings.
   *
   * @return
   */
  Map<String, ?> getDefaultIndexCreationSettings();

  /**
   * Set the default index creation dynamic template configuration.
   *
   * @param newTemplates
   */
  void setDefaultDynamicTemplates(List newTemplates);

  /**
   * Get the default index creation dynamic template configuration.
   *
   * @return
   */
  List getDefaultDynamicTemplates();

  /**
   * Provides access to the managed indices handler.
   *
   * @return An instance to the managed indices handler.
   */
  ManagedIndicesHandler getManagedIndicesHandler();

  /**
   * Check whether a user defined state for a certain index exists.
   *
   * @param indexAlias The alias of the BPC index.
   * @return true if a state exists, false otherwise
   */
  boolean hasIndexState(String indexAlias);

  /**
   * Returns a reference to the internal index state.
   * One can access here the main BPC index state as well as custom states.
   *
   * @param indexAlias
   * @return the state or a new incomplete state if it did not exists
   */
  BpcIndexState getIndexState(String indexAlias);

  /**
   * Checks if an index exists with the given name.
   *
   * @param indexName The name or alias of a index
   * @return true if the index exists, false otherwise
   * @throws ElasticsearchRelatedException Thrown if the existence check did not finished successful.
   */
  boolean existsIndex(String indexName) throws ElasticsearchRelatedException;

  /**
   * Simplest overload: takes the index name only. Unlike the overloads that take mappings, it
   * returns a boolean rather than the real index name. Callers that need the real name must use
   * one of those.
   */
  boolean createIndex(String indexName) throws ElasticsearchRelatedException;

  /**
   * Same as the name-only overload, but with index settings. It still returns a boolean. A custom
   * index name defined in the settings is therefore not reported back; the overload with mappings
   * returns it.
   */
  boolean createIndex(String indexName, Map<String, ?> settings) throws ElasticsearchRelatedException;

  /**
   * Creates an index (with alias) and waits util it is ready.
   *
   * @param indexName
   * @param settings
   * @param mappings
   * @return the real index name if a custom index name was defined inside the settings
   * @throws ElasticsearchRelatedException
   */
  String createIndex(String indexName, Map<String, ?> settings, Map<String, Object> mappings) throws ElasticsearchRelatedException;

  /**
   * Creates an index with the given name and alias and waits util it is ready.
   *
   * @param indexName
   * @param indexAlias
   * @param settings
   * @param mappings
   * @return the real index name
   * @throws ElasticsearchRelatedException
   */
  String createIndex(String indexName, String indexAlias, Map<String, ?> settings, Map<String, Object> mappings) throws ElasticsearchRelatedException;

  /**
   * Get the mapping of the given index name.
   *
   * @param indexName name of the index
   * @return the mapping of the index
   */
  Map<String, Object> getMapping(String indexName);

  /**
   * Get the mapping meta data of the given index name or alias name.
   *
   * @param indexName name or alias of the index
   * @return the mapping meta data of the index
   * @throws de.solnotor.bpc.api.exception.ElasticsearchIndexMappingNotFoundException if no mapping exists for an index
   * @throws de.solnotor.bpc.api.exception.ElasticsearchIndexNotFoundException       if no index exists for that name
   * @throws ElasticsearchRelatedException                                          if that process fails with an io error or an elasticsearch error
   */
  MappingMetadata getMappingMetaData(String indexName) throws ElasticsearchIndexMappingNotFoundException, ElasticsearchIndexNotFoundException, ElasticsearchRelatedException;

  /**
   * Get the settings of the given index name.
   *
   * @param indexName name of the index
   * @return the settings the index
   */
  Map<String, Object> getSettings(String indexName);

  /**
   * Get all fields (without dynamic templates fields since they are not bound to a static name) mapped to their type.
   *
   * @param indexName name of elasticsearch index
   * @return the mapping of fields to their types
   */
  Map<String, String> getFieldsTypeMapping(String indexName);

  /**
   * Get all field names of the given type as set.
   *
   * @param indexName index name
   * @param type      type of field
   * @return fields of given type
   */
  Set<String> getFieldNamesOfType(String indexName, String type);

  /**
   * Copy the index mapping to another index.
   *
   * @param sourceIndexName source index name
   * @param targetIndexName target index name
   * @return true if the mapping update was successful.
   * @throws ElasticsearchRelatedException
   */
  boolean copyIndexMapping(String sourceIndexName, String targetIndexName) throws ElasticsearchRelatedException;

  /**
   * Check if the mapping for an index contains "dynamic_templates" elements.
   *
   * @param indexName index name
   * @return true if "dynamic_templates" elements are found, otherwise false
   */
  boolean hasDynamicTemplatesMapping(String indexName);

  /**
   * Check if the given mapping contains "dynamic_templates" elements.
   *
   * @param mapping mapping object
   * @return true if "dynamic_templates" elements are found, otherwise false
   */
  boolean hasDynamicTemplatesMapping(Map<String, Object> mapping);

  /**
   * Deletes the given index including all its aliases at once.
   * The operation will not be finished if the index is writeable. Type names are also not supported.
   *
   * @param indexName name or alias of the index
   * @return true if the index exists and it was deleted, otherwise false
   * @throws ElasticsearchRelatedException
   */
  boolean deleteIndex(String indexName) throws ElasticsearchRelatedException;

  /**
   * Close an existing index.
   *
   * @param indexName name or alias of the index
   * @return true if the index exists and it was closed, otherwise false
   * @throws ElasticsearchRelatedException
   */
  boolean closeIndex(String indexName) throws ElasticsearchRelatedException;

  /**
   * Opens an existing index.
   *
   * @param indexName name or alias of the index
   * @return true if the index exists and is open or was opened, otherwise false
   * @throws ElasticsearchRelatedException
   */
  boolean openIndex(String indexName) throws ElasticsearchRelatedException;

  /**
   * Creates a unique index name based on the current utc timestamp plus the alias name.
   *
   * @param alias
   * @return
   */
  String newIndexNameForAlias(String alias);

  /**
   * Extracts the alias name from a BPC index name.
   *
   * @param bpcIndexName the name of the index created with {@link #newIndexNameForAlias(java.lang.String)}.
   * @return the alias extracted from the given bpcIndexName. If the bpcIndexName is not a valid BPC index name than null is returned.
   */
  String aliasFromBpcIndexName(String bpcIndexName);

  /**
   * Parses the creation timestamp from the index name created with {@link #newIndexNameForAlias(java.lang.String)}.
   *
   * @param indexName the exact name of the index
   * @param aliasName the alias that was used to generate the index name
   * @return the UTC time
   */
  long getCreationTimestampOfIndexName(String indexName, String aliasName);

  /**
   * Add an alias to an index.
   *
   * @param indexName name of the index
   * @param aliasName name of the alias
   * @return true if the index was assigned to the alias, otherwise false
   * @throws ElasticsearchRelatedException
   */
  boolean addAliasToIndex(String indexName, String aliasName) throws ElasticsearchRelatedException;

  /**
   * Add an alias to an index and remove all other indices from that alias.
   *
   * @param indexName name of the index
   * @param aliasName name of the alias
   * @return true if the index was assigned to the alias, otherwise false
   * @throws ElasticsearchRelatedException
   */
  boolean moveAlias(String indexName, String aliasName) throws ElasticsearchRelatedException;

  /**
   * Remove an alias from an index.
   *
   * @param indexName name of the index
   * @param aliasName name of the alias
   * @return true if the index was removed from the alias, otherwise false
   * @throws ElasticsearchRelatedException
   */
  boolean removeAlias(String indexName, String aliasName) throws ElasticsearchRelatedException;

  /**
   * Returns a set of all aliases.
   *
   * @return a set with the names of all aliases. If the set is empty than no aliases exists.
   */
  @NotNull
  Set<String> getAliasesOfAllIndices() throws ElasticsearchRelatedException;

  /**
   * Returns a set of the aliases of an index.
   *
   * @param indexName name of the index
   * @return a set with the names of the aliases. If the set is empty than the index has no aliases.
   */
  @NotNull
  Set<String> getAliasesForIndexName(String indexName) throws ElasticsearchRelatedException;

  /**
   * Return a set of all index names for the given alias.
   *
   * @param alias index alias
   * @return a set of index names for the given alias
   */
  @NotNull
  Set<String> getIndexNamesWithAlias(String alias) throws ElasticsearchRelatedException;

  /**
   * Return the only index name for an alias.
   *
   * @param alias index alias
   * @return the only index name for the given alias
   */
  @NotNull
  String getBpcIndexNameForAlias(String alias) throws ElasticsearchRelatedException;

  /**
   * Return all index names with a prefix.
   *
   * @param prefix the prefix of the index
   * @return a sorted and parsed list of the names of the indices.
   */
  @NotNull
  List<String> getAllIndexNamesWithPrefix(String prefix) throws ElasticsearchRelatedException;

  /**
   * Return all BPC index names for the given alias.
   *
   * @param alias index alias
   * @return a list of the BPC index names for the given alias
   */
  @NotNull
  List<String> getAllBpcIndexNamesWithAlias(String alias) throws ElasticsearchRelatedException;

  /**
   * Let's refresh the given index names.
   *
   * @param aliases          index aliases where the data will be searchable
   * @throws ElasticsearchRelatedException The refresh can fail if the elasticsearch cluster is not available.
   */
  void refreshIndices(String... aliases) throws ElasticsearchRelatedException;

  /**
   * Let's flush the given index aliases.
   *
   * @param aliases aliases where the data will be persisted
   * @throws ElasticsearchRelatedException If the elasticsearch cluster is not available.
   */
  void flushIndices(String... aliases) throws ElasticsearchRelatedException;

  /**
   * Let's reindex the data of one index in another index.
   *
   * @param source source index name that must exist
   * @param dest   destination index name
   * @param query  should the query match some source documents - can be null
   */
  void reindex(String source, String dest, QueryBuilder query) throws ElasticsearchRelatedException;

  /**
   * Let's wait until a task is completed by polling its status.
   *
   * @param taskId       the task id to check the status
   * @param pollInterval the interval between the checks in milliseconds
   */
  void waitForTaskCompletionByPollingStatus(TaskId taskId, long pollInterval) throws ElasticsearchRelatedException;

  /**
   * Get the meta data values for an index (not mappings _meta)
   *
   * @return the values or an empty Map
   */
  Map<String, Object> getMetaDataValues(String indexName);

  /**
   * Set the meta data values of an index.
   *
   * @param indexName name or alias of the index
   * @param values    all custom values will be discarded
   */
  boolean setMetaDataValues(String indexName, Map<String, Object> values) throws ElasticsearchRelatedException;

  /**
   * Get a meta data value of an index (not mappings _meta)
   *
   * @param indexName name or alias of the index
   * @param key       identifier of a value
   * @return return the wanted value or null
   */
  Object getMetaDataValue(String indexName, String key);

  /**
   * Set a meta data value into an index for a key.
   *
   * @param indexName name or alias of the index
   * @param key       identifier of the value. Single value will be overridden.
   * @param value     the new custom value for this index
   */
  boolean setMetaDataValue(String indexName, String key, Object value) throws ElasticsearchRelatedException;

  /**
   * Counterpart of setMetaDataValue for a single key. Like the setters, it returns a boolean and
   * may throw when the update does not get through to Elasticsearch.
   */
  boolean removeMetaDataValue(String indexName, String key) throws ElasticsearchRelatedException;

  /**
   * Return the model version number of the index.
   *
   * @param indexName index name or alias
   * @return the model version that the index currently has
   */
  int getModelVersion(String indexName);

  /**
   * Use the given model version number for the index.
   *
   * @param indexName index name or alias
   * @param modelVersion the model version
   * @return returns true if the model version could be used
   */
  boolean setModelVersion(String indexName, int modelVersion) throws ElasticsearchRelatedException;

  /**
   * The method closes an index, updates its settings with the given values and reopen it at the end.
   * Only at this subset settings are possible for an open index.
   *
   * @param indexName complete index name
   * @param settings  a builder or data to set on the index
   * @return returns true if the updated was successful
   */
  boolean updateIndexSettings(String indexName, Settings.Builder settings) throws ElasticsearchRelatedException;

  /**
   * The method updates the mapping of an index.
   *
   * @param indexName complete index name
   * @param mapping   a mapping object that extends the existing one
   * @return returns true if the update was successful
   */
  boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws ElasticsearchRelatedException;

  /**
   * Returns the names of all template definitions.
   *
   * @return a set with the names of that exists
   */
  @NotNull
  Set<String> getTemplateNames() throws ElasticsearchRelatedException;

  /**
   * Returns all names of template definitions  with a prefix value.
   *
   * @param prefixes the prefix value of the templates
   * @return a set with the names of that exists
   */
  @NotNull
  Set<String> getTemplateNamesWithPrefix(String prefixes) throws ElasticsearchRelatedException;

  /**
   * Deletes one template by name, for example one returned by getTemplateNames or
   * getTemplateNamesWithPrefix. It returns a boolean and throws on a failed request.
   */
  boolean deleteTemplate(String templateName) throws ElasticsearchRelatedException;

  /**
   * Creates a template under the given name from a raw map definition. It returns a boolean and
   * throws on a failed request.
   */
  boolean createTemplate(String templateName, Map<String, Object> template) throws ElasticsearchRelatedException;

  /***
   * Tries to check with the given settings if the complete bpc elasticsearch index is ready.
   *
   * @param settings with some documentation what is checked each time.
   */
  void prepareManagedIndices(Map<String, Object> settings) throws ElasticsearchRelatedException;

  /**
   * Release a scroll id by clearing the scroll id at the server side.
   *
   * @param sr the search response
   * @return if the scroll id could be released
   */
  boolean releaseScrollId(SearchResponse sr);

  /**
   * Release a scroll id by clearing the scroll id at the server side.
   *
   * @param scrollId the scroll id to release
   * @return if the scroll id could be released
   */
  boolean releaseScrollId(String scrollId);

  /**
   * Return a map with all index names and their index information.
   *
   * @return a map with all indices
   * @throws ElasticsearchRelatedException
   */
  Map<String, IndexInfo> getIndexInfos() throws ElasticsearchRelatedException;

  /**
   * Checks if an index is open.
   *
   * @param indexName
   * @return true if the index exists and it is open
   * @throws ElasticsearchRelatedException
   */
  boolean isOpen(String indexName) throws ElasticsearchRelatedException;

  /**
   * Checks if an index is closed.
   *
   * @param indexName
   * @return true if the index exists and it is closed
   * @throws ElasticsearchRelatedException
   */
  boolean isClosed(String indexName) throws ElasticsearchRelatedException;

  /**
   * Checks if an elasticsearch is available.
   *
   * @param timeoutInSeconds interval for how long should it be waited at max
   * @param esIndices        names and aliases of the indices to check if they are available
   * @return true if the elasticsearch is available and all indices are prepared.
   * @throws InterruptedException
   */
  boolean waitForElasticsearch(final int timeoutInSeconds, final String[] esIndices) throws InterruptedException;

  /**
   * Returns a list with all index properties. Each index found would be added to the list.
   *
   * @return
   */
  List<Map<String, Object>> getIndexCatalog() throws ElasticsearchRelatedException;

  /**
   * Returns the current filesystem stats.
   *
   * @return
   */
  Map<String, Object> getFilesystemStats() throws ElasticsearchRelatedException;

  /**
   * Returns a list with all installed elasticsearch plugins.
   *
   * A plugin contains at least the following values.
   * <pre>"component", "version", "description"</pre>
   *
   * @return
   * @throws ElasticsearchRelatedException
   */
  List<Map<String, Object>> getInstalledPlugins() throws ElasticsearchRelatedException;

  /**
   * Return the attachments pipeline name that is used by an index to process attachments.
   *
   * @param indexName
   * @return the name or null if the index does not exists or no attachment pipeline was registered during the index creation/setup
   */
  String getAttachmentsPipelineName(String indexName);

  /**
   * Checks if the elasticsearch-mapper-attachments plugin is installed and if so, does it create a new attachment pipeline if necessary.
   * In case the pipeline already exists the installation gets skipped.
   *
   * @param attachmentsPipelineName
   * @throws ElasticsearchRelatedException
   */
  void prepareAttachmentsPipeline(String attachmentsPipelineName) throws ElasticsearchRelatedException;

  /**
   * Checks if the attachments pipeline exists.
   *
   * @param attachmentsPipelineName
   * @return true if the ingest attachments pipeline exists, otherwise false
   * @throws ElasticsearchRelatedException If the process to check the ingest pipeline has failed.
   */
  boolean existsAttachmentsPipeline(String attachmentsPipelineName) throws ElasticsearchRelatedException;


  /**
   * Removes the ingest attachments pipeline with the given name.
   *
   * @param attachmentsPipelineName
   * @return true if the ingest attachments pipeline could be deleted, false if it did not exists
   * @throws ElasticsearchRelatedException If the process to delete the ingest pipeline has failed.
   */
  boolean deleteAttachmentsPipeline(String attachmentsPipelineName) throws ElasticsearchRelatedException;

  /**
   * Get the date formatted for elasticsearch.
   *
   * @param date
   * @return
   */
  String formatForElasticsearch(Date date);

  /**
   * Get the date formatted for elasticsearch.
   *
   * @param date
   * @return
   */
  String formatForElasticsearch(java.sql.Date date);

  /**
   * Get the timestamp formatted for elasticsearch.
   *
   * @param timestamp
   * @return
   */
  String formatForElasticsearch(Timestamp timestamp);

  /**
   * Get the instant formatted for elasticsearch.
   *
   * @param instant
   * @return
   */
  String formatForElasticsearch(Instant instant);

  /**
   * Removes the read-only flag from all indices in the cluster.
   * @return
   */
  boolean removeAllReadOnlyFlags() throws ElasticsearchRelatedException;

  /**
   * Receive BpcIndexInfo from elasticsearch for an index.
   *
   * @param bpcIndexName complete name of an index - optional with trailing version parameters
   * @return BpcIndexInfo
   * @throws ElasticsearchRelatedException
   */
  BpcIndexInfo getBpcIndexInfoUsingIndexName(String bpcIndexName) throws ElasticsearchRelatedException;

  /**
   * Receive BpcIndexInfo from elasticsearch for an alias.
   *
   * @param indexAlias identifier of an index
   * @return BpcIndexInfo
   * @throws ElasticsearchRelatedException
   */
  BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws ElasticsearchRelatedException;
}
