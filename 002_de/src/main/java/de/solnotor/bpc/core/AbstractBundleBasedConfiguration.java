/*
 * Base for configuration classes that read typed settings from an OSGi ConfigurationAdmin
 * Configuration supplied by the subclass. Each typed getter tries three sources in order: the
 * configuration value, then the subclass's default Properties, then the caller's default argument.
 * A configuration value given as a String is parsed, and one of another type is converted or cast.
 * Any exception on the first step is logged and treated as a missing value. Subclasses can build
 * their defaults with loadResourceProperties, which reads a properties file packaged in the
 * subclass's own bundle.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;

public abstract class AbstractBundleBasedConfiguration {

	private static final Logger LOG = Logger.getLogger(AbstractBundleBasedConfiguration.class.getName());


	protected abstract Configuration getConfiguration();

	protected abstract Properties getDefaultProperties();


	/**
	 * Resolves the bundle of the runtime class, so the path is looked up in the subclass's bundle;
	 * the file must exist there.
	 */
	protected Properties loadResourceProperties(String fileName) throws IOException {
		try (InputStream resourceStream = FrameworkUtil.getBundle(getClass()).getResource(fileName).openStream()) {
			Properties bundleProperties = new Properties();
			bundleProperties.load(resourceStream);
			return bundleProperties;
		}
	}

	/**
	 * Also throws when getConfiguration() returns null; the typed getters catch that and fall back
	 * to the defaults.
	 */
	private Object getSystemPropertyValueAsObject(String systemPropertyName) {
		return getConfiguration().getProcessedProperties(null).get(systemPropertyName);
	}

	/**
	 * True only with a configuration, a non-empty name and a non-null configured value; the
	 * default Properties are not consulted.
	 */
	public boolean existsSystemProperty(String systemPropertyName) {
		if (getConfiguration() != null && !StringUtil.isNullOrEmpty(systemPropertyName)) {
			return getSystemPropertyValueAsObject(systemPropertyName) != null;
		}
		return false;
	}

	/**
	 * parseBoolean never fails and yields true only for "true" in any case, so a configured "yes"
	 * gives false rather than falling back. A non-String, non-Boolean value fails the cast and
	 * falls through to the defaults.
	 */
	public boolean getSystemPropertyValueAsBoolean(final String systemPropertyName, final boolean defaultValue) {
		Boolean result = null;
		Object valueObject = null;
		try {
			valueObject = getSystemPropertyValueAsObject(systemPropertyName);
			if (valueObject != null) {
				if (valueObject instanceof String) {
					result = Boolean.parseBoolean((String) valueObject);
				} else {
					result = (Boolean) valueObject;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to get the system configuration property value of '" + systemPropertyName + "' as 'boolean': " + valueObject + ". Going to use the default config value.", ex);
		}

		// Fallback to the default properties in case the first attempt failed
		if (result == null) {
			final String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
			if (!StringUtil.isNullOrEmpty(defaultPropertyValue)) {
				try {
					result = Boolean.parseBoolean(defaultPropertyValue);
				} catch (Exception ex) {
					LOG.warning("Failed using the default system configuration property value of '" + systemPropertyName + "' as 'boolean': " + defaultPropertyValue + ". Going to use the given default config value.");;
				}
			}
		}

		// Use the given default value if both attempts failed
		if (result == null) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * A Number is truncated by intValue, e.g. Double 2.9 becomes 2, while the String "2.9" fails
	 * parsing and falls back to the defaults. Any other type fails the cast and also falls back.
	 */
	public int getSystemPropertyValueAsInt(final String systemPropertyName, final int defaultValue) {
		Integer result = null;
		Object valueObject = null;
		try {
			valueObject = getSystemPropertyValueAsObject(systemPropertyName);
			if (valueObject != null) {
				if (valueObject instanceof String) {
					result = Integer.parseInt((String) valueObject);
				} else if (valueObject instanceof Number) {
					result = ((Number) valueObject).intValue();
				} else {
					result = (Integer) valueObject;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to get the system configuration property value of '" + systemPropertyName + "' as 'int': " + valueObject + ". Going to use the default config value.", ex);
		}

		// Fallback to the default properties in case the first attempt failed
		if (result == null) {
			final String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
			// An empty default string is skipped, so the caller's default applies.
			if (!StringUtil.isNullOrEmpty(defaultPropertyValue)) {
				try {
					result = Integer.parseInt(defaultPropertyValue);
				} catch (Exception ex) {
					LOG.warning("Failed using the default system configuration property value of '" + systemPropertyName + "' as 'int': " + defaultPropertyValue + ". Going to use the given default config value.");;
				}
			}
		}

		// Use the given default value if both attempts failed
		if (result == null) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Same lookup order as the int variant; a Number is converted with longValue, e.g. Integer 42
	 * becomes 42L.
	 */
	public long getSystemPropertyValueAsLong(final String systemPropertyName, final long defaultValue) {
		Long result = null;
		Object valueObject = null;
		try {
			valueObject = getSystemPropertyValueAsObject(systemPropertyName);
			if (valueObject != null) {
				if (valueObject instanceof String) {
					result = Long.parseLong((String) valueObject);
				} else if (valueObject instanceof Number) {
					result = ((Number) valueObject).longValue();
				} else {
					result = (Long) valueObject;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to get the system configuration property value of '" + systemPropertyName + "' as 'long': " + valueObject + ". Going to use the default config value.", ex);
		}

		// Fallback to the default properties in case the first attempt failed
		if (result == null) {
			final String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
			if (!StringUtil.isNullOrEmpty(defaultPropertyValue)) {
				try {
					result = Long.parseLong(defaultPropertyValue);
				} catch (Exception ex) {
					LOG.warning("Failed using the default system configuration property value of '" + systemPropertyName + "' as 'long': " + defaultPropertyValue + ". Going to use the given default config value.");;
				}
			}
		}

		// Use the given default value if both attempts failed
		if (result == null) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Non-String values are converted with String.valueOf, e.g. Integer 8080 becomes "8080".
	 */
	public String getSystemPropertyValueAsString(String systemPropertyName, String defaultValue) {
		String result = null;
		Object valueObject = null;
		try {
			valueObject = getSystemPropertyValueAsObject(systemPropertyName);
			if (valueObject != null) {
				if (valueObject instanceof String) {
					result = (String) valueObject;
				} else {
					result = String.valueOf(valueObject);
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to get the system configuration property value of '" + systemPropertyName + "' as 'string'" + valueObject + ". Going to use the default config value.", ex);
		}

		// Fallback to the default properties in case the first attempt failed
		if (result == null) {
			final String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
			// Unlike the numeric getters, an empty default property is returned as it is, not
			// skipped.
			if (defaultPropertyValue != null) {
				result = defaultPropertyValue;
			}
		}

		// Use the given default value if both attempts failed
		if (result == null) {
			result = defaultValue;
		}

		return result;
	}

}
