/*
 * Parses the comma-separated value of the install variable into two sets of feature names. Entries
 * carrying the "(*)" marker need a custom JDBC driver; all others can be installed directly.
 * Entries are trimmed, and anything that does not start with "pax-jdbc-" or contains a space is
 * logged and dropped. HashSet storage collapses duplicates, but one name can sit in both sets, for
 * example from "pax-jdbc-h2, pax-jdbc-h2(*)".
 */
package de.solnotor.bpc.core.paxjdbc;

import de.solnotor.bpc.core.utils.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class PaxJdbcFeaturesToInstall {

    private final static Logger LOG = Logger.getLogger(PaxJdbcFeaturesToInstall.class.getName());
    
    private final Set<String> featuresToInstallWithoutCustomJdbcDriver;
    private final Set<String> featuresToInstallWithCustomJdbcDriver;

    public PaxJdbcFeaturesToInstall(String value) {

        featuresToInstallWithoutCustomJdbcDriver = new HashSet<String>();
        featuresToInstallWithCustomJdbcDriver = new HashSet<String>();

        // A null or empty value leaves both sets empty, so every has-method returns false.
        if (!StringUtil.isNullOrEmpty(value)) {
            parseValue(value);
        }
    }

    public boolean hasFeaturesToInstall() {
        return hasFeaturesToInstallWithoutCustomJdbcDriver() || hasFeaturesToInstallWithCustomJdbcDriver();
    }

    public boolean hasFeaturesToInstallWithoutCustomJdbcDriver() {
        return !featuresToInstallWithoutCustomJdbcDriver.isEmpty();
    }

    /**
     * The live set is returned, not a copy, so callers see and could change this object's state.
     */
    public Set<String> getFeaturesToInstallWithoutCustomJdbcDriver() {
        return featuresToInstallWithoutCustomJdbcDriver;
    }

    public boolean hasFeaturesToInstallWithCustomJdbcDriver() {
        return !featuresToInstallWithCustomJdbcDriver.isEmpty();
    }

    public Set<String> getFeaturesToInstallWithCustomJdbcDriver() {
        return featuresToInstallWithCustomJdbcDriver;
    }

    private boolean isValidPaxJdbcFeatureName(String featureName) {
        // every feature name needs to start with "pax-jdbc-" and must not contain spaces 
        return featureName.toLowerCase().startsWith("pax-jdbc-") && !featureName.contains(" ");
    }

    private void parseValue(String value) {

        LOG.info("parseValue value=" + value);

        List<String> features = StringUtil.explode(value, ",");
        for (String feature : features) {
            // The marker may appear anywhere in the entry: "pax-jdbc-oracle(*)" and
            // "pax-jdbc-(*)oracle" both become "pax-jdbc-oracle" in the custom-driver set.
            if (feature.contains("(*)")) {
                String featureName = feature.replace("(*)", "").trim();
                if (isValidPaxJdbcFeatureName(featureName)) {
                    featuresToInstallWithCustomJdbcDriver.add(featureName);
                } else {
                    // The warning shows the raw entry, marker and spaces included, so the bad
                    // input can be found in the variable as written.
                    LOG.warning("Found an invalid pax-jdbc feature which cannot be installed: " + feature);
                }
            } else {
                String featureName = feature.trim();
                if (isValidPaxJdbcFeatureName(featureName)) {
                    featuresToInstallWithoutCustomJdbcDriver.add(featureName);
                } else {
                    LOG.warning("Found an invalid pax-jdbc feature which cannot be installed: " + feature);
                }
            }
        }
        
    }
}
