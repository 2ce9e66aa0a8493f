/*
 * Loads a properties resource from the bundle that contains this class and maps a JDBC driver
 * class name to a pax-jdbc feature name.
 */
package de.solnotor.bpc.paxjdbcfeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.FrameworkUtil;

public class PaxJdbcFeaturesMapping {
	private static final Logger LOGGER = LogManager.getLogger(PaxJdbcFeaturesMapping.class);

	private final Properties jdbcDriverClassToFeatureMappings;

	public PaxJdbcFeaturesMapping(final String fileName) {
		jdbcDriverClassToFeatureMappings = loadJdbcDriverClassToFeatureMappings(fileName);
	}

	private Properties loadJdbcDriverClassToFeatureMappings(final String fileName) {
		final Properties props = new Properties();
		try (InputStream resourceStream = FrameworkUtil.getBundle(this.getClass()).getResource(fileName).openStream()) {
			props.load(resourceStream);
		}
		catch (final IOException ex) {
			LOGGER.error("Failed to load the mapping file: {}", fileName);
		}
		return props;
	}

	/**
	 * Returns null for input that is not a String, such as a missing service property, and for a
	 * class name with no entry.
	 */
	public String getFeatureName(final Object jdbcDriverClass) {
		if (jdbcDriverClass instanceof String) {
			return jdbcDriverClassToFeatureMappings.getProperty((String) jdbcDriverClass);
		}
		return null;
	}
}
