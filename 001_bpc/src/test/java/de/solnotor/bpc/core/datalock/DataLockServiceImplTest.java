/*
 * Runs DataLockServiceImpl on the services of CoreServicesForTests through one item's whole life:
 * created with a JSON body, read back, overwritten, deleted, and then missing for both read and
 * delete.
 */
package de.solnotor.bpc.core.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.core.CoreServicesForTests;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A data-lock item is claimed, read, changed and released; a released item is gone.
 */
@ExtendWith(CoreServicesForTests.class)
class DataLockServiceImplTest {

    @Test
    void dataLockItemIsClaimedReadChangedAndReleased() throws Exception {
        final DataLockServiceImpl dataLocks = new DataLockServiceImpl(CoreServicesForTests.bundleContext());
        // The timestamp in the id keeps items of different runs apart.
        final String itemId = "junit-" + System.currentTimeMillis();
        try {
            dataLocks.createItem(itemId, "{\"lockedBy\":\"alice\"}");
            assertEquals(Map.of("lockedBy", "alice"), dataLocks.getItem(itemId).getSourceAsMap());
            dataLocks.updateItem(itemId, "{\"lockedBy\":\"bob\"}");
            assertEquals(Map.of("lockedBy", "bob"), dataLocks.getItem(itemId).getSourceAsMap());

            dataLocks.deleteItem(itemId);
            assertThrows(DataLockItemNotFoundException.class, () -> dataLocks.getItem(itemId));
            // Deleting an item that is already gone throws, rather than doing nothing.
            assertThrows(DataLockItemNotFoundException.class, () -> dataLocks.deleteItem(itemId));
        } finally {
            // Shut down in finally, so a failed assertion still releases the service.
            dataLocks.shutdownService();
        }
    }
}
