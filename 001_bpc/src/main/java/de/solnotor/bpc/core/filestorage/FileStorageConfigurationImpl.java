/*
 * Read-only view of file storage connection settings over a ModuleConfiguration, looking up each
 * value under the setting keys declared in FileStorageInstanceType. It either wraps a raw settings
 * map in a SimpleModuleConfig or uses a given configuration as is. The storage type string is
 * mapped to a FileStorageTypes value, and the Google service account setting, kept as a map, is
 * turned back into JSON text. The connection tester builds one from an instance configuration and
 * hands it to the object storage client pool service.
 */
package de.solnotor.bpc.core.filestorage;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.util.JsonUtil;

import java.util.Map;

public class FileStorageConfigurationImpl implements FileStorageConfiguration {

  private final ModuleConfiguration moduleConfiguration;

  /**
   * Wraps the map in a SimpleModuleConfig so all getters read through one ModuleConfiguration.
   */
  public FileStorageConfigurationImpl(Map<String, Setting> settings) {
    this.moduleConfiguration = new SimpleModuleConfig(settings);
  }

  public FileStorageConfigurationImpl(ModuleConfiguration moduleConfiguration) {
    this.moduleConfiguration = moduleConfiguration;
  }

  public String getInstanceId() {
    // An instance id is only available when the wrapped configuration is a
    // ModuleConfigurationImpl; for any other type this returns null.
    if (moduleConfiguration instanceof ModuleConfigurationImpl) {
      return ((ModuleConfigurationImpl) moduleConfiguration).getInstanceId();
    }
    return null;
  }

  public ModuleConfiguration getModuleConfiguration() {
    return moduleConfiguration;
  }

  @Override
  public String getStorageType() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_TYPE).asString("");
  }

  @Override
  public FileStorageTypes getStorageTypeEnum() {
    // Exact, case-sensitive match: "s3" gives AWS_S3 but "S3" gives UNKNOWN, and so does the
    // empty-string fallback used when the setting is absent.
    return switch (this.getStorageType()) {
      case "s3" -> FileStorageTypes.AWS_S3;
      case "azureBlobStorage" -> FileStorageTypes.AZURE_BLOB_STORAGE;
      case "googleCloudStorage" -> FileStorageTypes.GOOGLE_GLOUD_STORAGE;
      default -> FileStorageTypes.UNKNOWN;
    };
  }

  @Override
  public String getDefaultBucket() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_DEFAULT_BUCKET).asString("");
  }

  @Override
  public boolean isDownloadThroughBpcEnabled() {
    // Falls back to false, so downloads go through the platform only when the setting is
    // explicitly true.
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_DOWNLOADS_THROUGH_BPC).asBoolean(false);
  }

  @Override
  public String getAwsEndpointUrl() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_BASEURL).asString("");
  }

  @Override
  public String getAwsRegion() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_REGION).asString("");
  }

  @Override
  public boolean isAwsAutomaticAuth() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_AUTOMATIC_AUTH).asBoolean(false);
  }

  @Override
  public String getAwsCredentialsKey() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_CREDENTIALS_KEY).asString("");
  }

  @Override
  public String getAwsCredentialsSecret() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_CREDENTIALS_SECRET).asString("");
  }

  @Override
  public String getAzureEndpointUrl() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AZURE_BASEURL).asString("");
  }

  @Override
  public String getAzureAccountName() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AZURE_ACCOUNT_NAME).asString("");
  }

  @Override
  public String getAzureAccountKey() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AZURE_ACCOUNT_KEY).asString("");
  }

  @Override
  public String getGoogleCloudProjectId() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_GOOGLE_CLOUD_PROJECT_ID).asString("");
  }

  @Override
  public String getGoogleCloudServiceAccountJson() {
    // The setting is stored as a map rather than a string; converting it to a JsonNode and calling
    // toString gives compact JSON, e.g. a map with type service_account becomes
    // {"type":"service_account"}.
    Map forNode = moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_GOOGLE_CLOUD_SERVICE_ACCOUNT_JSON).asMap();
    JsonNode asJsonNode = JsonUtil.convertMapToJsonNode(forNode);

    return asJsonNode.toString();
  }

  @Override
  public String getGoogleCloudHost() {
    return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_GOOGLE_CLOUD_HOST).asString("");
  }
}
