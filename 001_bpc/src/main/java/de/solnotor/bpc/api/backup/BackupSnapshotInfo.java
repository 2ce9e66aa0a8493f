/*
 * Read-only view of one backup snapshot, shaped for Jackson output: the name is written as its
 * plain text through SnapshotNameSerializer and the start time through InstantSerializer, next to
 * its millisecond form, state, indices and configuration-index flags.
 */
package de.solnotor.bpc.api.backup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.util.InstantSerializer;

import java.time.Instant;
import java.util.List;

import org.opensearch.snapshots.SnapshotState;

public interface BackupSnapshotInfo {

    @JsonProperty(value = "name")
    @JsonSerialize(using = SnapshotNameSerializer.class)
    SnapshotName getSnapshotName();

    @JsonProperty(value = "startTime")
    @JsonSerialize(using = InstantSerializer.class)
    Instant getStartTime();

    @JsonProperty(value = "startTimeInMillis")
    long getStartTimeInMillis();

    @JsonProperty(value = "state")
    SnapshotState getState();

    @JsonProperty(value = "indices")
    List<String> getIndices();

    @JsonProperty(value = "bpcConfigurationIndex")
    boolean isBpcConfigurationIndex();

    /**
     * Kept out of JSON; callers can use it to check before reading the nullable model version.
     */
    @JsonIgnore
    boolean hasIndexModelVersion();

    /**
     * When null, the key is left out of the JSON.
     */
    @JsonProperty(value = "indexModelVersion")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    Integer getIndexModelVersion();

    void setIndexModelVersion(Integer indexModelVersion);

    /**
     * A null flag is likewise omitted from the output.
     */
    @JsonProperty(value = "bpcConfigurationIndexCanBeRestored")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    Boolean isBpcConfigurationIndexRestorable();

}
