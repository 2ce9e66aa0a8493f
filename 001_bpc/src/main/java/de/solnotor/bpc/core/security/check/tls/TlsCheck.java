/*
 * Rates the JVM's default TLS settings against a bundled JSON file of Mozilla recommendations and
 * stores the outcome as a check result. Each run starts when the core is ready and again on every
 * configuration change. Runs go onto a single-threaded executor, so they never overlap. A run
 * first loads the recommendations, which sets the type, profile and cipher list fields. Only then
 * does it compare protocols and cipher suites, because both comparison methods read those fields.
 * Each comparison yields an interim result worth 0 or 1 point.
 */
package de.solnotor.bpc.core.security.check.tls;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.security.AbstractCheck;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.core.security.check.AbstractBpcSecurityCheck;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Modified;

/**
 * Checks the {@link SSLContext#getDefault()} of the current JVM by comparing the TLS version and cipher pairs
 * with ones from Mozilla's TLS Recommendations
 */
public class TlsCheck extends AbstractBpcSecurityCheck implements Check {

    private static final Logger LOGGER = LogManager.getLogger(TlsCheck.class);

    /**
     * The identifier used by {@link Check#getIdentifier() getIdentifier}
     */
    public static final String IDENTIFIER = "TlsCheck";

    /**
     * Classpath path to the Mozilla TLS Recommendations.
     */
    public static final String RECOMMENDATIONS_FILE = "mozilla_tls_recommendations.json";


    /**
     * Accepted values of the mozillaTlsRecommendationType property; the recommendations file's
     * configurations map is looked up by exactly these lowercase strings.
     */
    public static final String RECOMMENDATION_TYPE_MODERN = "modern";
    public static final String RECOMMENDATION_TYPE_INTERMEDIATE = "intermediate";
    public static final String RECOMMENDATION_TYPE_OLD = "old";
    private static final String TLS_CHECK_RESULT_ID = "tls-default";

    private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/tls-check.html";

    private static final List<String> KNOWN_RECOMMENDATION_TYPES = List.of(RECOMMENDATION_TYPE_MODERN, RECOMMENDATION_TYPE_INTERMEDIATE, RECOMMENDATION_TYPE_OLD);

    /**
     * These three fields are rewritten by every loadRecommendations call on the executor thread
     * and then read by the comparison methods in the same run.
     */
    private String mozillaTlsRecommendationType;
    private ConfigurationProfile configurationProfile;
    private List<String> recommendedCipherSuites;
    /**
     * One worker thread runs checks in submission order, so a change that arrives mid-run is
     * checked after the current run finishes.
     */
    private final ExecutorService checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-tls-check"));

    public TlsCheck(final BundleContext bundleContext) {
        super(bundleContext);
        LOGGER.info("Start TLS check");
    }

    @Override
    protected void coreReady(){
        //Initial check: Wait for core module to be started and perform first check asynchronously
        checkTLsAsync();
    }

    @Override
    public void shutdownService() {
        super.shutdownService();
        // shutdownNow interrupts a running check and discards any queued ones.
        checkExecutorService.shutdownNow();
    }

