/*
 * Immutable value holder that carries a backup name and a flag, both fixed at construction and
 * returned unchanged through the interface getters.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;

public class BackupActivatedInfoImpl implements BackupActivatedInfo {

    private final String backupName;
    private final boolean bpcConfigurationIndex;

    public BackupActivatedInfoImpl(String backupName, boolean bpcConfigurationIndex) {
        this.backupName = backupName;
        this.bpcConfigurationIndex = bpcConfigurationIndex;
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    @Override
    public Boolean isBpcConfigurationIndex() {
        // Autoboxes the primitive field, so the result is never null.
        return bpcConfigurationIndex;
    }

}
