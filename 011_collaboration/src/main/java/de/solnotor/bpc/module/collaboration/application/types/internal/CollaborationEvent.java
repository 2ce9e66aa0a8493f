/*
 * Wraps a topic and a property map into an OSGi EventAdmin event and posts it. Every constructor
 * funnels into the map-based one. That constructor may add a "_websocketRecipients" entry before
 * storing the map. send then looks up EventAdmin on the module, prefixes the topic, and posts the
 * event. A missing EventAdmin is logged and never thrown.
 */
package de.solnotor.bpc.module.collaboration.application.types.internal;

import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.collaboration.CollaborationModule;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Sends collaboration events through the OSGi EventAdmin
 */
public class CollaborationEvent {

    private static final Logger LOG = Logger.getLogger(CollaborationEvent.class.getName());
    /**
     * Prefixed to every topic, so the topic "comment" is posted as
     * "de/solnotor/bpc/collaboration/comment".
     */
    private static final String EVENT_BASE_PATH = "de/solnotor/bpc/collaboration/";
    private static final String USER_PROPERTY = "user";


    private final String topic;
    private final Map<String, Object> map;


    /**
     * Creates a new collaboration event
     *
     * @param topic
     * @param map
     */
    public CollaborationEvent(String topic, Map<String, Object> map, WebsocketRecipients websocketRecipients) {

        // Adds the recipients into the caller's own map, so the caller sees the mutation. It is
        // skipped when the map is null or the recipients are null or empty.
        if(map != null && websocketRecipients != null && !websocketRecipients.isEmpty())
        {
            map.put("_websocketRecipients", websocketRecipients.asMap());
        }

        this.topic = topic;
        this.map = map;
    }

    public CollaborationEvent(String topic, String user, WebsocketRecipients websocketRecipients) {

        // Copies into a HashMap because Map.of is immutable and the delegated constructor may put
        // recipients into it; Map.of also rejects a null user with a NullPointerException.
        this(topic, new HashMap<>(Map.of(USER_PROPERTY, user)), websocketRecipients);
    }

    public CollaborationEvent(String topic, UserSession session){

        // Carries only the session's login name under "user", with no websocket recipients.
        this(topic, session.getLoginName(), null);
    }

    public CollaborationEvent(String topic, Map<String, Object> map) {

        this(topic, map, null);
    }

    private Event getFrameworkEvent(){

        return new Event(EVENT_BASE_PATH + topic, map);
    }


    /**
     * Uses postEvent, which delivers asynchronously, so send returns before any handler runs. When
     * the module throws ServiceNotFoundException, the lookup leaves eventAdmin null; that case is
     * logged and the event is dropped.
     */
    public void send() {

        EventAdmin eventAdmin = null;
        try {

            eventAdmin = CollaborationModule.getInstance().getEventAdmin();
        } catch (ServiceNotFoundException serviceNotFoundException) {

            LOG.log(Level.SEVERE, "Error", serviceNotFoundException);
        }

        if(eventAdmin == null) LOG.warning( "No EventAdmin accessible for event.");
        else eventAdmin.postEvent(getFrameworkEvent());
    }
}
