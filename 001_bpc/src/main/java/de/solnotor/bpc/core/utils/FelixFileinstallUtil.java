/*
 * Reads the Felix File Install settings from Configuration Admin and derives the deploy folder
 * from them. getConfig looks up the ConfigurationAdmin service through a tracker that is closed
 * again before it returns, and getDeployFolder builds on it by reading the felix.fileinstall.dir
 * entry.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class FelixFileinstallUtil {

    /**
     * A missing fileinstall configuration and one without felix.fileinstall.dir both end as the
     * same IOException; the resulting path is not checked for existence.
     */
    public static File getDeployFolder(final BundleContext bundleContext) throws InvalidSyntaxException, IOException, ServiceNotFoundException {
        final Map<String, Object> felixFileinstallServiceConfig = getConfig(bundleContext);
        final String deployFolderPath = felixFileinstallServiceConfig == null ? null
                : MapUtil.getValueAsString(felixFileinstallServiceConfig, "felix.fileinstall.dir", null);
        if (deployFolderPath == null) {
            throw new IOException("No felix.fileinstall.dir configured for org.apache.felix.fileinstall");
        }
        return new File(deployFolderPath);
    }

    public static Map<String, Object> getConfig(final BundleContext bundleContext) throws ServiceNotFoundException, IOException, InvalidSyntaxException {
        try (BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);) {
            final Configuration[] allConfigurations = configurationAdminTracker.getService().listConfigurations(null);
            // listConfigurations returns null when no configurations exist
            if (allConfigurations != null) {
                for (final Configuration configuration : allConfigurations) {
                    // Matches by factory PID, so any instance created from the File Install
                    // factory qualifies; with several, the first in listed order with non-null
                    // processed properties wins, and one with null properties is skipped.
                    if ("org.apache.felix.fileinstall".equals(configuration.getFactoryPid())) {
                        final Dictionary<String, Object> props = configuration.getProcessedProperties(null);
                        if (props != null) {
                            return DictionaryUtil.convertToMap(props);
                        }
                    }
                }
            }
            return null;
        }
    }

}
