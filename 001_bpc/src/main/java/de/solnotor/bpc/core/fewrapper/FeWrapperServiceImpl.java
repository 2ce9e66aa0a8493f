package de.solnotor.bpc.core.fewrapper;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Keeps one FeWrapperModule per fe-only bundle in the module manager, filled by a startup scan and
 * then by bundle events.
 */
public class FeWrapperServiceImpl implements FeWrapperService, BpcService, BundleListener {

  private static final Logger LOGGER = LogManager.getLogger(FeWrapperServiceImpl.class);

  private final BundleContext bundleContext;
  private final BpcServicesTracker<ModuleManager> moduleManagerServiceTracker;

  private final Map<Bundle, Module> bundleModuleMap;

  public FeWrapperServiceImpl(BundleContext bundleContext) {
    LOGGER.debug("FeWrapperServiceImpl");
    this.bundleContext = bundleContext;
    this.moduleManagerServiceTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);

    // The map must exist before the listener is registered, because bundleChanged writes into it.
    this.bundleModuleMap = new ConcurrentHashMap<>();

    bundleContext.addBundleListener(this);

    // The scan runs after registration so that no bundle starts unseen; it fills the same map.
    getFeOnlyBundles();
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    LOGGER.debug("shutdownService");
    if (this.bundleContext != null) {
      this.bundleContext.removeBundleListener(this);
    }
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public void bundleChanged(BundleEvent bundleEvent) {
    LOGGER.debug("bundleChanged bundleEvent=...");
    Bundle bundle = bundleEvent.getBundle();
    // Other bundles are ignored before the module manager is looked up.
    if(!FeWrapperModule.isFeOnlyBundle(bundle)) {
      // NOT a 'FE ONLY' bundle
      return;
    }

    try {
      // Looked up on every event. If the service is missing, the error is logged and this event is
      // dropped.
      ModuleManager moduleManager = moduleManagerServiceTracker.getService();

      // Only STARTED and STOPPED are handled; all other event types do nothing.
      switch (bundleEvent.getType()) {
        case BundleEvent.STARTED:
          // Found started FE only bundle, wrap in FeWrapperModule and load in module manager
          LOGGER.info("Found started FE only bundle, wrap in FeWrapperModule - {}", bundle);
          Module newModule = new FeWrapperModule(moduleManager, bundle);
          // The entry is stored before loadModule, so if loading throws SettingException, a later
          // STOPPED still finds and unloads it.
          if (this.bundleModuleMap.putIfAbsent(bundle, newModule) == null) {
            moduleManager.loadModule(newModule);
          }
          break;

        case BundleEvent.STOPPED:
          // Found stopped FE only bundle, unload FeWrapperModule from module manager
          LOGGER.info("Found stopped FE only bundle, unload FeWrapperModule - {}", bundle);
          Module module = this.bundleModuleMap.get(bundle);
          // A bundle that was never wrapped, such as one inactive during the scan that stops
          // without starting, has no entry and is skipped.
          if (module != null) {
            this.bundleModuleMap.remove(bundle);
            moduleManager.unloadModule(module);
          }
          break;
      }
    } catch (SettingException | ServiceNotFoundException ex) {
      LOGGER.error("Error during bundleChanged", ex);
    }
  }

  /**
   * Runs once from the constructor. Only ACTIVE bundles are wrapped here; the others are wrapped
   * when their STARTED event arrives. A bundle that fails to load is logged and the scan goes on
   * with the next; a missing module manager ends the scan.
   */
  private Map<Bundle, Module> getFeOnlyBundles() {
    LOGGER.debug("getFeOnlyBundles");
    Map<Bundle, Module> bundleModuleMap = this.bundleModuleMap;
    try {
      ModuleManager moduleManager = moduleManagerServiceTracker.getService();
      for (Bundle bundle : this.bundleContext.getBundles()) {
        if (FeWrapperModule.isFeOnlyBundle(bundle)) {
          if (bundle.getState() == Bundle.ACTIVE) {
            LOGGER.info("Active FE only bundle found, wrap in FeWrapperModule - {}", bundle);
            Module newModule = new FeWrapperModule(moduleManager, bundle);
            if (bundleModuleMap.putIfAbsent(bundle, newModule) == null) {
              try {
                moduleManager.loadModule(newModule);
              } catch (SettingException | ServiceNotFoundException ex) {
                LOGGER.error("Error during getFeOnlyBundles for {}", bundle, ex);
              }
            }
          } else {
            LOGGER.info("Skipping not active FE only bundle for now. Gets loaded when started - {}", bundle);
          }
        }
      }
    } catch (ServiceNotFoundException ex) {
      LOGGER.error("Error during getFeOnlyBundles", ex);
    }

    return bundleModuleMap;
  }
}
