/*
 * Brings the index behind a configuration alias up to model version 12 by chaining single-version
 * migration steps. The method checks that the alias exists and resolves it to exactly one index.
 * It then compares that index's stored model version with the target and either returns early,
 * rejects an index from a newer version, or runs the matching steps in order. Each step receives
 * the IndexToMigrate returned by the previous step. The name in the last result is what the caller
 * gets back.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Set;
import java.util.logging.Logger;

public class BpcIndicesMigrator {

  private static final Logger LOG = Logger.getLogger(BpcIndicesMigrator.class.getName());

  private final ElasticsearchService es;

  public BpcIndicesMigrator(ElasticsearchService es) {
    this.es = es;
  }

  /**
   * @throws IndexMigrationException if a migration went wrong.
   * @throws ElasticsearchRelatedException if something is wrong with Elasticsearch
   */
  public String migrateBpcConfigurationIndex() throws IndexMigrationException, ElasticsearchRelatedException {
    LOG.info("migrateBpcConfigurationIndex");
    // Uses the default configuration alias; the overload below also accepts other aliases, such as
    // a temporary one.
    return migrateBpcConfigurationIndex("bpc-configuration");
  }

  /**
   * @throws IndexMigrationException if a migration went wrong.
   * @throws ElasticsearchRelatedException if something is wrong with Elasticsearch
   */
  public String migrateBpcConfigurationIndex(String aliasName) throws IndexMigrationException, ElasticsearchRelatedException {
    LOG.info("migrateBpcConfigurationIndex aliasName=" + aliasName);

    // Target version of the chain; raising it needs a new step block below that starts from the
    // old target.
    final int toModelVersion = 12;

    // A missing alias is not an error, but callers then receive null instead of an index name.
    if (!es.existsIndex(aliasName)) {
      // Nothing to do.
      LOG.info("Migration not necessary for [" + aliasName + "]. Does not exist.");
      return null;
    }

    Set<String> indexNames = es.getIndexNamesWithAlias(aliasName);

    // Any count other than exactly one, including zero indices behind an existing name, throws
    // before versions are compared.
    if (indexNames.size() != 1) {
      throw new IndexMigrationException(
        CoreErrorCode.INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES,
        "Index migration failed. Please have a look why the index alias '${aliasName}' is assigned to multiple indices: ${indexNames}",
        MapUtil.mapOf("aliasName", aliasName, "indexNames", "" + indexNames)
      );
    }

    String indexName = indexNames.iterator().next();

    // The version is read through the alias, so it belongs to the single index resolved above.
    int currentModelVersion = es.getModelVersion(aliasName);

    if (currentModelVersion == toModelVersion) {
      LOG.info("Migration not necessary for [" + aliasName + "]. Uses already the required model version: " + toModelVersion);
      // Returns the concrete index name, not the alias.
      return indexName;
    } else if (currentModelVersion > toModelVersion) {
      throw new IndexMigrationException(
        CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
        "You are trying to use a '${indexName}' index which is from a newer BPC version. This is not possible!",
        MapUtil.mapOf("indexName", aliasName, "indexModelVersion", currentModelVersion, "bpcModelVersion", toModelVersion)
      );
    } else {
      LOG.warning(
        "Migration necessary. The current [" + aliasName + "] model version is '" + currentModelVersion + "' and required is '" + toModelVersion + "'."
      );

      IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

      // These blocks have no else, so each step raises currentModelVersion and lets the next block
      // match. For example, starting at 9 runs 9→10, 10→11 and 11→12. A version below 6 matches no
      // block and returns the original index name.
      if (currentModelVersion == 6) {
        BpcConfigurationIndexMigrationFromModelVersion6To7 migrationStep;
        migrationStep = new BpcConfigurationIndexMigrationFromModelVersion6To7(es);
        nextIndexToMigrate = migrationStep.migrateIndex(nextIndexToMigrate);
        currentModelVersion++;
      }

      if (currentModelVersion == 7) {
        BpcConfigurationIndexMigrationFromModelVersion7To8 migrationStep;
        migrationStep = new BpcConfigurationIndexMigrationFromModelVersion7To8(es);
        nextIndexToMigrate = migrationStep.migrateIndex(nextIndexToMigrate);
        currentModelVersion++;
      }

      if (currentModelVersion == 8) {
        BpcConfigurationIndexMigrationFromModelVersion8To9 migrationStep;
        migrationStep = new BpcConfigurationIndexMigrationFromModelVersion8To9(es);
        nextIndexToMigrate = migrationStep.migrateIndex(nextIndexToMigrate);
        currentModelVersion++;
      }

      if (currentModelVersion == 9) {
        BpcConfigurationIndexMigrationFromModelVersion9To10 migrationStep;
        migrationStep = new BpcConfigurationIndexMigrationFromModelVersion9To10(es);
        nextIndexToMigrate = migrationStep.migrateIndex(nextIndexToMigrate);
        currentModelVersion++;
      }

      if (currentModelVersion == 10) {
        BpcConfigurationIndexMigrationFromModelVersion10To11 migrationStep;
        migrationStep = new BpcConfigurationIndexMigrationFromModelVersion10To11(es);
        nextIndexToMigrate = migrationStep.migrateIndex(nextIndexToMigrate);
        currentModelVersion++;
      }

      if (currentModelVersion == 11) {
        BpcConfigurationIndexMigrationFromModelVersion11To12 migrationStep;
        migrationStep = new BpcConfigurationIndexMigrationFromModelVersion11To12(es);
        nextIndexToMigrate = migrationStep.migrateIndex(nextIndexToMigrate);
        currentModelVersion++;
      }

      // After the chain, this is the name carried by the last step's result rather than the index
      // found above.
      return nextIndexToMigrate.getName();
    }
  }

}
