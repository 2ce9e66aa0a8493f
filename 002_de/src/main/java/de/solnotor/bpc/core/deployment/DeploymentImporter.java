/*
 * Polls the deploy folder reported by FelixFileinstallUtil on one named background thread and
 * imports each file ending in ".bpc-deployment-export" through the DeploymentManager service.
 * startChecker creates three service trackers and schedules the scan. stopChecker cancels the
 * scan, shuts down the executor and clears the handle, so a later startChecker can begin again.
 * Each file must pass canImportFile first, which parses it and checks that every module it names
 * is loaded. Files that fail a check, or that finish importing, are renamed with a postfix after
 * the extension, so the name filter no longer lists them.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.deployment.resource.DeploymentData;
import de.solnotor.bpc.core.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.Checker;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class DeploymentImporter implements Checker {

    private static final Logger LOG = Logger.getLogger(DeploymentImporter.class.getName());

    /**
     * Delay between the end of one folder scan and the start of the next, because the task is
     * scheduled with fixed delay rather than fixed rate.
     */
    private static final int DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS = 3;
    private static final String DEPLOYMENT_FILE_EXTENSION = ".bpc-deployment-export";
    /**
     * Each postfix is appended after the full name, so "a.bpc-deployment-export" becomes
     * "a.bpc-deployment-export.empty". The file then fails the endsWith filter and drops out of
     * later scans, and the postfix chosen records why it was set aside.
     */
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_INVALID = ".invalid_json";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_EMPTY = ".empty";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR = ".error";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR_ON_IMPORT = ".error_on_import";
    private static final String DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED = ".processed";

    private ScheduledExecutorService executorService;
    /**
     * Non-null exactly while the checker is scheduled; startChecker uses it to refuse a second
     * start and stopChecker resets it to null.
     */
    private ScheduledFuture<?> checkerHandle;

    private final BundleContext bundleContext;

    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<DeploymentManager> deploymentManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    /**
     * Set for the length of one scan and cleared in its finally block, so a run that starts while
     * another is still marked active logs and returns without scanning.
     */
    private boolean importIsAlreadyRunning;

    public DeploymentImporter(BundleContext bundleContext) {
        this.importIsAlreadyRunning = false;
        this.bundleContext = bundleContext;
    }

    @Override
    public void startChecker() {
        LOG.info("startChecker");

        // Without this check, a second call would replace the handle and the executor while the
        // first scan task kept running with no reference left to stop it.
        if (checkerHandle != null) {
            LOG.warning("Deployment importer is already running");
            return;
        }

        // The same call stopChecker makes at its end, done here before the three trackers are
        // replaced.
        BpcServicesTracker.stopAll(this);

        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.deploymentManagerTracker = new BpcServicesTracker<>(bundleContext, DeploymentManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

        try {
            executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-deployment-importer"));
            // An initial delay of 0 runs the first scan at once. If creating the executor or
            // scheduling throws, the error is only logged and checkerHandle stays null, so
            // startChecker may be called again.
            checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), 0, DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS, TimeUnit.SECONDS);
        } catch(Exception ex) {
            LOG.log(Level.SEVERE, "Failed to start the deployment importer.", ex);
        }
    }

    @Override
    public void stopChecker() {
        LOG.info("stopChecker");

        if (checkerHandle != null) {
            // cancel(true) interrupts a scan in progress. It returns false when the task has
            // already completed or been cancelled, which only produces a warning.
            if (checkerHandle.cancel(true)) {
                LOG.info("Running deployment importer cancelled");
            } else {
                LOG.warning("Could not cancel the running deployment importer");
            }
            checkerHandle = null;
        }

        if (executorService != null) {
            // shutdownNow stops the single worker thread, and the field is nulled so the next
            // startChecker builds a fresh executor.
            executorService.shutdownNow();
            executorService = null;
        }
        BpcServicesTracker.stopAll(this);
    }

    private Runnable createCheckerRunnable() {
        LOG.info("createCheckerRunnable");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Guard against overlapping runs, as described at importIsAlreadyRunning.
                if (!importIsAlreadyRunning) {
                    importIsAlreadyRunning = true;
                    try {
                        File[] deploymentExportFiles = getDeploymentExportFilesFromKarafDeployFolder();
                        // listFiles returns null when the deploy folder does not exist or cannot
                        // be read. In that case the scan does nothing and is repeated after the
                        // next delay.
                        if (deploymentExportFiles != null) {
                            for (File deploymentExportFile : deploymentExportFiles) {
                                // A false result means either the file was renamed away or a
                                // module it needs is not loaded yet. Only in the second case does
                                // the file keep its name and get checked again on the next scan.
                                if (canImportFile(deploymentExportFile)) {
                                    try {
                                        importFile(deploymentExportFile);
                                        // The rename happens only after a successful import. A
                                        // failed import gets ".error_on_import" instead, so the
                                        // file is not retried every few seconds. If the target
                                        // name is already taken, a time-stamped processed name is
                                        // used instead.
                                        if (!renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED)) {
                                            renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED + "." + System.currentTimeMillis());
                                        }
                                    } catch (Exception ex) {
                                        LOG.log(Level.SEVERE, "Deployment import of file '" + deploymentExportFile + "' failed.", ex);
                                        renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR_ON_IMPORT);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Catching Throwable keeps errors inside run. An exception escaping a
                        // scheduleWithFixedDelay task would suppress all further executions,
                        // ending the polling.
                        LOG.log(Level.SEVERE, "Failed to perform the deployment importer.", t);
                    } finally {
                        importIsAlreadyRunning = false;
                    }
                } else {
                    LOG.info("Skipping ... a deployment importer is already running.");
                }
            }
        };
        return runnable;
    }

    private File[] getDeploymentExportFilesFromKarafDeployFolder() throws ServiceNotFoundException, InvalidSyntaxException, IOException {
        LOG.info("getDeploymentExportFilesFromKarafDeployFolder");

        // getDeployFolder may throw ServiceNotFoundException, InvalidSyntaxException or
        // IOException; the run method logs these as a failed scan and tries again later.
        File deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Case-sensitive suffix match, so files carrying a postfix after the extension are
                // excluded.
                return name.endsWith(DEPLOYMENT_FILE_EXTENSION);
            }
        };
        return deployFolder.listFiles(filter);
    }

    private boolean renameFile(File deploymentExportFile, String fileExtensionPostfix) {
        LOG.info("renameFile deploymentExportFile=" + deploymentExportFile
                + ", fileExtensionPostfix=" + fileExtensionPostfix);

        // The postfix is appended to the absolute path, so the file stays in the same folder:
        // "/deploy/x.bpc-deployment-export" with ".processed" becomes
        // "/deploy/x.bpc-deployment-export.processed".
        File processedDeploymentExportFile = new File(deploymentExportFile.getAbsolutePath() + fileExtensionPostfix);
        // File.renameTo reports failure as false instead of throwing. The callers in canImportFile
        // and after a failed import ignore the result, so a file whose rename failed is listed
        // again on the next scan.
        return deploymentExportFile.renameTo(processedDeploymentExportFile);
    }

    private boolean canImportFile(File deploymentExportFile) {
        LOG.info("canImportFile deploymentExportFile=" + deploymentExportFile);

        DeploymentData deploymentData;
        try {
            // Any exception from parsing or from the module-data check lands in the first catch
            // below. That catch renames the file with ".invalid_json", so it is not parsed again
            // on every scan.
            deploymentData = JsonUtil.getInstance()
                    .convertJsonFileToPojo(deploymentExportFile, DeploymentData.class);
            // A file with no module data is set aside as ".empty" instead of being imported.
            if (!deploymentData.hasDeploymentDataOfModules()) {
                LOG.info("The given deployment file '" + deploymentExportFile + "' does not contain any modules. "
                        + "Renaming the file so that it does not get processed again.");
                renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_EMPTY);
                return false;
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to check if the file '" + deploymentExportFile + "' "
                    + "can be used for deployment importer. "
                    + "Renaming the file so that it does not get processed again.", ex);
            renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_INVALID);
            return false;
        }

        try {
            // A failing getService, or any error other than ModuleNotFoundException, reaches the
            // outer catch and marks the file ".error".
            ModuleManager moduleManager = moduleManagerTracker.getService();
            Set<String> relatedModuleIDs = getRelatedModuleIDs(deploymentData);
            for (String relatedModuleID : relatedModuleIDs) {
                LOG.info("Checking if the module '" + relatedModuleID + "' has been loaded by the module manager.");
                try {
                    // will throw a ModuleNotFoundException if the module has not been loaded
                    moduleManager.getModuleById(relatedModuleID);
                } catch (ModuleNotFoundException ex) {
                    // A missing module is treated as temporary: the file is neither renamed nor
                    // imported, so each later scan checks it again until the module has been
                    // loaded.
                    LOG.warning("Deployment importer cannot run with missing (not yet loaded) module '"
                            + relatedModuleID + "'. Will try again later ...");
                    return false;
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to check if the file '" + deploymentExportFile + "' "
                    + "can be used for deployment importer.", ex);
            renameFile(deploymentExportFile, DEPLOYMENT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
            return false;
        }
        return true;
    }

    private Set<String> getRelatedModuleIDs(DeploymentData deploymentData) {
        LOG.info("getRelatedModuleIDs deploymentData=...");

        // A HashSet, so a module named by several operations is checked only once. Null data, null
        // settings or a null operation list contribute nothing.
        Set<String> result = new HashSet<>();
        if (deploymentData == null || deploymentData.settings == null) {
            return result;
        }
        if (deploymentData.settings.delete != null) {
            for (DeploymentData.Settings.DeleteOperation deleteOperation : deploymentData.settings.delete) {
                result.add(deleteOperation.moduleId);
            }
        }
        if (deploymentData.settings.updateOrCreate != null) {
            for (Setting setting : deploymentData.settings.updateOrCreate) {
                result.add(setting.getModuleId());
            }
        }
        return result;
    }

    private void importFile(File deploymentExportFile) throws ServiceNotFoundException, IOException,
            LicenseException, ModuleNotFoundException, ValidationException, SettingException, ModuleNotInstantiableException,
            ModuleInstanceCreateException, DeploymentException {
        LOG.info("importFile deploymentExportFile=" + deploymentExportFile);

        // Services are looked up again for each file. If a service is gone,
        // ServiceNotFoundException propagates and the caller renames the file with
        // ".error_on_import".
        DeploymentManager deploymentManager = deploymentManagerTracker.getService();
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        // Each import runs under a new system session whose only role is the BPC admin role.
        UserSession userSession = new DeploymentImporterSession();
        // "from-deploy-folder" fills the user-name slot, so appendInfoToLogMessage shows it as the
        // initiating user, together with this server's name and UUID.
        DeploymentInitiator deploymentInitiator = new DeploymentInitiator("from-deploy-folder",
                coreBundleConfiguration.getBpcName(), coreBundleConfiguration.getServerUUID());
        // The file is parsed a second time here, because the DeploymentData read in canImportFile
        // is not passed along.
        DeploymentData deploymentData = JsonUtil.getInstance()
                .convertJsonFileToPojo(deploymentExportFile, DeploymentData.class);
        // Every import from the folder passes false for activate and true for mergeArray.
        deploymentManager.importDeployment(userSession, deploymentInitiator, deploymentData, false, true);
    }
}
