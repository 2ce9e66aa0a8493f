/*
 * Merges JAAS login options with properties stored in Configuration Admin. updatedOptions copies
 * the given options and then overlays the properties of the Solnotor JDBC JAAS PID. Only when that
 * lookup yields null does it use the Karaf JAAS PID instead. Stored keys override caller options
 * of the same name. loadConfig always uses this class's own bundle context, not the caller's.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.util.DictionaryUtil;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class JDBCJaasOptions {

    private static final Logger LOGGER = LogManager.getLogger(JDBCJaasOptions.class);

    private static final String PID_SOLNOTOR_JDBC_JAAS = "de.solnotor.bpc.core.auth.jaas.jdbc";

    private static final String PID_KARAF_JAAS = "org.apache.karaf.jaas"; // KARAF config (e.g. etc/org.apache.karaf.jaas.cfg) for JAAS

    public static Map<String, Object> updatedOptions(Map<String, ?> options) {

        Map<String, Object> updatedOptions = new HashMap<>();

        if (options != null) {
            // The copy leaves the caller's map untouched; null options give an empty starting map.
            updatedOptions.putAll(options);
        }

        // Only one PID is used. The Karaf PID is read only when the Solnotor PID yields null.
        Dictionary<String, Object> solnotorJaasJdbcProps = loadConfig(PID_SOLNOTOR_JDBC_JAAS);
        if (solnotorJaasJdbcProps != null) {
            // Because putAll runs after the options were copied, stored values replace options
            // with the same key.
            updatedOptions.putAll(DictionaryUtil.convertToMap(solnotorJaasJdbcProps));
        }
        else {
            Dictionary<String, Object> karafJaasProps = loadConfig(PID_KARAF_JAAS);
            if (karafJaasProps != null) {
                updatedOptions.putAll(DictionaryUtil.convertToMap(karafJaasProps));
            }
        }

        return updatedOptions;
    }

    private static Dictionary<String, Object> loadConfig(String pid) {

        BundleContext bundleContext = FrameworkUtil.getBundle(JDBCJaasOptions.class).getBundleContext();

        try(BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {

            Configuration conf = configurationAdminTracker.getService().getConfiguration(pid);
            // getProcessedProperties returns null for a configuration that has no properties yet,
            // so an empty Solnotor PID also triggers the Karaf fallback.
            return conf.getProcessedProperties(null);
        }
        catch (Exception ex) {

            // Any failure, such as a missing ConfigurationAdmin service, is logged only with the
            // PID and treated like an absent configuration.
            LOGGER.warn("Failed to load the configuration of PID: " + pid);
            return null;
        }
    }
}
