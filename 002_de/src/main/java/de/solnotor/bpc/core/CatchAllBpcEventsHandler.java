/*
 * Forwards OSGi events to connected client sessions over websockets as JSON. Through the inherited
 * canProcessEvent hook, events matched by any registered blacklist filter are dropped.
 * processEvent serializes each event and routes it. An event that carries a _websocketRecipients
 * map goes only to those recipients. Module deletion, module update, instance creation and
 * notification topics go only to sessions whose access rights allow them, and any other event goes
 * to every session. If JSON serialization fails, only unrestricted topics are broadcast, using the
 * event's toString text.
 */
package de.solnotor.bpc.core;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.auth.ClientSession;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class CatchAllBpcEventsHandler extends AsyncEventHandler {

	private static final Logger LOG = Logger.getLogger(CatchAllBpcEventsHandler.class.getName());


	/**
	 * Filters are checked in the order they were added, and the first match blacklists the event.
	 */
	private final List<EventFilter> blacklistEventFilters;

	private final ClientSessionManager clientSessionManager;
	private final ModuleManager moduleManager;


	public CatchAllBpcEventsHandler(BundleContext bundleContext, ClientSessionManager clientSessionManager, ModuleManager moduleManager) {
		super(bundleContext);

		this.clientSessionManager = clientSessionManager;
		this.moduleManager = moduleManager;
		blacklistEventFilters = new ArrayList<>();
	}

	@Override
	protected boolean canProcessEvent(Event event) {
		// Do not process blacklisted events
		return !isBlacklistedEvent(event);
	}

	public void addBlacklistFilter(EventFilter eventFilter) {
		blacklistEventFilters.add(eventFilter);
	}

	/**
	 * Logs and returns at the first filter that reports a match; with no filters, nothing is
	 * blacklisted.
	 */
	private boolean isBlacklistedEvent(Event event) {
		for (EventFilter eventFilter : blacklistEventFilters) {
			if (eventFilter.isBlacklisted(event)) {
				LOG.info("isBlacklistedEvent event=" + event);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void processEvent(Event event) {
		LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
		try {
			// The JSON is parsed back into a map so the recipients property can be removed before
			// sending.
			String message = EventUtil.eventAsJsonString(event);

			Map<String, Object> messageMap = JsonUtil.getInstance().jsonStringAsMap(message);
			// Relies on the JSON holding the event properties under "properties"; if that key is
			// missing, the resulting exception is caught by the general handler below and only
			// logged.
			Map eventProperties = (Map) messageMap.get("properties");
			Object websocketRecipientsObject = eventProperties.get("_websocketRecipients");

			// Events with explicit websocket recipients are only sent to those recipients
			if (websocketRecipientsObject instanceof Map) {
				// This check runs before the topic checks, so a module or notification event
				// carrying explicit recipients goes to those recipients without access-rights
				// filtering.
				WebsocketRecipients websocketRecipients = new WebsocketRecipients((Map) websocketRecipientsObject);
				// The routing property is removed so that clients never receive it.
				eventProperties.remove("_websocketRecipients");
				// Re-convert the Map without the recipients property to a JSON string
				message = JsonUtil.getInstance().convertPojoToJsonString(messageMap);
				clientSessionManager.broadcastMessage(message, websocketRecipients);

			} else if ("de/solnotor/bpc/core/Configuration/moduleDeleted".equals(event.getTopic())) {

				// A null moduleInstance means every session with the load right for the module is
				// notified.
				String moduleId = (String) event.getProperty("moduleId");
				ModuleInstance deletedModuleInstance = (ModuleInstance) event.getProperty("moduleInstance");
				accessRightsRestrictedBroadcastMessage(message, moduleId, deletedModuleInstance);

			} else if ("de/solnotor/bpc/core/Configuration/moduleUpdated".equals(event.getTopic())) {

				// The message is rebuilt for each session, because the settings in it are filtered
				// per user.
				accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(event);

			} else if ("de/solnotor/bpc/core/Configuration/moduleInstanceCreated".equals(event.getTopic())) {

				accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(event);

			} else if ("de/solnotor/bpc/core/notification/notificationAdded".equals(event.getTopic())) {

				accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(event);

			} else if ("de/solnotor/bpc/core/notification/notificationUpdated".equals(event.getTopic())) {

				accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(event);

			} else if ("de/solnotor/bpc/core/notification/notificationDeleted".equals(event.getTopic())) {

				accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(event);

			} else {
				// Any other topic goes to all sessions, unfiltered.
				clientSessionManager.broadcastMessage(message);

			}


		} catch (ServiceNotFoundException ex) {
			// Raised by the session manager calls in this method and in the restricted-broadcast
			// helpers.
			LOG.warning(this.getClass().getSimpleName() + ".processEvent : Did not get the required services to broadcast messages");

		} catch (IOException ex) {
			LOG.log(Level.WARNING, this.getClass().getSimpleName() +
					".processEvent : Failed to serialize an Event to JSON. Using the standard Java serialization as fallback.", ex);
			// This fallback payload is the Event's toString text, not JSON. It goes to every
			// session, except for the module and notification topics restricted by access rights.
			if (!Arrays.asList("de/solnotor/bpc/core/Configuration/moduleDeleted", "de/solnotor/bpc/core/Configuration/moduleUpdated",
					"de/solnotor/bpc/core/Configuration/moduleInstanceCreated", "de/solnotor/bpc/core/notification/notificationAdded",
					"de/solnotor/bpc/core/notification/notificationUpdated", "de/solnotor/bpc/core/notification/notificationDeleted")
					.contains(event.getTopic())) {
				clientSessionManager.broadcastMessage(event.toString());
			}

		} catch (Exception ex) {
			LOG.log(Level.WARNING, this.getClass().getSimpleName() + ".processEvent : Failed to broadcast the event.", ex);

		}
	}

	/**
	 * Copies every property unchanged except "setting", and only when its value is a List; that
	 * list is replaced by the subset the user may see.
	 */
	private Event modifyModuleCreatedOrUpdatedEventToRespectAccessRights(Event event, UserSession userSession) {
		Map<String, Object> modifiedProps = new HashMap<>();
		for (String propertyName : event.getPropertyNames()) {
			Object propertyValue = event.getProperty(propertyName);
			if ("setting".equals(propertyName) && (propertyValue instanceof List)) {
				List<Setting> settings = (List<Setting>) propertyValue;
				// Filter the settings of the event according to the access rights of the user
				List<Setting> modifiedSettings = UserSessionBasedModuleConfigImpl.getFilteredSettingList(userSession, settings);
				modifiedProps.put(propertyName, modifiedSettings);

			} else {
				modifiedProps.put(propertyName, propertyValue);

			}
		}

		return new Event(event.getTopic(), modifiedProps);
	}

	/**
	 * For each session with the load right on the module: if a real instance ID is set (not empty
	 * and not "noinstance"), the session also needs the use right on that instance, and only an
	 * InstantiableModule can grant it. Otherwise the load right is enough. Each recipient gets its
	 * own serialized event.
	 */
	private void accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
		LOG.info("accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage event=...");

		String moduleId = (String) event.getProperty("moduleId");
		String instanceId = (String) event.getProperty("moduleInstanceId");

		try {
			// If the module is not found, the warning in the catch below is logged and no session
			// is sent anything.
			de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
			// Check if the user / session has the 'LoadModuleRight'
			for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
				UserSession userSession = clientSession.getUserSession();
				if (userSession != null && userSession.hasLoadModuleRight(moduleId)) {
					// Check if the user / session has the right to use the created or updated module instance
					if (!StringUtil.isNullOrEmpty(instanceId) && !instanceId.equals("noinstance")) {
						// For a module that is not instantiable, an instance-specific event
						// reaches no session.
						if (module instanceof InstantiableModule) {
							InstantiableModule instantiableModule = (InstantiableModule) module;
							ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);

							if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
								Event modifiedEvent = modifyModuleCreatedOrUpdatedEventToRespectAccessRights(event, userSession);
								clientSessionManager.sendByWebsocket(userSession.getSessionId(), EventUtil.eventAsJsonString(modifiedEvent));
							}
						}
					} else {
						Event modifiedEvent = modifyModuleCreatedOrUpdatedEventToRespectAccessRights(event, userSession);
						clientSessionManager.sendByWebsocket(userSession.getSessionId(), EventUtil.eventAsJsonString(modifiedEvent));
					}
				}
			}
		} catch (ModuleNotFoundException e) {
			LOG.log(Level.WARNING, "Failed to get the module with the ID '" + moduleId + "' to broadcast messages.");
		}
	}

	/**
	 * Sends the unmodified event, one serialization per session, to every session the notification
	 * grants access to; if the event has no notification property, nothing is sent.
	 */
	private void accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
		LOG.info("accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage event=...");

		Notification notification = (Notification) event.getProperty("notification");
		if (notification != null) {
			for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
				UserSession userSession = clientSession.getUserSession();
				if (userSession != null && notification.hasAccessRight(userSession)) {
					clientSessionManager.sendByWebsocket(userSession.getSessionId(), EventUtil.eventAsJsonString(event));
				}
			}
		}
	}

	/**
	 * Collects login names rather than session IDs. The load right is checked here against the
	 * module object, while the created/updated path checks it against the module ID.
	 */
	private void accessRightsRestrictedBroadcastMessage(String message, String moduleId, ModuleInstance moduleInstance) throws ServiceNotFoundException {
		LOG.info("accessRightsRestrictedBroadcastMessage message=..., moduleId=" + moduleId + ", moduleInstance=" + moduleInstance);
		try {
			// Check if the user / session has the 'LoadModuleRight' and 'UseModuleInstanceRight'
			WebsocketRecipients websocketRecipients = new WebsocketRecipients();
			de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
			for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
				UserSession userSession = clientSession.getUserSession();
				if (userSession != null && userSession.hasLoadModuleRight(module)) {
					if (moduleInstance == null) {
						websocketRecipients.addUser(userSession.getLoginName());
					} else {
						if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
							websocketRecipients.addUser(userSession.getLoginName());
						}
					}
				}
			}

			// Broadcast the given message to only the remaining (= restricted) users / sessions
			clientSessionManager.broadcastMessage(message, websocketRecipients);

		} catch (ModuleNotFoundException e) {
			LOG.log(Level.WARNING, "Failed to get the module with the ID '" + moduleId + "' to broadcast messages.");
		}
	}

}
