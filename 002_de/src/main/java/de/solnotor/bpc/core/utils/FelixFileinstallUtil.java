/*
 * Finds the Felix fileinstall deploy directory. getConfig asks ConfigurationAdmin for all
 * configurations and returns the properties of the first one whose factory PID is
 * org.apache.felix.fileinstall and which has properties. It opens a short-lived service tracker in
 * try-with-resources, so the tracker is closed on every return. getDeployFolder reads
 * felix.fileinstall.dir from that map and throws IOException when no value comes back.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class FelixFileinstallUtil {

	public static File getDeployFolder(BundleContext bundleContext) throws InvalidSyntaxException, IOException, ServiceNotFoundException {
		Map felixFileinstallServiceConfig = getConfig(bundleContext);
		String deployFolderPath = MapUtil.getValueAsString(felixFileinstallServiceConfig, "felix.fileinstall.dir", null);
		if (deployFolderPath == null) {
			throw new IOException("No felix.fileinstall.dir configured for org.apache.felix.fileinstall");
		}

		return new File(deployFolderPath);
	}

	public static Map getConfig(BundleContext bundleContext) throws ServiceNotFoundException, IOException, InvalidSyntaxException {
		try (BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {
			// getService waits up to 30 seconds for ConfigurationAdmin and throws
			// ServiceNotFoundException if none appears; the null filter lists every configuration.
			Configuration[] allConfigurations = configurationAdminTracker.getService().listConfigurations(null);
			if (allConfigurations == null) {
				// note: no configurations available
				return null;
			}
			for (Configuration configuration : allConfigurations) {
				if ("org.apache.felix.fileinstall".equals(configuration.getFactoryPid())) {
					Dictionary props = configuration.getProperties();
					if (props != null) {
						return DictionaryUtil.convertToMap(props);
					}
				}
			}

			return null;
		}
	}

}
