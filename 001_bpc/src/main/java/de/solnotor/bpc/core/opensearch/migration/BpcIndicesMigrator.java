/*
 * Upgrades the configuration, notification and audit-log indices to the model version the running
 * code expects. Each index is reached through an alias. Its one backing index is resolved, and its
 * stored model version is read through the service. The version is compared with the current
 * version of that index type: an equal version returns the existing index name, and a newer one
 * throws. Otherwise the migration steps run in order from the stored version, each turning one
 * index into the next. The result is the name of the index that holds the current model. The
 * alias-set queries use a fixed table of the three aliases to decide whether an index is known and
 * outdated.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BpcIndicesMigrator {

  private static final Logger LOGGER = LogManager.getLogger(BpcIndicesMigrator.class);

  /**
   * Used for existence checks, alias resolution and model version lookups, and handed to every
   * migration step.
   */
  private final OpenSearchService oss;
  /**
   * Fixed table of the three known aliases; lookups scan it in order and return the first exact
   * match.
   */
  private final List<MigratableIndex> migratableIndices;

  /**
   * One known index alias with its supported range, from the oldest version that can be migrated
   * to the version the code writes.
   */
  private record MigratableIndex(String aliasOfIndex, int lowestSupportedModelVersion, int latestModelVersion) {}

  public BpcIndicesMigrator(OpenSearchService oss) {
    this.oss = oss;
    // The ranges come from the static getters, so the table and the migrate methods read the same
    // version numbers.
    this.migratableIndices = ListUtil.listOf(
      new MigratableIndex("bpc-configuration", getLowestSupportedModelVersionOfBpcConfigurationIndex(), getCurrentModelVersionOfBpcConfigurationIndex()),
      new MigratableIndex("bpc-notification", getLowestSupportedModelVersionOfBpcNotificationIndex(), getCurrentModelVersionOfBpcNotificationIndex()),
      new MigratableIndex("bpc-auditlog", getLowestSupportedModelVersionOfBpcAuditlogIndex(), getCurrentModelVersionOfBpcAuditlogIndex())
    );
  }

  /**
   * True only when the set holds exactly one alias and that alias is in the table.
   */
  public boolean isMigratableIndex(Set<String> aliasesOfIndex) {
    return getMigratableIndex(aliasesOfIndex) != null;
  }

  /**
   * False for unknown aliases; for a known one, asks the service for its stored version and
   * compares it with the latest version in the table.
   */
  public boolean mustBeMigrated(Set<String> aliasesOfIndex) {
    MigratableIndex migratableIndex = getMigratableIndex(aliasesOfIndex);
    if (migratableIndex == null) {
      return false;
    }

    int currentModelVersion = oss.getModelVersion(migratableIndex.aliasOfIndex());

    // Example: a configuration index at version 33 gives 33 < 39, so it must be migrated; one at
    // 39 or above gives false.
    return currentModelVersion < migratableIndex.latestModelVersion();
  }

  /**
   * A null set gives null, the same as an unknown alias.
   */
  private MigratableIndex getMigratableIndex(Set<String> aliasesOfIndex) {
    if (aliasesOfIndex == null) {
      return null;
    }
    if (aliasesOfIndex.size() != 1) {
      // INDICES WITH MULTIPLE ALIASES ARE NOT SUPPORTED!
      return null;
    }
    return getMigratableIndex(aliasesOfIndex.iterator().next());
  }

  /**
   * Exact, case-sensitive comparison; null or empty input returns null without scanning.
   */
  private MigratableIndex getMigratableIndex(String aliasOfIndex) {
    if (StringUtil.isNullOrEmpty(aliasOfIndex)) {
      return null;
    }
    for (MigratableIndex migratableIndex : this.migratableIndices) {
      if (aliasOfIndex.equals(migratableIndex.aliasOfIndex())) {
        return migratableIndex;
      }
    }

    return null;
  }

  /**
   * Migrates the index behind the default configuration alias.
   */
  public String migrateBpcConfigurationIndex() throws IndexMigrationException, OpenSearchRelatedException {
    LOGGER.info("migrateBpcConfigurationIndex");

    String aliasName = "bpc-configuration";

    return migrateBpcConfigurationIndex(aliasName);
  }

  public static int getLowestSupportedModelVersionOfBpcConfigurationIndex() {
    return 6;
  }

  /**
   * Must equal the target of the last step in migrateBpcConfigurationIndex, because the stored
   * version is compared with it to decide whether to migrate.
   */
  public static int getCurrentModelVersionOfBpcConfigurationIndex() {
    return 39;
  }

  /**
   * Returns null when the alias does not exist, the existing index name when it is already
   * current, and otherwise the name of the index produced by the last step that ran.
   */
  public String migrateBpcConfigurationIndex(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
    LOGGER.info("migrateBpcConfigurationIndex aliasName={}", aliasName);
    int toModelVersion = getCurrentModelVersionOfBpcConfigurationIndex();

    if (!oss.existsIndex(aliasName)) {
      LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
      return null;
    }

    // Resolved before the version is read, so an alias on zero or several indices fails before any
    // step runs.
    String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);

    int currentModelVersion = oss.getModelVersion(aliasName);

    // Only exact equality skips the migration; a higher version goes on to the check below and
    // throws.
    if (currentModelVersion == toModelVersion) {
      LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
      return indexName;
    }

    // Rejects an index written by newer code before anything is copied.
    checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);

    // MODEL VERSION MIGRATION IS NECESSARY!
    LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.", aliasName, currentModelVersion, toModelVersion);

    // Pairs the alias with its concrete index name; each step takes this pair and returns the pair
    // for the index it produced.
    IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

    // The steps are plain ifs, not else-ifs, so each step falls through to the next. For example,
    // version 31 runs 31→32, then 32→33, then 33→34. Each step's returned index becomes the input
    // of the next, so the order is required. The steps here cover versions 6 through 38, and every
    // version from the lowest supported one up to the current one needs its own step.
    if (currentModelVersion == 6) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion6To7(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 7) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion7To8(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 8) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion8To9(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 9) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion9To10(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 10) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion10To11(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 11) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion11To12(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 12) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion12To13(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 13) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion13To14(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 14) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion14To15(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 15) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion15To16(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 16) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion16To17(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 17) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion17To18(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 18) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion18To19(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 19) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion19To20(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 20) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion20To21(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 21) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion21To22(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 22) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion22To23(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 23) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion23To24(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 24) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion24To25(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 25) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion25To26(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 26) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion26To27(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 27) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion27To28(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 28) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion28To29(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 29) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion29To30(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 30) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion30To31(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 31) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion31To32(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 32) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion32To33(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 33) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion33To34(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 34) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion34To35(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 35) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion35To36(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 36) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion36To37(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 37) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion37To38(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 38) {
      nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion38To39(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    // The loop variable is not read after the chain; the name returned is that of the newest index
    // in the chain.
    return nextIndexToMigrate.getName();
  }

  /**
   * Migrates the index behind the default notification alias.
   */
  public String migrateBpcNotificationIndex() throws IndexMigrationException, OpenSearchRelatedException {
    LOGGER.info("migrateBpcNotificationIndex");

    String aliasName = "bpc-notification";

    return migrateBpcNotificationIndex(aliasName);
  }

  public static int getLowestSupportedModelVersionOfBpcNotificationIndex() {
    return 1;
  }

  /**
   * Must equal the target of the last notification step.
   */
  public static int getCurrentModelVersionOfBpcNotificationIndex() {
    return 4;
  }

  /**
   * Same flow as the configuration migration, with an extra lower-bound check before the steps.
   */
  public String migrateBpcNotificationIndex(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
    LOGGER.info("migrateBpcNotificationIndex aliasName={}", aliasName);
    int toModelVersion = getCurrentModelVersionOfBpcNotificationIndex();

    if (!oss.existsIndex(aliasName)) {
      LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
      return null;
    }

    String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);

    int currentModelVersion = oss.getModelVersion(aliasName);

    if (currentModelVersion == toModelVersion) {
      LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
      return indexName;
    }

    checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);

    // MODEL VERSION MIGRATION IS NECESSARY!
    LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.", aliasName, currentModelVersion, toModelVersion);

    // Runs after the equal and newer cases are handled, so it only sees versions below 4; a
    // version below 1 throws instead of running no steps.
    checkOutdatedModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcNotificationIndex());

    IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

    // Example: version 2 skips this step, runs 2→3 and then 3→4, and returns the name of the index
    // from the 3→4 step.
    if (currentModelVersion == 1) {
      nextIndexToMigrate = new BpcNotificationIndexMigrationFromModelVersion1To2(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 2) {
      nextIndexToMigrate = new BpcNotificationIndexMigrationFromModelVersion2To3(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    if (currentModelVersion == 3) {
      nextIndexToMigrate = new BpcNotificationIndexMigrationFromModelVersion3To4(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    return nextIndexToMigrate.getName();
  }

  /**
   * Migrates the index behind the default audit-log alias.
   */
  public String migrateBpcAuditlogIndex() throws IndexMigrationException, OpenSearchRelatedException {
    LOGGER.info("migrateBpcAuditlogIndex");

    String aliasName = "bpc-auditlog";

    return migrateBpcAuditlogIndex(aliasName);
  }

  public static int getLowestSupportedModelVersionOfBpcAuditlogIndex() {
    return 1;
  }

  public static int getCurrentModelVersionOfBpcAuditlogIndex() {
    return 2;
  }

  /**
   * Same flow as the notification migration, with a single step from version 1 to 2.
   */
  public String migrateBpcAuditlogIndex(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
    LOGGER.info("migrateBpcAuditlogIndex aliasName={}", aliasName);
    int toModelVersion = getCurrentModelVersionOfBpcAuditlogIndex();

    if (!oss.existsIndex(aliasName)) {
      LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
      return null;
    }

    String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);

    int currentModelVersion = oss.getModelVersion(aliasName);

    if (currentModelVersion == toModelVersion) {
      LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
      return indexName;
    }

    checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);

    // MODEL VERSION MIGRATION IS NECESSARY!
    LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.", aliasName, currentModelVersion, toModelVersion);

    // Only version 1 reaches this point without throwing: 2 returned early, higher versions failed
    // the newer check, and lower ones fail here.
    checkOutdatedModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcAuditlogIndex());

    IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

    if (currentModelVersion == 1) {
      nextIndexToMigrate = new BpcAuditlogIndexMigrationFromModelVersion1To2(oss).migrateIndex(nextIndexToMigrate);
      currentModelVersion++;
    }

    return nextIndexToMigrate.getName();
  }

  /**
   * Returns the single index behind the alias and throws otherwise; the error message speaks of
   * multiple indices, but zero indices also fail the size check.
   */
  private String getTheOneAndOnlyIndexNameForAlias(String aliasName) throws OpenSearchRelatedException, IndexMigrationException {
    LOGGER.info("getIndexNameForAlias aliasName={}", aliasName);
    Set<String> indexNames = oss.getIndexNamesWithAlias(aliasName);

    if (indexNames.size() != 1) {
      throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES,
        "Index migration failed. Please have a look why the index alias '${aliasName}' is assigned to multiple indices: ${indexNames}",
        MapUtil.mapOf("aliasName", aliasName, "indexNames", "" + indexNames)
      );
    }

    return indexNames.iterator().next();
  }

  /**
   * Example: with a lowest version of 1, a stored version of 0 throws; the map supplies the values
   * for the ${...} placeholders in the message.
   */
  private void checkOutdatedModelVersion(String aliasName, int currentModelVersion, int lowestModelVersion) throws IndexMigrationException {
    if (currentModelVersion < lowestModelVersion) {
      throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
        "You are trying to use a '${indexName}' index which is from a BPC version that is too old to be migrated.",
        MapUtil.mapOf("indexName", aliasName, "indexModelVersion", currentModelVersion, "lowestSupportedModelVersion", lowestModelVersion));
    }
  }

  /**
   * Example: a configuration index stored at version 40 against a target of 39 throws.
   */
  private void checkFutureModelVersion(String aliasName, int currentModelVersion, int toModelVersion) throws IndexMigrationException {
    if (currentModelVersion > toModelVersion) {
      // The usage of an index with a newer model version is not possible!
      throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
        "You are trying to use a '${indexName}' index which is from a newer BPC version. This is not possible!",
        MapUtil.mapOf("indexName", aliasName, "indexModelVersion", currentModelVersion, "bpcModelVersion", toModelVersion));
    }
  }

}
