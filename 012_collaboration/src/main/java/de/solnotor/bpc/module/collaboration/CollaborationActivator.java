/*
 * Wires the collaboration bundle into the OSGi framework by naming CollaborationModule as the
 * module class for the ModuleActivator base. On start, the base class runs first, then a
 * CollaborationServiceImpl is published under the CollaborationService interface name. Stop calls
 * the base class before the registration kept from start is withdrawn.
 */
package de.solnotor.bpc.module.collaboration;

import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.core.utils.ServiceUtil;
import de.solnotor.bpc.module.ModuleActivator;
import de.solnotor.bpc.module.collaboration.service.CollaborationServiceImpl;

import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle Activator for Process Collaboration, registers the service CollaborationService.
 */
public class CollaborationActivator extends ModuleActivator {
	
	private static final Logger LOG = Logger.getLogger(CollaborationActivator.class.getName());

	public CollaborationActivator() {
		LOG.info("********** Collaboration Activator **********");
	}

	@Override
	public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
		return CollaborationModule.class;
	}

	/**
	 * Set by start and read by stop, which hands it to ServiceUtil.unregisterService together with
	 * the service interface.
	 */
	private ServiceRegistration collaborationInfoServiceRegistration;

	@Override
	public void start(BundleContext context) throws Exception {
		LOG.info(context.getBundle().getSymbolicName() + ": Starting");
		super.start(context);
		
		// register service for getting information about Process Collaboration
		LOG.info("Registering collaborationInfoServiceRegistration Starting");
		// Registered with a null property dictionary, so consumers can find it only by the
		// interface name.
		this.collaborationInfoServiceRegistration = context.registerService(CollaborationService.class.getName(), new CollaborationServiceImpl(), null);
		LOG.info("Registering collaborationInfoServiceRegistration Finished");

		LOG.info(context.getBundle().getSymbolicName() + ": Started");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		LOG.info(context.getBundle().getSymbolicName() + ": STOP");
		super.stop(context);
		ServiceUtil.unregisterService(context, this.collaborationInfoServiceRegistration, CollaborationService.class);
		LOG.info(context.getBundle().getSymbolicName() + ": STOPPED");
	}
	
}
