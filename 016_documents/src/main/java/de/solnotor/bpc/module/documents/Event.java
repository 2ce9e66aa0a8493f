/*
 * Wraps an OSGi event for the documents module: the constructor attaches optional websocket
 * recipients to the property map, and send() posts it under a fixed topic prefix when the
 * EventAdmin service can be found, otherwise it only logs.
 */
package de.solnotor.bpc.module.documents;

import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.EventAdmin;

public class Event {

    private static final Logger LOG = Logger.getLogger(Event.class.getName());


    private final String topic;
    private final Map<String, Object> map;


    /**
     * Writes the recipients into the caller's map itself, and only when the map is present and the
     * recipients are present and not empty.
     */
    public Event(String topic, Map<String, Object> map, WebsocketRecipients websocketRecipients) {
        if (map != null && websocketRecipients != null && !websocketRecipients.isEmpty())
            map.put("_websocketRecipients", websocketRecipients.asMap());
        this.topic = topic;
        this.map = map;
    }


    public void send() {

        EventAdmin eventAdmin;
        try {
            eventAdmin = DocumentsModule.getInstance().getEventAdmin();
        } catch (ServiceNotFoundException serviceNotFoundException) {
            LOG.log(Level.SEVERE, "Event not sent - Service not available", serviceNotFoundException);
            eventAdmin = null;
        }

        // postEvent delivers asynchronously, so send() returns before handlers run; without an
        // EventAdmin the event is dropped after the severe log.
        if (eventAdmin != null) {
            final String eventTopicPrefix = "de/solnotor/bpc/documents/";

            eventAdmin.postEvent(new org.osgi.service.event.Event(eventTopicPrefix + topic, map));
        }


    }

}
