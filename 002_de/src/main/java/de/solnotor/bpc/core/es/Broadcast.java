package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.es.plugin.response.BroadcastMessage;
import de.solnotor.bpc.core.utils.MapUtil;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

/**
 * allows broadcasting of specific messages to other active/active servers
 *
 */
public class Broadcast {
    private static final Logger LOG = Logger.getLogger(Broadcast.class.getName());

    private final EventManager eventManager;
    private final CoreBundleConfiguration coreBundleConfiguration;

    public Broadcast(EventManager eventManager, CoreBundleConfiguration coreBundleConfiguration) {
        this.eventManager = eventManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
    }

    /**
     * Every message carries this server's UUID as sender and the current local time. The type is
     * sent as the enum constant's name, so renaming a constant changes the value receivers see.
     */
    private void broadcastConfigChangeMessage(BroadcastMessage.BroadcastType bpcConfigurationType, Map<String, Object> data) {
        LOG.info("broadcastConfigChangeMessage bpcConfigurationType=" + bpcConfigurationType + ", data=...");
        BroadcastMessage broadcastMessage = new BroadcastMessage();
        broadcastMessage.setSender(coreBundleConfiguration.getServerUUID());
        broadcastMessage.setSendedAt(LocalDateTime.now());
        broadcastMessage.setType(bpcConfigurationType.name());
        broadcastMessage.setData(data);
        // Delivery is left to the event manager under this topic, with the message stored under
        // the "msg" key; nothing is returned to the calling method.
        eventManager.fireEvent("de/solnotor/es-bpc-plugin-send-broadcast-message", "msg", broadcastMessage);
    }

    /**
     * called after a new module instance was created
     *
     * @param moduleId
     * @param instanceId
     * @param instanceType
     */
    public void moduleInstanceCreated(String moduleId, String instanceId, String instanceType) {
        LOG.info("moduleInstanceCreated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        // The keys "moduleId", "moduleInstanceId" and "moduleInstanceType" are the same for
        // created and updated messages, so receivers can read both the same way.
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceCreated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType)
        );
    }

    /**
     * called after an existing module was updated
     *
     * @param moduleId
     */
    public void moduleUpdated(String moduleId) {
        LOG.info("moduleUpdated moduleId=" + moduleId);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleUpdated, MapUtil.mapOf("moduleId", moduleId)
        );
    }

    /**
     * called after an existing module instance was updated
     *
     * @param moduleId
     * @param instanceId
     * @param instanceType
     */
    public void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType) {
        LOG.info("moduleInstanceUpdated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceUpdated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType)
        );
    }

    /**
     * called when a module instance was deleted
     * @param moduleId the parent module id of the module instance
     * @param instanceId the instances module id
     */
    public void moduleInstanceDeleted(String moduleId, String instanceId) {
        LOG.info("moduleInstanceDeleted moduleId=" + moduleId + ", instanceId=" + instanceId);
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceDeleted, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId)
        );
    }

    /**
     * called when a module setting was deleted
     * @param moduleId
     * @param settingName
     */
    public void moduleSettingDeleted(String moduleId, String settingName) {
        // The setting name is only logged. Receivers get a plain ModuleUpdated for the whole
        // module with just the moduleId.
        LOG.info("moduleSettingDeleted moduleId=" + moduleId + ", settingName=" + settingName);
        // no special broadcast message
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleUpdated, MapUtil.mapOf("moduleId", moduleId)
        );
    }

    /**
     * called when a module instance setting was deleted
     * @param moduleId the parent module id of the module instance
     * @param instanceId the instances module id
     * @param instanceType the instance type
     * @param settingName the name of the setting
     */
    public void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName) {
        // The setting name is only logged. Receivers see an ordinary instance update carrying the
        // module id, instance id and type.
        LOG.info("moduleInstanceSettingDeleted moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType + ", settingName=" + settingName);
        // no special broadcast message
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ModuleInstanceUpdated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", instanceId, "moduleInstanceType", instanceType)
        );
    }

    /**
     * this is meant for distributing an client event to all running polling websockets (active/active servers)
     * @param clientEvent
     */
    public void clientEvent(Map<String, Object> clientEvent) {
        // Unlike the configuration messages, the whole client event map is logged. A null map
        // fails on the lookup below.
        LOG.info("clientEvent clientEvent=" + clientEvent);
        Object eventObject = clientEvent.get("event");
        // Only the exact string "ping" is held back. A missing "event" key or a non-string value
        // is still broadcast, and the whole map is sent as the message data.
        if(eventObject instanceof String && Arrays.asList(new String[]{"ping"}).contains(eventObject)) {
            LOG.info("Ignoring the client event '" + eventObject + "' (not broadcasted to the other active/active servers)");
            return;
        }
        broadcastConfigChangeMessage(
                BroadcastMessage.BroadcastType.ClientEvent, clientEvent
        );
    }

}
