/*
 * Describes one backup restore for JSON exchange, with Jackson mapping each getter to a
 * capitalised key and dropping either index from the output when it is null.
 */
package de.solnotor.bpc.api.backup;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Object interchange to allow working with {@link de.solnotor.bpc.api.BackupService#getLatestRestore(DefaultClientSession)} and
 * {@link de.solnotor.bpc.api.BackupService#getLatestRestores(DefaultClientSession, int)}.
 */
public interface BackupRestoredInfo {

    @JsonProperty("BackupName")
    String getBackupName();

    /**
     * When null, the key is left out of the JSON, so readers must treat a missing key as "no
     * source index".
     */
    @JsonProperty("RestoredFromIndex")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String getRestoredFromIndex();

    /**
     * Also omitted when null instead of being written as a JSON null.
     */
    @JsonProperty("RestoredToIndex")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String getRestoredToIndex();

}
