/*
 * Keeps a cache of BOM maps, parsed from each bundle's META-INF/bom.json and keyed by lower-cased
 * symbolic name. The cache starts as null and is built lazily by the first call to getAllBoms,
 * getSymbolicNamesOfBundles or getBom, which scans every bundle from the context. forceReload sets
 * it back to null, so the next such call rebuilds it. Once it is built, bundleChanged keeps it
 * current by loading a bundle's BOM on STARTED and removing it on STOPPED, with all access to the
 * cache serialized on one lock.
 */
package de.solnotor.bpc.core.bom;

import de.solnotor.bpc.api.BomCollectorService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class BomCollectorServiceImpl implements BomCollectorService, BpcService, BundleListener {

    private final static Logger LOG = Logger.getLogger(BomCollectorServiceImpl.class.getName());

    /**
     * Because this lock is static, it is shared by every instance of this class, not only by this
     * one.
     */
    private final static Object BOMS_LOCK = new Object();

    private final BundleContext bundleContext;
    /**
     * Null means not loaded yet, which differs from an empty map: that means the scan ran but no
     * bundle had a BOM.
     */
    private Map<String, Map<String, Object>> boms;

    public BomCollectorServiceImpl(BundleContext bundleContext) {
        LOG.info("BomCollectorServiceImpl bundleContext=" + bundleContext);

        this.bundleContext = bundleContext;
        this.boms = null;

        // Events can arrive before the first load, so bundleChanged must tolerate a null cache.
        this.bundleContext.addBundleListener(this);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.log(Level.FINEST, "shutdownService");

        if (bundleContext != null) {
            bundleContext.removeBundleListener(this);
        }

        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        LOG.info("bundleChanged event=" + event);

        synchronized (BOMS_LOCK) {
            // Events before the first load are dropped, because the first read scans all bundles
            // from the context anyway.
            if (boms == null) {
                LOG.info("Nothing to do until the BOMs are loaded once");
                return;
            }

            if (event.getType() == BundleEvent.STARTED) {
                _loadBomFromBundle(event.getBundle());
            } else if (event.getType() == BundleEvent.STOPPED) {
                _removeBom(event.getBundle());
            };
        }
    }

    /**
     * Called only with BOMS_LOCK held, by the readers when boms is null.
     */
    private void _loadBomsFromAllBundles() {
        LOG.info("_loadBomsFromAllBundles");

        if (boms == null) {
            boms = new HashMap<>();
        }

        for (Bundle bundle : bundleContext.getBundles()) {
            _loadBomFromBundle(bundle);
        }
    }

    private void _loadBomFromBundle(Bundle bundle) {
        LOG.info("_loadBomFromBundle bundle=" + bundle);

        if (bundle == null) return;

        String symbolicBundleName = bundle.getSymbolicName();
        if (StringUtil.isNullOrEmpty(symbolicBundleName)) {
            // Bundle does not provide a symbolic name
            LOG.info("The bundle '" + bundle + "' does not provide a symbolic name.");
            return;
        }

        if (BpcBundleUtil.isWellKnownSymbolicBundleNameToIgnore(symbolicBundleName)) {
            // This is a well-known bundle that can be safely ignored
            LOG.info("The bundle '" + symbolicBundleName + "' can be safely ignored");
            return;
        }

        // Searches only /META-INF itself, without recursing, and yields null when nothing matches.
        Enumeration<URL> entries = bundle.findEntries("/META-INF", "bom.json", false);
        if (entries == null) {
            // No BOM file embedded in the bundle
            LOG.info("The bundle '" + symbolicBundleName + "' does not have an embedded 'bom.json' file.");
            return;
        }

        // @todo Currently it is assumed that each bundle has only one BOM (JSON) file, so there should only be one URL.
        while(entries.hasMoreElements()){
            URL entry = entries.nextElement();
            String filePath = entry.getFile();
            // A null result is skipped, so an earlier BOM stored under this name stays in place.
            Map<String, Object> bomMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);

            if (bomMap != null) {
                // Lower-casing the key makes getBom case-insensitive; for example, "De.Foo" and
                // "de.foo" share one entry.
                boms.put(symbolicBundleName.toLowerCase(), bomMap);
            }
        }
    }

    private void _removeBom(Bundle bundle) {
        LOG.info("_removeBom bundle=" + bundle);

        if (boms == null || bundle == null) return;

        String symbolicBundleName = bundle.getSymbolicName();
        if (StringUtil.isNullOrEmpty(symbolicBundleName)) {
            // Bundle does not provide a symbolic name
            return;
        }

        // Uses the same lower-cased key that _loadBomFromBundle stores under.
        boms.remove(symbolicBundleName.toLowerCase());
    }

    @Override
    public void forceReload() {
        LOG.info("forceReload");

        // Force a re-load of the BOM files
        synchronized (BOMS_LOCK) {
            // Only drops the cache without rescanning; bundle events are ignored until the next
            // read reloads it.
            boms = null;
        }
    }

    @Override
    public Map<String, Map<String, Object>> getAllBoms() {
        LOG.info("getAllBoms");

        synchronized (BOMS_LOCK) {
            if (boms == null) {
                _loadBomsFromAllBundles();
            }

            // The copy is shallow: the outer map is new, but the inner BOM maps are the cached
            // instances.
            return new HashMap<>(boms);
        }
    }

    @Override
    public Set<String> getSymbolicNamesOfBundles() {
        LOG.info("getSymbolicNamesOfBundles");

        synchronized (BOMS_LOCK) {
            if (boms == null) {
                _loadBomsFromAllBundles();
            }

            // A copied key set, so callers cannot change the cache through it.
            return new HashSet<>(boms.keySet());
        }
    }

    @Override
    public Map<String, Object> getBom(String symbolicNameOfBundle) throws BomException {
        LOG.info("getBom symbolicNameOfBundle=" + symbolicNameOfBundle);

        if (StringUtil.isNullOrEmpty(symbolicNameOfBundle)) {
            // A null or empty name is rejected before any loading happens.
            throw new BomException(CoreErrorCode.BOM_MISSING_INPUT, "Symbolic name of bundle not provided.");
        }

        synchronized (BOMS_LOCK) {
            if (boms == null) {
                _loadBomsFromAllBundles();
            }

            // For example, "De.Solnotor.X" finds the entry stored as "de.solnotor.x".
            Map<String, Object> bom = boms.get(symbolicNameOfBundle.toLowerCase());
            if (bom == null) {
                // The ${symbolicBundleName} placeholder is filled from the properties map, with
                // the lower-cased name.
                throw new BomException(
                        CoreErrorCode.BOM_NOT_FOUND, "No BOM found for the bundle with the symbolic name: ${symbolicBundleName}",
                        Map.of("symbolicBundleName", symbolicNameOfBundle.toLowerCase()));
            } else {
                // Returns the cached map itself, unlike getAllBoms, which copies the outer map.
                return bom;
            }
        }
    }
}
