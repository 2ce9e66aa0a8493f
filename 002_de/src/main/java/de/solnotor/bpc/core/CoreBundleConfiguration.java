/*
 * Contract for the core bundle's configuration: server identity, name and core version,
 * maintenance mode with an optional message, forcing the local identity provider, and typed system
 * property lookups. The lookup methods share their signatures with the public getters of
 * AbstractBundleBasedConfiguration. The setters declare IOException.
 */
package de.solnotor.bpc.core;

import java.io.IOException;
import java.util.Properties;

import org.osgi.service.cm.Configuration;

public interface CoreBundleConfiguration {

	/**
	 * Property names that can be passed to the typed getters below.
	 */
	public static final String METRICS_BASIC_AUTH_USERNAME = "de.solnotor.bpc.metrics.basic_auth.username";
	public static final String METRICS_BASIC_AUTH_PASSWORD = "de.solnotor.bpc.metrics.basic_auth.password";


	// Only use this as a last resort.
	@Deprecated(since = "3.0.2", forRemoval = false)
	Configuration getConfiguration();

	Properties getDefaultProperties();

	String getServerUUID();
	String getBpcName();

	String getCoreVersion();

	boolean isMaintenanceModeEnabled();
	void setMaintenanceModeEnabled(boolean isMaintenanceModeEnabled) throws IOException;
	/**
	 * Same as the single-argument setter, but also takes the message that
	 * getMaintenanceModeMessage returns.
	 */
	void setMaintenanceModeEnabled(boolean isMaintenanceModeEnabled, String maintenanceMessage) throws IOException;
	String getMaintenanceModeMessage();

	boolean isForceLocalIdentityProviderEnabled();
	void setForceLocalIdentityProviderEnabled(boolean isForceLocalIdentityProviderEnabled) throws IOException;


	/**
	 * Typed lookups each take a fallback value returned when the property cannot be read or
	 * converted.
	 */
	boolean existsSystemProperty(String systemPropertyName);
	boolean getSystemPropertyValueAsBoolean(final String systemPropertyName, final boolean defaultValue);
	int getSystemPropertyValueAsInt(final String systemPropertyName, final int defaultValue);
	long getSystemPropertyValueAsLong(final String systemPropertyName, final long defaultValue);
	String getSystemPropertyValueAsString(String systemPropertyName, String defaultValue);

}
