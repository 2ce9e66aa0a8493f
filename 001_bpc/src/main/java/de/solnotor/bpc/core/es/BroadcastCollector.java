/*
 * Records broadcast calls instead of sending them. Each method logs right away and appends a
 * Runnable that, when run later, makes the same call on the Broadcast obtained from the event
 * manager at construction time. Callers read the queued work through getEntries and run it
 * whenever they choose to send; the entries keep the order of the calls.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.es.Broadcast;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This implementation wraps all broadcast methods just to collect them and you are able to consume
 * these collected messages with {@link #getEntries()}.
 */
public class BroadcastCollector {

    private static final Logger LOG = Logger.getLogger(BroadcastCollector.class.getName());


    /**
     * Obtained once in the constructor, so every queued entry sends through this same Broadcast
     * instance.
     */
    private final Broadcast broadcast;

    private final List<Runnable> entries;

    /**
     * The ServiceNotFoundException is declared because broadcast() is called right here;
     * construction fails instead of a queued entry failing later.
     */
    public BroadcastCollector(EventManager eventManager) throws ServiceNotFoundException {
        this.broadcast = eventManager.broadcast();
        this.entries = new ArrayList<>();
    }


    /**
     * Returns the live backing list, not a copy. Running the entries does not remove them, and
     * this class never clears the list.
     */
    public List<Runnable> getEntries() {
        return entries;
    }


    /**
     * Nothing is sent here. The arguments are captured as final values, and the Broadcast call
     * happens only when the returned entry is run.
     */
    public void moduleInstanceCreated(final String moduleId, final String instanceId, final String instanceType) {
        LOG.info("moduleInstanceCreated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceCreated(moduleId, instanceId, instanceType);
            }
        });
    }

    public void moduleUpdated(final String moduleId) {
        LOG.info("moduleUpdated moduleId=" + moduleId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleUpdated(moduleId);
            }
        });
    }

    public void moduleInstanceUpdated(final String moduleId, final String instanceId, final String instanceType) {
        LOG.info("moduleInstanceUpdated moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceUpdated(moduleId, instanceId, instanceType);
            }
        });
    }

    public void moduleInstanceDeleted(final String moduleId, final String instanceId) {
        LOG.info("moduleInstanceDeleted moduleId=" + moduleId + ", instanceId=" + instanceId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceDeleted(moduleId, instanceId);
            }
        });
    }

    /**
     * The setting name is passed on unchanged when the entry runs; how it is mapped into a message
     * is decided by the Broadcast implementation.
     */
    public void moduleSettingDeleted(final String moduleId, final String settingName) {
        LOG.info("moduleSettingDeleted moduleId=" + moduleId + ", settingName=" + settingName);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleSettingDeleted(moduleId, settingName);
            }
        });
    }

    public void moduleInstanceSettingDeleted(final String moduleId, final String instanceId, final String instanceType, final String settingName) {
        LOG.info("moduleInstanceSettingDeleted moduleId=" + moduleId + ", instanceId=" + instanceId + ", instanceType=" + instanceType + ", settingName=" + settingName);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceSettingDeleted(moduleId, instanceId, instanceType, settingName);
            }
        });
    }
}
