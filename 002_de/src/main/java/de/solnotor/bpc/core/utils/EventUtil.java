/*
 * Serializes an OSGi event to JSON as an object holding the topic and a properties map. Module
 * values are reduced to their string form, client sessions to their session id, and the
 * event.topics entry is dropped. The JSON is written with an ObjectMapper borrowed from
 * ObjectMapperPool and handed back afterwards.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.core.auth.ClientSessionImpl;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.osgi.service.event.Event;

public class EventUtil {
    private final static Logger LOG = Logger.getLogger(EventUtil.class.getName());

    public static String eventAsJsonString(Event event) throws JsonProcessingException {
        LOG.info("eventAsJsonString event=" + event);

        // Hashtable rejects null values, so a property whose value is null makes put throw a
        // NullPointerException.
        Dictionary<String, Object> props = new Hashtable<>();
        for (String propertyName : event.getPropertyNames()) {
            Object propertyValue = event.getProperty(propertyName);
            if (propertyValue instanceof de.solnotor.bpc.api.Module) {
                // note: modules are serialized by their string representation
                props.put(propertyName, propertyValue.toString());
            } else if (propertyValue instanceof ClientSessionImpl) {
                ClientSessionImpl clientSession = (ClientSessionImpl) propertyValue;
                props.put(propertyName, clientSession.getSessionId());
            } else {
                props.put(propertyName, propertyValue);
            }
        }

        // note: remove the topics property because the topic of the event is added separately
        props.remove("event.topics");

        // The mapper comes from a shared pool, so the finally block must return it even when
        // writing fails.
        ObjectMapper mapper = (ObjectMapper) ObjectMapperPool.getInstance().take();
        try {
            Dictionary<String, Object> eventProps = new Hashtable<>();
            eventProps.put("topic", event.getTopic());
            eventProps.put("properties", props);

            return mapper.writeValueAsString(eventProps);
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

}
