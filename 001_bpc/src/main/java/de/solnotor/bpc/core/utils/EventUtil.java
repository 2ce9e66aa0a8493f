/*
 * Serialises an OSGi event to a JSON string shaped as a top-level topic plus a properties object,
 * flattening module and client-session values to strings first. When both a user session and a
 * module manager are given, the mapper gets a serialization config from SimpleSettingSerializer;
 * otherwise the default customised mapper is used.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.ClientSessionImpl;
import de.solnotor.bpc.module.simple.SimpleSettingSerializer;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;

public class EventUtil {

    private static final Logger LOGGER = LogManager.getLogger(EventUtil.class);

    public static String eventAsJsonString(final Event event) throws JsonProcessingException {
        LOGGER.info("eventAsJsonString event={}", event);
        // Passing null for both context arguments skips the SimpleSettingSerializer config, so
        // values are written with the plain customised mapper.
        return eventAsJsonString(event, null, null);
    }

    public static String eventAsJsonString(final Event event, final UserSession userSession, final ModuleManager moduleManager) throws JsonProcessingException {
        LOGGER.info("eventAsJsonString event={}, userSession=..., moduleManager={}", event, moduleManager);
        final Map<String, Object> props = new HashMap<>();
        for (final String propertyName : event.getPropertyNames()) {
            final Object propertyValue = event.getProperty(propertyName);
            // Modules are written as their toString and client sessions as only their session id
            // rather than as whole serialised objects; every other value goes through unchanged.
            if (propertyValue instanceof de.solnotor.bpc.api.Module) {
                props.put(propertyName, propertyValue.toString());
            } else if (propertyValue instanceof ClientSessionImpl) {
                final ClientSessionImpl clientSession = (ClientSessionImpl) propertyValue;
                props.put(propertyName, clientSession.getSessionId());
            } else {
                props.put(propertyName, propertyValue);
            }
        }
        // The event.topics entry is dropped because the topic is emitted once at top level; for
        // topic a/b with property x=1 the output is {"topic":"a/b","properties":{"x":1}}.
        props.remove(EventConstants.EVENT_TOPIC);
        final Map<String, Object> eventProps = new HashMap<>();
        eventProps.put("topic", event.getTopic());
        eventProps.put("properties", props);

        final ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();
        if (userSession != null && moduleManager != null) {
            mapper.setConfig(SimpleSettingSerializer.getSerializationConfig(mapper, userSession, moduleManager));
        }
        return mapper.writeValueAsString(eventProps);
    }

}
