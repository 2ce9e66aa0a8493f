/*
 * Queues module and store change notifications as Runnables instead of broadcasting them at once:
 * each method logs the change and appends a closure that later makes the matching call on the
 * Broadcast obtained in the constructor. Nothing is sent until the caller takes getEntries and
 * runs the Runnables, which then fire in the order the changes were recorded. The list is a plain
 * ArrayList with no locking, so recording from several threads needs outside synchronization.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.Broadcast;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BroadcastCollector {
    private static final Logger LOGGER = LogManager.getLogger(BroadcastCollector.class);


    private final Broadcast broadcast;
    private final List<Runnable> entries;


    /**
     * The Broadcast is fetched once here, so a missing service surfaces as
     * ServiceNotFoundException when the collector is built rather than when entries run.
     */
    public BroadcastCollector(EventManager eventManager) throws ServiceNotFoundException {
        this.broadcast = eventManager.broadcast();
        this.entries = new ArrayList<>();
    }


    /**
     * Returns the live list, not a copy; running, clearing or discarding the entries is up to the
     * caller, and recordings made after this call still land in it.
     */
    public List<Runnable> getEntries() {
        return this.entries;
    }


    public void moduleInstanceCreated(String moduleId, String instanceId, String instanceType) {
        LOGGER.info("moduleInstanceCreated moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);
        // The closure captures the arguments, so running it later replays exactly these values.
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceCreated(moduleId, instanceId, instanceType);
            }
        });
    }

    /**
     * Module-level update: only the module id is recorded, without instance details.
     */
    public void moduleUpdated(String moduleId) {
        LOGGER.info("moduleUpdated moduleId={}", moduleId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleUpdated(moduleId);
            }
        });
    }

    public void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType) {
        LOGGER.info("moduleInstanceUpdated moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceUpdated(moduleId, instanceId, instanceType);
            }
        });
    }

    /**
     * Instance deletion carries no instanceType, unlike instance creation and update.
     */
    public void moduleInstanceDeleted(String moduleId, String instanceId) {
        LOGGER.info("moduleInstanceDeleted moduleId={}, instanceId={}", moduleId, instanceId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceDeleted(moduleId, instanceId);
            }
        });
    }

    /**
     * Module-level setting deletion; moduleInstanceSettingDeleted below is the per-instance
     * counterpart that adds instance id and type.
     */
    public void moduleSettingDeleted(String moduleId, String settingName) {
        LOGGER.info("moduleSettingDeleted moduleId={}, settingName={}", moduleId, settingName);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleSettingDeleted(moduleId, settingName);
            }
        });
    }

    /**
     * The only recorder that takes both instance details and a setting name.
     */
    public void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName) {
        LOGGER.info("moduleInstanceSettingDeleted moduleId={}, instanceId={}, instanceType={}, settingName={}", moduleId, instanceId, instanceType, settingName);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceSettingDeleted(moduleId, instanceId, instanceType, settingName);
            }
        });
    }

    /**
     * The three module-level store item methods differ only in the broadcast call they queue; the
     * instance-level variants below add instanceId and instanceType.
     */
    public void moduleRelatedStoreItemDeleted(String moduleId, String storeId, String storeItemId) {
        LOGGER.info("moduleRelatedStoreItemDeleted moduleId={}, storeId={}, storeItemId={}", moduleId, storeId, storeItemId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleRelatedStoreItemDeleted(moduleId, storeId, storeItemId);
            }
        });
    }

    public void moduleRelatedStoreItemCreated(String moduleId, String storeId, String storeItemId) {
        LOGGER.info("moduleRelatedStoreItemCreated moduleId={}, storeId={}, storeItemId={}", moduleId, storeId, storeItemId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleRelatedStoreItemCreated(moduleId, storeId, storeItemId);
            }
        });
    }

    public void moduleRelatedStoreItemUpdated(String moduleId, String storeId, String storeItemId) {
        LOGGER.info("moduleRelatedStoreItemUpdated moduleId={}, storeId={}, storeItemId={}", moduleId, storeId, storeItemId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleRelatedStoreItemUpdated(moduleId, storeId, storeItemId);
            }
        });
    }

    /**
     * Each instance-level store item method records five values; none of them is checked for null,
     * so nulls are passed on unchanged when the entry runs.
     */
    public void moduleInstanceRelatedStoreItemDeleted(String moduleId, String instanceId, String instanceType, String storeId, String storeItemId) {
        LOGGER.info("moduleInstanceRelatedStoreItemDeleted moduleId={}, instanceId={}, instanceType={}, storeId={}, storeItemId={}", moduleId, instanceId, instanceType, storeId, storeItemId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceRelatedStoreItemDeleted(moduleId, instanceId, instanceType, storeId, storeItemId);
            }
        });
    }

    public void moduleInstanceRelatedStoreItemCreated(String moduleId, String instanceId, String instanceType, String storeId, String storeItemId) {
        LOGGER.info("moduleInstanceRelatedStoreItemCreated moduleId={}, instanceId={}, instanceType={}, storeId={}, storeItemId={}", moduleId, instanceId, instanceType, storeId, storeItemId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceRelatedStoreItemCreated(moduleId, instanceId, instanceType, storeId, storeItemId);
            }
        });
    }

    public void moduleInstanceRelatedStoreItemUpdated(String moduleId, String instanceId, String instanceType, String storeId, String storeItemId) {
        LOGGER.info("moduleInstanceRelatedStoreItemUpdated moduleId={}, instanceId={}, instanceType={}, storeId={}, storeItemId={}", moduleId, instanceId, instanceType, storeId, storeItemId);
        entries.add(new Runnable() {
            @Override
            public void run() {
                broadcast.moduleInstanceRelatedStoreItemUpdated(moduleId, instanceId, instanceType, storeId, storeItemId);
            }
        });
    }

}
