/*
 * Declares the file_storage backend-connection instance type: its name, the setting keys
 * FileStorageConfigurationImpl reads, and a default instance configuration. The defaults come from
 * a sortable, grouped settings JSON file inside the bundle that loaded this class.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class FileStorageInstanceType implements BackendConnectionsInstanceType {

  /**
   * Compared ignoring case against instance types by FileStorageConnectionTester, and written as
   * the instance type of the default configuration.
   */
  public static final String NAME = "file_storage";



  /**
   * Each key is the name under which FileStorageConfigurationImpl looks up a value in the module
   * configuration; renaming one changes which stored setting is read.
   */
  public static final String SETTING_FILE_STORAGE_TYPE = "fileStorageType";
  public static final String SETTING_FILE_STORAGE_DEFAULT_BUCKET = "fileStorageDefaultBucket";

  public static final String SETTING_FILE_STORAGE_AWS_BASEURL = "fileStorageAwsEndpointUrl";
  public static final String SETTING_FILE_STORAGE_AWS_REGION = "fileStorageAwsCloudRegion";
  public static final String SETTING_FILE_STORAGE_AWS_AUTOMATIC_AUTH = "fileStorageAwsAutomaticAuth";
  public static final String SETTING_FILE_STORAGE_AWS_CREDENTIALS_KEY = "fileStorageAwsCredentialsKey";
  public static final String SETTING_FILE_STORAGE_AWS_CREDENTIALS_SECRET = "fileStorageAwsCredentialsSecret";

  public static final String SETTING_FILE_STORAGE_AZURE_BASEURL = "fileStorageAzureEndpointUrl";
  public static final String SETTING_FILE_STORAGE_AZURE_ACCOUNT_NAME = "fileStorageAzureAccountName";
  public static final String SETTING_FILE_STORAGE_AZURE_ACCOUNT_KEY = "fileStorageAzureAccountKey";

  public static final String SETTING_FILE_STORAGE_GOOGLE_CLOUD_PROJECT_ID = "fileStorageGoogleCloudProjectId";
  public static final String SETTING_FILE_STORAGE_GOOGLE_CLOUD_SERVICE_ACCOUNT_JSON = "fileStorageGoogleCloudServiceAccountJson";
  public static final String SETTING_FILE_STORAGE_GOOGLE_CLOUD_HOST = "fileStorageGoogleCloudHost";

  public static final String SETTING_FILE_STORAGE_DOWNLOADS_THROUGH_BPC = "fileStorageDownloadThroughBpc";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
    // FrameworkUtil.getBundle(getClass()) resolves the bundle that loaded this class, so the
    // defaults file path is looked up there, not in the calling module's bundle; the instance id
    // stays null while the module id comes from the caller.
    return ModuleConfigurationBuilder.newInstance()
        .withModuleId(moduleId)
        .withInstanceId(null)
        .withInstanceType(NAME)
        .addSortableGroupedSettingsFromFile(
            FrameworkUtil.getBundle(getClass()),
            "defaults/backendconnections/default_instance_settings_filestorage.json")
        .build();
  }
}
