package de.solnotor.bpc.api;

import de.solnotor.bpc.core.es.Broadcast;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

public interface EventManager {

	/**
	 * Fields in an interface are implicitly public static final, so this logger is shared by all
	 * implementations.
	 */
	Logger LOG = Logger.getLogger(EventManager.class.getName());



	/**
	 * @param properties a map containing property names as keys mapped to some values.
	 * @see #fireEvent(String, String, Object)
	 */
	void fireEvent(String topic, final Dictionary properties);

	/**
	 * @see #fireEvent(String, Dictionary)
	 */
	void fireEvent(String topic, String propertyName, Object value);

	/**
	 * Fires an event in the OSGi container. This event can be received with an event handler.
	 *
	 * @param identifier identifier of the module or module instance
	 * @param userName userName of the user
	 */
	void fireMaintenanceModeAcknowledgedEvent(String identifier, String userName);

	/**
	 * Get the event broadcast service from the OSGi container.
	 *
	 * @return the service instance
	 * @throws ServiceNotFoundException when no implementation of this service is registered
	 */
	Broadcast broadcast() throws ServiceNotFoundException;




	/**
	 * Unregisters all event listeners.
	 *
	 * @param from the instance from which the event listeners should be removed.
	 */
	static void unregisterAllEventHandler(final Object from) {
		// A null argument does nothing. Only fields declared on the object's own class are
		// scanned, not inherited ones.
		if (from != null) {
			Class<?> clazz = from.getClass();

			for (Field field : clazz.getDeclaredFields()) {
				// Needed to read private fields holding registrations.
				field.setAccessible(true);

				try {
					Object fieldValue = field.get(from);

					if (fieldValue instanceof ServiceRegistration) {
						ServiceRegistration serviceRegistration = ((ServiceRegistration) fieldValue);

						boolean canBeUnregistered = false;
						// In OSGi, getReference throws IllegalStateException for a registration
						// that is already unregistered; the catch below logs it and moves on.
						ServiceReference serviceRegistrationReference = serviceRegistration.getReference();
						if (serviceRegistrationReference != null) {
							BundleContext bundleContext = null;
							try {
								bundleContext = serviceRegistrationReference.getBundle().getBundleContext();
								// The service is fetched only to check its type.
								Object service = bundleContext.getService(serviceRegistrationReference);
								if (service instanceof EventHandler) {
									canBeUnregistered = true;
								}

							} finally {
								// Matches the getService call so the use count stays balanced even
								// if the type check throws.
								if (bundleContext != null) {
									bundleContext.ungetService(serviceRegistrationReference);
								}
							}
						}
						// Only EventHandler registrations are unregistered; other
						// ServiceRegistration fields stay registered.
						if (canBeUnregistered) {
							LOG.log(Level.FINE, "Unregistering the event handler: " + field + " (" + from + ")");
							((ServiceRegistration) fieldValue).unregister();
						}
					}

				} catch (Exception ex) {
					// A failure on one field is logged and the loop continues with the remaining
					// fields.
					LOG.log(Level.SEVERE, "Failed to unregister the event handler: " + field + " (" + from + ")");
				}
			}
		}
	}
}
