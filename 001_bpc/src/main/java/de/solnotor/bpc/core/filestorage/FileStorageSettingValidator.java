/*
 * Validates settings of "file_storage" backend connections in two ways. A check of one setting at
 * a time covers only the AWS base URL and accepts an empty value or a bare http(s) host with an
 * optional port. A check of the whole instance requires an endpoint or a region for storage type
 * "s3", then tests a live connection through the pool service. A failed check throws
 * ValidationException, and success returns null. The pool tracker is created in the constructor
 * and stopped in destroy.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FileStorageSettingValidator implements SettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(FileStorageSettingValidator.class);

    private BundleContext bundleContext;
    private final BpcServicesTracker<ObjectStorageClientPoolService> objectStorageClientPoolServiceTracker;

    public FileStorageSettingValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.objectStorageClientPoolServiceTracker = new BpcServicesTracker<>(bundleContext, ObjectStorageClientPoolService.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Both names are compared case-insensitively, and only backend connections of type
        // file_storage qualify.
        return "backendconnection".equalsIgnoreCase(moduleId) && "file_storage".equalsIgnoreCase(instanceType);
    }

    @Override
    public boolean canValidate(Setting setting) {
        if (!"file_storage".equalsIgnoreCase(setting.getInstanceType()))
            return false;

        // The AWS base URL is the only setting checked on its own; others are covered by the check
        // of the whole instance.
        List<String> settingsToValidate = Arrays.asList(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_BASEURL);
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);

        // Any other setting name yields no result, even if canValidate was skipped.
        if (!setting.getName().equalsIgnoreCase(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_BASEURL))
            return null;

        String s3BaseUrl = (String) setting.getValue();
        // An empty endpoint is accepted as meaning no custom endpoint is set.
        if (StringUtil.isNullOrEmpty(s3BaseUrl)) {
            return null;
        }

        // checks for valid url format. (http|https)://URL(:PORT)
        if (s3BaseUrl.matches("^https?://([a-zA-Z0-9\\-.]+)(:\\d{1,5})?$"))
            return null;

        throw new ValidationException(
                BpcErrorCode.VALIDATION_MISSING_INPUT,
                "${field}: The File Storage Endpoint must either me empty or of format (http|https)://url(:PORT).",
                MapUtil.mapOf("field", FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_BASEURL));
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);

        // The settings map is read through the configuration wrapper, so the same object is later
        // passed to the connection test.
        FileStorageConfigurationImpl configuration = new FileStorageConfigurationImpl(settings);

        String endpoint = configuration.getAwsEndpointUrl(); // optional
        String region = configuration.getAwsRegion(); // optional

        // Applies only when the storage type is exactly "s3". The endpoint and region are each
        // optional, but not both.
        if ("s3".equals(configuration.getStorageType()) && StringUtil.isNullOrEmpty(endpoint) && StringUtil.isNullOrEmpty(region)) {
            throw new ValidationException(
                    BpcErrorCode.VALIDATION_MISSING_INPUT,
                    "At least one of the following information needs to be provided: ${fieldEndpoint} or ${fieldRegion}",
                    MapUtil.mapOf(
                            "fieldEndpoint", FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_BASEURL,
                            "fieldRegion", FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_REGION));
        }

        try {
            // Any Throwable from the test, including a missing pool service, is turned into a
            // ValidationException that carries its message.
            objectStorageClientPoolServiceTracker.getService().testObjectStorageConnection(configuration);
        } catch (Throwable ex) {
            throw new ValidationException(
                    BpcErrorCode.FILE_STORAGE_CONNECTION_VALIDATION_FAILED,
                    "Could not connect to the file storage:\n${message}",
                    MapUtil.mapOf("message", ex.getMessage()));
        }

        // Null here means the settings passed with no warnings.
        return null;
    }
}
