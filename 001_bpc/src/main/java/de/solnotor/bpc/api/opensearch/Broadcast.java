package de.solnotor.bpc.api.opensearch;

import java.util.Map;

/**
 * Publishes change events about modules, module instances, settings and store items.
 * Module-related store item events go to all modules, while instance-related ones target one
 * module.
 */
public interface Broadcast {

    /**
     *
     * @param moduleName name of module
     * @param instanceName name of the instance, can be null
     * @param instanceId  instance uuid
     */
    void moduleInstanceCreated(String moduleName, String instanceName, String instanceId);

    /**
     * Sends an update event to a module
     * @param moduleName name of module
     */
    void moduleUpdated(String moduleName);

    /**
     *
     * @param moduleName name of module
     * @param instanceName name of instance, can be null
     * @param instanceId instance uuid
     */
    void moduleInstanceUpdated(String moduleName, String instanceName, String instanceId);

    /**
     * Sends a deletion event to a module
     * @param moduleName name of module
     * @param instanceId instance uuid
     */
    void moduleInstanceDeleted(String moduleName, String instanceId);

    /**
     * Sends event that a module setting has been deleted
     * @param moduleName name of the module
     * @param settingName name of the setting that was deleted
     */
    void moduleSettingDeleted(String moduleName, String settingName);

    /**
     *
     * @param moduleName name of the module
     * @param instanceId instance uuid of the module instance
     * @param settingName name of the setting that was deleted
     * @param instanceSettingKey key of the instance setting that was deleted
     */
    void moduleInstanceSettingDeleted(String moduleName, String instanceId, String settingName, String instanceSettingKey);

    /**
     * Sends an arbitrary client event
     * @param payload typically a map object with the content what should be sent to the server
     */
    void clientEvent(Map<String, Object> payload);

    /**
     * Sends a deletion event to all modules
     * @param moduleName name of module
     * @param storeName name of module store
     * @param storeItemId id of store item that has been deleted
     */
    void moduleRelatedStoreItemDeleted(String moduleName, String storeName, String storeItemId);

    /**
     * Sends a creation event to all modules
     * @param moduleName name of module
     * @param storeName name of module store
     * @param storeItemId id of store item that has been created
     */
    void moduleRelatedStoreItemCreated(String moduleName, String storeName, String storeItemId);

    /**
     * Update counterpart of moduleRelatedStoreItemCreated and moduleRelatedStoreItemDeleted,
     * taking the same moduleName, storeName and storeItemId arguments in the same order.
     */
    void moduleRelatedStoreItemUpdated(String moduleName, String storeName, String storeItemId);

    /**
     * Sends a deletion event to a module
     * @param moduleName name of module
     * @param instanceName name of instance, can be null
     * @param instanceId instance uuid
     * @param storeName name of module store
     * @param storeItemId uuid id of the store item that has been deleted
     */
    void moduleInstanceRelatedStoreItemDeleted(String moduleName, String instanceName, String instanceId, String storeName, String storeItemId);

    /**
     * Sends a creation event to a module
     * @param moduleName name of module
     * @param instanceName name of instance, can be null
     * @param instanceId instance uuid
     * @param storeName name of module store
     * @param storeItemId uuid id of the store item that has been created
     */
    void moduleInstanceRelatedStoreItemCreated(String moduleName, String instanceName, String instanceId, String storeName, String storeItemId);

    /**
     * Update counterpart of the instance-related created and deleted store item events. It keeps
     * their argument order: module, instance name, instance id, store, item id.
     */
    void moduleInstanceRelatedStoreItemUpdated(String moduleName, String instanceName, String instanceId, String storeName, String storeItemId);
}
