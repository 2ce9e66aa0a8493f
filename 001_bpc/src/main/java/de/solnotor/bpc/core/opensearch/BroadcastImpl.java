/*
 * Turns module, module-instance, store-item and client notifications into broadcast messages and
 * hands them to the event manager. Each public notifier logs its arguments, packs identifiers into
 * a map under fixed keys and passes that map with a BroadcastType to broadcastConfigChangeMessage,
 * the single way out. That method wraps the map in a BroadcastWebsocketMessage stamped with this
 * server's UUID and the current UTC time, then fires it on one fixed event topic. The only state
 * is the event manager and server UUID given to the constructor, so calls may come in any order.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.opensearch.Broadcast;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.MapUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BroadcastImpl implements Broadcast {

    private static final Logger LOGGER = LogManager.getLogger(BroadcastImpl.class);

    private final EventManager eventManager;
    /**
     * Copied into every outgoing message as the sender id; it is not checked for null or format
     * here.
     */
    private final String serverUUID;

    /**
     * Only name() of these constants is used in this file, and that string becomes the message
     * type, so renaming a constant changes what receivers see.
     */
    public enum BroadcastType {
        ModuleInstanceDeleted,
        ModuleInstanceUpdated,
        ModuleInstanceCreated,
        ModuleUpdated,
        ClientEvent,
        ModuleRelatedStoreItemDeleted,
        ModuleRelatedStoreItemCreated,
        ModuleRelatedStoreItemUpdated,
        ModuleInstanceRelatedStoreItemDeleted,
        ModuleInstanceRelatedStoreItemCreated,
        ModuleInstanceRelatedStoreItemUpdated
    }

    /**
     * Both references are stored without checks, so a null event manager shows up only when the
     * first broadcast is fired.
     */
    public BroadcastImpl(EventManager eventManager, String serverUUID) {
        this.eventManager = eventManager;
        this.serverUUID  = serverUUID;
    }

    @Override
    public void moduleInstanceCreated(String moduleId, String instanceId, String instanceType) {

        LOGGER.info("moduleInstanceCreated moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);

        // MapUtil.mapOf takes alternating key and value arguments; created, updated and
        // instance-setting-deleted all use these same three keys, so receivers get one payload
        // shape for them.
        broadcastConfigChangeMessage(BroadcastType.ModuleInstanceCreated,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId,
                        "moduleInstanceType", instanceType
                )
        );
    }

    @Override
    public void moduleUpdated(String moduleId) {

        LOGGER.info("moduleUpdated moduleId={}", moduleId);

        // The payload carries only moduleId, with no instance keys.
        broadcastConfigChangeMessage(BroadcastType.ModuleUpdated,
                MapUtil.mapOf(
                        "moduleId", moduleId
                )
        );
    }

    @Override
    public void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType) {

        LOGGER.info("moduleInstanceUpdated moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);

        broadcastConfigChangeMessage(BroadcastType.ModuleInstanceUpdated,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId,
                        "moduleInstanceType", instanceType
                )
        );
    }

    @Override
    public void moduleInstanceDeleted(String moduleId, String instanceId) {

        LOGGER.info("moduleInstanceDeleted moduleId={}, instanceId={}", moduleId, instanceId);

        // Unlike created and updated, no moduleInstanceType is sent, because this method is not
        // given one.
        broadcastConfigChangeMessage(BroadcastType.ModuleInstanceDeleted,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId
                )
        );
    }

    @Override
    public void moduleSettingDeleted(String moduleId, String settingName) {

        LOGGER.info("moduleSettingDeleted moduleId={}, settingName={}", moduleId, settingName);

        // No setting-deleted type exists, so a deleted module setting goes out as ModuleUpdated
        // with only moduleId; settingName appears only in the log line above.
        broadcastConfigChangeMessage(BroadcastType.ModuleUpdated,
                MapUtil.mapOf(
                        "moduleId", moduleId
                )
        );
    }

    @Override
    public void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName) {

        LOGGER.info("moduleInstanceSettingDeleted moduleId={}, instanceId={}, instanceType={}, settingName={}", moduleId, instanceId, instanceType, settingName);

        // Likewise a deleted instance setting goes out as ModuleInstanceUpdated with the usual
        // three instance keys, and settingName is not part of the payload.
        broadcastConfigChangeMessage(BroadcastType.ModuleInstanceUpdated,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId,
                        "moduleInstanceType", instanceType
                )
        );
    }

    @Override
    public void clientEvent(Map<String, Object> clientEvent) {

        // The whole client map is written to the info log, unlike broadcastConfigChangeMessage,
        // which leaves the payload out.
        LOGGER.info("clientEvent clientEvent={}", clientEvent);

        // The caller's map is forwarded as the payload without being wrapped, so its keys are
        // whatever the caller put in.
        broadcastConfigChangeMessage(BroadcastType.ClientEvent, clientEvent);
    }

    @Override
    public void moduleRelatedStoreItemDeleted(String moduleId, String storeId, String storeItemId) {

        LOGGER.info("moduleRelatedStoreItemDeleted moduleId={}, storeId={}, storeItemId={}", moduleId, storeId, storeItemId);

        // The three module store-item events share the keys moduleId, storeId and storeItemId and
        // differ only in their BroadcastType.
        broadcastConfigChangeMessage(BroadcastType.ModuleRelatedStoreItemDeleted,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "storeId", storeId,
                        "storeItemId", storeItemId
                )
        );
    }

    @Override
    public void moduleRelatedStoreItemCreated(String moduleId, String storeId, String storeItemId) {

        LOGGER.info("moduleRelatedStoreItemCreated moduleId={}, storeId={}, storeItemId={}", moduleId, storeId, storeItemId);

        broadcastConfigChangeMessage(BroadcastType.ModuleRelatedStoreItemCreated,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "storeId", storeId,
                        "storeItemId", storeItemId
                )
        );
    }

    @Override
    public void moduleRelatedStoreItemUpdated(String moduleId, String storeId, String storeItemId) {

        LOGGER.info("moduleRelatedStoreItemUpdated moduleId={}, storeId={}, storeItemId={}", moduleId, storeId, storeItemId);

        broadcastConfigChangeMessage(BroadcastType.ModuleRelatedStoreItemUpdated,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "storeId", storeId,
                        "storeItemId", storeItemId
                )
        );
    }

    @Override
    public void moduleInstanceRelatedStoreItemDeleted(String moduleId, String instanceId, String instanceType, String storeId, String storeItemId) {

        LOGGER.info("moduleInstanceRelatedStoreItemDeleted moduleId={}, instanceId={}, instanceType={}, storeId={}, storeItemId={}", moduleId, instanceId, instanceType, storeId, storeItemId);

        // Instance store-item events join both key sets, five entries in all: the three instance
        // keys plus storeId and storeItemId.
        broadcastConfigChangeMessage(BroadcastType.ModuleInstanceRelatedStoreItemDeleted,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId,
                        "moduleInstanceType", instanceType,
                        "storeId", storeId,
                        "storeItemId", storeItemId
                )
        );
    }

    @Override
    public void moduleInstanceRelatedStoreItemCreated(String moduleId, String instanceId, String instanceType, String storeId, String storeItemId) {

        LOGGER.info("moduleInstanceRelatedStoreItemCreated moduleId={}, instanceId={}, instanceType={}, storeId={}, storeItemId={}", moduleId, instanceId, instanceType, storeId, storeItemId);

        broadcastConfigChangeMessage(BroadcastType.ModuleInstanceRelatedStoreItemCreated,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId,
                        "moduleInstanceType", instanceType,
                        "storeId", storeId,
                        "storeItemId", storeItemId
                )
        );
    }

    @Override
    public void moduleInstanceRelatedStoreItemUpdated(String moduleId, String instanceId, String instanceType, String storeId, String storeItemId) {

        LOGGER.info("moduleInstanceRelatedStoreItemUpdated moduleId={}, instanceId={}, instanceType={}, storeId={}, storeItemId={}", moduleId, instanceId, instanceType, storeId, storeItemId);

        broadcastConfigChangeMessage(BroadcastType.ModuleInstanceRelatedStoreItemUpdated,
                MapUtil.mapOf(
                        "moduleId", moduleId,
                        "moduleInstanceId", instanceId,
                        "moduleInstanceType", instanceType,
                        "storeId", storeId,
                        "storeItemId", storeItemId
                )
        );
    }

    /**
     * All public notifiers end here, so any change to the message envelope or topic affects every
     * event type at once.
     */
    private void broadcastConfigChangeMessage(BroadcastType bpcConfigurationType, Map<String, Object> data) {

        // Only the type is logged; each calling method has already logged its own arguments.
        LOGGER.info("broadcastConfigChangeMessage bpcConfigurationType={}, data=...", bpcConfigurationType);

        // serverUUID marks which server sent the message. The timestamp is the current UTC time.
        BroadcastWebsocketMessage broadcastWebsocketMessage = new BroadcastWebsocketMessage(
            serverUUID,
            LocalDateTime.now(ZoneOffset.UTC),
            bpcConfigurationType.name(),
            data
        );

        // The message goes out as the event property "msg" on this fixed topic, so the topic
        // string and the property name together form the contract with whatever handles that
        // event.
        eventManager.fireEvent(
                "de/solnotor/os-bpc-plugin-send-broadcast-message",
                "msg", broadcastWebsocketMessage);
    }
}
