package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultReportService;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.api.security.Report;
import de.solnotor.bpc.api.security.UnknownCheck;
import de.solnotor.bpc.util.BoolUtil;
import de.solnotor.bpc.util.DictionaryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Implementation of the {@link CheckResultReportService}.
 * This service provides functionality to create security reports based on {@link CheckResult}s.
 * This implementation retrieves the latest check results and generates a report, including
 * an overall score.
 */
public class CheckResultReportServiceImpl implements CheckResultReportService, BpcService {

    /**
     * Internal logger
     */
    private static final Logger LOGGER = LogManager.getLogger(CheckResultReportServiceImpl.class);
    private final BundleContext bundleContext;
    private final BpcServicesTracker<CheckResultStorageService> checkResultStorageServiceTracker;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;


    /**
     * Constructs a new {@code CheckResultReportServiceImpl}.
     *
     * @param bundleContext The {@link BundleContext} for the current activator.
     */
    public CheckResultReportServiceImpl(BundleContext bundleContext) {
        LOGGER.info("CheckResultReportServiceImpl activated");

        this.bundleContext = bundleContext;
        this.checkResultStorageServiceTracker = new BpcServicesTracker<>(bundleContext, CheckResultStorageService.class);
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Report getReport() throws ServiceNotFoundException {
        // A missing storage service propagates as ServiceNotFoundException. A failed query inside
        // the storage service instead yields an empty list and so a score of 0.0.
        List<CheckResult> allCheckResults = checkResultStorageServiceTracker.getService().getLatestCheckResults();
        // Closing the cache releases the Check service references, so every use of
        // checkCache.checks, for filtering and for scoring, has to stay inside this block.
        try (CheckCache checkCache = createCheckCache(allCheckResults)) {

            // Filtering first means calculateScore never sees an UnknownCheck, and ignored checks
            // never count toward the maximum.
            List<CheckResult> activeCheckResults = filterIgnoredChecks(allCheckResults, checkCache.checks);
            LOGGER.debug("Report statistics: {} active checks, {} ignored checks, {} total checks",
                        activeCheckResults.size(),
                        allCheckResults.size() - activeCheckResults.size(),
                        allCheckResults.size());

            double score = calculateScore(activeCheckResults, checkCache.checks);
            return new ReportImpl(activeCheckResults, score);
        }
    }

    /**
     * Filters out ignored check results.
     * If no configuration for the given check/checkResult combination is available, we include the checkResult.
     *
     * @param checkResults The list of all check results.
     * @param checkCache The checks resolved by their identifier.
     * @return A filtered list of {@link CheckResult}s.
     */
    private List<CheckResult> filterIgnoredChecks(List<CheckResult> checkResults, Map<String, Check> checkCache) {
        LOGGER.debug("filterIgnoredChecks");
        return checkResults.stream()
                .filter(checkResult ->
                        !isCheckOrCheckResultIgnored(checkCache.get(checkResult.getCheckId()), checkResult))
                .collect(Collectors.toList());
    }

    /**
     * Checks whether the given check/checkResult combination is marked as ignored. Results of unknown checks are
     * always ignored. If no config property is available, the checkResult is not ignored.
     *
     * @param check the check belonging to the checkResult
     * @param checkResult the checkResult to check ignored status for
     * @return boolean whether the current checkIdentifier/checkResultIdentifier is ignored
     */
    private boolean isCheckOrCheckResultIgnored(Check check, CheckResult checkResult) {
        // createCheckCache stores an entry for every checkId and uses UnknownCheck where none
        // resolves. So check is never null here, and results without a live check are always left
        // out.
        if (check instanceof UnknownCheck) {
            return true;
        }
        if (check instanceof AbstractBpcSecurityCheck bpcSecurityCheck && bpcSecurityCheck.ignoreCheckResult(checkResult)) {
            return true;
        }

        // The per-result key wins over the per-check key. With
        // base-url-https-check-bpc.ignoreInReport=false and
        // BpcBaseUrlHttpsCheck.ignoreInReport=true, that result stays in the report.
        String ignorePropertyForCheckResult = checkResult.getIdentifier() + ".ignoreInReport";
        String ignorePropertyForCheck = check.getIdentifier() + ".ignoreInReport";
        Map<String, Object> properties = Collections.emptyMap();

        try {
            // The configuration is read again for every result. A configuration without properties
            // yields an empty map, and if ConfigurationAdmin is absent or fails the map stays
            // empty, so the result is included.
            properties = Optional.ofNullable(configurationAdminTracker
                            .getService()
                            .getConfiguration("de.solnotor.bpc.core.security.checks"))
                    .map(Configuration::getProperties)
                    .map(DictionaryUtil::convertToMap)
                    .orElse(Collections.emptyMap());
        }
        catch(IOException | ServiceNotFoundException e) {
            LOGGER.error("Failed to get filter configuration");
        }

        // we found a configuration that matches the current checkResult/check combination
        if(properties.containsKey(ignorePropertyForCheckResult)) {
            // BoolUtil interprets the value, with false as the fallback.
            return BoolUtil.getBoolean(properties.get(ignorePropertyForCheckResult), Boolean.FALSE);
        }

        // we found a configuration that matches the current check
        if(properties.containsKey(ignorePropertyForCheck)) {
            return BoolUtil.getBoolean(properties.get(ignorePropertyForCheck), Boolean.FALSE);
        }

        // no populated configuration at all -> default (include everything => enabled)
        return false;
    }

    /**
     * Calculates the overall score based on the provided check results.
     * The score is calculated as the ratio of points achieved to the maximum possible points.
     *
     * @param checkResults The list of {@link CheckResult} objects.
     * @param checkCache The checks resolved by their identifier.
     * @return A double representing the normalized score (0.0 to 1.0).
     */
    private double calculateScore(List<CheckResult> checkResults, Map<String, Check> checkCache) {
        // An empty list, whether from an empty index or a failed query, scores 0.0, the same as
        // every check failing.
        if (checkResults.isEmpty()) {
            LOGGER.debug("No check results available, returning score 0.0");
            return 0.0;
        }

        // construct maximum score by all includes checks
        int maxScore = checkResults
                .stream()
                .mapToInt(cr -> checkCache.get(cr.getCheckId()).
                        getMaximumScore())
                .sum();
        // current score by all included check results
        int currentScore = checkResults.stream().mapToInt(CheckResult::getScore).sum();

        // Guard for division error
        if(maxScore == 0) {
            // Reached when every included check reports a maximum of 0. Returning 0.0 avoids NaN
            // or Infinity from dividing by zero.
            LOGGER.warn("Maximum score is 0, cannot calculate meaningful score");
            return 0.0;
        }

        // Each result adds its check's maximum, even when several results share one check. Scores
        // 1, 0 and 3 against maxima 1, 1 and 4 give 4 / 6 ≈ 0.667.
        double score = (double) currentScore / maxScore;
        LOGGER.debug("Score calculation: {}/{} = {}", currentScore, maxScore, score);

        return score;
    }

    /**
     * Create a check cache for a list of checkResults.
     * For each checkResult, resolve the callback check using its identifier.
     * If a check for checkResult could not be found, substitute the check with a default UnknownCheck.
     *
     * @param checkResults The check results from which to resolve check.
     *
     * @return the cache
     */
    private CheckCache createCheckCache(List<CheckResult> checkResults) {
        LOGGER.debug("Create check cache");

        Map<String, Check> checkCache = new HashMap<>();
        List<ServiceReference<Check>> serviceReferences = new ArrayList<>();
        for (CheckResult checkResult : checkResults) {
            // Each distinct checkId is resolved once, and later results with the same id reuse the
            // entry.
            if (!checkCache.containsKey(checkResult.getCheckId())) {
                LOGGER.debug("Resolving Check for CheckResult {}", checkResult);
                Check check = null;
                try {
                    Collection<ServiceReference<Check>> refs =
                            bundleContext.getServiceReferences(Check.class, "(checkIdentifier=" + checkResult.getCheckId() + ")");
                    // Every reference found is recorded so that CheckCache.close can release it.
                    serviceReferences.addAll(refs);
                    if(!refs.isEmpty()) {
                        // When several services match, only the first in the returned collection
                        // is used.
                        if (refs.size() > 1) {
                            LOGGER.warn(
                                    "Found multiple checks for checkIdentifier {}. This could be an indicator of a memory leak or a bug. Using first one.",
                                    checkResult.getCheckId());
                        }

                        for (ServiceReference<Check> ref : refs) {
                            check = bundleContext.getService(ref);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Could not initialize CheckResolver", e);
                }

                // Covers three cases: no matching service, getService returning null, and a failed
                // lookup. The UnknownCheck makes the report drop these results.
                if (check == null) {
                    check = new UnknownCheck(checkResult.getCheckId());
                }

                checkCache.put(checkResult.getCheckId(), check);
            }
        }

        return new CheckCache(bundleContext, checkCache, serviceReferences);
    }

    private record CheckCache(BundleContext bundleContext, Map<String, Check> checks,
                              List<ServiceReference<Check>> serviceReferences)
            implements AutoCloseable {

        @Override
        public void close() {
            LOGGER.debug("release service reference for CheckCache");
            // Releases each reference collected in createCheckCache. A failure on one is logged
            // and does not stop the others.
            for (ServiceReference<Check> ref : serviceReferences) {
                try {
                    bundleContext.ungetService(ref);
                } catch (Exception e) {
                    LOGGER.error("error during unget service", e);
                }
            }
        }
    }

}
