/*
 * Posts events to the OSGi EventAdmin, found through a service tracker on every call. All
 * fireEvent variants end in one of two methods that wrap the properties in an Event and post them
 * asynchronously. When no EventAdmin is available, the event is dropped with a warning instead of
 * an exception. The server UUID is kept mutable and handed to each Broadcast created by
 * broadcast().
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventHandlerEvent;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.Broadcast;
import de.solnotor.bpc.core.opensearch.BroadcastImpl;
import de.solnotor.bpc.util.MapUtil;

import java.util.Dictionary;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Service for firing events to the osgi events admin.
 */
public class EventManagerImpl implements EventManager, BpcService {
	
	private static final Logger LOGGER = LogManager.getLogger(EventManagerImpl.class);

	private final BundleContext bundleContext;
	
	private final BpcServicesTracker<EventAdmin> eventAdminTracker;

	/**
	 * Not final: broadcast() reads the current value each time, so setServerUUID affects only
	 * Broadcast objects created afterwards.
	 */
	private String serverUUID;
	
	public EventManagerImpl(BundleContext bundleContext, String serverUUID) {
		LOGGER.info("EventManagerImpl bundleContext=..., serverUUID={}", serverUUID);
		
		this.bundleContext = bundleContext;
		this.serverUUID = serverUUID;
		
		this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);		
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}	
	
	/**
	 * Sets the current server id.
	 */
	public void setServerUUID(String serverUUID) {
		this.serverUUID = serverUUID;		
	}
	
	/**
	 * Returns the current server id.
	 */
	public String getServerUUID() {
		return this.serverUUID;		
	}	
	
	/** 
	 * Stops the service trackers of this service on shutdown.
	 */
	@Override
	public void shutdownService() {
		LOGGER.info("shutdownService");
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public void fireEvent(String topic, EventHandlerEvent eventHandlerEvent) {
		LOGGER.debug("fireEvent topic={}, eventHandlerEvent={}", topic, eventHandlerEvent);

		// A null eventHandlerEvent is passed on as null properties rather than rejected here.
		fireEvent(topic, (eventHandlerEvent != null ? eventHandlerEvent.asMap() : null));		
	}

	@Override
	public void fireEvent(String topic, Map<String,?> properties) {
		LOGGER.info("fireEvent topic={}, properties=...", topic);

		try {		
			EventAdmin evtAdmin = eventAdminTracker.getService();
			// postEvent delivers asynchronously, so this returns before any handler has run, and
			// handler failures never reach the caller.
			evtAdmin.postEvent(new Event(topic, properties));
		} catch(ServiceNotFoundException ex) {
			LOGGER.warn("No EventAdmin to fire an event!!!");
		}
	}

	@Override
	public void fireEvent(String topic, Dictionary<String,?> properties) {
		LOGGER.info("fireEvent topic={}, properties=...", topic);

		try {		
			EventAdmin evtAdmin = eventAdminTracker.getService();
			evtAdmin.postEvent(new Event(topic, properties));
		} catch(ServiceNotFoundException ex) {
			LOGGER.warn("No EventAdmin to fire an event!!!");
		}
	}
	
	@Override
	public void fireEvent(String topic, String propertyName, Object propertyValue) {
		LOGGER.info("fireEvent topic={}, propertyName={}, propertyValue=...", topic, propertyName);

		// Wraps the single property in a one-entry map and goes through the Map variant.
		fireEvent(topic, MapUtil.mapOf(propertyName, propertyValue));
	}
	
	@Override
	public void fireMaintenanceModeAcknowledgedEvent(String moduleId, String handler) {
		LOGGER.info("fireMaintenanceModeAcknowledgedEvent moduleId={}, handler={}", moduleId, handler);
		
		// Carries both the module id and the handler name so listeners can tell which handler
		// acknowledged maintenance mode.
		fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledged", MapUtil.mapOf("moduleId", moduleId, "handler", handler));
	}
	
	@Override
	public Broadcast broadcast() throws ServiceNotFoundException {				
		// Each call creates a new BroadcastImpl bound to this manager and to the server UUID
		// current at that moment.
		return new BroadcastImpl(this, serverUUID);
	}

}
