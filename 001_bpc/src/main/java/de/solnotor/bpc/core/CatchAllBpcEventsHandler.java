/*
 * Forwards OSGi events to connected websocket client sessions, skipping any event that a
 * registered blacklist filter matches. processEvent turns each event into JSON. If the event's
 * properties carry a `_websocketRecipients` map, that entry is stripped and the message goes only
 * to those recipients. Otherwise, module-configuration and notification topics are sent session by
 * session after access-right checks, with settings filtered or notifications redacted per user,
 * and every other topic is broadcast unchanged to all sessions. The blacklist list is filled by
 * addBlacklistFilter and read on each event.
 */
package de.solnotor.bpc.core;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;

public class CatchAllBpcEventsHandler extends AbstractEventHandler {
    private static final Logger LOGGER = LogManager.getLogger(CatchAllBpcEventsHandler.class);

    /**
     * Starts empty in the constructor, so until a filter is added no event counts as blacklisted.
     */
    private final List<EventFilter> blacklistEventFilters;
    private final ClientSessionManager clientSessionManager;
    private final ModuleManager moduleManager;

    public CatchAllBpcEventsHandler(ClientSessionManager clientSessionManager, ModuleManager moduleManager) {
        this.clientSessionManager = clientSessionManager;
        this.moduleManager = moduleManager;

        this.blacklistEventFilters = new ArrayList<>();
    }

    @Override
    protected boolean canProcessEvent(Event event) {
        // An event is processable only when none of the blacklist filters matches it.
        return !isBlacklistedEvent(event);
    }

    /**
     * Filters are appended and later consulted in the order they were added; adding the same
     * filter twice makes it run twice.
     */
    public void addBlacklistFilter(EventFilter eventFilter) {
        this.blacklistEventFilters.add(eventFilter);
    }

    private boolean isBlacklistedEvent(Event event) {
        // Stops at the first matching filter, so a blacklisted event is logged once even if
        // several filters match it.
        for (EventFilter eventFilter : blacklistEventFilters) {
            if (eventFilter.isBlacklisted(event)) {
                LOGGER.info("isBlacklistedEvent event={}", event);
                return true;
            }
        }

        return false;
    }

