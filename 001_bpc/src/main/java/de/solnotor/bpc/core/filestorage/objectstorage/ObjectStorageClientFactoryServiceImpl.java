/*
 * Builds an object storage client from a FileStorageConfiguration by switching on its storage type
 * string and delegating to one of three client creation services. Each service is looked up
 * through a BpcServicesTracker that is opened on the bundle context at construction. All calls
 * share these trackers, and shutdownService hands this instance to BpcServicesTracker.stopAll.
 * Lookup failures reach callers as FileStoreConnectionException.
 */
package de.solnotor.bpc.core.filestorage.objectstorage;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientFactoryService;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;

import org.osgi.framework.BundleContext;

public class ObjectStorageClientFactoryServiceImpl implements ObjectStorageClientFactoryService, BpcService {

    private final BundleContext bundleContext;
    private final BpcServicesTracker<GoogleCloudStorageClientCreationService> googleCloudStorageClientCreationServiceTracker;
    private final BpcServicesTracker<AzureBlobStorageClientCreationService> azureBlobStorageClientCreationServiceTracker;
    private final BpcServicesTracker<AwsS3StorageClientCreationService> awsS3StorageClientCreationServiceTracker;

    /**
     * All three trackers are created here, one per provider, so later getObjectStorageClient calls
     * only query them.
     */
    public ObjectStorageClientFactoryServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        //get bpc services
        googleCloudStorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, GoogleCloudStorageClientCreationService.class);
        azureBlobStorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, AzureBlobStorageClientCreationService.class);
        awsS3StorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, AwsS3StorageClientCreationService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // Passes this instance to the static stopAll rather than stopping the three tracker fields
        // one by one.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public ObjectStorageClient getObjectStorageClient(final FileStorageConfiguration configuration) throws FileStoreConnectionException {
        try {
            // Matching is exact and case-sensitive, so "s3" selects AWS while "S3" or "aws" falls
            // to the default branch.
            switch (configuration.getStorageType()) {
                case "s3":
                    AwsS3StorageClientCreationService awsS3ClientCreationService = awsS3StorageClientCreationServiceTracker.getService();
                    // Only the AWS branch passes the automatic-auth flag, and the key and secret
                    // are forwarded even when it is set, so the creation service decides which to
                    // use.
                    return awsS3ClientCreationService.getAwsS3StorageClient(null, configuration.getAwsEndpointUrl(), configuration.getAwsRegion(), configuration.isAwsAutomaticAuth(), configuration.getAwsCredentialsKey(), configuration.getAwsCredentialsSecret());
                case "azureBlobStorage":
                    AzureBlobStorageClientCreationService azureClientCreationService = azureBlobStorageClientCreationServiceTracker.getService();
                    return azureClientCreationService.getAzureBlobStorageClient(null, configuration.getAzureEndpointUrl(), configuration.getAzureAccountName(), configuration.getAzureAccountKey());
                case "googleCloudStorage":
                    GoogleCloudStorageClientCreationService googleClientCreationService = googleCloudStorageClientCreationServiceTracker.getService();
                    return googleClientCreationService.getGoogleCloudStorageClient(null, configuration.getGoogleCloudProjectId(), configuration.getGoogleCloudServiceAccountJson(), configuration.getGoogleCloudHost());
                default:
                    // An unrecognised type is reported as UNKNOWN rather than through
                    // getStorageTypeEnum, since no known type matched, and the wrapped
                    // IllegalArgumentException carries the raw string.
                    throw new FileStoreConnectionException(
                            new IllegalArgumentException("Invalid storage type: " + configuration.getStorageType()),
                            FileStorageTypes.UNKNOWN,
                            FileStorageOperation.ESTABLISH_CONNECTION
                    );
            }
        } catch (ServiceNotFoundException e) {
            // A ServiceNotFoundException from any branch's lookup or creation call is wrapped with
            // the configured type's enum, so callers see a single exception type for connection
            // setup.
            throw new FileStoreConnectionException(e, configuration.getStorageTypeEnum(), FileStorageOperation.ESTABLISH_CONNECTION);
        }
    }
}
