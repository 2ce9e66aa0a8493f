/*
 * Prometheus collector that rebuilds one gauge family from the current bundles of the bundle
 * context on every collect call. Only bundles recognised as BPC bundles are kept. Each kept bundle
 * yields one sample labelled with its id, state, name, symbolic name, file name, formatted version
 * and build header. The sample value is 0 when the bundle is in an error state and 1 otherwise.
 * Calling unregister removes this collector from the default registry.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.util.StringUtil;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class BpcModulesCollector extends Collector {

    private static final Logger LOGGER = LogManager.getLogger(BpcModulesCollector.class);

    private final BundleContext bundleContext;

    public BpcModulesCollector(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Unregister this collector from the default registry.
     */
    public void unregister() {
        LOGGER.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {

        LOGGER.info("collect");

        List<MetricFamilySamples> mfs = new ArrayList<>();

        // BPC module state gauge and labels for bundles
        List<String> labelList = Arrays.asList("bundleId", "bundleState", "name", "symbolicName", "fileName", "version", "build");
        // A new gauge is built on each call, so bundles that have gone away stop appearing. The
        // order of labelList must match the value list built below.
        GaugeMetricFamily bpcModulesGauge = new GaugeMetricFamily("bpc_module", "Infos about a BPC module and its state (0=problem, 1=no problem). State '0' is set when the bundle state is 'RESOLVED' or 'FAILURE'.", labelList);

        for(Bundle bundle : bundleContext.getBundles()) {

            // Check if it's a 'Bpc' bundle
            if (BpcBundleUtil.isBpcBundle(bundle)) {

                long bundleId = bundle.getBundleId();
                String bundleState = BpcBundleUtil.getBundleState(bundleContext, bundle);
                String bundleName = bundle.getHeaders().get("Bundle-Name");
                String bundleSymbolicName = bundle.getSymbolicName();
                String bundleFileName = BpcBundleUtil.getBundleFilename(bundle);
                // Reduces the OSGi version to major.minor.micro, plus a qualifier suffix when one
                // is present.
                String bundleVersion = getVersion(bundle.getVersion());
                String bundleBuild = bundle.getHeaders().get("BPC-Build");

                // Null header or state values become empty strings so every label has a value. The
                // order follows labelList exactly.
                List<String> labelValueList = Arrays.asList(String.valueOf(bundleId), emptyStringWhenNull(bundleState), emptyStringWhenNull(bundleName), emptyStringWhenNull(bundleSymbolicName), emptyStringWhenNull(bundleFileName), emptyStringWhenNull(bundleVersion), emptyStringWhenNull(bundleBuild));

                boolean bundleWithProblems = BpcBundleUtil.isBundleInSomeKindOfErrorState(bundleContext, bundle);
                // A bundle in an error state reports 0.0, and any other bundle reports 1.0.
                bpcModulesGauge.addMetric(labelValueList, bundleWithProblems ? 0.0 : 1.0);

            }
        }

        // The family is returned even when no BPC bundle exists, and then carries no samples.
        mfs.add(bpcModulesGauge);

        return mfs;
    }

    private static String emptyStringWhenNull(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * For example, version 1.2.3 with qualifier "beta" gives "1.2.3-beta", and 1.2.3 with an empty
     * qualifier gives "1.2.3". A null version gives "".
     */
    private static String getVersion(Version version) {
        StringBuilder result = new StringBuilder();
        if (version != null) {
            result.append(version.getMajor());
            result.append(".");
            result.append(version.getMinor());
            result.append(".");
            result.append(version.getMicro());
            if (!StringUtil.isNullOrEmpty(version.getQualifier())) {
                result.append("-");
                result.append(version.getQualifier());
            }
        }
        return result.toString();
    }

}
