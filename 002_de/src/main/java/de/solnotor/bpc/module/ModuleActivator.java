package de.solnotor.bpc.module;

import com.fasterxml.jackson.databind.type.TypeFactory;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The ModuleActivator takes care of the registration at the framework.
 *
 * All BPC module projects should extend this class and overwrite the getBpcModuleClass().
 */
public abstract class ModuleActivator implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(ModuleActivator.class.getName());
    private BundleContext bundleContext;
    private ServiceTracker moduleManagerTracker;
    private Class<? extends de.solnotor.bpc.api.Module> moduleClass;
    private de.solnotor.bpc.api.Module module;

    /**
     * @return the class of the module that should be in charge
     */
    public abstract Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass();

    /**
     * Constructor.
     */
    public ModuleActivator() {
        // Called from the constructor before subclass fields are initialised, so getBpcModuleClass
        // must not depend on instance state.
        moduleClass = getBpcModuleClass();
    }
    

    /**
     * Get the bundle context.
     *
     * @return the bundle context
     */
    @Deprecated(since = "3.0.0", forRemoval = true)
    public BundleContext getContext() {
        return bundleContext;
    }

    /**
     * Get the bundle context.
     *
     * @return the bundle context
     */
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void start(final BundleContext bundleContext) throws Exception {
        
        LOG.info("BPC Module start: " + moduleClass.getName());
        this.bundleContext = bundleContext;

        // Track the module manager service to register the module there
        this.moduleManagerTracker = new ServiceTracker(bundleContext, ModuleManager.class, null) {

            @Override
            public Object addingService(ServiceReference reference) {
                LOG.info("BPC Service tracked");
                ModuleManager moduleManager = (ModuleManager) this.context.getService(reference);
                try {
                    // Create an instance of the associated module class
                    Constructor[] ctors = moduleClass.getDeclaredConstructors();
                    Constructor moduleConstructor = null;
                    // The constructor taking exactly one ModuleManager is chosen. If none matches,
                    // the last constructor examined is used.
                    for (Constructor ctor : ctors) {
                        moduleConstructor = ctor;
                        if (moduleConstructor.getParameterTypes().length == 1 && moduleConstructor.getParameterTypes()[0].equals(ModuleManager.class)) {
                            break;
                        }
                    }
                    // Create an instance and register it at the module manager
                    module = (de.solnotor.bpc.api.Module) moduleConstructor.newInstance(moduleManager);
                    // The bundle is set before loading, so the module can read its resources
                    // during loadModule.
                    module.setModuleBundle(this.context.getBundle());

                    moduleManager.loadModule(module);

                } catch (InstantiationException |
                        InvocationTargetException |
                        IllegalArgumentException |
                        IllegalAccessException ex) {
                    LOG.log(Level.SEVERE, "Failed to create an Java instance of a module.", ex);
                } catch (SettingException ex) {
                    LOG.log(Level.SEVERE, "Failed to load module.", ex);
                } catch (ServiceNotFoundException ex) {
                    LOG.log(Level.SEVERE, "Failed to load module due to missing service.", ex);
                }
                // The manager is returned even when loading failed, which keeps it tracked so
                // removedService still runs for it later.
                return moduleManager;
            }

            @Override
            public void modifiedService(ServiceReference reference, Object service) {
                LOG.info("BPC Service changed");
            }

            @Override
            public void removedService(ServiceReference reference, Object service) {
                LOG.info("BPC Service lost");
                if (service instanceof ModuleManager) {
                    // Unregister the module from the module manager
                    ((ModuleManager) service).unloadModule(module);
                    // Clearing the reference lets a later manager service register a fresh module.
                    module = null;
                } else {
                    LOG.log(Level.SEVERE, "There is something wrong. The given service (" + service + ") is not the expected ModuleManager.");
                }
                this.context.ungetService(reference);
            }
        };
        this.moduleManagerTracker.open();
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        LOG.info("BPC Module stop: " + moduleClass.getName());
        // Closing the tracker calls removedService for a tracked manager, which unloads the
        // module.
        this.moduleManagerTracker.close();
        // Clear the caches of the Jackson TypeFactory
        TypeFactory.defaultInstance().clearCache();
    }

}
