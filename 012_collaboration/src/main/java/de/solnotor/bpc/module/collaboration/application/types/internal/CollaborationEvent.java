/*
 * Wraps a topic and a property map as an OSGi event and posts it through the module's EventAdmin,
 * which under the OSGi spec delivers it asynchronously. Every convenience constructor funnels into
 * the map-taking one, which adds websocket recipients to the map only when it is non-null and they
 * are given and non-empty. send never throws: if EventAdmin cannot be obtained, it logs and the
 * event is dropped.
 */
package de.solnotor.bpc.module.collaboration.application.types.internal;

import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.collaboration.CollaborationModule;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class CollaborationEvent {
	
	private static final Logger LOG = Logger.getLogger(CollaborationEvent.class.getName());
	
	private final String topic;
	private final Map<String, Object> map;
	
	public CollaborationEvent(String topic, Map<String, Object> map, WebsocketRecipients websocketRecipients) {
		
		// The caller's map is changed in place, and a null map silently skips the recipients.
		if(map != null && websocketRecipients != null && !websocketRecipients.isEmpty()) {
			map.put("_websocketRecipients", websocketRecipients.asMap());
		}
		
		this.topic = topic;
		this.map = map;
	}
	
	public CollaborationEvent(String topic, String user, WebsocketRecipients websocketRecipients) {
		// Map.of is immutable and rejects a null user, so it is copied into a HashMap that the
		// recipient put can modify.
		this(topic, new HashMap(Map.of("user", user)), websocketRecipients);
	}
	
	public CollaborationEvent(String topic, String user) {
		this(topic, user, null);
	}
	
	public CollaborationEvent(String topic, Map<String, Object> map) {
		this(topic, map, null);
	}
	
	private Event getFrameworkEvent() {
		// The topic gets a fixed prefix, so "created" is posted as
		// "de/solnotor/bpc/collaboration/created".
		return new Event(
			"de/solnotor/bpc/collaboration/" + topic, 
			map
		);
	}
	
	public void send() {
		
		EventAdmin eventAdmin = null;
		try {
			eventAdmin = CollaborationModule.getInstance().getEventAdmin();
		} catch (ServiceNotFoundException serviceNotFoundException) {
			LOG.log(Level.SEVERE, "Error", serviceNotFoundException);
		}
		
		// A failed lookup was already logged as SEVERE above; it still ends up here, so both
		// messages appear and nothing is posted.
		if(eventAdmin == null) {
			LOG.warning("No EventAdmin accessible for event.");
		} else {
			eventAdmin.postEvent(getFrameworkEvent());
		}
	}

}
