package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.Broadcast;

import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

public interface EventManager {

	Logger LOGGER = LogManager.getLogger(EventManager.class);

	/**
	 * fired an event with eventData of type EventHandlerEvent
	 *
	 * @param topic     is the event topic
	 * @param eventData data of the event
	 */
	void fireEvent(String topic, EventHandlerEvent eventData);

	/**
	 * fired an event with eventData of type Map
	 * that consists of name and value pairs of the data points.
	 * Only primitive or pre-serialized data types are allowed here.
	 *
	 * @param topic     is the event topic
	 * @param eventData data of the event
	 */
	void fireEvent(String topic, Map<String, ?> eventData);

	/**
	 * @deprecated() since 4.2.11: use a Map instead
	 */
	@Deprecated(since = "4.2.11", forRemoval = true)
	void fireEvent(String topic, Dictionary<String, ?> properties);

	/**
	 * fired an event with eventData of type String and
	 * allows Strings and other non-serializable data to be sent, which
	 * can be converted into a Java class on the receiving side.
	 *
	 * @param topic             is the event topic
	 * @param eventDataFullName full name of the object class sent (only on server side Java)
	 * @param payload           object to send
	 */
	void fireEvent(String topic, String eventDataFullName, Object payload);

	/**
	 * fired the maintenance mode acknowledged event
	 *
	 * @param bundleInstanceId bundle instance id
	 * @param applicationPath  application path
	 */
	void fireMaintenanceModeAcknowledgedEvent(String bundleInstanceId, String applicationPath);

	Broadcast broadcast() throws ServiceNotFoundException;

	/**
	 * Unregisters all event handler from all attributes of the given Object.<br/>
	 * Usually the call of this function can be solved efficiently as follows:
	 * <pre>
	 * private final EventRegistration eventRegistration = new EventRegistration(bundleContext);
	 * &#064;Override
	 * public void destroy() {
	 *     eventRegistration.unregisterAllEventHandler();
	 * }
	 * </pre>
	 *
	 * @param bpcPluginInstance instance that contains the event handler in attributes
	 */
	static void unregisterAllEventHandler(Object bpcPluginInstance) {
		// A null instance is a no-op.
		if (bpcPluginInstance != null) {
			unregisterAllEventHandler(bpcPluginInstance, bpcPluginInstance.getClass());
		}
	}

	/**
	 * Unregisters all event handler from all attributes of the given Object (for tests).
	 *
	 * @param bpcPluginInstance instance that contains the event handler in attributes
	 * @param clazz             class for attribute determination and to get the event handler registrations from
	 */
	static void unregisterAllEventHandler(Object bpcPluginInstance, Class<?> clazz) {
		if (bpcPluginInstance != null && clazz != null) {
			// getDeclaredFields covers only fields declared by clazz itself, not inherited ones;
			// this overload lets a caller pass a superclass to reach those. setAccessible is
			// needed so private fields can be read.
			for (final Field field : clazz.getDeclaredFields()) {
				field.setAccessible(true);
				try {
					Object fieldValue = field.get(bpcPluginInstance);
					// Any service registration matches here; unregisterEventHandler then skips
					// those that are not for an EventHandler.
					if (fieldValue instanceof ServiceRegistration) {
						unregisterEventHandler((ServiceRegistration) fieldValue);
					}
				} catch (Exception ex) {
					// A failure on one field is logged without its stack trace, and the loop
					// continues with the next field.
					LOGGER.error("Failed to unregister the event handler: {} ({})", field, bpcPluginInstance);
				}
			}
		}
	}

	/**
	 * Unregisters the event handler from the given ServiceRegistration.<br/>
	 * The event handler is only unregistered if the ServiceRegistration refers to an instance of the EventHandler class!
	 *
	 * @param eventHandlerServiceRegistration ServiceRegistration that refers to an event handler
	 */
	static void unregisterEventHandler(ServiceRegistration eventHandlerServiceRegistration) {
		if (eventHandlerServiceRegistration != null) {
			boolean canBeUnregistered = false;
			// getReference throws IllegalStateException if the registration was already
			// unregistered. It is not caught here and reaches the caller.
			ServiceReference eventHandlerServiceReference = eventHandlerServiceRegistration.getReference();
			if (eventHandlerServiceReference != null) {
				BundleContext bundleContext = null;
				try {
					bundleContext = eventHandlerServiceReference.getBundle().getBundleContext();
					// getService is used only to check the service type. The finally block
					// releases it with ungetService so the use count stays balanced, even when the
					// check fails.
					Object service = bundleContext.getService(eventHandlerServiceReference);
					if (service instanceof EventHandler) {
						canBeUnregistered = true;
					}
				} finally {
					if (bundleContext != null) {
						bundleContext.ungetService(eventHandlerServiceReference);
					}
				}
			}
			if (canBeUnregistered) {
				eventHandlerServiceRegistration.unregister();
			}
		}
	}
}
