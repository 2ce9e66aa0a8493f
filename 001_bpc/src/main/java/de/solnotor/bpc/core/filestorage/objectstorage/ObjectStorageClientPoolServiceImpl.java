/*
 * Turns a backend connection id into an object storage client. It reads that connection's file
 * storage settings from the backend connections module and passes them to the creation service for
 * the configured provider: S3, Azure Blob Storage or Google Cloud Storage. Each creation service
 * is found through its own OSGi service tracker. Because those services may return cached clients
 * per connection id, the class listens for updates and deletions of file storage connections and
 * asks the matching creation service to close its pooled client for that id. The constructor sets
 * up the trackers and event handlers, and shutdownService releases them.
 */
package de.solnotor.bpc.core.filestorage.objectstorage;

import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.filestorage.FileStorageConfigurationImpl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class ObjectStorageClientPoolServiceImpl implements ObjectStorageClientPoolService, BpcService {

  private final BundleContext bundleContext;

  /**
   * Provider-specific creation services are looked up on each call rather than held, so a provider
   * bundle that is restarted is picked up again.
   */
  private final BpcServicesTracker<GoogleCloudStorageClientCreationService> googleCloudStorageClientCreationServiceTracker;
  private final BpcServicesTracker<AzureBlobStorageClientCreationService> azureBlobStorageClientCreationServiceTracker;
  private final BpcServicesTracker<AwsS3StorageClientCreationService> awsS3StorageClientCreationServiceTracker;
  private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private final EventRegistration eventRegistration;
  /**
   * Upper bound each provider lookup waits for its creation service before a
   * ServiceNotFoundException is raised.
   */
  private static final int SERVICE_TRACKER_TIMEOUT_SECONDS = 3;

  /**
   * The trackers are built before the handlers are registered, so an event that arrives right away
   * can already reach the creation services.
   */
  public ObjectStorageClientPoolServiceImpl(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
    moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    googleCloudStorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, GoogleCloudStorageClientCreationService.class);
    azureBlobStorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, AzureBlobStorageClientCreationService.class);
    awsS3StorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, AwsS3StorageClientCreationService.class);
    eventRegistration = new EventRegistration(bundleContext);
    // Update events go through a subclass that filters out one setting; delete events use the base
    // handler, which accepts every event.
    eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "file_storage", new FileStorageConnectionUpdatedEventHandler());
    eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "file_storage", new FileStorageConnectionEventHandler());
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    // Trackers are stopped first, then the event handlers are removed, so no handler outlives the
    // trackers it uses.
    BpcServicesTracker.stopAll(this);
    eventRegistration.unregisterAllEventHandler();
  }

  @Override
  public ObjectStorageClient getObjectStorageClient(String backendConnectionId) throws FileStoreConnectionException, ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException {
    // The connection's stored settings are converted into a configuration object. The id is also
    // passed on, so the provider can reuse a client it already holds for that id.
    FileStorageConfigurationImpl fileStorageConfig = getFileStorageConnectionConfig(backendConnectionId);
    return getObjectStorageClient(backendConnectionId, fileStorageConfig);
  }

  private ClosableObjectStorageClient getObjectStorageClient(String connectionId, FileStorageConfiguration configuration) throws FileStoreConnectionException {
    try {
      // The provider is chosen by the exact storage type string. For example, "s3" routes the
      // endpoint URL, region, automatic-auth flag, key and secret to the AWS creation service.
      switch (configuration.getStorageType()) {
        case "s3" -> {
          AwsS3StorageClientCreationService awsS3ClientCreationService = awsS3StorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
          return awsS3ClientCreationService.getAwsS3StorageClient(connectionId, configuration.getAwsEndpointUrl(), configuration.getAwsRegion(), configuration.isAwsAutomaticAuth(), configuration.getAwsCredentialsKey(), configuration.getAwsCredentialsSecret());
        }
        case "azureBlobStorage" -> {
          AzureBlobStorageClientCreationService azureClientCreationService = azureBlobStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
          return azureClientCreationService.getAzureBlobStorageClient(connectionId, configuration.getAzureEndpointUrl(), configuration.getAzureAccountName(), configuration.getAzureAccountKey());
        }
        case "googleCloudStorage" -> {
          GoogleCloudStorageClientCreationService googleClientCreationService = googleCloudStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
          return googleClientCreationService.getGoogleCloudStorageClient(connectionId, configuration.getGoogleCloudProjectId(), configuration.getGoogleCloudServiceAccountJson(), configuration.getGoogleCloudHost());
        }
        // An unrecognised type is reported as UNKNOWN because no enum value can be derived from
        // it. This exception is not a ServiceNotFoundException, so the catch below lets it pass
        // through unchanged.
        default -> throw new FileStoreConnectionException(new IllegalArgumentException("Invalid storage type: " + configuration.getStorageType()), FileStorageTypes.UNKNOWN, FileStorageOperation.ESTABLISH_CONNECTION);
      }
    } catch (ServiceNotFoundException e) {
      // A creation service that is missing after the timeout is reported as a connection failure
      // for the configured storage type.
      throw new FileStoreConnectionException(e, configuration.getStorageTypeEnum(), FileStorageOperation.ESTABLISH_CONNECTION);
    }
  }

  @Override
  public void testObjectStorageConnection(FileStorageConfiguration configuration) throws Exception {
    // A null connection id marks the client as internal, so no pooled client is reused.
    // Try-with-resources closes the temporary client even when listBuckets throws, and the
    // exception still reaches the caller.
    try (ClosableObjectStorageClient client = getObjectStorageClient(null, configuration)) {
      client.listBuckets();
    }
  }

  private FileStorageConfigurationImpl getFileStorageConnectionConfig(String backendConnectionId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
    LOGGER.info("getBackendConnectionConfiguration deploymentSystemId={}", backendConnectionId);
    // The module returned under the id "backendconnection" is cast to the backend connections
    // module so its file storage instances can be listed.
    BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");

    List<ModuleInstance> fileBackendConnections = backendConnectionsModule.getModuleInstancesByInstanceType("file_storage");
    // Returns the first file storage instance whose module id equals the given id; any later
    // duplicates are ignored.
    Optional<ModuleInstance> fileBackendConnection = fileBackendConnections.stream()
        .filter(c -> c.getModuleId().equals(backendConnectionId))
        .findFirst();

    // An unknown id fails with an exception here instead of producing a configuration with empty
    // settings.
    if (fileBackendConnection.isEmpty()) {
      throw new ModuleInstanceNotFoundException("backendconnection", backendConnectionId);
    }

    return new FileStorageConfigurationImpl(fileBackendConnection.get().getConfiguration());
  }

  /**
   * Reads the connection id from the event, re-reads that connection's configuration to learn its
   * storage type, and closes the pooled client of the matching provider. Unknown types fall
   * through the switch and do nothing.
   */
  private class FileStorageConnectionEventHandler extends AbstractSettingsUpdatedEventHandler {

    @Override
    public void processEvent(Event event) {
      BpcService.LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
      String backendConnectionId = (String) event.getProperty("moduleInstanceId");
      try {
        FileStorageConfigurationImpl configuration = getFileStorageConnectionConfig(backendConnectionId);
        switch (configuration.getStorageType()) {
          case "s3" -> {
            AwsS3StorageClientCreationService awsS3ClientCreationService = awsS3StorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
            awsS3ClientCreationService.closePooledClient(backendConnectionId);
          }
          case "azureBlobStorage" -> {
            AzureBlobStorageClientCreationService azureClientCreationService = azureBlobStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
            azureClientCreationService.closePooledClient(backendConnectionId);
          }
          case "googleCloudStorage" -> {
            GoogleCloudStorageClientCreationService googleClientCreationService = googleCloudStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
            googleClientCreationService.closePooledClient(backendConnectionId);
          }
        }
      } catch (Exception e) {
        BpcService.LOGGER.error("Could not close pooled object storage client for backendConnectionId={}", backendConnectionId, e);
        return;
      }
    }
  }

  /**
   * Shares the close logic above but filters update events first.
   */
  private class FileStorageConnectionUpdatedEventHandler extends FileStorageConnectionEventHandler {

    @Override
    protected boolean canProcessEvent(Event event) {
      Object settingName = event.getProperty("settingName");
      // Changing only "fileStorageDownloadThroughBpc" keeps the pooled client. Any other setting,
      // or an event without a setting name, closes it.
      if(settingName != null && Objects.equals(settingName, "fileStorageDownloadThroughBpc")) {
        return false;
      }
      return true;
    }
  }

}
