package de.solnotor.bpc.api;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class EventRegistration {

	private static final Logger LOGGER = LogManager.getLogger(EventRegistration.class);
	private BundleContext bundleContext;
	/**
	 * Holds only registrations created through this instance, and is emptied by
	 * unregisterAllEventHandler.
	 */
	private final List<ServiceRegistration<EventHandler>> registeredEventHandlers;

	/**
	 * bundleContext may be null; register then only logs a warning.
	 */
	public EventRegistration(final BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		this.registeredEventHandlers = new ArrayList<>();
	}

	/**
	 * The bundleContext to register the EventHandler to.
	 * All event handlers registered so far are unregistered first.
	 *
	 * @param bundleContext BundleContext instance
	 */
	public void setBundleContext(final BundleContext bundleContext) {
		// Unregistering first keeps registrations made through the previous context from staying
		// active with no list entry left to remove them.
		this.unregisterAllEventHandler();
		this.bundleContext = bundleContext;
	}

	public void unregisterAllEventHandler() {
		LOGGER.info("unregisterAllEventHandler");
		try {
			for (ServiceRegistration<EventHandler> eventHandlerServiceRegistration : this.registeredEventHandlers) {
				try {
					// Each registration is handled on its own, so one failure does not stop the
					// rest.
					EventManager.unregisterEventHandler(eventHandlerServiceRegistration);
				} catch (Exception ex) {
					LOGGER.error("Failed to unregister the event handler: " + eventHandlerServiceRegistration, ex);
				}
			}
		} finally { // Should not be necessary. Yet to be sure.
			// Clearing in finally empties the list even if the loop fails. Registrations that
			// failed to unregister are dropped and never retried.
			this.registeredEventHandlers.clear();
		}
	}

	private void register(final AbstractEventHandler eventHandler, final Map<String, ?> properties) {
		// With no context the handler is not registered and nothing is added to the list, so it
		// never receives events; only a warning is logged.
		if (this.bundleContext == null) { // Should not happen in production. Maybe in unit tests?
			LOGGER.warn("Failed to register the given EventHandler due to missing BundleContext. Maybe a unit test?");
			return;
		}
		// The registration is kept so unregisterAllEventHandler can remove it. Registering the
		// same handler twice yields two registrations, and both are tracked.
		this.registeredEventHandlers.add(this.bundleContext.registerService(EventHandler.class, eventHandler, mapToDictionary(properties)));
	}

	@SuppressWarnings("java:S116")
	private <K, V> Dictionary<K, V> mapToDictionary(final Map<K, V> map) {
		if (map == null) {
			return null;
		}
		// Hashtable rejects null keys and values, so a property map with a null entry throws
		// NullPointerException here. A null map itself is passed on as null properties.
		return new Hashtable<>(map);
	}

	/**
	 * registers an event handler for a given event topic
	 *
	 * @param eventTopic   e.g.: de/solnotor/bpc/core/Jobs
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forEventTopic(final String eventTopic, final AbstractEventHandler eventHandler) {
		// Event Admin accepts a topic as String or String[]. The array form is used here, while
		// forClientEvents passes a plain String.
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { eventTopic }));
	}

	/**
	 * registers an event handler for all possible bpc event topics beginning with "de/solnotor/bpc"<br/>
	 * It is recommended to use this event always for testing purposes only!
	 *
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forAllBpcEvents(final AbstractEventHandler eventHandler) {
		// A trailing '*' after a '/' matches every topic below that prefix, so this handler
		// receives all BPC events.
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/*" }));
	}

	/**
	 * registers an event handler for moduleUpdated events for the given moduleId<br/>
	 * e.g.: - dto.getModuleId(): support, dto.isGlobalSettingEvent(): true, dto.getSettingName(): forcedIdentityProvider, <br/>
	 * dto.getOldValue(): <<EMPTY>>, dto.getNewValue(): idpid<br/>
	 * - dto.getModuleId(): support, dto.isGlobalSettingEvent(): true, dto.getSettingName(): clientsecret, <br/>
	 * dto.getOldValue(): <<SET>>, dto.getNewValue(): <<DETECTED_CHANGE_BUT_VALUE_NOT_SCANNABLE>><br/>
	 * - dto.getModuleId(): support, dto.isGlobalSettingEvent(): true, dto.getSettingName(): clientid, <br/>
	 * dto.getOldValue(): <<EMPTY>>, dto.getNewValue(): clientid
	 *
	 * @param moduleId     e.g. core, dms, es
	 * @param eventHandler with the deseriablize Event method
	 */
	public void forModuleUpdatedEvents(final String moduleId, final AbstractEventHandler eventHandler) {
		// moduleId is inserted into the LDAP filter verbatim, so it must not contain filter syntax
		// such as parentheses, '*' or '\'; a '*' would match like a wildcard.
		// moduleInstanceId=noinstance restricts delivery to module-level settings, not module
		// instances.
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleUpdated" },
			EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(moduleInstanceId=noinstance))"
		));
	}

	/**
	 * like forModuleUpdatedEvents, but with an additional filter for the settingName<br/>
	 * The event only fires, if the value that should be stored really changed.<br/>
	 * Keep in mind: The value can be an encrypted value. The plain text value is not forwarded via the event.
	 * Only a value is delivered that indicates whether a change was made.
	 * <br/><br/>
	 * <p>
	 * e.g. dto rows:<br/>
	 * dto.getModuleId(): support, dto.isGlobalSettingEvent(): true, dto.getSettingName(): forcedIdentityProvider, dto.getOldValue(): <<EMPTY>>, dto.getNewValue(): idpid<br/>
	 * dto.getModuleId(): support, dto.isGlobalSettingEvent(): true, dto.getSettingName(): clientsecret, dto.getOldValue(): <<SET>>, dto.getNewValue(): <<DETECTED_CHANGE_BUT_VALUE_NOT_SCANNABLE>><br/>
	 * dto.getModuleId(): support, dto.isGlobalSettingEvent(): true, dto.getSettingName(): clientid, dto.getOldValue(): <<EMPTY>>, dto.getNewValue(): clientid
	 *
	 * @param moduleId     e.g. core, dms, es
	 * @param settingName  e.g. forcedIdentityProvider, clientid, clientsecret
	 * @param eventHandler with the deseriablize Event method
	 */
	@SuppressWarnings("java:S116")
	public void forModuleUpdatedEvents(final String moduleId, final String settingName, final AbstractSettingUpdatedEventHandler eventHandler) {
		// Same topic and module-level restriction, narrowed by settingName, which is also inserted
		// verbatim.
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleUpdated" },
			EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(moduleInstanceId=noinstance)(settingName=" + settingName + "))"
		));
	}

	/**
	 * The negated term matches any event whose moduleInstanceId is not noinstance, including
	 * events that carry no moduleInstanceId at all. moduleInstanceType must match as well, and
	 * both values are inserted verbatim.
	 */
	public void forModuleInstanceCreatedEvents(final String moduleId, final String moduleInstanceType, final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleInstanceCreated" },
			EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(!(moduleInstanceId=noinstance))(moduleInstanceType=" + moduleInstanceType + "))"
		));
	}

	/**
	 * This shares the moduleUpdated topic with forModuleUpdatedEvents; the negated noinstance term
	 * keeps the two registrations from receiving the same events.
	 */
	public void forModuleInstanceUpdatedEvents(final String moduleId, final String moduleInstanceType, final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleUpdated" },
			EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(!(moduleInstanceId=noinstance))(moduleInstanceType=" + moduleInstanceType + "))"
		));
	}

	public void forModuleInstanceDeletedEvents(final String moduleId, final String moduleInstanceType, final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleDeleted" },
			EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(!(moduleInstanceId=noinstance))(moduleInstanceType=" + moduleInstanceType + "))"
		));
	}

	/**
	 * registers an event handler for any backendModuleLoaded events
	 *
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forAnyBackendModuleLoadedEvents(final AbstractEventHandler eventHandler) {
		// No filter, so events for every module on this topic arrive.
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleLoaded" }));
	}

	/**
	 * registers an event handler for any backendModuleUnloaded events
	 *
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forAnyBackendModuleUnloadedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleUnloaded" }));
	}

	/**
	 * registers an event handler for any backendModuleReloaded events
	 *
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forAnyBackendModuleReloadedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleReloaded" }));
	}

	/**
	 * registers an event handler for backendModuleLoaded events for the given moduleId
	 *
	 * @param moduleId     e.g. core, dms, es
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forBackendModuleLoadedEvents(final String moduleId, final AbstractBackendModuleLoadedEventHandler eventHandler) {
		// Filter on moduleId only, inserted verbatim as above, with no noinstance term.
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleLoaded" },
			EventConstants.EVENT_FILTER, "(moduleId=" + moduleId + ")"
		));
	}

	/**
	 * registers an event handler for backendModuleLoadedAndAutoCreateModuleInstancesDone events for the given moduleId
	 *
	 * @param moduleId     e.g. core, dms, es
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(final String moduleId, final AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleLoadedAndAutoCreateModuleInstancesDone" },
			EventConstants.EVENT_FILTER, "(moduleId=" + moduleId + ")"
		));
	}

	/**
	 * registers an event handler for backendModuleUnloaded events for the given moduleId
	 *
	 * @param moduleId     e.g. core, dms, es
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forBackendModuleUnloadedEvents(final String moduleId, final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleUnloaded" },
			EventConstants.EVENT_FILTER, "(moduleId=" + moduleId + ")"
		));
	}

	/**
	 * registers an event handler for backendModuleReloaded events for the given moduleId
	 *
	 * @param moduleId     e.g. core, dms, es
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forBackendModuleReloadedEvents(final String moduleId, final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleReloaded" },
			EventConstants.EVENT_FILTER, "(moduleId=" + moduleId + ")"
		));
	}

	/**
	 * registers an event handler for licenseChanged events
	 *
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forLicenseChangedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/licenseChanged" }));
	}

	/**
	 * registers an event handler for licenseExpired events
	 *
	 * @param eventHandler with the deserializeEvent() method
	 */
	public void forLicenseExpiredEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/licenseExpired" }));
	}

	/**
	 * Registers the given AbstractEventHandler for all events of the OpenSearch BPC plugin
	 *
	 * @param eventHandler AbstractEventHandler instance to be registered
	 */
	public void forOpenSearchPluginEvents(final AbstractEventHandler eventHandler) {
		// Exact topic with no filter, so the handler gets every event on this topic whatever its
		// WebsocketState.
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/os-bpc-plugin" }));
	}

	/**
	 * Registers the given AbstractEventHandler for the websocket connected events of the OpenSearch BPC plugin
	 *
	 * @param eventHandler AbstractEventHandler instance to be registered
	 */
	public void forOpenSearchPluginWebsocketConnectedEvents(final AbstractEventHandler eventHandler) {
		// The filter compares against the string form of the enum constant, so the event property
		// must carry exactly that text.
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/os-bpc-plugin" },
			EventConstants.EVENT_FILTER, "(WebsocketState=" + OpenSearchBpcPluginManager.WebsocketState.CONNECTED + ")"
		));
	}

	/**
	 * Registers the given AbstractEventHandler for the websocket disconnected events (regular or due to an error) of the OpenSearch BPC plugin
	 *
	 * @param eventHandler AbstractEventHandler instance to be registered
	 */
	public void forOpenSearchPluginWebsocketDisconnectedEvents(final AbstractEventHandler eventHandler) {
		// OR filter: either kind of disconnect, regular or due to an error, is delivered.
		register(eventHandler, MapUtil.mapOf(
			EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/os-bpc-plugin" },
			EventConstants.EVENT_FILTER, "(|(WebsocketState=" + OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED + ")(WebsocketState=" + OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED_DUE_TO_ERROR + "))"
		));
	}

	public void forRestoreBackupStartEvents(final AbstractRestoreBackupStartEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backup/restore/start" }));
	}

	public void forRestoreBackupDoneEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backup/restore/done" }));
	}

	public void forForceLocalIdentityProviderEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/forceLocalIdentityProvider" }));
	}

	/**
	 * registers an event handler for maintenance mode configproperty (enabled and message/text) change events
	 *
	 * @param eventHandler AbstractEventHandler instance to be registered
	 * @see MaintenanceModeConfigProperty
	 * @see MaintenanceModeConfigPropertyChangedEvent
	 */
	public void forMaintenanceModeConfigPropertyChangedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/maintenanceMode/configPropertyUpdated" }));
	}

	/**
	 * registers an event handler for maintenance mode acknowledge events<br>
	 * each service can register an event handler to respond to MaintenanceModeAcknowledgeEvent, which consists e.g. in empty job queues and ended sessions
	 * and then reply with MaintenanceModeAcknowledgedEvent
	 *
	 * @param eventHandler AbstractMaintenanceModeAcknowledgeEventHandler instance to be registered
	 * @see MaintenanceModeAcknowledgeEvent
	 * @see MaintenanceModeAcknowledge
	 */
	public void forMaintenanceModeAcknowledgeEvents(final AbstractMaintenanceModeAcknowledgeEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/maintenanceMode/acknowledge" }));
	}

	/**
	 * registers an event handler for maintenance mode acknowledged events
	 *
	 * @param eventHandler AbstractEventHandler instance to be registered
	 * @see MaintenanceModeAcknowledgeEvent
	 * @see MaintenanceModeAcknowledged
	 * @see MaintenanceModeAcknowledgedEvent
	 */
	public void forMaintenanceModeAcknowledgedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/maintenanceMode/acknowledged" }));
	}

	public void forNotificationAddedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/notification/notificationAdded" }));
	}

	public void forNotificationUpdatedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/notification/notificationUpdated" }));
	}

	public void forNotificationDeletedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/notification/notificationDeleted" }));
	}

	public void forUserSessionAddedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/auth/sessionAdded" }));
	}

	public void forUserSessionRemovedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/auth/sessionRemoved" }));
	}

	public void forServerModeChangedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/serverModeChanged" }));
	}

	public void forServerUuidUpdatedEvents(final AbstractEventHandler eventHandler) {
		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/serverUUID/configPropertyUpdated" }));
	}

	/**
	 * registers an event handler for client events below the topic "de/solnotor/bpc/client/"
	 *
	 * @param eventHandler AbstractEventHandler instance to be registered
	 * @param topicPrefix  appended to "de/solnotor/bpc/client/"; null registers for all client events
	 */
	public void forClientEvents(AbstractEventHandler eventHandler, String topicPrefix) {
		if (topicPrefix == null) {
			topicPrefix = "*";
		}

		register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, "de/solnotor/bpc/client/" + topicPrefix));
	}
}
