package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.opensearch.snapshots.SnapshotInfo;
import org.opensearch.snapshots.SnapshotState;

/**
 * Information of a snapshot.
 */
public class BackupSnapshotInfoImpl implements BackupSnapshotInfo {

    private final SnapshotName snapshotName;
    private final Instant startTime;
    private final SnapshotState state;
    private final List<String> indices;
    private final boolean bpcConfigurationIndex;

    /**
     * This is the only mutable field. Null means the version is unknown, and every constructor
     * starts with null.
     */
    private Integer indexModelVersion;

    public BackupSnapshotInfoImpl(SnapshotInfo snapshotInfo) {
        snapshotName = SnapshotName.parse(snapshotInfo.snapshotId().getName());
        // The start time comes from the date encoded in the parsed snapshot name, not from the
        // start time OpenSearch reports in SnapshotInfo.
        startTime = snapshotName.getCreatedDate();
        state = snapshotInfo.state();
        indices = snapshotInfo.indices();
        // A snapshot counts as a bpc-configuration snapshot only when it holds exactly one index
        // whose name starts with "bpc-configuration". A null list, an empty list or any second
        // index gives false.
        bpcConfigurationIndex = snapshotInfo.indices() != null
                && snapshotInfo.indices().size() == 1
                && snapshotInfo.indices().get(0).startsWith("bpc-configuration");
        indexModelVersion = null;
    }

    public BackupSnapshotInfoImpl(SnapshotName snapshotName, Instant startTime, SnapshotState state, List<String> indices, boolean bpcConfigurationIndex) {
        this.snapshotName = snapshotName;
        this.startTime = startTime;
        this.state = state;
        this.indices = indices;
        this.bpcConfigurationIndex = bpcConfigurationIndex;
        this.indexModelVersion = null;
    }

    public BackupSnapshotInfoImpl(BackupSnapshotInfoDTO backupSnapshotInfoDTO) {
        snapshotName = SnapshotName.parse(backupSnapshotInfoDTO.getSnapshotName());
        startTime = backupSnapshotInfoDTO.getStartTime();
        state = backupSnapshotInfoDTO.getState();
        indices = backupSnapshotInfoDTO.getIndices();
        bpcConfigurationIndex = backupSnapshotInfoDTO.isBpcConfigurationIndex();
        indexModelVersion = null;
    }

    /**
     * Gets the name of the snapshot.
     *
     * @return The snapshot name.
     */
    @Override
    public SnapshotName getSnapshotName() {
        return snapshotName;
    }

    /**
     * Gets the start time of the snapshot.
     *
     * @return The start time.
     */
    @Override
    public Instant getStartTime() {
        return startTime;
    }

    /**
     * Gets the start time in epoch millis of the snapshot.
     *
     * @return The start time in epoch milli seconds.
     */
    @Override
    public long getStartTimeInMillis() {
        // This throws NullPointerException when startTime is null, which only the second
        // constructor can produce.
        return startTime.toEpochMilli();
    }

    /**
     * Gets the state of the snapshot.
     *
     * @return The state.
     */
    @Override
    public SnapshotState getState() {
        return state;
    }

    /**
     * Gets the list of indices in this snapshot.
     *
     * @return The list of indices.
     */
    @Override
    public List<String> getIndices() {
        return indices;
    }

    /**
     * Whether the snapshot is a snapshot of the bpc-configuration index.
     *
     * @return True, if it is a snapshot of the bpc-configuration index, otherwise false.
     */
    @Override
    public boolean isBpcConfigurationIndex() {
        return bpcConfigurationIndex;
    }

    /**
     * Whether the index model version of the bpc-configuration-index snapshot has been set.
     *
     * @return True, if the index model version has been set, otherwise false.
     */
    @Override
    public boolean hasIndexModelVersion() {
        return indexModelVersion != null;
    }

    /**
     * Gets the index model version or null, if it's not relevant or not set.
     *
     * @return The index model version or null.
     */
    @Override
    public Integer getIndexModelVersion() {
        return indexModelVersion;
    }

    @Override
    public void setIndexModelVersion(Integer indexModelVersion) {
        this.indexModelVersion = indexModelVersion;
    }

    /**
     * Whether the snapshot is restorable, based on whether it is a bpc-configuration-index snapshot and whether the index model version is compatible.
     *
     * @return Whether the index is restorable, null if the snapshot is not a bpc-configuration-index snapshot, or false if the snapshot is not restorable or the model version is unknown.
     */
    @Override
    public Boolean isBpcConfigurationIndexRestorable() {
        // The result has three states: null for snapshots of other indices, false when the version
        // is unknown or out of range, true otherwise.
        if (!isBpcConfigurationIndex())
            return null;
        if (!hasIndexModelVersion())
            return false;

        // lowest supported version of the current code
        if (getIndexModelVersion() < BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex())
            return false;
        // higher version of a future code we don't know yet
        if (getIndexModelVersion() > BpcIndicesMigrator.getCurrentModelVersionOfBpcConfigurationIndex())
            return false;

        // Restorable versions form the inclusive range from the lowest supported version to the
        // current one. With lowest 3 and current 5, the versions 3, 4 and 5 pass and 2 and 6 fail.
        return true;
    }

    @Override
    public boolean equals(Object o) {

        // Equality includes the mutable indexModelVersion, so the hash changes after
        // setIndexModelVersion. An instance stored in a hash set or map before that call can no
        // longer be found. Because getClass is compared, subclasses are never equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        BackupSnapshotInfoImpl that = (BackupSnapshotInfoImpl) o;
        return bpcConfigurationIndex == that.bpcConfigurationIndex
                && Objects.equals(snapshotName, that.snapshotName)
                && Objects.equals(startTime, that.startTime)
                && state == that.state
                && Objects.equals(indices, that.indices)
                && Objects.equals(indexModelVersion, that.indexModelVersion);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects produce equal hashes.
        return Objects.hash(snapshotName, startTime, state, indices, bpcConfigurationIndex, indexModelVersion);
    }

    @Override
    public String toString() {
        return "BackupSnapshotInfoImpl{" +
               "snapshotName=" + snapshotName +
               ", startTime=" + startTime +
               ", state=" + state +
               ", indices=" + indices +
               ", bpcConfigurationIndex=" + bpcConfigurationIndex +
               ", indexModelVersion=" + indexModelVersion +
               '}';
    }
}
