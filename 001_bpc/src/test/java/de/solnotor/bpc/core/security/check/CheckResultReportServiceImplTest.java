/*
 * Builds a security report from results stored in the check result index of the live OpenSearch.
 * An anonymous check with maximum score 2, which ignores one instance's results, is registered
 * under a random identifier together with the storage service. Stale test results are deleted by
 * query, and then five results are stored. Two share a result id at different ages, one fails, one
 * comes from the ignored instance and one from an unregistered check. The report must keep only
 * the newer result of the pair and the failing one, giving 2 of 4 points, a total of 0.5.
 */
package de.solnotor.bpc.core.security.check;

import static de.solnotor.bpc.core.CoreServicesForTests.bundleContext;
import static de.solnotor.bpc.core.CoreServicesForTests.count;
import static de.solnotor.bpc.core.CoreServicesForTests.openSearchService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.api.security.Report;
import de.solnotor.bpc.core.CoreServicesForTests;
import de.solnotor.bpc.util.DictionaryUtil;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.client.Request;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The security check report over the results stored in the OpenSearch of this machine: the newest
 * result per result id counts, results of unregistered checks and results the check ignores are
 * left out.
 */
@ExtendWith(CoreServicesForTests.class)
class CheckResultReportServiceImplTest {

    /**
     * Every result is for the module apikeys with a maximum of 2 points. ageInMs moves the
     * timestamp into the past, which fixes which of two results with one id is newer.
     */
    private static CheckResult result(String checkId, String resultId, int points, long ageInMs, String instanceId) {
        return new CheckResultBuilder().withCheckId(checkId).withCheckResultId(resultId).withMaxPoints(2).withPoints(points)
                .withModuleId("apikeys").withInstanceId(instanceId).withTimestamp(new Date(System.currentTimeMillis() - ageInMs)).build();
    }

    @Test
    void reportScoresTheNewestResultsOfRegisteredChecksOnly() throws Exception {
        BundleContext bundleContext = bundleContext();
        // The mocks are registered before the check and the storage service are built on this
        // context.
        bundleContext.registerService(ConfigurationAdmin.class, mock(ConfigurationAdmin.class), null);
        bundleContext.registerService(ClientSessionManager.class, mock(ClientSessionManager.class), null);
        String checkId = "test-check-" + UUID.randomUUID();
        // The anonymous check supplies an identifier, a maximum score of 2, and an ignore rule for
        // the instance deleted-instance.
        AbstractBpcSecurityCheck check = new AbstractBpcSecurityCheck(bundleContext) {
            @Override
            protected void coreReady() {
            }

            @Override
            public String getDescription() {
                return "test check";
            }

            @Override
            public String getIdentifier() {
                return checkId;
            }

            @Override
            public int getMaximumScore() {
                return 2;
            }

            @Override
            public boolean ignoreCheckResult(CheckResult checkResult) {
                return "deleted-instance".equals(checkResult.getInstanceId());
            }
        };
        // The check is registered with its identifier as the checkIdentifier property.
        bundleContext.registerService(Check.class, check, DictionaryUtil.dictionaryOf("checkIdentifier", checkId));
        CheckResultStorageServiceImpl storage = new CheckResultStorageServiceImpl(bundleContext);
        bundleContext.registerService(CheckResultStorageService.class, storage, null);
        // results of earlier runs
        Request cleanup = new Request("POST", "/" + CheckResultStorageServiceImpl.INDEX_NAME + "/_delete_by_query");
        // Every run's result ids begin with test-check- followed by that run's UUID, so the
        // wildcard removes the results of all earlier runs.
        cleanup.setJsonEntity("{\"query\":{\"wildcard\":{\"checkResultId\":\"test-check-*\"}}}");
        openSearchService().getClient().getLowLevelClient().performRequest(cleanup);

        // Result -a is stored twice: score 0 five seconds ago, then score 2 now. The report must
        // use the newer score of 2.
        storage.storeCheckResult(result(checkId, checkId + "-a", 0, 5000, "i1"));
        storage.storeCheckResult(result(checkId, checkId + "-a", 2, 0, "i1"));
        storage.storeCheckResult(result(checkId, checkId + "-b", 0, 0, "i2"));
        storage.storeCheckResult(result(checkId, checkId + "-c", 2, 0, "deleted-instance"));
        storage.storeCheckResult(result("unregistered-" + checkId, checkId + "-d", 2, 0, "i3"));
        count(CheckResultStorageServiceImpl.INDEX_NAME);

        Report report = new CheckResultReportServiceImpl(bundleContext).getReport();
        Map<String, CheckResult> results = report.getCheckResults().stream().collect(Collectors.toMap(CheckResult::getIdentifier, r -> r));
        assertEquals(2, results.size());
        assertEquals(2, results.get(checkId + "-a").getScore());
        assertEquals(2, results.get(checkId + "-a").getMaxScore());
        assertEquals("i2", results.get(checkId + "-b").getInstanceId());
        // Result -a scores 2 and -b scores 0, out of 2 + 2 = 4, so the total is 2 / 4 = 0.5.
        // Result -c is ignored by the check and -d has no registered check, so neither counts.
        assertEquals(0.5, report.getTotalScore());
        // Both services built in this test are shut down at its end.
        check.shutdownService();
        storage.shutdownService();
    }
}
