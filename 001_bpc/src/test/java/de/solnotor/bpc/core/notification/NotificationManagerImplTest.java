/*
 * Tests notifications in two ways. One test drives NotificationManagerImpl against the live
 * notification index, with mocked core and event services registered in the test bundle context.
 * The other checks a Notification built in memory. The first test publishes to a random role and
 * checks that only a user holding that role sees the notification. It also checks that a mark by a
 * non-recipient has no effect, that a member's mark is kept, and that maintenance mode blocks
 * reading.
 */
package de.solnotor.bpc.core.notification;

import static de.solnotor.bpc.core.CoreServicesForTests.bundleContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.core.CoreServicesForTests;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.notification.dtos.NotificationGetDto;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A notification published to a role, read and marked read by a user of that role, in the
 * bpc-notification index of the OpenSearch of this machine.
 */
@ExtendWith(CoreServicesForTests.class)
class NotificationManagerImplTest {

    /**
     * Builds a session with a random session id; only the login name and the single role matter to
     * these tests.
     */
    private static UserSession user(String loginName, String role) {
        return UserSessionImpl.UserSessionImplBuilder.newInstance().withSessionId(UUID.randomUUID().toString())
                .withLoginName(loginName).withRoles(role).build();
    }

    @Test
    void notificationOfARoleIsReadAndMarkedReadByAUserOfThatRoleOnly() throws Exception {
        CoreBundleService coreBundleService = mock(CoreBundleService.class);
        // Both mocks are registered in the context before the manager is constructed from that
        // same context.
        bundleContext().registerService(CoreBundleService.class, coreBundleService, null);
        bundleContext().registerService(EventManager.class, mock(EventManager.class), null);
        NotificationManagerImpl manager = new NotificationManagerImpl(bundleContext());
        // A random role keeps notifications from earlier runs in the shared index out of the
        // member's list, which must hold exactly one id.
        String role = "role-" + UUID.randomUUID();
        UserSession member = user("member", role);
        UserSession other = user("other", "role-" + UUID.randomUUID());

        Notification added = manager.addNotification(new Notification.Builder().subject("Backup done").message("All indices")
                .originator("tests").recipients(Set.of(role), Notification.RECIPIENTS_TYPE_ROLE).build());

        List<NotificationGetDto> read = manager.getNotifications(member, 0, 10).getData();
        assertEquals(List.of(added.getId()), read.stream().map(dto -> dto.id).toList());
        assertFalse(read.get(0).isRead);
        assertTrue(manager.getNotifications(other, 0, 10).getData().isEmpty());

        // other holds a different role and is not a recipient, so this call must leave no read
        // mark for "other".
        manager.markNotificationReadStatus(added.getId(), other, true);
        assertFalse(manager.getNotification(added.getId()).isReadByUser("other"));
        manager.markNotificationsReadStatus(member, List.of(added.getId()), true);
        assertTrue(manager.getNotifications(member, 0, 10).getData().get(0).isRead);

        // Until this stub, the mock returned false, Mockito's default for a boolean, so all
        // earlier calls ran outside maintenance mode.
        when(coreBundleService.isMaintenanceModeEnabled()).thenReturn(true);
        assertThrows(MaintenanceModeEnabledException.class, () -> manager.getNotifications(member, 0, 10));
        manager.shutdownService();
    }

    @Test
    void notificationOfAUserWithARecipientsTypeInMixedCaseReachesThatUser() {
        // The recipients type is given as "User" in mixed case rather than through a constant. The
        // user named in the recipients must still get access, and that user's DTO shows an empty
        // recipients list.
        Notification notification = new Notification.Builder().subject("Backup done").message("All indices")
                .originator("tests").recipients(Set.of("member"), "User").build();

        assertTrue(notification.hasAccessRight(user("member", "role-" + UUID.randomUUID())));
        assertTrue(notification.toGetDto("member").recipients.isEmpty());
    }
}
