/*
 * Wraps an OSGi bundle as a Plugin, but only when its BPC-Bundle-Type header equals "plugin" in
 * any letter case; the constructor rejects any other bundle with IllegalArgumentException. The id,
 * name and content are all read from the wrapped bundle, while state and type are fixed values.
 * Equality and hashing follow the bundle, so two wrappers of one bundle are interchangeable.
 */
package de.solnotor.bpc.core.pluginmanager;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.plugin.Plugin;
import de.solnotor.bpc.api.plugin.PluginState;
import de.solnotor.bpc.api.plugin.PluginType;

import java.net.URI;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

public class BundlePlugin implements Plugin {

    private static final Logger LOG = Logger.getLogger(BundlePlugin.class.getName());

    private Bundle bundle;

    public BundlePlugin(Bundle bundle) {
        LOG.log(Level.FINEST, "BundlePlugin");
        this.bundle = bundle;
        if (!isBundlePlugin(bundle)) {
            LOG.log(Level.SEVERE, "Missing Bundle header BPC-Bundle-Type=plugin");
            throw new IllegalArgumentException("Bundle is no BPC Plugin: " + bundle.getSymbolicName());
        }
    }

    @Override
    public String getId() {
        // Bundle id 42 gives "bundle-42".
        return "bundle-" + bundle.getBundleId();
    }

    @Override
    public String getName() {
        return bundle.getSymbolicName();
    }

    @Override
    public PluginState getState() {
        // The bundle's actual OSGi state is not consulted.
        return PluginState.ACTIVE;
    }

    @Override
    public PluginType getType() {
        return PluginType.GENERIC;
    }

    @Override
    public Object getContent() {
        Object content = null;
        // The content is optional: with no header the result is null. A header value that is not a
        // valid URI makes URI.create throw IllegalArgumentException.
        Object contentUrlHeader = bundle.getHeaders().get("BPC-Plugin-Content-URL");
        if (contentUrlHeader != null) {
            content = URI.create(contentUrlHeader.toString());
        }
        return content;
    }

    /**
     * Keeps the raw bundle out of Jackson serialization, so only the Plugin view is written.
     */
    @JsonIgnore
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BundlePlugin)) return false;
        BundlePlugin that = (BundlePlugin) o;
        return Objects.equals(getBundle(), that.getBundle());
    }

    @Override
    public int hashCode() {

        return Objects.hash(getBundle());
    }

    @Override
    public String toString() {
        return "BundlePlugin{" +
                "bundle=" + bundle +
                '}';
    }

    protected static Boolean isBundlePlugin(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        // A missing header becomes the string "null" through String.valueOf, which never matches,
        // so the result is false and no NullPointerException is thrown.
        return "plugin".equalsIgnoreCase(String.valueOf(bundle.getHeaders().get("BPC-Bundle-Type")));
    }

}