    @Override
    public String getDescription() {
        return "Checks the TLS configuration";
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public int getMaximumScore() {
        // Matches the two interim results built in checkTLs, each worth at most 1 point.
        return 2;
    }

    /**
     * Called if the configuration changed. Restarts the check
     *
     * @param properties the new properties
     */
    @Override
    @Modified
    public void modified(final Map<String, Object> properties) {
        LOGGER.info("Configuration has been modified");
        checkTLsAsync();
    }

    /**
     * Loads the Mozilla TLS Recommendations and resets all dependent variables
     *
     * @throws IOException if the recommendations file cannot be read
     */
    void loadRecommendations() throws IOException {
        LOGGER.debug("loadRecommendations");

        // Defaults to intermediate when the property is absent and turns any value into text;
        // "Modern" becomes "modern" after lowercasing, while "strict" is replaced by intermediate
        // with a warning.
        mozillaTlsRecommendationType = getProperties().getOrDefault("mozillaTlsRecommendationType", RECOMMENDATION_TYPE_INTERMEDIATE).toString();
        // ensure lowercase
        mozillaTlsRecommendationType = mozillaTlsRecommendationType.toLowerCase();

        //Make sure we know the configured recommendation type
        if(!KNOWN_RECOMMENDATION_TYPES.contains(mozillaTlsRecommendationType)) {
            LOGGER.warn("Unknown mozillaTlsRecommendationType '{}'; using '{}' instead.", mozillaTlsRecommendationType, RECOMMENDATION_TYPE_INTERMEDIATE);
            mozillaTlsRecommendationType = RECOMMENDATION_TYPE_INTERMEDIATE;
        }

        // The mapper is borrowed from a shared pool and handed back in the finally block, also
        // when reading fails.
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try(InputStream inputStream = TlsCheck.class.getClassLoader().getResourceAsStream(RECOMMENDATIONS_FILE)) {
            // Thrown inside the try so the finally still returns the mapper; checkTLs catches it,
            // and that run stores nothing.
            if(inputStream == null) throw new IllegalArgumentException("Resource not found: " + RECOMMENDATIONS_FILE);

            MozillaGuideline guideline = objectMapper.readValue(inputStream, MozillaGuideline.class);
            LOGGER.debug("Mozilla Guideline Version: {}", guideline.getVersion());
            // The type is always one of the three known keys here, but the profile comes from the
            // file, and the lookup yields null if the file lacks that key.
            configurationProfile = guideline.getConfigurations().get(mozillaTlsRecommendationType);

            // A fresh list per load, so suites from an earlier type do not linger after a
            // configuration change.
            recommendedCipherSuites = new ArrayList<>();

            //Start with names
            recommendedCipherSuites.addAll(configurationProfile.getCipherSuites());

            //Add the ciphers for iana
            recommendedCipherSuites.addAll((Collection) configurationProfile.getCiphers().get("iana"));
        } finally {
            if (objectMapper != null) ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * Performs a TLS check asynchronously using the configured {@code checkExecutorService}.
     */
    private void checkTLsAsync() {
        // Logs errors that escape checkTLs, whose own catch handles only Exception, instead of
        // losing them in the unobserved future.
        CompletableFuture.runAsync(this::checkTLs,checkExecutorService).exceptionally(ex -> {
            LOGGER.error("Failed to perform TLS check asynchronously.", ex);
            return null;
        });
    }

    /**
     * The TLS Check itself
     */
    void checkTLs() {
        LOGGER.debug("checkTLs");

        try {
            // Reloaded on every run so a changed recommendation type takes effect; the comparisons
            // below need the fields this call sets.
            loadRecommendations();

            List<AbstractCheck.InterimResult> interimResults = new ArrayList<>();

            // Inspects the JVM-wide default context; its default parameters list the enabled
            // protocols and cipher suites.
            SSLContext sslContext = SSLContext.getDefault();
            SSLParameters sslParameters = sslContext.getDefaultSSLParameters();

            interimResults.add(checkProtocol(sslParameters));
            interimResults.add(checkCipherSuites(sslParameters.getCipherSuites()));

            CheckResult checkResult = getCheckResultBuilderFromInterimResults(interimResults)
                    .withCheckResultId(TLS_CHECK_RESULT_ID)
                    .withTags(List.of("tls"))
                    .withDocumentationPath(DOCUMENTATION_PATH)
                    .build();

            LOGGER.debug("TLS check result: {}", checkResult);
            // A run that completes after the check reports shutdown skips storing its result.
            if(!isShutdown()) {
                checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
            }
        } catch(Exception e) {
            // Any failure, from a missing resource to a failed storage lookup, is only logged, and
            // this run stores nothing.
            LOGGER.error("Error while checking SSLContext", e);
        }

    }

    /**
     * Check if configured protocols match with the recommended protocols
     *
     * @param sslParameters default {@link SSLParameters} of the JVM
     * @return the {@link AbstractCheck.InterimResult}
     */
    AbstractCheck.InterimResult checkProtocol(final SSLParameters sslParameters) {
        LOGGER.debug("checkProtocol sslParameters");

        List<String> recommendedProtocols = configurationProfile.getTlsVersions();
        List<String> configuredProtocols = Arrays.asList(sslParameters.getProtocols());

        LOGGER.debug("recommendedProtocols = {}", recommendedProtocols);
        LOGGER.debug("configuredProtocols = {}", configuredProtocols);

        // Recommended protocols that the JVM lacks only produce a log line and never lower the
        // score.
        List<String> recommendedButNotConfigured = new ArrayList<>(recommendedProtocols);
        recommendedButNotConfigured.removeAll(configuredProtocols);

        if (!recommendedButNotConfigured.isEmpty()) {
            LOGGER.info("Recommended protocols not configured: {}", recommendedButNotConfigured);
        }

        List<String> configuredButNotRecommended = new ArrayList<>(configuredProtocols);
        // Any enabled protocol outside the recommendation scores 0. E.g. recommended [TLSv1.2,
        // TLSv1.3] with enabled [TLSv1.1, TLSv1.2, TLSv1.3] leaves [TLSv1.1] and scores 0, while
        // enabled [TLSv1.3] alone still scores 1.
        configuredButNotRecommended.removeAll(recommendedProtocols);

        if (!configuredButNotRecommended.isEmpty()) {
            LOGGER.debug("Not recommended protocols found = {}", configuredButNotRecommended);
            return new AbstractCheck.InterimResult(0, "Configured protocols don't fit the recommended protocols " + configuredButNotRecommended + " (0)");
        }

        return new AbstractCheck.InterimResult(1, "Protocols fit the recommended protocols");
    }

    /**
     * Check if configured cipher suites match with the recommended cipher suites
     *
     * @param cipherSuites default cipher suites of the JVM
     * @return the {@link AbstractCheck.InterimResult}
     */
    AbstractCheck.InterimResult checkCipherSuites(final String[] cipherSuites) {
        LOGGER.debug("Checking {} cipher suites", cipherSuites.length);

        List<String> notRecommendedCipherSuites = new ArrayList<>();

        for(String cipherSuite : cipherSuites) {
            // Exact, case-sensitive list lookup; each suite not found is logged and collected, so
            // the message names all of them.
            if(!recommendedCipherSuites.contains(cipherSuite)) {
                notRecommendedCipherSuites.add(cipherSuite);
                LOGGER.info("Cipher Suite '{}' is not recommended in Mozilla's TLS Recommendation for '{}'", cipherSuite, mozillaTlsRecommendationType);
            }
        }

        // An empty suite array also counts as fully recommended and scores 1.
        if(notRecommendedCipherSuites.isEmpty()) {
            return new AbstractCheck.InterimResult(1, "All Cipher Suites are recommended");
        } else {
            String message = String.format("Not recommended Cipher Suites for '%s' found: %s", mozillaTlsRecommendationType, notRecommendedCipherSuites);
            return new AbstractCheck.InterimResult(0, message);
        }
    }
}
