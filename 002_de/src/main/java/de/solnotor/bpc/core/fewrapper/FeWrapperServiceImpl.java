/*
 * Keeps frontend-only bundles registered as modules with the module manager, which it finds
 * through a service tracker. At construction it wraps every bundle that is already active and
 * marked fe-only, then registers itself as a bundle listener so that later STARTED and STOPPED
 * events load and unload matching modules. A map from each bundle to its wrapper module links a
 * stop event to the module loaded for that bundle.
 */
package de.solnotor.bpc.core.fewrapper;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Default-Implementierung des Frontend Wrapper Services.
 *
 */
public class FeWrapperServiceImpl implements FeWrapperService, BpcService, BundleListener {

    private final static Logger LOG = Logger.getLogger(FeWrapperServiceImpl.class.getName());

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerServiceTracker;

    private Map<Bundle, Module> bundleModuleMap;

    public FeWrapperServiceImpl(final BundleContext bundleContext) {
        LOG.log(Level.FINEST, "FeWrapperServiceImpl");
        this.bundleContext = bundleContext;
        this.moduleManagerServiceTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);

        // The scan runs before the listener is added, so bundles already active are covered by the
        // scan and bundles started later by bundleChanged.
        bundleModuleMap = getFeOnlyBundles();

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

        // Hands this object to BpcServicesTracker.stopAll after the listener is removed, so no
        // further bundle events arrive while that runs.
        BpcServicesTracker.stopAll(this);
    }

    public void bundleChanged(BundleEvent bundleEvent) {
        LOG.log(Level.FINEST, "bundleChanged");
        Bundle bundle = bundleEvent.getBundle();

        if (FeWrapperModule.isFeOnlyBundle(bundle)) {
            try {
                // The module manager is fetched anew for each event; if it cannot be found, the
                // ServiceNotFoundException is logged and the event is dropped.
                final ModuleManager moduleManager = moduleManagerServiceTracker.getService();

                switch (bundleEvent.getType()) {
                    case BundleEvent.STARTED:
                        LOG.log(Level.FINEST, "Found started FE Bundle, wrap in Module - " + bundle.toString());

                        Module newModule = new FeWrapperModule(moduleManager, bundle);
                        // The module is recorded before loadModule, so a SettingException during
                        // loading still leaves its map entry in place for the later stop event.
                        bundleModuleMap.put(bundle, newModule);
                        moduleManager.loadModule(newModule);
                        break;
                    case BundleEvent.STOPPED:
                        LOG.log(Level.FINEST, "Found stop FE Bundle, unload Module - " + bundle.toString());

                        // Only a bundle recorded in the map is unloaded; any other event type
                        // falls through the switch without action.
                        Module module = bundleModuleMap.get(bundle);
                        if (module != null) {
                            bundleModuleMap.remove(bundle);
                            moduleManager.unloadModule(module);
                        }
                }
            } catch (SettingException e) {
                LOG.log(Level.SEVERE, "Error during bundleChanged", e);
            } catch (ServiceNotFoundException e) {
                LOG.log(Level.SEVERE, "Error during bundleChanged", e);
            }
        }
    }


    private Map<Bundle, Module> getFeOnlyBundles() {
        LOG.log(Level.FINEST, "getFeOnlyBundles");
        Map<Bundle, Module> bundleModuleMap = new HashMap<>();
        try {
            final ModuleManager moduleManager = moduleManagerServiceTracker.getService();

            for (final Bundle bundle : bundleContext.getBundles()) {

                LOG.log(Level.FINEST, "Check bundle: " + bundle.toString());

                // Only bundles in state ACTIVE count here; fe-only bundles that are installed or
                // resolved but not active wait for their STARTED event.
                if (FeWrapperModule.isFeOnlyBundle(bundle) && bundle.getState() == Bundle.ACTIVE) {
                    LOG.log(Level.FINEST, "FE Bundle found, wrap in FeWrapperModule");
                    Module newModule = new FeWrapperModule(moduleManager, bundle);
                    bundleModuleMap.put(bundle, newModule);
                    moduleManager.loadModule(newModule);
                }
            }

        } catch (SettingException e) {
            // An exception ends the whole scan, so the returned map holds the bundles handled so
            // far, or nothing when the module manager lookup failed.
            LOG.log(Level.SEVERE, "Error during getFeOnlyBundles", e);
        } catch (ServiceNotFoundException e) {
            LOG.log(Level.SEVERE, "Error during getFeOnlyBundles", e);
        }
        return bundleModuleMap;
    }
}
