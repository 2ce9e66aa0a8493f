/*
 * Takes StorageServiceImpl through one store's whole lifecycle with two sessions, each owning the
 * items it creates. The store id carries the current time, so every run starts from a store that
 * does not exist yet. The finally block shuts the service down and deletes the store's index even
 * when an assertion fails. CoreServicesForTests supplies the bundle context and the index cleanup.
 */
package de.solnotor.bpc.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.CoreServicesForTests;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * JSON items are stored in a named store, read, listed, updated and deleted, each within
 * the read and write restrictions of the item.
 */
@ExtendWith(CoreServicesForTests.class)
class StorageServiceImplTest {

    @Test
    void storeItemsAreCreatedReadListedUpdatedAndDeletedWithinTheirRestrictions() throws Exception {
        final StorageServiceImpl storage = new StorageServiceImpl(CoreServicesForTests.bundleContext(), null);
        // A time suffix keeps runs apart, so a leftover store from an earlier run cannot cause the
        // first assertion to fail.
        final String storeId = "junit-" + System.currentTimeMillis();
        final UserSession alice = session("alice");
        final UserSession bob = session("bob");
        final StoreItem item = aliceItem(Map.of("columns", List.of("x", "y")));
        try {
            // Before the first creation the whole store is missing, which raises a different
            // exception from a missing item in an existing store at the end.
            assertThrows(StoreNotFoundException.class, () -> storage.getItem(storeId, "a", alice));
            storage.createItem(storeId, item, alice);
            // Creating the same id a second time fails instead of overwriting.
            assertThrows(StoreItemExistsAlreadyException.class, () -> storage.createItem(storeId, item, alice));

            assertEquals(item, storage.getItem(storeId, "a", alice));
            // A direct read by the other user is refused with an exception.
            assertThrows(StoreItemRightsException.class, () -> storage.getItem(storeId, "a", bob));
            // A listing applies the read restriction per item: the owner gets the one item, while
            // the other user gets an empty page instead of an exception.
            assertEquals(List.of(item), storage.getItems(storeId, 0, 10, null, (String) null, null, null, alice).getItems());
            assertEquals(List.of(), storage.getItems(storeId, 0, 10, null, (String) null, null, null, bob).getItems());

            // an update answers the item it replaced, a creation null
            final StoreItem updatedItem = aliceItem("text");
            // Replacing item a answers the item it replaced. Item b is new and belongs to the
            // other user, who may write it, so the call answers null.
            assertEquals(item, storage.updateOrCreateItem(storeId, updatedItem, alice));
            assertNull(storage.updateOrCreateItem(storeId, StoreItemFactory.create("b", Map.of("value", 1, "readRestriction", Map.of("user", "bob"), "writeRestriction", Map.of("user", "bob"))), bob));

            // The write restriction is checked before deletion. A permitted delete answers the
            // removed item, which is the updated version.
            assertThrows(StoreItemRightsException.class, () -> storage.deleteItem(storeId, "a", bob));
            assertEquals(updatedItem, storage.deleteItem(storeId, "a", alice));
            assertThrows(StoreItemNotFoundException.class, () -> storage.getItem(storeId, "a", alice));
        } finally {
            storage.shutdownService();
            // getIndexName maps the store id to the index holding its items, which is removed
            // here.
            CoreServicesForTests.deleteIndices(storage.getIndexName(storeId));
        }
    }

    /**
     * Builds item a, readable and writable only by the first user.
     */
    private static StoreItem aliceItem(Object value) {
        return StoreItemFactory.create("a", Map.of("value", value, "readRestriction", Map.of("user", "alice"), "writeRestriction", Map.of("user", "alice")));
    }

    /**
     * A session of the given user without roles, rights or organisations.
     */
    static UserSession session(String loginName) {
        // getLoginName answers the given name, every boolean method false and all others null, so
        // no role, right or organisation check grants anything.
        return (UserSession) Proxy.newProxyInstance(UserSession.class.getClassLoader(), new Class<?>[]{UserSession.class},
                (proxy, method, args) -> method.getName().equals("getLoginName") ? loginName
                        : method.getReturnType() == boolean.class ? false : null);
    }
}
