/*
 * Read and write access to the core bundle's configuration. It covers identity values such as the
 * server UUID and name, maintenance mode, forcing of the local identity provider, cookie and
 * IP-pinning options, and typed getters and setters for system properties. Setters that store a
 * change declare IOException.
 */
package de.solnotor.bpc.api;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.cm.Configuration;

public interface CoreBundleConfiguration {

    /**
     * Property keys for the metrics basic-auth username and password.
     */
    String METRICS_BASIC_AUTH_USERNAME = "de.solnotor.bpc.metrics.basic_auth.username";
    String METRICS_BASIC_AUTH_PASSWORD = "de.solnotor.bpc.metrics.basic_auth.password";

    @Deprecated(since = "3.0.2", forRemoval = true)
    Configuration getConfiguration();

    Properties getDefaultProperties();

    String getServerUUID();

    String getBpcName();

    String getCoreVersion();

    boolean isMaintenanceModeEnabled();

    void setMaintenanceModeEnabled(boolean enabled) throws IOException;

    void setMaintenanceModeEnabled(boolean enabled, String message) throws IOException;

    String getMaintenanceModeMessage();

    long getMaintenanceModeFileSystemLimitInMB();

    boolean isForceLocalIdentityProviderEnabled();

    void setForceLocalIdentityProviderEnabled(boolean enabled) throws IOException;

    int getSystemCheckerIntervalInSeconds();

    boolean isSecureCookieFlagSet();

    String getCookieName();

    boolean isIpPinningCheckEnabled();

    String getIpPinningCheckHttpHeaderName();

    boolean isAvailableForReplicationEnabled();

    String getOpenSearchBackupRepositoryCleanupCronPattern();

    /**
     * The properties of the core configuration as text, without passwords, for the ${config.*}
     * placeholders of proxied HTTP headers.
     */
    Map<String, String> getKeyValueMap();

    /**
     * Each typed getter comes twice, once for the unprocessed and once for the processed value of
     * a key, and every one takes a default value of its type.
     */
    boolean existsUnprocessedSystemProperty(String key);

    boolean existsSystemProperty(String key);

    boolean getUnprocessedSystemPropertyValueAsBoolean(String key, boolean defaultValue);

    boolean getSystemPropertyValueAsBoolean(String key, boolean defaultValue);

    int getUnprocessedSystemPropertyValueAsInt(String key, int defaultValue);

    int getSystemPropertyValueAsInt(String key, int defaultValue);

    long getUnprocessedSystemPropertyValueAsLong(String key, long defaultValue);

    long getSystemPropertyValueAsLong(String key, long defaultValue);

    String getUnprocessedSystemPropertyValueAsString(String key, String defaultValue);

    String getSystemPropertyValueAsString(String key, String defaultValue);

    /**
     * Overloads for String, Boolean, Integer, Long and Float values; each may throw IOException.
     */
    void setSystemPropertyValue(String key, String value) throws IOException;

    void setSystemPropertyValue(String key, Boolean value) throws IOException;

    void setSystemPropertyValue(String key, Integer value) throws IOException;

    void setSystemPropertyValue(String key, Long value) throws IOException;

    void setSystemPropertyValue(String key, Float value) throws IOException;
}
