/*
 * Builds an OSGi event from a topic suffix and a property map, then posts it asynchronously
 * through the module's EventAdmin.
 */
package de.solnotor.bpc.module.webtsm.application.events;

import de.solnotor.bpc.module.webtsm.WebtsmModule;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Topic is appended to EVENT_BASE_PATH, e.g. "cacheEvent" gives
 * "de/solnotor/bpc/webtsm/cacheEvent".
 */
public class WebTsmEvent {

    private static final Logger LOGGER = LogManager.getLogger(WebTsmEvent.class);
    private static final String EVENT_BASE_PATH = "de/solnotor/bpc/webtsm/";

    private String topic;
    private final Map<String, Object> map = new HashMap<>();

    /**
     * Must be set before send; the full topic is the base path plus this value.
     */
    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void addEventData(String key, Object data) {
        map.put(key, data);
    }

    /**
     * Any exception is logged and swallowed, so callers never see one. This includes an
     * IllegalArgumentException from the Event constructor for an invalid topic.
     */
    public void send() {
        try {
            EventAdmin eventAdmin = WebtsmModule.getInstance().getEventAdmin();
            eventAdmin.postEvent(new Event(EVENT_BASE_PATH + topic, map));
        } catch (Exception e) {
            LOGGER.error("error sending event", e);
        }
    }

}
