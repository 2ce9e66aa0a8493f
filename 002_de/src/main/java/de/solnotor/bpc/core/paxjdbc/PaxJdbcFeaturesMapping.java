/*
 * Loads a properties resource from the bundle containing this class and answers lookups from JDBC
 * driver class names to pax-jdbc feature names. A lookup returns null for a key that is not a
 * String or has no mapping.
 */
package de.solnotor.bpc.core.paxjdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.FrameworkUtil;

public class PaxJdbcFeaturesMapping {

    private static final Logger LOG = Logger.getLogger(PaxJdbcFeaturesMapping.class.getName());
    private final Properties jdbcDriverClassToFeatureMappings;

    public PaxJdbcFeaturesMapping(String fileName) {
        jdbcDriverClassToFeatureMappings = loadJdbcDriverClassToFeatureMappings(fileName);
    }

    private Properties loadJdbcDriverClassToFeatureMappings(String fileName) {
        Properties props = new Properties();
        // The resource is resolved inside this class's own bundle, not on the thread's class path.
        try (InputStream resourceStream = FrameworkUtil.getBundle(getClass()).getResource(fileName).openStream()) {
            props.load(resourceStream);
        } catch (IOException ex) {
            // On an IOException the Properties object is returned empty, so the instance still
            // works but maps nothing.
            LOG.log(Level.SEVERE, "Failed to load the mapping file: " + fileName);
        }
        return props;
    }

    public String getFeatureName(Object jdbcDriverClass) {
        // The value comes straight from a service property of unknown type, so anything other than
        // a String is treated as unmapped.
        if (jdbcDriverClass instanceof String) {
            return jdbcDriverClassToFeatureMappings.getProperty((String) jdbcDriverClass);
        }
        return null;
    }
}
