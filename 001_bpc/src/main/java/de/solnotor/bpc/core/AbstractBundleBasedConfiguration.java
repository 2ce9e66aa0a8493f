package de.solnotor.bpc.core;

import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;

/**
 * This class provides access to the Configuration Admin configuration data of a bundle,
 * falling back to the default properties provided by the bundle.
 */
public abstract class AbstractBundleBasedConfiguration {

    private static final Logger LOGGER = LogManager.getLogger(AbstractBundleBasedConfiguration.class);

    /**
     * The locks are static, so they serialize cache access across all instances of every subclass,
     * while the cached dictionaries are per instance.
     */
    private static final Object UNPROCESSED_PROPERTIES_LOCK = new Object();
    /**
     * Raw properties from Configuration Admin, loaded lazily; null means not yet loaded.
     */
    private Dictionary<String, Object> unprocessedProperties;

    private static final Object PROCESSED_PROPERTIES_LOCK = new Object();
    /**
     * Properties from getProcessedProperties(null), cached apart from the raw ones and guarded by
     * their own lock.
     */
    private Dictionary<String, Object> processedProperties;


    /**
     * The Configuration Admin configuration service object
     * @return Configuration Admin configuration service object
     */
    protected abstract Configuration getConfiguration();

    /**
     * The default properties from the configuration file provided by the bundle.
     * @return The default properties from the configuration file provided by the bundle.
     */
    protected abstract Properties getDefaultProperties();

    /**
     * Reads a properties file from the bundle containing the concrete subclass; the resource must
     * exist there. The stream is closed even when loading fails.
     */
    protected Properties loadResourceProperties(String fileName) throws IOException {
        try (InputStream resourceStream = FrameworkUtil.getBundle(this.getClass()).getResource(fileName).openStream()) {
            Properties bundleProperties = new Properties();
            bundleProperties.load(resourceStream);
            return bundleProperties;
        }
    }

    /**
     * Reset the caches for unprocessed and processed properties.
     */
    protected void clearCaches() {
        LOGGER.debug("clearCaches");
        // Each cache is reset under the same lock its getters hold, so a running read finishes on
        // the old dictionary and the next read reloads it.
        synchronized (AbstractBundleBasedConfiguration.UNPROCESSED_PROPERTIES_LOCK) {
            this.unprocessedProperties = null;
        }
        synchronized (AbstractBundleBasedConfiguration.PROCESSED_PROPERTIES_LOCK) {
            this.processedProperties = null;
        }
    }

    /**
     * Must be called while holding UNPROCESSED_PROPERTIES_LOCK; loads once and then serves the
     * cached dictionary until the cache is reset.
     */
    private Dictionary<String, Object> getUnprocessedProperties() {
        if (unprocessedProperties == null) {
            unprocessedProperties = getConfiguration().getProperties();
        }
        return unprocessedProperties;
    }

    /**
     * Must be called while holding PROCESSED_PROPERTIES_LOCK; same lazy loading as the raw cache.
     */
    private Dictionary<String, Object> getProcessedProperties() {
        if (processedProperties == null) {
            processedProperties = getConfiguration().getProcessedProperties(null);
        }
        return processedProperties;
    }

    /**
     * Check if the configuration has for the given system property name an value.
     * @param systemPropertyName Name of the system property
     * @return true when the value of the given system property name is not null; otherwise false
     */
    public boolean existsUnprocessedSystemProperty(String systemPropertyName) {
        synchronized (AbstractBundleBasedConfiguration.UNPROCESSED_PROPERTIES_LOCK) {
            // Without a configuration object, or with a null or empty name, the answer is false
            // and no properties are loaded.
            if ((getConfiguration() != null) && !StringUtil.isNullOrEmpty(systemPropertyName)) {
                return getUnprocessedProperties().get(systemPropertyName) != null;
            }
            return false;
        }
    }

