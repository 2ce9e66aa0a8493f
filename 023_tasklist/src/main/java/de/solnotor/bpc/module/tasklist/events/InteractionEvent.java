/*
 * Builds an event payload holding the task instance id and the login name of the acting user, plus
 * optional extra entries, and posts it under the interaction topic tree. The EventAdmin is fetched
 * from the TasklistModule singleton on each send, and the event is queued asynchronously rather
 * than delivered before send returns.
 */
package de.solnotor.bpc.module.tasklist.events;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.tasklist.TasklistModule;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class InteractionEvent {
    
    private static final Logger LOG = Logger.getLogger(InteractionEvent.class.getName());
    
    private static final String EVENT_BASE_PATH = "de/solnotor/bpc/interaction/";
    
    private final String topic;
    private final Map<String, Object> map;
    
    public InteractionEvent(String topic, String instanceId, UserSession session) {
        // Every topic is placed under the interaction base path, so "claimed" is posted as
        // "de/solnotor/bpc/interaction/claimed".
        this.topic = EVENT_BASE_PATH + topic;

        map = new HashMap<>();
        map.put("instanceId", instanceId);
        map.put("initiator", session.getLoginName());
    }


    /**
     * Delegates with a null instance id, so "instanceId" stays null unless eventData supplies it;
     * because putAll runs after the base entries, eventData also overrides "instanceId" and
     * "initiator".
     */
    public InteractionEvent(String topic, UserSession session, Map<String, Object> eventData) {
        this(topic, null, session);
        map.putAll(eventData);
    }
    
    
    public void send() throws ServiceNotFoundException {
        LOG.log(Level.FINE, ()-> "sending event: " + topic );
        EventAdmin eventAdmin = TasklistModule.getInstance().getEventAdmin();
        // postEvent queues the event for asynchronous delivery, unlike sendEvent, which waits for
        // all handlers.
        eventAdmin.postEvent(new Event(topic, map));
    }
    
    
}
