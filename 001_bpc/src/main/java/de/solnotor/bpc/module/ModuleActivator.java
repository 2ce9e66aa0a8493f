/*
 * Ties a module to the framework's bundle lifecycle. start stores the bundle context and opens a
 * tracker on the ModuleManager service. When a manager appears, the tracker builds an instance of
 * the subclass's module class by reflection, gives it its bundle and loads it into the manager.
 * When the manager goes away the module is unloaded, and stop closes the tracker and clears
 * Jackson's type cache. The module instance is the state these callbacks share, so one is held at
 * a time.
 */
package de.solnotor.bpc.module;

import com.fasterxml.jackson.databind.type.TypeFactory;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public abstract class ModuleActivator implements BundleActivator
{
    private static final Logger LOG = Logger.getLogger(ModuleActivator.class.getName());

    private BundleContext bundleContext;
    private ServiceTracker moduleManagerTracker;

    /**
     * Resolved once while the activator is being constructed, by calling the subclass's override,
     * and then reused for logging and instantiation.
     */
    private Class<? extends de.solnotor.bpc.api.Module> moduleClass = getBpcModuleClass();

    /**
     * Set in addingService and cleared in removedService, so it holds the module loaded into the
     * currently tracked manager.
     */
    private de.solnotor.bpc.api.Module module;



    /**
     * Returns the class of the module to register.
     *
     * @return the class that implements {@link de.solnotor.bpc.api.Module}.
     */
    public abstract Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass();




    /**
     * Return bundle context of this activator.
     *
     * @return the bundle context of this activator
     * @deprecated use {@link #getBundleContext()} instead
     */
    @Deprecated(since = "3.0.0", forRemoval = true)
    public BundleContext getContext()
    {
        return bundleContext;
    }

    /**
     * Return bundle context of this activator.
     *
     * @return the bundle context of this activator
     */
    public BundleContext getBundleContext()
    {
        return bundleContext;
    }




    public void start(BundleContext bundleContext) throws Exception
    {
        LOG.info("BPC Module start: " + moduleClass.getName());

        this.bundleContext = bundleContext;

        // The customizer argument can be null because this anonymous subclass overrides the
        // customizer callbacks itself; context inside them is the tracker's own bundle context
        // field.
        moduleManagerTracker = new ServiceTracker(bundleContext, ModuleManager.class, null)
        {
            @Override
            public Object addingService(ServiceReference reference)
            {
                LOG.info("BPC Service tracked");
                ModuleManager moduleManager = (ModuleManager) context.getService(reference);
                try
                {
                    // Find the constructor taking a ModuleManager, falling back to the last declared one
                    Constructor ctors[] = moduleClass.getDeclaredConstructors();
                    Constructor moduleConstructor = null;
                    for (Constructor ctor : ctors)
                    {
                        moduleConstructor = ctor;
                        if (moduleConstructor.getParameterTypes().length == 1 && moduleConstructor.getParameterTypes()[0].equals(ModuleManager.class))
                        {
                            break;
                        }
                    }
                    // The manager is passed as the only argument; if the fallback constructor
                    // takes other parameters, newInstance throws IllegalArgumentException, which
                    // the first catch logs.
                    module = (de.solnotor.bpc.api.Module) moduleConstructor.newInstance(moduleManager);
                    module.setModuleBundle(context.getBundle());

                    moduleManager.loadModule(module);

                    // Returning a non-null object makes the tracker keep tracking the service, so
                    // removedService later fires for it; the catch paths also reach the same
                    // return below.
                    return moduleManager;
                } catch (InstantiationException | InvocationTargetException | IllegalArgumentException | IllegalAccessException ex)
                {
                    LOG.log(java.util.logging.Level.SEVERE, "Failed to create an Java instance of a module.", ex);
                } catch (SettingException ex)
                {
                    LOG.log(java.util.logging.Level.SEVERE, "Failed to load module.", ex);
                } catch (ServiceNotFoundException ex)
                {
                    LOG.log(Level.SEVERE, "Failed to load module due to missing service.", ex);
                }

                return moduleManager;
            }

            @Override
            public void modifiedService(ServiceReference reference, Object service)
            {
                LOG.info("BPC Service changed");
            }

            @Override
            public void removedService(ServiceReference reference, Object service)
            {
                LOG.info("BPC Service lost");
                if (service instanceof ModuleManager)
                {
                    ((ModuleManager) service).unloadModule(module);
                    module = null;
                } else
                {
                    LOG.log(Level.SEVERE, "There is something wrong. The given service ("+service+") is not the expected ModuleManager.");
                }
                // Balances the getService call made in addingService for this reference.
                context.ungetService(reference);
            }
        };
        moduleManagerTracker.open();
    }




    @Override
    public void stop(BundleContext context) throws Exception
    {
        LOG.info("BPC Module stop: " + moduleClass.getName());

        // Closing the tracker calls removedService for each manager still tracked, so the module
        // is unloaded before the bundle stops.
        moduleManagerTracker.close();

        // Drops Jackson's cached type information, so entries built from this bundle's classes are
        // not kept after it stops.
        TypeFactory.defaultInstance().clearCache();
    }
}
