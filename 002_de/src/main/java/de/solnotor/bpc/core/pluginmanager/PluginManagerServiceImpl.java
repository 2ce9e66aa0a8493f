/*
 * Keeps a live registry of plugin bundles in the OSGi framework. The constructor scans every
 * installed bundle once and wraps each plugin bundle. It indexes the wrappers by bundle and by
 * plugin id, then registers as a bundle listener so that later STARTED and STOPPED events add or
 * remove entries. Both maps are changed together inside methods synchronized on this instance, and
 * the public reads lock the same monitor. shutdownService detaches the listener.
 */
package de.solnotor.bpc.core.pluginmanager;

import de.solnotor.bpc.api.plugin.Plugin;
import de.solnotor.bpc.api.plugin.PluginManagerService;
import de.solnotor.bpc.core.utils.BpcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class PluginManagerServiceImpl implements PluginManagerService, BpcService, BundleListener {

    private static final Logger LOG = Logger.getLogger(PluginManagerServiceImpl.class.getName());

    private final BundleContext bundleContext;

    /*
     * This is an internal map with all the bundle plugins
     * It is used search for a bundle that is being stopped
     */
    private Map<Bundle, BundlePlugin> bundlePlugins;

    /*
     * This is the public map that will be returned when a client requests all the plugins.
     * The plugins are stored by their id.
     */
    private Map<String, Plugin> plugins;

    public PluginManagerServiceImpl(BundleContext bundleContext) {
        LOG.log(Level.FINEST, "PluginManagerServiceImpl");
        this.bundleContext = bundleContext;
        this.bundlePlugins = getBundlePlugins();
        this.plugins = new HashMap<>();

        for (Plugin plugin : bundlePlugins.values()) {
            plugins.put(plugin.getId(), plugin);
        }

        // Registered last, so events are only handled once both maps are filled.
        bundleContext.addBundleListener(this);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.log(Level.FINEST, "shutdownService");
        if(bundleContext != null)
            bundleContext.removeBundleListener(this);
    }

    @Override
    public synchronized List<Plugin> getPlugins() {
        LOG.log(Level.FINEST, "getPlugins");
        // A copy is returned, so callers cannot change the registry and are unaffected by later
        // listener updates.
        return new ArrayList<>(plugins.values());
    }

    @Override
    public Object getPluginContent(String pluginId) {
        LOG.log(Level.FINEST, "getPluginContent");

        Plugin plugin;
        // The lock covers only the lookup; getContent, which parses a header, runs outside it.
        synchronized (this) {
            plugin = plugins.get(pluginId);
        }
        if (plugin != null) {
            return plugin.getContent();
        }

        return null;
    }

    @Override
    public void bundleChanged(BundleEvent bundleEvent) {
        LOG.log(Level.FINEST, "bundleChanged");

        Bundle bundle = bundleEvent.getBundle();
        // Non-plugin bundles are ignored, and event types other than STARTED and STOPPED fall
        // through the switch with no effect.
        if (BundlePlugin.isBundlePlugin(bundle)) {
            switch (bundleEvent.getType()) {
                case BundleEvent.STARTED:
                    // Restarting a bundle yields a wrapper equal to the old one, which replaces it
                    // under the same bundle key and id.
                    addPlugin(new BundlePlugin(bundle));
                    break;
                case BundleEvent.STOPPED:
                    // The stored wrapper is used for removal so that its id matches the entry in
                    // the plugins map.
                    BundlePlugin bundlePlugin = bundlePlugins.get(bundle);
                    if (bundlePlugin != null) {
                        removePlugin(bundlePlugin);
                    }
                    break;
            }
        }
    }

    private Map<Bundle, BundlePlugin> getBundlePlugins() {
        LOG.log(Level.FINEST, "getBundlePlugins");

        Map<Bundle, BundlePlugin> bundlePluginList = new HashMap<>();
        for (Bundle bundle : bundleContext.getBundles()) {
            if (BundlePlugin.isBundlePlugin(bundle)) {
                // The constructor cannot throw here because the header was checked just above.
                bundlePluginList.put(bundle, new BundlePlugin(bundle));
            }
        }

        return bundlePluginList;
    }

    private synchronized void addPlugin(Plugin plugin) {
        // Any Plugin enters the id map, but only bundle-backed ones enter the bundle map used for
        // STOPPED lookups.
        if (plugin instanceof BundlePlugin) {
            // Add to the map of bundle plugins
            BundlePlugin bundlePlugin = (BundlePlugin) plugin;
            bundlePlugins.put(bundlePlugin.getBundle(), bundlePlugin);
        }

        plugins.put(plugin.getId(), plugin);
    }

    private synchronized void removePlugin(Plugin plugin) {
        if (plugin instanceof BundlePlugin) {
            BundlePlugin bundlePlugin = (BundlePlugin) plugin;
            bundlePlugins.remove(bundlePlugin.getBundle());
        }

        // For example, a stopped bundle with id 42 removes the entry "bundle-42".
        plugins.remove(plugin.getId());
    }
}
