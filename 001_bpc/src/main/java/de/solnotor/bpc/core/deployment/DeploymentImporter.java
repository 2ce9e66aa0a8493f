/*
 * Polls the Felix fileinstall deploy folder for files ending in ".bpc-deployment-export" and
 * imports each one through the DeploymentManager service. startChecker creates the service
 * trackers and a single-thread scheduled executor. stopChecker cancels the task, shuts down the
 * executor and stops the trackers; a non-null handle makes startChecker return early, so a new
 * start needs a stop first. Each run needs the core module to report a master/slave setup.
 * canImportFile then vets each file, and files are renamed by outcome so they drop out of the
 * listing. Files held back only because a related module is not yet loaded keep their name and are
 * retried on a later run.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.DeploymentInitiator;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.deployment.resource.DeploymentDataImpl;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The DeploymentImporter checks if a
 * "*.bpc-deployment-export" file
 * was added into Karaf's deploy folder,
 * which should be imported/deployed with the Deployment Manager.
 */
public class DeploymentImporter implements Checker {

  private static final Logger LOGGER = LogManager.getLogger(DeploymentImporter.class);

  /**
   * Delay in seconds between the end of one run and the start of the next, because the task uses a
   * fixed delay rather than a fixed rate.
   */
  private static final int DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS = 3;
  private static final String DEPLOYMENT_FILE_EXTENSION = ".bpc-deployment-export";
  /**
   * The status postfixes are appended after the full file name, never replacing the extension.
   */
  private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_INVALID = ".invalid_json";
  private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_EMPTY = ".empty";
  private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR = ".error";
  private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR_ON_IMPORT = ".error_on_import";
  private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED = ".processed";

  /**
   * Both are null while stopped; a non-null checkerHandle is what startChecker treats as already
   * running.
   */
  private ScheduledExecutorService executorService;
  private ScheduledFuture<?> checkerHandle;

  private final BundleContext bundleContext;

  private BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private BpcServicesTracker<DeploymentManager> deploymentManagerTracker;
  private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

  /**
   * Set and cleared by the scheduled task around each run; it is reset in a finally block so a
   * failing run does not block later runs.
   */
  private boolean importIsAlreadyRunning = false;


  /**
   * Only stores the context; trackers and the executor are created by startChecker.
   */
  public DeploymentImporter(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
  }

  @Override
  public void startChecker() {
    LOGGER.info("startChecker");
    if (checkerHandle != null) {
      LOGGER.warn("Deployment importer is already running");
      return;
    }

    BpcServicesTracker.stopAll(this);

    // Trackers are created on each start rather than in the constructor, and the task looks
    // services up through them on every run, so services that appear later are picked up.
    moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    deploymentManagerTracker = new BpcServicesTracker<>(bundleContext, DeploymentManager.class);
    coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

    try {
      // A single named thread runs every check, so runs never overlap each other.
      executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-deployment-importer"));
      // Initial delay 0 starts the first check at once; later checks start 3 seconds after the
      // previous one ends.
      checkerHandle = executorService.scheduleWithFixedDelay(
          createCheckerRunnable(),
          0,
          DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS,
          TimeUnit.SECONDS);

    } catch (Exception ex) {
      // Only logged; checkerHandle is assigned only when scheduling succeeds, so after a failure
      // it stays null and a later startChecker call can try again.
      LOGGER.error("Failed to start the deployment importer.", ex);
    }
  }

  @Override
  public void stopChecker() {
    LOGGER.info("stopChecker");
    if (checkerHandle != null) {
      // cancel(true) interrupts a run in progress and returns false when the task could not be
      // cancelled, for example because it was already cancelled.
      if (checkerHandle.cancel(true)) {
        LOGGER.info("Running deployment importer cancelled");
      } else {
        LOGGER.warn("Could not cancel the running deployment importer");
      }

      // Cleared whether or not the cancel succeeded, so startChecker will accept a new start.
      checkerHandle = null;
    }

    if (executorService != null) {
      // shutdownNow interrupts the worker thread and drops any pending run.
      executorService.shutdownNow();
      executorService = null;
    }

    BpcServicesTracker.stopAll(this);
  }

