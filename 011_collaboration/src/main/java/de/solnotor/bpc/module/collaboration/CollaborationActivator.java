/*
 * OSGi bundle activator for the collaboration module: start and stop first run the ModuleActivator
 * base logic, then start publishes a CollaborationServiceImpl as the CollaborationService, and
 * stop withdraws it through BpcService.unregister using the stored registration.
 */
package de.solnotor.bpc.module.collaboration;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.module.ModuleActivator;
import de.solnotor.bpc.module.collaboration.service.CollaborationServiceImpl;

import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class CollaborationActivator extends ModuleActivator {
    private static final Logger LOG = Logger.getLogger( CollaborationActivator.class.getName() );

    /**
     * Handle returned by registerService in start; stop needs this same handle to withdraw the
     * service.
     */
    private ServiceRegistration<CollaborationService> collaborationInfoServiceRegistration;

    public CollaborationActivator() {
        LOG.fine( "********** Collaboration Activator **********" );
    }

    @Override
    public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
        return CollaborationModule.class;
    }

    @Override
    public void start( BundleContext bundleContext ) throws Exception {
        super.start( bundleContext );
        // Registered with null properties, and only after super.start, so the base activator setup
        // runs first.
        collaborationInfoServiceRegistration = bundleContext.registerService( CollaborationService.class,
                new CollaborationServiceImpl(), null );
    }

    @Override
    public void stop( BundleContext bundleContext ) throws Exception {
        super.stop( bundleContext );
        BpcService.unregister( bundleContext, collaborationInfoServiceRegistration, CollaborationService.class );
    }

}
