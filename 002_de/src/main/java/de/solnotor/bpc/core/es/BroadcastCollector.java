package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * collects broadcast messages to include into a transaction
 * in that way the broadcast messages are only fired, when the transaction finishes successfully
 *
 */
public class BroadcastCollector {
    private static final Logger LOG = Logger.getLogger(BroadcastCollector.class.getName());

    private final Broadcast broadcast;
    /**
     * Runnables are only queued here, in call order; nothing in this class runs or clears them.
     * The list is a plain ArrayList, so one collector belongs to one thread.
     */
    private final List<Runnable> entries;

    /**
     * The Broadcast is looked up once, so every queued entry uses the same instance. A failed
     * lookup surfaces as ServiceNotFoundException and no collector is created.
     */
    public BroadcastCollector(EventManager eventManager) throws ServiceNotFoundException {
        broadcast = eventManager.broadcast();
        entries = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy. Entries added later are visible to whoever holds it.
     */
    public List<Runnable> getEntries() {
        return entries;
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
        // The arguments are captured now, but nothing is broadcast until the entry is run. The log
        // line here marks queueing; Broadcast logs again when it actually sends.
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceCreated(moduleId, instanceId, instanceType);
            }
        });
    }

    /**
     * called after an existing module was updated
     *
     * @param moduleId
     */
    public void moduleUpdated(String moduleId) {
        LOG.info("moduleUpdated moduleId=" + moduleId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleUpdated(moduleId);
            }
        });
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
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceUpdated(moduleId, instanceId, instanceType);
            }
        });
    }

    /**
     * called when a module instance was deleted
     * @param moduleId the parent module id of the module instance
     * @param instanceId the instances module id
     */
    public void moduleInstanceDeleted(String moduleId, String instanceId) {
        LOG.info("moduleInstanceDeleted moduleId=" + moduleId + ", instanceId=" + instanceId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceDeleted(moduleId, instanceId);
            }
        });
    }

    /**
     * called when a module setting was deleted
     * @param moduleId
     * @param settingName
     */
    public void moduleSettingDeleted(String moduleId, String settingName) {
        LOG.info("moduleSettingDeleted moduleId=" + moduleId + ", settingName=" + settingName);
        // Queued under its own name, but Broadcast sends it as a ModuleUpdated message.
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleSettingDeleted(moduleId, settingName);
            }
        });
    }

    /**
     * called when a module instance setting was deleted
     * @param moduleId the parent module id of the module instance
     * @param instanceId the instances module id
     * @param instanceType the instance type
     * @param settingName the name of the setting
     */
    public void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName) {
        LOG.info("moduleInstanceSettingDeleted moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType + ", settingName=" + settingName);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceSettingDeleted(moduleId, instanceId, instanceType, settingName);
            }
        });
    }

}
