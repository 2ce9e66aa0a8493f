package de.solnotor.bpc.core;

import java.io.IOException;
import java.util.Properties;

import org.osgi.service.cm.Configuration;

/**
 * Wraps the BPC configurations.
 * Base config properties which are stored in osgi.core bundle
 */
public interface CoreBundleConfiguration {

    /**
     * Only the property keys are defined here; the credentials themselves live in the
     * configuration these keys name.
     */
    String METRICS_BASIC_AUTH_USERNAME = "de.solnotor.bpc.metrics.basic_auth.username";
    String METRICS_BASIC_AUTH_PASSWORD = "de.solnotor.bpc.metrics.basic_auth.password";

	/**
	 * Deprecated but not marked for removal, so implementations must keep returning the underlying
	 * OSGi Configuration.
	 */
	@Deprecated(since = "3.0.2", forRemoval = false)
    Configuration getConfiguration();

    /**
     * Get the base core config properties
     *
     * @return default properties
     */
    Properties getDefaultProperties();

    /**
     * Get the BPC specific UUID for this server instance.
     *
     * @return server UUID
     */
    String getServerUUID();

    /**
     * Name of this BPC instance as configured; distinct from the server UUID, which identifies the
     * instance.
     */
    String getBpcName();

    String getCoreVersion();

    /**
     * Whether BPC is in maintenance mode
     *
     * @return isEnabled
     */
    boolean isMaintenanceModeEnabled();

    /**
     * Enable/Disable the Maintenance mode
     *
     * @param maintenanceMode enable maintenance mode
     * @exception IOException from ConfigurationAdminService
     */
    void setMaintenanceModeEnabled(boolean maintenanceMode) throws IOException;
    
    /**
     * Enable/Disable the Maintenance mode and set a message to the UI.
     * 
     * @param maintenanceMode enable maintenance mode
     * @param message message for the UI
     * @throws IOException from ConfigurationAdminService
     */
    void setMaintenanceModeEnabled(boolean maintenanceMode, String message) throws IOException;

    /**
     * This message will be shown when BPC is in maintenance mode
     *
     * @return Message for the UI
     */
    String getMaintenanceModeMessage();
    
    /**
     * Is the local identity provider forced to be used instead of any others e.g. keycloak.
     *
     * @return disabled=false | enabled=true
     */
    boolean isForceLocalIdentityProviderEnabled();
    
    /**
     * Enable/Disable the force local identity provider mode
     *
     * @param forceLocalIdentityProvider enable force local identity provider mode
     * @exception IOException from ConfigurationAdminService
     */
    void setForceLocalIdentityProviderEnabled(boolean forceLocalIdentityProvider) throws IOException;

    /**
     * Interval in seconds; callers working in milliseconds must multiply by 1000, e.g. 60 becomes
     * 60000.
     */
    int getSystemCheckerIntervalInSeconds();

    /**
     * Check if the SystemProperty exists
     *
     * @param key system property key
     * @return true | false
     */
    boolean existsSystemProperty(String key);

    /**
     * Get the SystemProperty as a boolean
     *
     * @param key          system property key
     * @param defaultValue if property does not exists
     * @return SystemProperty
     */
    boolean getSystemPropertyValueAsBoolean(String key, boolean defaultValue);

    /**
     * Get the SystemProperty as an int
     *
     * @param key          system property key
     * @param defaultValue if property does not exists
     * @return SystemProperty
     */
    int getSystemPropertyValueAsInt(String key, int defaultValue);

    /**
     * Get the SystemProperty as a long
     *
     * @param key          system property key
     * @param defaultValue if property does not exists
     * @return SystemProperty
     */
    long getSystemPropertyValueAsLong(String key, long defaultValue);

    /**
     * Get the SystemProperty as a String
     *
     * @param key          system property key
     * @param defaultValue if property does not exists
     * @return SystemProperty
     */
    String getSystemPropertyValueAsString(String key, String defaultValue);
	
}
