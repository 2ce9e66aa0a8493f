/*
 * Reads S3 connection settings from a module configuration and turns them into AWS SDK clients for
 * direct access and for presigning URLs. Both builders apply the same rules in the same order: an
 * optional endpoint override, path-style access for endpoints not containing "amazonaws.com", the
 * configured region or US_EAST_1, and static credentials from the key and secret settings. The
 * getters re-read the configuration on every call, so a built client keeps the values it saw at
 * build time.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

/**
 * Holds filestorage configuration (from settings or other components).
 */
public class FileStorageConfiguration {

    private final ModuleConfiguration moduleConfiguration;


    /**
     * Wraps a raw settings map so the getters can read it through the same ModuleConfiguration
     * interface as the other constructor.
     */
    public FileStorageConfiguration(Map<String, Setting> settings) {
        this.moduleConfiguration = new SimpleModuleConfig(settings);
    }

    public FileStorageConfiguration(ModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }


    /**
     * Only a ModuleConfigurationImpl carries an instance id; any other configuration yields null.
     */
    public String getInstanceId() {
        if (this.moduleConfiguration instanceof ModuleConfigurationImpl) return ((ModuleConfigurationImpl) this.moduleConfiguration).getInstanceId();
        return null;
    }

    public ModuleConfiguration getModuleConfiguration() {
        return this.moduleConfiguration;
    }


    /**
     * An absent value comes back as "", which both builders treat as "no endpoint override".
     */
    public String getEndpoint() {
        return this.moduleConfiguration.getSettingValue("fileStorageEndpointUrl").asString("");
    }

    public String getRegion() {
        return this.moduleConfiguration.getSettingValue("fileStorageCloudRegion").asString("");
    }

    public String getCredentialsKey() {
        return this.moduleConfiguration.getSettingValue("fileStorageCredentialsKey").asString("");
    }

    public String getCredentialsSecret() {
        return this.moduleConfiguration.getSettingValue("fileStorageCredentialsSecret").asString("");
    }


    public S3Client buildS3Client() {
        S3ClientBuilder builder = S3Client.builder();

        String endpointUrl = getEndpoint();
        // URI.create throws IllegalArgumentException for a malformed URL, so a bad setting fails
        // the build here.
        if (!StringUtil.isNullOrEmpty(endpointUrl)) {
            builder.endpointOverride(URI.create(endpointUrl));

            // non-AWS endpoints get path-style bucket access
            if (!endpointUrl.contains("amazonaws.com")) {
                builder.forcePathStyle(true);
            }
        }

        // An empty region falls back to US_EAST_1 rather than leaving the region unset.
        if (!StringUtil.isNullOrEmpty(getRegion())) {
            builder.region(Region.of(getRegion()));
        } else {
            builder.region(Region.US_EAST_1);
        }


        // Key and secret are read as given, so an unset setting is passed on as an empty string.
        builder.credentialsProvider(
                StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(getCredentialsKey(), getCredentialsSecret())
                )
        );

        return builder.build();
    }

    /**
     * Mirrors buildS3Client so that presigned URLs target the same endpoint, region and
     * credentials as direct calls.
     */
    public S3Presigner buildS3Presigner() {
        S3Presigner.Builder  builder = S3Presigner.builder();

        String endpointUrl = getEndpoint();
        if (!StringUtil.isNullOrEmpty(endpointUrl)) {
            builder.endpointOverride(URI.create(endpointUrl));

            // non-AWS endpoints get path-style bucket access
            if (!endpointUrl.contains("amazonaws.com")) {
                // The presigner builder has no forcePathStyle, so path-style access is set through
                // S3Configuration instead.
                builder.serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true) .build());
            }
        }

        if (!StringUtil.isNullOrEmpty(getRegion())) {
            builder.region(Region.of(getRegion()));
        } else {
            builder.region(Region.US_EAST_1);
        }

        builder.credentialsProvider(
                StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(getCredentialsKey(), getCredentialsSecret())
                )
        );

        return builder.build();
    }

}
