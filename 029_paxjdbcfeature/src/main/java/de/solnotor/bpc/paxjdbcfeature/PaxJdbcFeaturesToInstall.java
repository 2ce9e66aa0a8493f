/*
 * Parses the comma-separated feature list into two sets: names marked with (*) go to the set that
 * waits for a driver bundle, and the others go to the set installed directly. Invalid names are
 * logged and dropped, and a null or empty value leaves both sets empty. The getters return the
 * internal sets themselves.
 */
package de.solnotor.bpc.paxjdbcfeature;

import de.solnotor.bpc.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaxJdbcFeaturesToInstall {
	private static final Logger LOGGER = LogManager.getLogger(PaxJdbcFeaturesToInstall.class);

	private final Set<String> featuresToInstallWithoutCustomJdbcDriver = new HashSet<>();
	private final Set<String> featuresToInstallWithCustomJdbcDriver = new HashSet<>();

	public PaxJdbcFeaturesToInstall(final String value) {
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

	public Set<String> getFeaturesToInstallWithoutCustomJdbcDriver() {
		return featuresToInstallWithoutCustomJdbcDriver;
	}

	public boolean hasFeaturesToInstallWithCustomJdbcDriver() {
		return !featuresToInstallWithCustomJdbcDriver.isEmpty();
	}

	public Set<String> getFeaturesToInstallWithCustomJdbcDriver() {
		return featuresToInstallWithCustomJdbcDriver;
	}

	/**
	 * The prefix check ignores case: "PAX-JDBC-x" passes, "pax-jdbc-my driver" fails because of
	 * the inner space, and "foo" fails on the prefix.
	 */
	private boolean isValidPaxJdbcFeatureName(final String featureName) {
		return featureName.toLowerCase().startsWith("pax-jdbc-") && !featureName.contains(" ");
	}

	/**
	 * Example: "pax-jdbc-a, pax-jdbc-b (*), bar" gives {pax-jdbc-a} without a custom driver and
	 * {pax-jdbc-b} with one, and "bar" is logged as invalid. The marker may appear anywhere in an
	 * entry, because every occurrence is removed before trimming.
	 */
	private void parseValue(String value) {
		LOGGER.info("parseValue value={}", value);

		List<String> features = StringUtil.explode(value, ",");
		for (final String feature : features) {
			if (feature.contains("(*)")) {
				final String featureName = feature.replace("(*)", "").trim();
				if (isValidPaxJdbcFeatureName(featureName)) {
					featuresToInstallWithCustomJdbcDriver.add(featureName);
				}
				else {
					LOGGER.warn("Found an invalid pax-jdbc feature which cannot be installed: {}", feature);
				}
			}
			else {
				final String featureName = feature.trim();
				if (isValidPaxJdbcFeatureName(featureName)) {
					featuresToInstallWithoutCustomJdbcDriver.add(featureName);
				}
				else {
					LOGGER.warn("Found an invalid pax-jdbc feature which cannot be installed: {}", feature);
				}
			}
		}
	}
}
