/*
 * Loads the plugin descriptor properties from the classpath once, in the constructor, and answers
 * raw key lookups from them.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Allows to get the properties from the plugin-descriptor.properties file.
 */
public class PluginDescriptorProps {

    private final Properties props = new Properties();

    public PluginDescriptorProps() throws IOException {
        // The leading slash looks the name up from the classpath root instead of this class's
        // package.
        try (InputStream in = PluginDescriptorProps.class.getResourceAsStream("/plugin-descriptor.properties")) {
            props.load(in);
        }
    }

    public Object get(String key) {
        return props.get(key);
    }
}