    /**
     * Check if the configuration has for the given system property name an value.
     * @param systemPropertyName Name of the system property
     * @return true when the value of the given system property name is not null; otherwise false
     */
    public boolean existsSystemProperty(String systemPropertyName) {
        synchronized (AbstractBundleBasedConfiguration.PROCESSED_PROPERTIES_LOCK) {
            if ((getConfiguration() != null) && !StringUtil.isNullOrEmpty(systemPropertyName)) {
                return getProcessedProperties().get(systemPropertyName) != null;
            }
            return false;
        }
    }


    /**
     * Get the raw value of a system property as boolean.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * </p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public boolean getUnprocessedSystemPropertyValueAsBoolean(String systemPropertyName, boolean defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.UNPROCESSED_PROPERTIES_LOCK) {
            // Only the Configuration Admin values are raw here; the bundle defaults and the given
            // default apply the same way in both variants.
            return getSystemPropertyValueAsBoolean(getUnprocessedProperties(), systemPropertyName, defaultValue);
        }
    }

    /**
     * Get the value of a system property as boolean.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * </p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public boolean getSystemPropertyValueAsBoolean(String systemPropertyName, boolean defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.PROCESSED_PROPERTIES_LOCK) {
            return getSystemPropertyValueAsBoolean(getProcessedProperties(), systemPropertyName, defaultValue);
        }
    }

    /**
     * Tries three sources in order and stops at the first that yields a value. A present but
     * unusable configuration value is logged and then treated as absent.
     */
    private boolean getSystemPropertyValueAsBoolean(Dictionary<String, Object> configProps, String systemPropertyName, boolean defaultValue) {
        Boolean result = null;

        Object valueObject = null;

        // Get the system property value from the provided configuration service
        try {
            valueObject = configProps.get(systemPropertyName);
            if (valueObject != null) {
                if (valueObject instanceof String) {
                    // parseBoolean never throws: only "true" in any case gives true, so "yes" or
                    // "1" become false instead of falling back.
                    result = Boolean.parseBoolean((String) valueObject); // E.g. parse "false" (String) to false (Boolean)
                } else {
                    // Any value that is neither String nor Boolean makes this cast throw, which
                    // the catch below turns into a fallback.
                    result = (Boolean) valueObject;
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to get the system configuration property value of '{}' as 'boolean': {}. Going to use the default config value.", systemPropertyName, valueObject, ex);
        }

        // Get the default system property value from the provided file
        if (result == null) {
            String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
            // An empty default in the file counts as missing, so the given default is used.
            if (!StringUtil.isNullOrEmpty(defaultPropertyValue)) {
                try {
                    // This cannot throw, so a file default such as "on" becomes false and the
                    // given default is not reached.
                    result = Boolean.parseBoolean(defaultPropertyValue);
                } catch (Exception ex) {
                    LOGGER.warn("Failed using the default system configuration property value of '{}' as 'boolean': {}. Going to use the given default config value.", systemPropertyName, defaultPropertyValue);
                }
            }
        }

        // Set the given default value
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Get the raw value of a system property as int.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * </p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public int getUnprocessedSystemPropertyValueAsInt(String systemPropertyName, int defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.UNPROCESSED_PROPERTIES_LOCK) {
            return getSystemPropertyValueAsInt(getUnprocessedProperties(), systemPropertyName, defaultValue);
        }
    }

    /**
     * Get the value of a system property as int.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * </p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public int getSystemPropertyValueAsInt(String systemPropertyName, int defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.PROCESSED_PROPERTIES_LOCK) {
            return getSystemPropertyValueAsInt(getProcessedProperties(), systemPropertyName, defaultValue);
        }
    }

    /**
     * Same three-step order as the boolean variant.
     */
    private int getSystemPropertyValueAsInt(Dictionary<String, Object> configProps, String systemPropertyName, int defaultValue) {
        Integer result = null;

        Object valueObject = null;

        // Get the system property value from the provided configuration service
        try {
            valueObject = configProps.get(systemPropertyName);
            if (valueObject != null) {
                if (valueObject instanceof String) {
                    // A malformed string such as "12a" throws NumberFormatException, which is
                    // caught and leads to the file default.
                    result = Integer.parseInt((String) valueObject); // E.g. parse "123" (String) to 123 (int)
                } else if (valueObject instanceof Number) {
                    // Narrowing keeps only the low 32 bits, e.g. a Long of 4294967297 becomes 1;
                    // fractions are truncated, e.g. 2.9 becomes 2.
                    result = ((Number)valueObject).intValue(); // E.g. Long to Integer cast
                } else {
                    result = (Integer) valueObject;
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to get the system configuration property value of '{}' as 'int': {}. Going to use the default config value.", systemPropertyName, valueObject, ex);
        }

        // Get the default system property value from the provided file
        if (result == null) {
            String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
            // An empty or non-numeric file default is skipped, leaving the given default.
            if (!StringUtil.isNullOrEmpty(defaultPropertyValue)) {
                try {
                    result = Integer.parseInt(defaultPropertyValue);
                } catch (Exception ex) {
                    LOGGER.warn("Failed using the default system configuration property value of '{}' as 'int': {}. Going to use the given default config value.", systemPropertyName, defaultPropertyValue);
                }
            }
        }

        // Set the given default value
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Get the raw value of a system property as long.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * <p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public long getUnprocessedSystemPropertyValueAsLong(String systemPropertyName, long defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.UNPROCESSED_PROPERTIES_LOCK) {
            return getSystemPropertyValueAsLong(getUnprocessedProperties(), systemPropertyName, defaultValue);
        }
    }

    /**
     * Get the value of a system property as long.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * <p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public long getSystemPropertyValueAsLong(String systemPropertyName, long defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.PROCESSED_PROPERTIES_LOCK) {
            return getSystemPropertyValueAsLong(getProcessedProperties(), systemPropertyName, defaultValue);
        }
    }

    private long getSystemPropertyValueAsLong(Dictionary<String, Object> configProps, String systemPropertyName, long defaultValue) {
        Long result = null;

        Object valueObject = null;

        // Get the system property value from the provided configuration service
        try {
            valueObject = configProps.get(systemPropertyName);
            if (valueObject != null) {
                if (valueObject instanceof String) {
                    // Values beyond the long range, or with a decimal point such as "1.5", throw
                    // and fall back to the file default.
                    result = Long.parseLong((String) valueObject); // E.g. parse "123" (String) to 123 (long)
                } else if (valueObject instanceof Number) {
                    // Floating values are truncated, e.g. a Double of 2.9 becomes 2.
                    result = ((Number)valueObject).longValue(); // E.g. Int to Long cast
                } else {
                    result = (Long) valueObject;
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to get the system configuration property value of '{}' as 'long': {}. Going to use the default config value.", systemPropertyName, valueObject, ex);
        }

        // Get the default system property value from the provided file
        if (result == null) {
            String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
            if (!StringUtil.isNullOrEmpty(defaultPropertyValue)) {
                try {
                    result = Long.parseLong(defaultPropertyValue);
                } catch (Exception ex) {
                    LOGGER.warn("Failed using the default system configuration property value of '{}' as 'long': {}. Going to use the given default config value.", systemPropertyName, defaultPropertyValue);
                }
            }
        }

        // Set the given default value
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }


    /**
     * Get the raw value of a system property as string.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * <p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public String getUnprocessedSystemPropertyValueAsString(final String systemPropertyName, final String defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.UNPROCESSED_PROPERTIES_LOCK) {
            return getSystemPropertyValueAsString(getUnprocessedProperties(), systemPropertyName, defaultValue);
        }
    }


    /**
     * Get the value of a system property as string.
     * <p>
     * Priority:
     * <ol>
     *     <li>the value from the provided configuration service</li>
     *     <li>the default value from the provided properties file</li>
     *     <li>the given default value as argument / fallback</li>
     * </ol>
     * <p>
     *
     * @param systemPropertyName System property name
     * @param defaultValue The default value
     * @return the value of the found system property, the default from the properties file, or the given default
     */
    public String getSystemPropertyValueAsString(final String systemPropertyName,final  String defaultValue) {
        synchronized (AbstractBundleBasedConfiguration.PROCESSED_PROPERTIES_LOCK) {
            return getSystemPropertyValueAsString(getProcessedProperties(), systemPropertyName, defaultValue);
        }
    }

    private String getSystemPropertyValueAsString(Dictionary<String, Object> configProps, String systemPropertyName, String defaultValue) {
        String result = null;

        Object valueObject = null;

        // Get the system property value from the provided configuration service
        try {
            valueObject = configProps.get(systemPropertyName);
            if (valueObject != null) {
                if (valueObject instanceof String) {
                    result = (String) valueObject; // E.g. cast "abc" (String)
                } else {
                    result = String.valueOf(valueObject); // E.g. convert 1234 (Integer) to "1234"
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to get the system configuration property value of '{}' as 'string': {}. Going to use the default config value.", systemPropertyName, valueObject, ex);
        }

        // Get the default system property value from the provided file
        if (result == null) {
            String defaultPropertyValue = getDefaultProperties().getProperty(systemPropertyName);
            // Unlike the numeric getters, an empty string from the file is kept and returned, so
            // the given default applies only when the key is absent.
            if (defaultPropertyValue != null) {
                result = defaultPropertyValue;
            }
        }

        // Set the given default value
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Set the value of a system property.
     * @param systemPropertyName Name of the system property
     * @param value The new value
     */
    private void setSystemPropertyValueAsString(final String systemPropertyName, final String value) throws IOException {
        // Writes through Configuration Admin and resets only the raw cache; processed values stay
        // cached until clearCaches is called (the core configuration listener does so on each update).
        synchronized (AbstractBundleBasedConfiguration.UNPROCESSED_PROPERTIES_LOCK) {
            Configuration configuration = getConfiguration();
            // Read from the configuration instead of the cache so the update starts from its
            // current content.
            Dictionary<String, Object> properties = configuration.getProperties(); // Get unprocessed properties
            if (properties == null) {
                properties = new Hashtable<>();
            }
            properties.put(systemPropertyName, value);
            configuration.update(properties);
            unprocessedProperties = null; // Invalidate the cache
        }
    }



    /**
     * Set the value of a system property.
     * @param systemPropertyName Name of the system property
     * @param value The new value
     */
    public void setSystemPropertyValue(final String systemPropertyName, final String value) throws IOException {
        setSystemPropertyValueAsString(systemPropertyName, value);
    }

    /**
     * Set the value of a system property.
     * @param systemPropertyName Name of the system property
     * @param value The new value
     */
    public void setSystemPropertyValue(final String systemPropertyName, final Boolean value) throws IOException {
        // A null argument is stored as the string "null", not removed.
        setSystemPropertyValueAsString(systemPropertyName, String.valueOf(value));
    }

    /**
     * Set the value of a system property.
     * @param systemPropertyName Name of the system property
     * @param value The new value
     */
    public void setSystemPropertyValue(final String systemPropertyName, final Integer value) throws IOException {
        setSystemPropertyValueAsString(systemPropertyName, String.valueOf(value));
    }

    /**
     * Set the value of a system property.
     * @param systemPropertyName Name of the system property
     * @param value The new value
     */
    public void setSystemPropertyValue(final String systemPropertyName, final Long value) throws IOException {
        setSystemPropertyValueAsString(systemPropertyName, String.valueOf(value));
    }

    /**
     * Set the value of a system property.
     * @param systemPropertyName Name of the system property
     * @param value The new value
     */
    public void setSystemPropertyValue(final String systemPropertyName, final Float value) throws IOException {
        // A Float is stored in its Java string form, e.g. 1.5f as "1.5", which the int and long
        // getters cannot parse.
        setSystemPropertyValueAsString(systemPropertyName, String.valueOf(value));
    }

}
