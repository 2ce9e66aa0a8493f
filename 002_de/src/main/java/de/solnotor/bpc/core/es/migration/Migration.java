/*
 * Base for single-version index migration steps. migrate creates the target index and lets a
 * Migrator fill it through the client. It then stamps the new model version, refreshes and
 * flushes, moves the alias from the old index to the new one, and closes the old index. Every
 * failure is rethrown as IndexMigrationException, with a separate code when the target index
 * already exists.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.logging.Logger;

import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.client.RestHighLevelClient;

public class Migration {

  private static final Logger LOG = Logger.getLogger(Migration.class.getName());

  /**
   * Callback that moves or transforms documents from the old index into the new one with the raw
   * client.
   */
  public interface Migrator {
    void migrate(RestHighLevelClient client) throws ElasticsearchRelatedException;
  }

  private final ElasticsearchService es;

  public Migration(ElasticsearchService es) {
    this.es = es;
  }

  public ElasticsearchService getElasticsearchService() {
    return es;
  }

  protected void migrate(IndexToMigrate oldIndex, IndexToMigrate newIndex, int newModelVersion, Migrator migrator)
    throws IndexMigrationException
  {
    LOG.info("migrate oldIndex=" + oldIndex + ", newIndex=" + newIndex + ", newModelVersion=" + newModelVersion +", migrator=" + migrator);

    try {

      // Managed aliases get their index created through BpcIndex. Any other index is created
      // empty, and the old index's mapping is copied onto it.
      if (BpcIndex.isManagedIndex(newIndex.getAlias())) {
        BpcIndex.createManagedIndex(es, newIndex.getAlias(), newIndex.getName(), false);
      } else {
        es.createIndex(newIndex.getName());
        es.copyIndexMapping(oldIndex.getName(), newIndex.getName());
      }

      migrator.migrate(es.getClient());

      // The version is stamped before the alias moves, so readers going through the alias never
      // see the new index with the old version.
      es.setModelVersion(newIndex.getName(), newModelVersion);

      es.refreshIndices(newIndex.getName());
      es.flushIndices(newIndex.getName());
      // Refresh and flush come first so the data is searchable and persisted when the alias
      // switches. The old index is then closed rather than deleted.
      es.moveAlias(oldIndex.getName(), newIndex.getName());
      es.closeIndex(oldIndex.getName());

    } catch (ResourceAlreadyExistsException ex) {
      throw new IndexMigrationException(
        CoreErrorCode.INDEX_MIGRATION_INDEX_EXISTS_ALREADY,
        "Index migration failed. New index '${newIndexName}' for alias '${aliasName}' exists already. Should not be possible!",
        MapUtil.mapOf(
          "aliasName",  newIndex.getAlias(),
          "newIndexName", newIndex.getName()
        ),
        ex
      );
    } catch (Exception ex) {
      throw new IndexMigrationException(
        CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
        "Index migration failed: ${error}",
        MapUtil.mapOf("error", ex.getLocalizedMessage()),
        ex
      );
    }
  }

}
