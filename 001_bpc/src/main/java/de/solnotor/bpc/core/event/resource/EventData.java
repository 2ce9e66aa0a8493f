package de.solnotor.bpc.core.event.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.WebsocketRecipients;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of {@code POST /event}: a topic, the event's data and optional recipients (users, roles,
 * organizations). The event is fired below {@link #EVENT_DOMAIN}, so it reaches the websocket
 * clients: all of them, or only the recipients when some are given.
 */
public class EventData {

    public static final String EVENT_DOMAIN = "de/solnotor/bpc/event/";

    @JsonProperty("topic")
    private String topic;

    @JsonProperty("data")
    private Map<String, Object> data;

    @JsonProperty("recipients")
    private Map<String, Object> recipients;

    public boolean hasData() {
        return data != null && !data.isEmpty();
    }

    /**
     * The OSGi event topic, e.g. "de/solnotor/bpc/event/exampleTopic" for the topic "exampleTopic".
     */
    public String getEventTopic() {
        return EVENT_DOMAIN + topic;
    }

    public Map<String, Object> getEventProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("data", data);
        if (recipients != null && !new WebsocketRecipients(recipients).isEmpty()) {
            properties.put(WebsocketRecipients.JSON_ID, recipients);
        }
        return properties;
    }
}
