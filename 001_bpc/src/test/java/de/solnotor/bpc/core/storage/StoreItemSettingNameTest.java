package de.solnotor.bpc.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Store items travel in a deployment as settings whose names carry the store and item id.
 */
class StoreItemSettingNameTest {

    @Test
    void storeAndItemIdAreReadBackFromTheSettingNameOnly() {
        final String settingName = StoreItemSettingName.create("monitor-views", "view:1");
        assertEquals("monitor-views", StoreItemSettingName.getStoreId(settingName));
        assertEquals("view:1", StoreItemSettingName.getStoreItemId(settingName));

        assertFalse(StoreItemSettingName.isOneOfThese("view_states"));
        assertNull(StoreItemSettingName.getStoreId("storeitem:no-item-id"));
    }
}