  private Runnable createCheckerRunnable() {
    LOGGER.info("createCheckerRunnable");
    return new Runnable() {
      @Override
      public void run() {
        // Without a defined master/slave setup the whole run is skipped and tried again after the
        // next delay; no file is read or renamed.
        if (!isThisServerAlreadyDefinedAsMasterOrSlave()) {
          LOGGER.info("Skipping ... no master/slave server defined yet. " +
              "A master server is necessary to make backups of the bpc-configuration index before importing the deployment export.");
          return;
        }

        if (importIsAlreadyRunning) {
          LOGGER.info("Skipping ... a deployment importer is already running.");
          return;
        }

        importIsAlreadyRunning = true;
        try {
          // listFiles returns null when the folder is not a directory or cannot be read, hence the
          // null check; an empty array simply ends the run.
          final File[] deploymentExportFiles = getDeploymentExportFilesFromKarafDeployFolder();
          if (deploymentExportFiles != null) {
            for (File deploymentExportFile : deploymentExportFiles) {
              // False covers both files that canImportFile has already renamed away and files that
              // wait for modules; only the latter are seen again next run.
              if (canImportFile(deploymentExportFile)) {
                try {
                  importFile(deploymentExportFile);
                  // The file is marked processed only after importFile returned. Any failure
                  // renames it to ".error_on_import", so it is not imported again every 3 seconds.
                  // If the target name is already taken, a time-stamped processed name is used
                  // instead, so the file is not picked up again.
                  if (!renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED)) {
                    renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED + "." + System.currentTimeMillis());
                  }
                } catch (Exception ex) {
                  LOGGER.error("Deployment import of file '" + deploymentExportFile + "' failed.", ex);
                  // The boolean from renameFile is not checked here, unlike the processed case
                  // above.
                  renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR_ON_IMPORT);
                }
              }
            }
          }
        } catch (Throwable t) {
          // Catching Throwable keeps exceptions from the folder lookup inside the task. With
          // scheduleWithFixedDelay, an exception that escapes run would suppress all later runs.
          LOGGER.error("Failed to perform the deployment importer.", t);
        } finally {
          importIsAlreadyRunning = false;
        }
      }
    };
  }

  /**
   * Returns false while the ModuleManager service or the core module is not available, so the
   * importer waits instead of failing.
   */
  private boolean isThisServerAlreadyDefinedAsMasterOrSlave() {
    LOGGER.info("isThisServerAlreadyDefinedAsMasterOrSlave");
    try {
      CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
      return coreModule.isMasterAndSlaveServerAlreadyDefined();
    } catch (ServiceNotFoundException e) {
      return false;
    } catch (ModuleNotFoundException ex) {
      return false;
    }
  }

  private File[] getDeploymentExportFilesFromKarafDeployFolder() throws ServiceNotFoundException, InvalidSyntaxException, IOException {
    LOGGER.info("getDeploymentExportFilesFromKarafDeployFolder");
    // Any exception from resolving the folder propagates to the run's Throwable handler, which
    // logs it and ends that run.
    File deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);

    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File f, String name) {
        // Case-sensitive suffix match; for example "a.bpc-deployment-export.empty" no longer ends
        // with the extension, so a renamed file is never listed again.
        return name.endsWith(DEPLOYMENT_FILE_EXTENSION);
      }
    };

    // Returns pathnames for files and directory
    return deployFolder.listFiles(filter);
  }

  /**
   * Appends the postfix to the absolute path, so the file stays in the same folder. Returns the
   * result of File.renameTo, whose behaviour, for example when the target already exists, depends
   * on the platform.
   */
  private boolean renameFile(File deploymentExportFile, String fileExtensionPostfix) {
    LOGGER.info("renameFile deploymentExportFile={}, fileExtensionPostfix={}", deploymentExportFile, fileExtensionPostfix);
    File processedDeploymentExportFile = new File(deploymentExportFile.getAbsolutePath() + fileExtensionPostfix);
    return deploymentExportFile.renameTo(processedDeploymentExportFile);
  }

  /**
   * Works in two phases: first parsing the JSON and checking that it holds settings, then checking
   * that every related module is loaded. A failure in either phase renames the file with that
   * phase's postfix, whereas a missing module returns false without renaming, so the file is
   * retried.
   */
  private boolean canImportFile(File deploymentExportFile) {
    LOGGER.info("canImportFile deploymentExportFile={}", deploymentExportFile);
    DeploymentData deploymentData;

    try {
      deploymentData = JsonUtil.getInstance().convertJsonFileToPojo(deploymentExportFile, DeploymentDataImpl.class);
      // A file that parses but holds no settings is marked ".empty" and is never looked at again.
      if (!deploymentData.hasSettingsToDeploy()) {
        LOGGER.info("The given deployment file '{}' does not contain any settings related data. " +
            "Renaming the file so that it does not get processed again.", deploymentExportFile);
        renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_EMPTY);
        return false;
      }

    } catch (Exception ex) {
      // Any parse failure, such as malformed JSON or a read error, marks the file ".invalid_json".
      LOGGER.error("Failed to check if the file '" + deploymentExportFile + "' can be used for deployment importer. " +
          "Renaming the file so that it does not get processed again.", ex);
      renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_INVALID);
      return false;
    }

    try {
      // If the ModuleManager service cannot be obtained, the exception reaches the catch below and
      // the file is renamed ".error".
      ModuleManager moduleManager = moduleManagerTracker.getService();

      // check if all module ids that should be deployed have already been loaded into bpc
      if (deploymentData.hasSettingsToDeploy()) {
        // Example: with related ids {a, b} where b is not loaded, getModuleById("b") throws
        // ModuleNotFoundException, the method returns false and the file keeps its name for the
        // next run.
        Set<String> relatedModuleIDs = deploymentData.getSettingsToDeploy().getRelatedModuleIDs();
        for (String relatedModuleID : relatedModuleIDs) {
          LOGGER.info("Checking if the module '{}' has been loaded by the module manager.", relatedModuleID);
          try {
            moduleManager.getModuleById(relatedModuleID);
          } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Deployment importer cannot run with missing (not yet loaded) module '{}'. Will try again later ...", relatedModuleID);
            return false;
          }
        }
        return true;

      } else {

        return true;
      }

    } catch (Exception ex) {
      // Unlike a missing module, any other failure here renames the file so it is not checked
      // again.
      LOGGER.error("Failed to check if the file '" + deploymentExportFile + "' can be used for deployment importer.", ex);
      renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
      return false;
    }
  }

  /**
   * Parses the file a second time and hands the data to the DeploymentManager. The import runs
   * under a new system session, with an initiator of "from-deploy-folder" plus this server's name
   * and UUID. Exceptions propagate to the run, which then renames the file ".error_on_import".
   */
  private void importFile(File deploymentExportFile) throws SystemException, IOException {
    LOGGER.info("importFile deploymentExportFile={}", deploymentExportFile);
    DeploymentManager deploymentManager = deploymentManagerTracker.getService();
    CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

    // A fresh session per import supplies the UserSession the import call takes, carrying the
    // roles set in its constructor.
    final UserSession userSession = new DeploymentImporterSession();

    final DeploymentInitiator deploymentInitiator = new DeploymentInitiatorImpl("from-deploy-folder",
        coreBundleConfiguration.getBpcName(), coreBundleConfiguration.getServerUUID());

    final DeploymentData deploymentData = JsonUtil.getInstance().convertJsonFileToPojo(deploymentExportFile, DeploymentDataImpl.class);

    deploymentManager.importDeployment(userSession, deploymentInitiator, deploymentData, false, true);
  }
}
