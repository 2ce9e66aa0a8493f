/*
 * Turns each configuration-change notification into a BroadcastMessage and fires it at once as an
 * OSGi event through the EventManager. Every public method picks a BroadcastType and builds a
 * small data map, and a single private helper stamps the message with this server's UUID and the
 * current time before firing it on a fixed topic under the property key "msg".
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.es.Broadcast;
import de.solnotor.bpc.core.es.plugin.response.BroadcastMessage;
import de.solnotor.bpc.util.MapUtil;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This implementation sends the broadcast messages directly as OSGi events.
 */
public class BroadcastImpl implements Broadcast {

    private static final Logger LOG = Logger.getLogger(BroadcastImpl.class.getName());


    private final EventManager eventManager;
    /**
     * Written into every message as the sender, so receivers can tell which server the change came
     * from.
     */
    private final String serverUUID;

    public BroadcastImpl(EventManager eventManager, String serverUUID) {
        this.eventManager = eventManager;
        this.serverUUID = serverUUID;
    }


    /**
     * Build and send the broadcast message via event.
     *
     * @param bpcConfigurationType
     * @param data
     */
    private void broadcastConfigChangeMessage(BroadcastMessage.BroadcastType bpcConfigurationType, Map<String, Object> data) {
        LOG.info("broadcastConfigChangeMessage bpcConfigurationType=" + bpcConfigurationType + ", data=...");
        BroadcastMessage broadcastMessage = new BroadcastMessage();
        broadcastMessage.setSender(serverUUID);
        broadcastMessage.setSendedAt(LocalDateTime.now());
        broadcastMessage.setType(bpcConfigurationType.name());
        broadcastMessage.setData(data);
        // Delivery is delegated to the event manager; this class keeps no record of the messages
        // it sends.
        eventManager.fireEvent("de/solnotor/es-bpc-plugin-send-broadcast-message", "msg", broadcastMessage);
    }


    @Override
    public void moduleInstanceCreated(String moduleId, String instanceId, String instanceType) {
        LOG.info("moduleInstanceCreated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceCreated,
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType)
        );
    }

    @Override
    public void moduleUpdated(String moduleId) {
        LOG.info("moduleUpdated moduleId=" + moduleId);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleUpdated,
                MapUtil.mapOf("moduleId", moduleId)
        );
    }

    @Override
    public void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType) {
        LOG.info("moduleInstanceUpdated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceUpdated,
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType)
        );
    }

    @Override
    public void moduleInstanceDeleted(String moduleId, String instanceId) {
        LOG.info("moduleInstanceDeleted moduleId=" + moduleId + ", instanceId=" + instanceId);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceDeleted,
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId)
        );
    }

    /**
     * The setting name only appears in the log. Receivers get a plain ModuleUpdated message that
     * carries just the module id.
     */
    @Override
    public void moduleSettingDeleted(String moduleId, String settingName) {
        LOG.info("moduleSettingDeleted moduleId=" + moduleId + ", settingName=" + settingName);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleUpdated,
                MapUtil.mapOf("moduleId", moduleId)
        );
    }

    /**
     * As with module settings, the setting name is logged but not sent. The message reuses the
     * ModuleInstanceUpdated type and the same three-field map that moduleInstanceUpdated builds.
     */
    @Override
    public void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName) {
        LOG.info("moduleInstanceSettingDeleted moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType + ", settingName=" + settingName);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceUpdated,
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType)
        );
    }

    /**
     * The client's map is passed through unchanged as the message data, and the whole map is
     * logged in full.
     */
    @Override
    public void clientEvent(Map<String, Object> clientEvent) {
        LOG.info("clientEvent clientEvent=" + clientEvent);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ClientEvent,
                clientEvent
        );
    }
}
