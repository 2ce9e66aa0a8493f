/*
 * Karaf shell command bpc:backupjob-list fetches all backup job infos from BackupManager and sorts
 * them by identifier. It prints them as a ShellTable with one row per job. Each cell is formatted
 * by a small helper that returns "-" when the value does not apply to the job's enabled or
 * scheduled state. If the service returns null, nothing is printed, not even the header row.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;

@Command(scope = "bpc", name = "backupjob-list", description = "List all backup jobs.")
@Service
public class BackupJobsListCommand implements Action {
    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<BackupManager> backupManagerTracker;

    @Init
    public void init() {
        backupManagerTracker = new BpcServicesTracker<BackupManager>(bundleContext, BackupManager.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        // The column order declared here must match the argument order passed to addContent below,
        // or values land under the wrong headers.
        ShellTable table = new ShellTable();
        table.column("Backup Job Identifier");
        table.column("Enabled");
        table.column("State");
        table.column("Runs Every");
        table.column("Next Check In");
        table.column("Latest Backup");
        table.column("Next Backup");
        table.column("Indices");

        BackupJobInfosDTO backupJobInfos = backupManagerTracker.getService().getBackupJobInfos();
        // A null result skips the table entirely. An empty result still prints the header row with
        // no data rows.
        if (backupJobInfos != null) {
            // Sorting happens in place before iteration, so rows come out ordered by identifier.
            backupJobInfos.sortByBackupJobIdentifier();
            for (BackupJobInfoDTO backupJobInfo : backupJobInfos) {
                table.addRow().addContent(
                        getId(backupJobInfo),
                        getEnabled(backupJobInfo),
                        getStatus(backupJobInfo),
                        getRunsEvery(backupJobInfo),
                        getNextCheckRunsIn(backupJobInfo),
                        getDateOfLatestBackup(backupJobInfo),
                        getDateOfNextBackup(backupJobInfo),
                        backupJobInfo.getIndicesToBackup());
            }
            table.print(System.out);
        }

        return null;
    }

    private String getId(BackupJobInfoDTO backupJobInfo) {
        return backupJobInfo.getBackupJobIdentifier();
    }

    /**
     * Prints "X" for an enabled job and "-" for a disabled one.
     */
    private String getEnabled(BackupJobInfoDTO backupJobInfo) {
        if (backupJobInfo.isEnabled()) {
            return "X";
        }
        return "-";
    }

    /**
     * A disabled job always shows "-". For an enabled job, queued is checked first, so a job that
     * is both queued and scheduled shows "queued". An enabled job that is only scheduled shows
     * "active", and one that is neither shows "-".
     */
    private String getStatus(BackupJobInfoDTO backupJobInfo) {
        if (backupJobInfo.isEnabled()) {
            if (backupJobInfo.isQueued()) {
                return "queued";
            } else if (backupJobInfo.isScheduled()) {
                return "active";
            }
        }
        return "-";
    }

    /**
     * Unlike the interval column, this depends only on isScheduled, so a disabled but scheduled
     * job still shows a value. The raw seconds are printed unconverted, e.g. 90 becomes "90
     * seconds".
     */
    private String getNextCheckRunsIn(BackupJobInfoDTO backupJobInfo) {
        if (backupJobInfo.isScheduled()) {
            long nextCheckStartsInSeconds = backupJobInfo.getNextCheckStartsInSeconds();
            return nextCheckStartsInSeconds + " seconds";
        }
        return "-";
    }

    /**
     * Requires the job to be both enabled and scheduled; otherwise it shows "-".
     */
    private String getRunsEvery(BackupJobInfoDTO backupJobInfo) {
        if (backupJobInfo.isEnabled() && backupJobInfo.isScheduled()) {
            long intervalInSeconds = backupJobInfo.getIntervalInSeconds();
            return intervalInSeconds + " seconds";
        }
        return "-";
    }

    private String getDateOfLatestBackup(BackupJobInfoDTO backupJobInfo) {
        if (backupJobInfo.isScheduled()) {
            if (backupJobInfo.getTimestampOfLastestBackup() == -1) {
                return "<evaluating>";
            } else if (backupJobInfo.getTimestampOfLastestBackup() == 0) {
                return "<none>";
            } else {
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(backupJobInfo.getTimestampOfLastestBackup()), ZoneId.systemDefault()).toString();
            }
        }

        return "-";
    }

    /**
     * The "<evaluating>" check reads the latest-backup timestamp, not the next-backup one.
     * Otherwise the next-backup timestamp is converted as-is, with no special case for 0.
     */
    private String getDateOfNextBackup(BackupJobInfoDTO backupJobInfo) {
        if (backupJobInfo.isScheduled() && backupJobInfo.isEnabled()) {
            if (backupJobInfo.getTimestampOfLastestBackup() == -1) {
                return "<evaluating>";
            } else {
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(backupJobInfo.getTimestampOfNextBackup()), ZoneId.systemDefault()).toString();
            }
        }

        return "-";
    }
}
