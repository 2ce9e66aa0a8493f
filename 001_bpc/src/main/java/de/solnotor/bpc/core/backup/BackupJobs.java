/*
 * Keeps backup jobs in a map keyed by the lower-cased job identifier, so lookups, containment
 * checks and removals ignore case and each identifier maps to at most one job. Null jobs and null
 * or empty identifiers are ignored or answered with null or false rather than causing an
 * exception. Iteration walks the stored jobs in the map's unspecified order.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BackupJobs implements Iterable<BackupJob> {

    private final Map<String, BackupJob> container;

    public BackupJobs() {
        container = new HashMap<>();
    }

    /**
     * Copy constructor: the new container gets its own map but holds the same job objects as the
     * other one.
     */
    public BackupJobs(final BackupJobs otherContainer) {
        this();
        addAll(otherContainer);
    }

    public void add(BackupJob backupJob) {
        // Adding a job whose identifier differs only in case from a stored one replaces the stored
        // job.
        if (backupJob != null)
            container.put(backupJob.getBackupJobIdentifier().toLowerCase(), backupJob);
    }

    public void addAll(BackupJobs backupJobs) {
        if (backupJobs != null) {
            for (BackupJob backupJob : backupJobs)
                add(backupJob);
        }
    }

    public BackupJob get(String backupJobIdentifier) {
        // Null or empty identifiers yield null before toLowerCase is reached.
        return StringUtil.isNullOrEmpty(backupJobIdentifier) ? null : container.get(backupJobIdentifier.toLowerCase());
    }

    public boolean contains(String backupJobIdentifier) {
        return !StringUtil.isNullOrEmpty(backupJobIdentifier) && container.containsKey(backupJobIdentifier.toLowerCase());
    }

    public boolean contains(BackupJob backupJob) {
        return backupJob != null && contains(backupJob.getBackupJobIdentifier());
    }

    public BackupJob remove(String backupJobIdentifier) {
        if (!StringUtil.isNullOrEmpty(backupJobIdentifier))
            return container.remove(backupJobIdentifier.toLowerCase());
        return null;
    }

    public BackupJob remove(BackupJob backupJob) {
        if (backupJob != null) {
            return remove(backupJob.getBackupJobIdentifier());
        }
        return null;
    }

    public int size() {
        return container.size();
    }

    public void clear() {
        container.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupJobs that = (BackupJobs) o;
        // Two containers are equal when their maps hold equal jobs under the same lower-cased
        // keys; for BackupJobImpl that also compares settings.
        return Objects.equals(container, that.container);
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(container);
    }

    @Override
    public @NotNull Iterator<BackupJob> iterator() {
        // The iterator runs over the map's values view, so removing through it removes from this
        // container.
        return container.values().iterator();
    }
}
