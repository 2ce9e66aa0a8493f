/*
 * Read-only file storage settings: the storage type as a string and as a FileStorageTypes value, a
 * default bucket, a flag for downloading through BPC, and connection values for AWS, Azure and
 * Google Cloud.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;

public interface FileStorageConfiguration {

    String getStorageType();

    FileStorageTypes getStorageTypeEnum();

    String getDefaultBucket();

    boolean isDownloadThroughBpcEnabled();

    String getAwsEndpointUrl();

    String getAwsRegion();

    boolean isAwsAutomaticAuth();

    String getAwsCredentialsKey();

    String getAwsCredentialsSecret();

    String getAzureEndpointUrl();

    String getAzureAccountName();

    String getAzureAccountKey();

    String getGoogleCloudProjectId();

    String getGoogleCloudServiceAccountJson();

    String getGoogleCloudHost();
}
