/*
 * Tests BackupManagerImpl on the OpenSearch provided by CoreServicesForTests, with a proxy in
 * place of the ClientSessionManager that records what is sent to admins. Before each test a
 * uniquely named index with one document is created; after it the manager is shut down, the proxy
 * unregistered and the test indices deleted. The test creates a snapshot, lists it, restores it
 * under a new name, deletes it, and checks the recorded messages in order.
 */
package de.solnotor.bpc.core.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreServicesForTests;
import de.solnotor.bpc.util.DictionaryUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Backups are snapshots of indices in the file-system repository "bpc_backup" (the
 * OpenSearch of the tests needs path.repo): created, listed, restored under a new name and deleted,
 * and the admins are told of each change. (The scheduled backup jobs write the audit log,
 * which needs the running Karaf.)
 */
@ExtendWith(CoreServicesForTests.class)
class BackupManagerImplTest {

    /**
     * Receives the second argument of each sendToUserRolesByWebsocketAsync call; the test expects
     * these to be the backup event topics in the order the events happened.
     */
    private final List<String> messagesToAdmins = new ArrayList<>();
    private ServiceRegistration<ClientSessionManager> clientSessionManagerRegistration;
    private BackupManagerImpl backupManager;
    private String index;

    @BeforeEach
    void createBackupManagerAndIndex() throws Exception {
        final BundleContext bundleContext = CoreServicesForTests.bundleContext();
        // Registered with the highest possible ranking, so a lookup of ClientSessionManager
        // prefers this proxy over any other registration.
        clientSessionManagerRegistration = bundleContext.registerService(ClientSessionManager.class,
                (ClientSessionManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ClientSessionManager.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("sendToUserRolesByWebsocketAsync")) {
                                messagesToAdmins.add((String) args[1]);
                            }
                            // Every method answers null, which is all a void method needs; only
                            // the websocket send is recorded.
                            return null;
                        }),
                DictionaryUtil.dictionaryOf(Constants.SERVICE_RANKING, Integer.MAX_VALUE));
        backupManager = new BackupManagerImpl(bundleContext);

        // The nanoTime suffix gives each test its own index name, so indices left by earlier runs
        // do not clash.
        index = "bpc-junit-backup-" + System.nanoTime();
        final OpenSearchService oss = CoreServicesForTests.openSearchService();
        oss.createIndex(index);
        // Refresh IMMEDIATE makes the document visible at once, so the snapshot holds it and the
        // restored index counts exactly 1.
        oss.index(new IndexRequest(index).id("1").source(Map.of("v", 1)).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    @AfterEach
    void removeBackupManagerAndIndices() throws Exception {
        backupManager.shutdownService();
        clientSessionManagerRegistration.unregister();
        // Deleting by the base name; the restored copy carries the suffix "-restored".
        CoreServicesForTests.deleteIndices(index);
    }

    @Test
    void backupIsCreatedListedRestoredUnderANewNameAndDeleted() throws Exception {
        // an index that does not exist is left out of the snapshot
        final BackupSnapshotInfo backup = backupManager.createBackup(SnapshotName.createForName(index), Set.of(index, index + "-missing"));
        final String snapshotName = backup.getSnapshotName().asString();
        assertEquals(List.of(index), backup.getIndices());
        assertTrue(backupManager.getAllBackups().stream().anyMatch(snapshot -> snapshot.getSnapshotName().equals(backup.getSnapshotName())));

        // With no target name the restore conflicts, since the original index still exists.
        assertThrows(BackupConflictException.class, () -> backupManager.restoreBackup(snapshotName, null));
        assertEquals(index + "-restored", backupManager.restoreBackup(snapshotName, index + "-restored").getRestoredToIndex());
        // 1 is the single document indexed in setup, now found in the restored copy.
        assertEquals(1, CoreServicesForTests.count(index + "-restored"));

        backupManager.deleteBackup(snapshotName);
        assertThrows(BackupNotFoundException.class, () -> backupManager.getBackupInfo(snapshotName));
        // An unknown snapshot name is reported the same way as a deleted one.
        assertThrows(BackupNotFoundException.class, () -> backupManager.getBackupInfo("no-bpc-snapshot"));
        // Exactly three messages, one per change, in the order created, restored, deleted.
        assertEquals(List.of(BackupManagerImpl.BACKUP_EVENT_TOPIC_CREATED, BackupManagerImpl.BACKUP_EVENT_TOPIC_RESTORED, BackupManagerImpl.BACKUP_EVENT_TOPIC_DELETED), messagesToAdmins);
    }
}