    @Override
    protected void processEvent(Event event) {
        LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
        try {
            // The event is serialized and parsed back into a map so that the recipients property
            // can be read and removed from a plain structure; a serialization failure surfacing as
            // an IOException is handled by the fallback branch below.
            String message = EventUtil.eventAsJsonString(event);
            Map<String, Object> messageMap = JsonUtil.jsonStringAsMap(message);

            // Assumes the JSON has a "properties" object; if it is absent, eventProperties is null
            // and the next call throws a NullPointerException, which the final catch only logs.
            Map eventProperties = (Map) messageMap.get("properties");
            Object websocketRecipientsObject = eventProperties.get("_websocketRecipients");

            // Only a Map value selects targeted delivery; a missing value or any other type falls
            // through to routing by topic.
            if (websocketRecipientsObject instanceof Map) {
                Map websocketRecipientsMap = (Map) websocketRecipientsObject;
                WebsocketRecipients websocketRecipients = new WebsocketRecipients(websocketRecipientsMap);

                // The entry is removed and the map re-serialized, so the message the recipients
                // receive no longer contains the recipient list itself.
                eventProperties.remove("_websocketRecipients");
                message = JsonUtil.convertPojoToJsonString(messageMap);

                clientSessionManager.broadcastMessage(message, websocketRecipients);
            } else {
                // An explicit `_websocketRecipients` map is checked first, so it takes precedence
                // even for the rights-restricted topics, and the per-user checks below are then
                // not applied.
                switch (event.getTopic()) {
                    case "de/solnotor/bpc/core/Configuration/moduleDeleted" -> accessRightsRestrictedModuleDeletedBroadcastMessage(event);
                    case "de/solnotor/bpc/core/Configuration/moduleUpdated", "de/solnotor/bpc/core/Configuration/moduleInstanceCreated" -> accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(event);
                    case "de/solnotor/bpc/core/notification/notificationAdded", "de/solnotor/bpc/core/notification/notificationUpdated", "de/solnotor/bpc/core/notification/notificationDeleted" ->
                            accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(event);
                    // Topics with no per-user handling get the JSON built above, sent identically
                    // to every session.
                    default -> clientSessionManager.broadcastMessage(message);
                }
            }
        } catch (ServiceNotFoundException ex) {
            // Raised by the broadcast calls or the per-user helpers; if a helper throws it partway
            // through its session loop, sessions already served keep their message and the rest
            // get none.
            LOGGER.warn("{}.processEvent : Did not get the required services to broadcast messages", this.getClass().getSimpleName());
        } catch (IOException ex) {
            // For topics without per-user filtering, the fallback sends the event's toString() to
            // all sessions. Rights-restricted topics are not sent.
            LOGGER.warn("{}.processEvent : Failed to serialize an Event to JSON. Using the standard Java serialization as fallback.", this.getClass().getSimpleName(), ex);
            // A JsonProcessingException thrown inside a per-user helper is an IOException too, so
            // it also arrives here, and this check keeps such topics from being re-sent to
            // everyone as toString().
            if (!isAccessRightsRestrictedTopic(event.getTopic())) {
                clientSessionManager.broadcastMessage(event.toString());
            }
        } catch (Exception ex) {
            LOGGER.warn("{}.processEvent : Failed to broadcast the event.", this.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Must list exactly the topics that processEvent routes to the per-user helpers; a topic
     * routed there but missing here would get the toString() fallback sent to all sessions.
     */
    private static boolean isAccessRightsRestrictedTopic(String topic) {
        return switch (topic) {
            case "de/solnotor/bpc/core/Configuration/moduleDeleted", "de/solnotor/bpc/core/Configuration/moduleUpdated",
                    "de/solnotor/bpc/core/Configuration/moduleInstanceCreated", "de/solnotor/bpc/core/notification/notificationAdded",
                    "de/solnotor/bpc/core/notification/notificationUpdated", "de/solnotor/bpc/core/notification/notificationDeleted" -> true;
            default -> false;
        };
    }

    /**
     * OSGi events are immutable, so a new Event is built. It copies every property, replacing only
     * the "setting" list with the subset this user may see; all other values are reused as they
     * are.
     */
    private Event modifyModuleCreatedOrUpdatedEventToRespectAccessRights(Event event, UserSession userSession) {
        Map<String, Object> modifiedProps = new HashMap<>();

        for (String propertyName : event.getPropertyNames()) {
            Object propertyValue = event.getProperty(propertyName);

            // A "setting" value that is not a List is copied unfiltered; the list's elements are
            // assumed to be Setting objects.
            if ("setting".equals(propertyName) && propertyValue instanceof List<?> settings) {
                List<Setting> modifiedSettings = UserSessionBasedModuleConfigImpl.getFilteredSettingList(userSession,
                        (List<Setting>) settings, false);
                modifiedProps.put(propertyName, modifiedSettings);
            } else {
                modifiedProps.put(propertyName, propertyValue);
            }
        }

        return new Event(event.getTopic(), modifiedProps);
    }

    private void accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
        LOGGER.info("accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage event=...");
        String moduleId = (String) event.getProperty("moduleId");
        String instanceId = (String) event.getProperty("moduleInstanceId");

        try {
            // The module is looked up once before the loop; an unknown id lands in the catch
            // below, so no session is notified.
            de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);

            for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                UserSession userSession = clientSession.getUserSession();
                // Sessions without a user session are skipped, as are users lacking the load right
                // for this module id.
                if (userSession != null && userSession.hasLoadModuleRight(moduleId)) {
                    // A null, empty or literal "noinstance" id marks a module-level event that
                    // needs only the load right; for example, an id of "noinstance" sends filtered
                    // settings to every session with that right.
                    if (StringUtil.isNullOrEmpty(instanceId) || instanceId.equals("noinstance")) {
                        // Settings are filtered per session, so each user gets a separately
                        // serialized message.
                        Event modifiedEvent = modifyModuleCreatedOrUpdatedEventToRespectAccessRights(event, userSession);
                        clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(modifiedEvent,
                                userSession, moduleManager));
                    } else {
                        // An instance-level event reaches a session only if the module is an
                        // InstantiableModule and the user has the use right on that instance; for
                        // any other module type, no session receives it.
                        if (module instanceof InstantiableModule instantiableModule) {
                            ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);
                            if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
                                Event modifiedEvent = modifyModuleCreatedOrUpdatedEventToRespectAccessRights(event, userSession);
                                clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(modifiedEvent,
                                        userSession, moduleManager));
                            }
                        }
                    }
                }
            }
        } catch (ModuleNotFoundException e) {
            LOGGER.warn("Failed to get the module with the ID '" + moduleId + "' to broadcast messages.");
        }
    }

    private void accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
        LOGGER.info("accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage event=...");
        // A missing notification ends processing with nothing sent; a property of another type
        // throws a ClassCastException, which processEvent's final catch logs.
        Notification notification = (Notification) event.getProperty("notification");
        if (notification == null) {
            return;
        }

        // The redacted event is built once and shared by all sessions, while the access check
        // below still uses the full notification.
        Event redactedEvent = getRedactedNotificationEvent(event, notification);

        for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
            UserSession userSession = clientSession.getUserSession();
            if (userSession != null && notification.hasAccessRight(userSession)) {
                clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(redactedEvent));
            }
        }
    }

    private Event getRedactedNotificationEvent(@NotNull Event event, @NotNull Notification notification) {
        Notification redactedNotification = notification.getRedactedNotificationForBroadcasting();
        Map<String, Object> eventDataMap = MapUtil.mapOf("notification", redactedNotification);

        for (String propName : event.getPropertyNames()) {
            // The topic property is skipped because the topic is passed to the Event constructor
            // separately, and the redacted notification already occupies the "notification" key.
            if (!propName.equals("notification") && !propName.equals(EventConstants.EVENT_TOPIC)) {
                eventDataMap.put(propName, event.getProperty(propName));
            }
        }

        return new Event(event.getTopic(), eventDataMap);
    }

    private void accessRightsRestrictedModuleDeletedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
        LOGGER.info("accessRightsRestrictedModuleDeletedBroadcastMessage event=...");
        String moduleId = (String) event.getProperty("moduleId");
        // A deletion carries the ModuleInstance object itself rather than an instance id; a null
        // value marks a module-level deletion.
        ModuleInstance moduleInstance = (ModuleInstance) event.getProperty("moduleInstance");

        try {
            // The module must still be resolvable by id at this point; otherwise the catch below
            // logs a warning and no session is told about the deletion.
            de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);

            for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                UserSession userSession = clientSession.getUserSession();
                // Unlike the create and update path, the load right here is checked against the
                // Module object rather than the id.
                if (userSession != null && userSession.hasLoadModuleRight(module)) {
                    if (moduleInstance == null) {
                        // The event itself is serialized for each user; no settings filtering is
                        // applied on deletion.
                        clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(event,
                                userSession, moduleManager));
                    } else {
                        if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
                            clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(event,
                                    userSession, moduleManager));
                        }
                    }
                }
            }
        } catch (ModuleNotFoundException e) {
            LOGGER.warn("Failed to get the module with the ID '{}' to broadcast messages.", moduleId);
        }
    }
}
