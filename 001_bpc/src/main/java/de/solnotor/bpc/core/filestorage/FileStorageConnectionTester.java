/*
 * Connection tester for backend-connection instances of the file_storage type.
 * canBeUsedToPerformConnectionTest accepts an instance only when its parent module id is
 * backendconnection and its instance type matches FileStorageInstanceType.NAME, both ignoring
 * case. performConnectionTest wraps the instance configuration in a FileStorageConfigurationImpl
 * and passes it to the object storage client pool service looked up through a tracker; destroy
 * stops the trackers.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FileStorageConnectionTester implements ConnectionTester {

  private static final Logger LOGGER = LogManager.getLogger(FileStorageConnectionTester.class);

  private BundleContext bundleContext;
  private final BpcServicesTracker<ObjectStorageClientPoolService> objectStorageClientFactoryServiceTracker;

  public FileStorageConnectionTester(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
    objectStorageClientFactoryServiceTracker = new BpcServicesTracker<>(bundleContext, ObjectStorageClientPoolService.class);
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
    LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");

    if (moduleInstance == null) {
      return false;
    }

    if (!"backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())) {
      return false;
    }

    return FileStorageInstanceType.NAME.equalsIgnoreCase(moduleInstance.getInstanceType());
  }

  @Override
  public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
    LOGGER.info("performConnectionTest moduleInstance=..., testData=...");

    // Throwable is caught, so a missing pool service, any failure in the test, and errors alike
    // reach the caller only as a ConnectionTestException carrying the original cause.
    try {
      FileStorageConfigurationImpl fileStorageConfiguration = new FileStorageConfigurationImpl(moduleInstance.getConfiguration());

      var objectStorageFactoryService = objectStorageClientFactoryServiceTracker.getService();
      objectStorageFactoryService.testObjectStorageConnection(fileStorageConfiguration);

    } catch (Throwable ex) {
      throw new ConnectionTestException(ex);
    }
  }
}
