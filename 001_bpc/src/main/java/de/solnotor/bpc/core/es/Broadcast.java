/*
 * Announces configuration changes of modules and module instances, and forwards client events, by
 * wrapping them in a BroadcastMessage and firing it through the EventManager on one fixed topic.
 * Each public method logs, picks a broadcast type and builds a small data map. The private helper
 * then stamps the message with this server's UUID and the current local time before firing it.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.core.es.plugin.response.BroadcastMessage;
import de.solnotor.bpc.core.utils.MapUtil;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.logging.Logger;

public class Broadcast {

    private final static Logger LOG = Logger.getLogger(Broadcast.class.getName());


    private final EventManager eventManager;

    /**
     * Set as the sender of every message, identifying the originating server.
     */
    private final String serverUUID;


    public Broadcast(EventManager eventManager, String serverUUID) {
        this.eventManager = eventManager;
        this.serverUUID = serverUUID;
    }


    private void broadcastConfigChangeMessage(BroadcastMessage.BroadcastType bpcConfigurationType, Map<String, Object> data) {
        LOG.info("broadcastConfigChangeMessage bpcConfigurationType=" + bpcConfigurationType + ", data=...");
        BroadcastMessage broadcastMessage = new BroadcastMessage();
        broadcastMessage.setSender(this.serverUUID);
        // LocalDateTime carries no zone, so the timestamp is this server's local wall-clock time.
        broadcastMessage.setSendedAt(LocalDateTime.now());
        broadcastMessage.setType(bpcConfigurationType.name());
        broadcastMessage.setData(data);
        // The message travels as the "msg" property of the event on this topic; delivery depends
        // on the handlers subscribed to that topic.
        eventManager.fireEvent("de/solnotor/es-bpc-plugin-send-broadcast-message", "msg", broadcastMessage);
    }


    public void moduleInstanceCreated(String moduleId, String instanceId, String instanceType) {
        LOG.info("moduleInstanceCreated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        // The data keys are moduleId, moduleInstanceId and moduleInstanceType, paired with the
        // arguments in that order.
        broadcastConfigChangeMessage(BroadcastMessage.BroadcastType.ModuleInstanceCreated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType));
    }

    public void moduleUpdated(String moduleId) {
        LOG.info("moduleUpdated moduleId=" + moduleId);
        broadcastConfigChangeMessage(BroadcastMessage.BroadcastType.ModuleUpdated, MapUtil.mapOf("moduleId", moduleId));
    }

    public void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType) {
        LOG.info("moduleInstanceUpdated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        broadcastConfigChangeMessage(BroadcastMessage.BroadcastType.ModuleInstanceUpdated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType));
    }

    public void moduleInstanceDeleted(String moduleId, String instanceId) {
        LOG.info("moduleInstanceDeleted moduleId=" + moduleId + ", instanceId=" + instanceId);
        broadcastConfigChangeMessage(BroadcastMessage.BroadcastType.ModuleInstanceDeleted, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId));
    }

    /**
     * There is no separate deletion type for settings: receivers get a ModuleUpdated message
     * carrying only the module id, and the setting name appears only in the log.
     */
    public void moduleSettingDeleted(String moduleId, String settingName) {
        LOG.info("moduleSettingDeleted moduleId=" + moduleId + ", settingName=" + settingName);
        broadcastConfigChangeMessage(BroadcastMessage.BroadcastType.ModuleUpdated, MapUtil.mapOf("moduleId", moduleId));
    }

    /**
     * This is likewise sent as ModuleInstanceUpdated; settingName is logged but not sent.
     */
    public void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName) {
        LOG.info("moduleInstanceSettingDeleted moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType + ", settingName=" + settingName);
        broadcastConfigChangeMessage(BroadcastMessage.BroadcastType.ModuleInstanceUpdated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType));
    }

    public void clientEvent(Map<String, Object> clientEvent) {
        LOG.info("clientEvent clientEvent=" + clientEvent);
        // The client's map is sent unchanged as the message data.
        broadcastConfigChangeMessage(BroadcastMessage.BroadcastType.ClientEvent, clientEvent);
    }


}
