/*
 * Publishes OSGi events through the tracked EventAdmin and builds Broadcast objects from the
 * tracked core bundle configuration. Every fireEvent variant ends in the Dictionary overload,
 * which posts asynchronously. Both trackers are created in the constructor, and shutdownService
 * hands this instance to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.es.Broadcast;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;

import java.util.Dictionary;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class EventManagerImpl implements EventManager, BpcService {
	
	private static final Logger LOG = Logger.getLogger(EventManagerImpl.class.getName());
	
	
	private final BundleContext bundleContext;
	private final BpcServicesTracker<EventAdmin> eventAdminTracker;
	private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
	
	
	/**
	 * 
	 * @param bundleContext
	 */
	public EventManagerImpl(BundleContext bundleContext) {
		LOG.info("EventManagerImpl bundleContext=...");
		this.bundleContext = bundleContext;
		this.eventAdminTracker = new BpcServicesTracker<EventAdmin>(bundleContext, EventAdmin.class);
		this.coreBundleConfigurationTracker = new BpcServicesTracker<CoreBundleConfiguration>(bundleContext, CoreBundleConfiguration.class);
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		
		BpcServicesTracker.stopAll(this);
	}

	
	@Override
	public void fireEvent(String topic, Dictionary properties) {
		LOG.info("fireEvent topic=" + topic + ", properties=...");
		
		try {
			// postEvent delivers asynchronously. Only a missing EventAdmin is absorbed, dropping
			// the event with a warning, while errors from the Event constructor, such as an
			// invalid topic, reach the caller.
			eventAdminTracker.getService().postEvent(new Event(topic, properties));
		} catch (ServiceNotFoundException ex) {
			// Can be ignored if there is no EventAdmin ...
			LOG.warning("No EventAdmin to fire an event!!!");
		}
	}
	

	@Override
	public void fireEvent(String topic, String propertyName, Object propertyValue) {
		LOG.info("fireEvent topic=" + topic + ", propertyName=" + propertyName + ", propertyValue=...");
		fireEvent(topic, DictionaryUtil.dictionaryOf(propertyName, propertyValue));
	}
	
	
	@Override
	public void fireMaintenanceModeAcknowledgedEvent(String moduleId, String handler) {
		LOG.info("fireMaintenanceModeAcknowledgedEvent moduleId=" + moduleId + ", handler=" + handler);
		// The acknowledged event carries the moduleId and handler properties on a fixed
		// maintenanceMode topic.
		fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledged", DictionaryUtil.dictionaryOf("moduleId", moduleId, "handler", handler));
	}
	

	@Override
	public Broadcast broadcast() throws ServiceNotFoundException {
		// Unlike fireEvent, a missing CoreBundleConfiguration is not swallowed but propagates as
		// ServiceNotFoundException.
		return new Broadcast(this, coreBundleConfigurationTracker.getService());
	}


}
