/*
 * Lets an implementing object expose the backup setting it uses.
 */
package de.solnotor.bpc.api;

public interface BackupSupport {

    BackupSetting getBackupSetting();

}
