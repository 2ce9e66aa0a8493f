/*
 * A Quartz job that deletes closed OpenSearch indices whose names end in an underscore and a
 * number, keeping in each name group only the configured count with the highest numbers. execute
 * reads the keep count from the job data, gets the search service and core configuration through
 * service trackers, and returns early when maintenance mode is on. It then keeps closed indices of
 * that name shape, groups them by the part before the last underscore, and deletes the surplus one
 * index at a time, counting successes for the audit log. stopAll is called with this job in the
 * finally block whatever the outcome.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeleteClosedIndicesJob implements Job {

    private static final Logger LOGGER = LogManager.getLogger(DeleteClosedIndicesJob.class);

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        final JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // This is read before the try block, so a missing or non-Integer value throws out of
        // execute instead of reaching the error audit log.
        final int numberOfClosedIndicesToKeep = (Integer) jobDataMap.get("numberOfClosedIndicesToKeep");
        LOGGER.info("execute context={}", context);

        try {
            final BundleContext bundleContext = FrameworkUtil.getBundle(DeleteClosedIndicesJob.class).getBundleContext();
            openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
            final OpenSearchService oss = openSearchServiceTracker.getService();
            final CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

            // This check runs before any index is listed, so nothing is deleted in maintenance
            // mode; the finally block still stops the trackers.
            if (coreBundleConfiguration.isMaintenanceModeEnabled()) {
                LOGGER.info("Skipping the deletion of closed indices due to enabled maintenance mode.");
                SystemAuditLog.info("DeleteClosedIndices", "Deletion of closed indices has been skipped due to enabled maintenance mode.");
                return;
            }

            final Map<String, IndexInfo> indexInfos = oss.getIndexInfos();
            final List<String> closedBpcIndices = extractClosedBpcIndices(indexInfos);
            // For example, closed "audit_1", "audit_2" and "log_7" give {audit: [audit_1,
            // audit_2], log: [log_7]}.
            final Map<String, List<String>> indicesByAlias = groupIndicesByAlias(closedBpcIndices);

            int numberOfDeletedClosedIndices = 0;

            for (List<String> indices : indicesByAlias.values()) {
                // Names are sorted descending by their numeric suffix, so the highest numbers
                // are kept. With a keep count of 1, "audit_3", "audit_2" and "audit_1" keep
                // "audit_3" and delete the other two.
                indices.sort(Comparator.comparing((String name) -> new BigInteger(name.substring(name.lastIndexOf('_') + 1))).reversed());

                // A keep count of 0 deletes every closed index in the group.
                if (indices.size() > numberOfClosedIndicesToKeep) {
                    final List<String> closedIndicesToDelete = indices.subList(numberOfClosedIndicesToKeep, indices.size());

                    for (String closedIndexToDelete : closedIndicesToDelete) {
                        // A failed delete is logged and skipped so the remaining deletions still
                        // run; only successful ones are counted.
                        if (deleteClosedIndex(oss, closedIndexToDelete)) {
                            numberOfDeletedClosedIndices++;
                        }
                    }
                }
            }

            SystemAuditLog.info("DeleteClosedIndices", "Deleted " + numberOfDeletedClosedIndices + " closed indices.");
        } catch (Exception ex) {
            LOGGER.error("Deletion of closed indices failed.", ex);
            SystemAuditLog.error("DeleteClosedIndices", "Deletion of closed indices failed: " + ex.getMessage());
        } finally {
            BpcServicesTracker.stopAll(this);
        }
    }

    /**
     * Failures are turned into a false return instead of being thrown, so one bad index does not
     * abort the whole run.
     */
    private boolean deleteClosedIndex(OpenSearchService oss, String indexName) {
        try {
            oss.deleteIndex(indexName);
            LOGGER.info("Deleted closed index: {}", indexName);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to delete closed index: {}", indexName, e);
            return false;
        }
    }

    private List<String> extractClosedBpcIndices(Map<String, IndexInfo> indexInfos) {
        final List<String> result = new ArrayList<>();

        for (String indexName : indexInfos.keySet()) {
            final IndexInfo indexInfo = indexInfos.get(indexName);

            // An index must be in the "close" state and also have a name with a numeric suffix.
            if (indexInfo.isInState("close") && isBpcIndex(indexName)) {
                result.add(indexName);
            }
        }

        return result;
    }

    /**
     * Returns the part before the last underscore, or null if the name is not of that shape.
     * "audit_log_12" gives "audit_log"; "_12" gives null because the underscore is at index 0;
     * "audit_" gives null because its suffix is empty.
     */
    String extractAliasFromBpcIndexName(String indexName) {
        if (indexName == null) {
            return null;
        } else if (StringUtil.isNullOrEmpty(indexName.trim())) {
            return null;
        } else if (indexName.startsWith(".")) {
            return null; // ignore internal OpenSearch indices (e.g.: .kibana_*, .opendistro_*)
        } else {
            final int lastUnderscore = indexName.lastIndexOf('_');

            if (lastUnderscore <= 0) {
                return null; // ignore because not containing any underscore or wrong placed
            }

            // Without the UNICODE_CHARACTER_CLASS flag, Java's \d matches only 0-9, which makes
            // the later BigInteger parse succeed.
            if (!indexName.substring(lastUnderscore + 1).matches("\\d+")) {
                return null; // ignore because part after the last underscore is not a number value
            }

            return indexName.substring(0, lastUnderscore);
        }
    }

    boolean isBpcIndex(String indexName) {
        return extractAliasFromBpcIndexName(indexName) != null;
    }

    /**
     * The names passed in are expected to have passed isBpcIndex already; a name without an alias
     * would be stored under a null key.
     */
    Map<String, List<String>> groupIndicesByAlias(List<String> closedBpcIndices) {
        final Map<String, List<String>> result = new HashMap<>();

        for (String closedBpcIndex : closedBpcIndices) {
            final String alias = extractAliasFromBpcIndexName(closedBpcIndex);
            List<String> list = result.get(alias);

            if (list == null) {
                result.put(alias, list = new ArrayList<>());
            }

            list.add(closedBpcIndex);
        }

        return result;
    }
}
