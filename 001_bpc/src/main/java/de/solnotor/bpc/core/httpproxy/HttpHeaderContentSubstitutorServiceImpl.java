/*
 * Copies a map of HTTP headers and fills `${...}` placeholders in each value from two key-value
 * sources: the license service, with keys prefixed "license.", and the core bundle configuration,
 * with keys prefixed "config.". Both services are reached through trackers that the constructor
 * creates only when it is given a bundle context. shutdownService stops those trackers. Header
 * names are copied unchanged.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.HttpHeaderContentSubstitutorService;
import de.solnotor.bpc.core.license.LicenseService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class HttpHeaderContentSubstitutorServiceImpl implements HttpHeaderContentSubstitutorService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(HttpHeaderContentSubstitutorServiceImpl.class);

    private final BundleContext bundleContext;

    /**
     * Only created when the constructor receives a non-null bundle context.
     */
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public HttpHeaderContentSubstitutorServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        if (bundleContext != null) {
            this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
            this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        } else {
            LOGGER.warn("BundleContext is null? Hopefully this is just a unit test.");
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.debug("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Map<String, String> processHeaders(Map<String, String> originalHeaders) {
        // Null or empty input gives a new empty mutable map, never null and never the caller's
        // map.
        if (originalHeaders == null || originalHeaders.isEmpty()) {
            return new HashMap<>();
        }
        // Built once per call, so the services are queried once per processHeaders call, not once
        // per header.
        StringSubstitutor headerContentStringSubstitutor = getHeaderContentStringSubstitutor();
        Map<String, String> updatedHeaders = new HashMap<>();
        // Only values are substituted. With license key "id" mapped to "42", the value "X
        // ${license.id}" becomes "X 42". By StringSubstitutor's defaults, a placeholder with no
        // matching key is left as written.
        originalHeaders.forEach(
                (httpHeaderName, httpHeaderValue) ->
                        updatedHeaders.put(httpHeaderName, headerContentStringSubstitutor.replace(httpHeaderValue))
        );
        return updatedHeaders;
    }

    protected StringSubstitutor getHeaderContentStringSubstitutor() {
        Map<String, String> valueMap = new HashMap<>();
        // Both lookups share one try block. If the license lookup throws, the config lookup is
        // skipped and the map stays empty. If only the config lookup throws, the license entries
        // are kept.
        try {
            valueMap.putAll(addPrefixToMap("license", licenseServiceTracker.getService().getKeyValueMap()));
            valueMap.putAll(addPrefixToMap("config", coreBundleConfigurationTracker.getService().getKeyValueMap()));
        } catch (ServiceNotFoundException e) {
            LOGGER.warn("Service not found", e);
        }
        return new StringSubstitutor(valueMap);
    }

    private Map<String, String> addPrefixToMap(String prefix, Map<String, String> originalMap) {
        Map<String, String> newMap = new HashMap<>();

        for (Map.Entry<String, String> entry : originalMap.entrySet()) {
            // The prefix and a dot keep equal keys from the two sources apart. Under prefix
            // "config", key "mode" becomes "config.mode".
            String newKey = prefix + "." + entry.getKey();
            newMap.put(newKey, entry.getValue());
        }

        return newMap;
    }
}
