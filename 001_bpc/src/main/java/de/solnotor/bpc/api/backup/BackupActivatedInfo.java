package de.solnotor.bpc.api.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Object interchange to allow working with {@link de.solnotor.bpc.api.BackupService#activateBackup(BackupActivatedInfo)} and
 * {@link de.solnotor.bpc.api.BackupService#activateAsBackup(BackupActivatedInfo)}.
 */
public interface BackupActivatedInfo {

    @JsonProperty("BackupName")
    String getBackupName();

    /**
     * Boxed Boolean, so callers must handle null as well as true and false.
     */
    @JsonProperty("BpcConfigurationIndex")
    Boolean isBpcConfigurationIndex();

}
