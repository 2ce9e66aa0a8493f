/*
 * Represents one scheduled backup job. It keeps the time of the latest backup and uses it with the
 * setting's interval to work out whether and when the next backup is due. When run, it looks up
 * the module and backup managers through service trackers and hands itself to the backup manager
 * unless maintenance mode is on. Only the constructor and setTimestampOfLatestBackup assign the
 * timestamp; run does not change it here.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class BackupJobImpl implements BackupJob {

    private static final Logger LOGGER = LogManager.getLogger(BackupJobImpl.class);

    private final BundleContext bundleContext;

    private final String backupJobIdentifier;

    private final BackupSetting backupSetting;

    /**
     * Milliseconds since the epoch of the latest backup, compared against
     * System.currentTimeMillis; any value of zero or less means no backup has been recorded.
     */
    private long timestampOfLatestBackup;

    public BackupJobImpl(BundleContext bundleContext, String backupJobIdentifier, BackupSetting backupSetting) {
        this.bundleContext = bundleContext;
        this.backupJobIdentifier = backupJobIdentifier;
        this.backupSetting = backupSetting;
        // Starts at -1 so a new job counts as never backed up and is due at once.
        this.timestampOfLatestBackup = -1;
    }

    @Override
    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    @Override
    public BackupSetting getBackupSetting() {
        return backupSetting;
    }

    @Override
    public SnapshotName createNewSnapshotName() {
        return SnapshotName.createForName(backupSetting.getIndicesToBackupNamesAsKey());
    }

    @Override
    public String getSnapshotNamePrefix() {
        // Builds a throwaway snapshot name from the same key that createNewSnapshotName uses, only
        // to read its prefix.
        SnapshotName snapshotName = SnapshotName.createForName(backupSetting.getIndicesToBackupNamesAsKey());
        return snapshotName.getPrefix();
    }

    @Override
    public long getTimestampOfLastestBackup() {
        return timestampOfLatestBackup;
    }

    @Override
    public void setTimestampOfLatestBackup(long timestampOfLatestBackup) {
        this.timestampOfLatestBackup = timestampOfLatestBackup;
    }

    @Override
    public long getTimestampOfNextBackup() {
        // Returns -1 while no backup is recorded; otherwise it adds the interval in milliseconds,
        // e.g. latest 1,000,000 ms with a 60 s interval gives 1,060,000 ms. The 1000L literal
        // keeps the multiplication in long arithmetic.
        return timestampOfLatestBackup <= 0 ? -1 : getTimestampOfLastestBackup() + backupSetting.getIntervalInSeconds() * 1000L;
    }

    @Override
    public boolean isItTimeToCreateABackup() {
        if (timestampOfLatestBackup <= 0) // no backup ever before
            return true;
        else {
            // Strict comparison: with latest 1,000,000 ms and a 60 s interval, the job is due only
            // once the current time is past 1,060,000 ms, not at exactly that moment.
            return timestampOfLatestBackup < (System.currentTimeMillis() - backupSetting.getIntervalInSeconds() * 1000L);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BackupJobImpl backupJob = (BackupJobImpl) o;
        // Equality needs both identifier and setting to match, while hashCode uses the identifier
        // alone, which still gives equal jobs equal hash codes.
        return Objects.equals(backupJobIdentifier, backupJob.backupJobIdentifier) &&
                Objects.equals(backupSetting, backupJob.backupSetting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupJobIdentifier);
    }

    @Override
    public String toString() {
        return "BackupJobImpl{" +
                "bundleContext=" + bundleContext +
                ", backupJobIdentifier='" + backupJobIdentifier + '\'' +
                ", backupSetting=" + backupSetting +
                ", timestampOfLatestBackup=" + timestampOfLatestBackup +
                '}';
    }

    @Override
    public void run() {
        LOGGER.info("{}: BackupJob start", backupJobIdentifier);
        long startTime = System.currentTimeMillis();
        // Both trackers are created for each run and closed by the try block in reverse order of
        // declaration, moduleManagerTracker first.
        BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        BpcServicesTracker<BackupManager> backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        try (backupManagerTracker;
             moduleManagerTracker) {
            ModuleManager moduleManager = moduleManagerTracker.getService();
            BackupManager backupManager = backupManagerTracker.getService();

            CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
            // In maintenance mode the job returns early without backing up; the finally block
            // still logs the elapsed time.
            if (coreModule.isMaintenanceModeEnabled()) {
                LOGGER.info("{}: Skipping backup job execution .... maintenance mode is enabled", backupJobIdentifier);
                return;
            }

            // The actual backup is delegated to the backup manager, which receives this job with
            // its identifier and setting.
            backupManager.createBackupForBackupJob(this);

        } catch (ServiceNotFoundException ex) {
            // A missing service and any other exception are only logged, so no exception escapes
            // run.
            LOGGER.error("{}: Failed to perform the backup job without the required services.", backupJobIdentifier, ex);
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to perform the backup job.", backupJobIdentifier, ex);
        } finally {
            LOGGER.info("{}: BackupJob finished in {} ms", backupJobIdentifier, System.currentTimeMillis() - startTime);
        }
    }

}
