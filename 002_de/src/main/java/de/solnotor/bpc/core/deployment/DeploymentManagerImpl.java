/*
 * Moves module configuration, Elasticsearch indices and OSGi bundle files between deployment
 * systems, and applies incoming deployments to the local installation. Each remote operation looks
 * up a backend-connection instance configuration, wraps it in a DeploymentTarget for one side,
 * attaches HTTP headers derived from the user session, logs in, performs one call and logs out in
 * a finally block. Local imports apply delete operations first and update-or-create settings
 * second, inside a configuration backup and an optional maintenance mode, and queue change
 * broadcasts that run only after every operation has succeeded. Bundle import copies uploaded
 * files into the file-install deploy folder and polls OSGi bundle events until each file shows its
 * expected event or a time limit passes. The collaborating services are fetched through trackers
 * at the moment of use, and shutdownService stops those trackers.
 */
package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.backup.BackupConflictException;
import de.solnotor.bpc.core.backup.BackupException;
import de.solnotor.bpc.core.backup.BackupNotFoundException;
import de.solnotor.bpc.core.deployment.resource.DeploymentData;
import de.solnotor.bpc.core.deployment.resource.DeploymentEndpoint;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexData;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexInfo;
import de.solnotor.bpc.core.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.core.es.BroadcastCollector;
import de.solnotor.bpc.core.es.ModuleConfigurationImpl;
import de.solnotor.bpc.core.es.ModuleManagerImpl;
import de.solnotor.bpc.core.es.migration.GlobalConfigMigrator;
import de.solnotor.bpc.core.es.migration.IndexMigrationException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Serves both as the DeploymentManager used by the endpoints and as a BpcService, which is why it
 * exposes its bundle context and a shutdown hook; the class keeps no mutable state of its own
 * between calls.
 */
public class DeploymentManagerImpl implements DeploymentManager, BpcService {

    private static final Logger LOG = Logger.getLogger(DeploymentManagerImpl.class.getName());

    /**
     * Shared by the service trackers, the bundle listener registered during bundle import, the
     * lookup of the deploy folder and the scan of installed bundles when building multipart data.
     */
    private final BundleContext bundleContext;
    /**
     * Each tracker is asked for its service with getService() at the moment an operation needs it,
     * so these fields hold only the trackers and never a cached service reference.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<BackupManager> backupManagerTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

    /**
     * Only creates the trackers, one per dependency and all bound to the same bundle context; no
     * service is resolved here, so dependencies are first needed when a public method runs.
     */
    public DeploymentManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // Hands this instance to the static tracker helper instead of stopping each tracker field
        // one by one.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Builds the list of systems a deployment can read from or write to: every backend-connection
     * instance of type "deployment_target", followed by one JSON pseudo-system. Each entry carries
     * the instance's module id, its display name and a sort priority.
     */
    @Override
    public List<DeploymentSystemInfo> getDeploymentSystemsInfo()
            throws ServiceNotFoundException, ModuleNotFoundException {

        LOG.info("getDeploymentSystemsInfo");

        List<DeploymentSystemInfo> result = new ArrayList<>();

        // The module registered under "backendconnection" is cast to BackendConnectionsModule, so
        // that id must resolve to that class or the cast fails with a ClassCastException.
        BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");
        for (ModuleInstance moduleInstance : backendConnectionsModule.getModuleInstancesByInstanceType("deployment_target")) {
            // The sort priority comes from the instance's "sortPriority" setting and falls back to
            // 1000 when no value is set; an instance configured with 5 therefore ranks ahead of an
            // unconfigured one at 1000, and both rank ahead of the JSON entry at
            // Integer.MAX_VALUE.
            result.add(new DeploymentSystemInfo(moduleInstance.getModuleId(),
                    ConfigurationEndpoint.getModuleInstanceName(moduleInstance),
                    moduleInstance.getConfiguration().getSettingValue("sortPriority").asInt(1000)));
        }

        // add [JSON] as a special "deployment target", always sorted last
        result.add(new DeploymentSystemInfo(
                DeploymentEndpoint.JSON_TARGET_ID,
                "[JSON]",
                Integer.MAX_VALUE
        ));

        return result;
    }

    /**
     * Returns the index information that the given deployment system reports for the requested
     * side, using one login and logout pair that wraps the single getIndexInfos call.
     */
    @Override
    public Map<String, IndexInfo> getElasticsearchIndexInfos(UserSession userSession, String deploymentSystemId, DeploymentSide deploymentSide)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentTargetException, JsonProcessingException {

        LOG.info("getElasticsearchIndexInfos userSession=..., deploymentSystemId=" + deploymentSystemId + ", deploymentSide=" + deploymentSide);

        Map<String, Setting> deploymentTargetSettings = getDeploymentTargetConfiguration(deploymentSystemId).getSettings();

        Map<String, Object> additionalHttpHeaders = DeploymentInitiator.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

        // Starting from null lets the finally block tell apart a failure in the constructor, where
        // nothing needs a logout, from a failure in login or in the request, where the constructed
        // target is still logged out.
        DeploymentTarget deploymentSystem = null;
        try {
            deploymentSystem = new DeploymentTarget(deploymentSide, deploymentTargetSettings);
            deploymentSystem.setAdditionalHttpHeaders(additionalHttpHeaders);
            deploymentSystem.login();
            return deploymentSystem.getIndexInfos();
        } finally {
            if (deploymentSystem != null) {
                deploymentSystem.logout();
            }
        }

    }

    /**
     * Copies one Elasticsearch index from one configured deployment system to another, after
     * confirming that both ids resolve to backend-connection instances and that they do not
     * describe the same system.
     */
    @Override
    public void copyIndex(UserSession userSession, String indexName, String fromDeploymentSystemId, String toDeploymentSystemId, int blockSize, boolean deleteIndexOnTarget)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentTargetException, JsonProcessingException, DeploymentException {
        LOG.info("copyIndex userSession=..., indexName=" + indexName + ", fromDeploymentSystemId=" + fromDeploymentSystemId + ", toDeploymentSystemId=" + toDeploymentSystemId + ", blockSize=" + blockSize + ", deleteIndexOnTarget=" + deleteIndexOnTarget);

        Map<String, Setting> sourceSettings = getDeploymentTargetConfiguration(fromDeploymentSystemId).getSettings();
        Map<String, Setting> targetSettings = getDeploymentTargetConfiguration(toDeploymentSystemId).getSettings();

        // Both configurations must carry a "url" setting whose value is a String, because the raw
        // value is cast before it is compared.
        String sourceSystemUrl = (String) sourceSettings.get("url").getValue();
        String targetSystemUrl = (String) targetSettings.get("url").getValue();

        // The ids and the URLs are compared ignoring letter case, so "SystemA" against "systema",
        // or two instances whose URLs differ only in capitalisation, are rejected as a copy onto
        // the same system. The error carries both ids and both URLs for the message.
        if (fromDeploymentSystemId.equalsIgnoreCase(toDeploymentSystemId)
                || sourceSystemUrl.equalsIgnoreCase(targetSystemUrl)) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR,
                    "Cannot copy the index '{index}' to the same system.",
                    MapUtil.mapOf("index", indexName,
                            "from", fromDeploymentSystemId,
                            "fromUrl", sourceSystemUrl,
                            "to", toDeploymentSystemId,
                            "toUrl", targetSystemUrl
                    ));
        }

        Map<String, Object> additionalHttpHeaders = DeploymentInitiator.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

        DeploymentTarget source = null;
        DeploymentTarget target = null;

        // The source logs in before the target. If the target's login throws, the finally block
        // still logs out the source and the already constructed target, so neither session is left
        // open on an early failure.
        try {
            source = new DeploymentTarget(DeploymentSide.Source, sourceSettings);
            source.setAdditionalHttpHeaders(additionalHttpHeaders);
            source.login();

            target = new DeploymentTarget(DeploymentSide.Target, targetSettings);
            target.setAdditionalHttpHeaders(additionalHttpHeaders);
            target.login();

            // The private overload does the actual transfer and is shared with deploy(), which
            // passes its own block size and always deletes the target index first.
            copyIndex(indexName, source, target, blockSize, deleteIndexOnTarget);
        } finally {
            if (source != null) {
                source.logout();
            }
            if (target != null) {
                target.logout();
            }
        }
    }

    /**
     * Transfers one index between two targets that are already logged in. It reads the index
     * description from the source, requires that exactly one alias is set, prepares the target
     * under that alias, then streams the documents in scroll blocks from the source and uploads
     * each block to the target.
     */
    private void copyIndex(String indexName, DeploymentTarget source, DeploymentTarget target, int blockSize, boolean deleteIndexOnTarget)
            throws DeploymentException, DeploymentTargetException, JsonProcessingException {
        LOG.info("copyIndex indexName=" + indexName + ", source=" + source + ", target=" + target + ", blockSize=" + blockSize + ", deleteIndexOnTarget=" + deleteIndexOnTarget);

        // Start to gather as much information about the index to copy as possible ...
        DeploymentIndexInfo indexInfo = source.getDeploymentIndexInfo(indexName);

        // The index to copy must have exactly one alias assigned
        if (!indexInfo.hasExactlyOneAliasSet()) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR,
                    "The Index '{index}' to copy must have exactly one alias assigned.",
                    MapUtil.mapOf("index", indexName));
        }
        // The alias, not the source index name, is used on the target both for preparing the index
        // and for every upload, so the copied data lands under the alias name on the target
        // system.
        String alias = indexInfo.getTheOneAndOnlyAlias();

        // Prepare the index on the target system to make it ready for accepting the data
        target.prepareIndex(alias, indexInfo, deleteIndexOnTarget);

        // Start copying the index data ...
        DeploymentIndexData blockOfIndexData = source.downloadFirstIndexBlock(indexName, blockSize);
        // An empty first block skips both the upload loop and the scroll release, so a source
        // index with no documents leaves only the prepared index behind on the target.
        if (blockOfIndexData.hasData()) {
            // The scroll id is read once from the first block and reused for every subsequent
            // download. For example, blocks of 1000, 1000 and 500 entries followed by an empty
            // block give three uploads, and the fourth download ends the loop.
            String scrollId = blockOfIndexData.getScrollId();
            do {
                target.uploadIndexData(alias, blockOfIndexData);
                // The loop also stops when the source returns null instead of a block, so either
                // null or an empty block marks the end of the scroll.
                blockOfIndexData = source.downloadSubsequentIndexBlock(indexName, scrollId);
            } while (blockOfIndexData != null && blockOfIndexData.hasData());
            // Frees the server-side scroll context on the source once the last block has been
            // read.
            source.releaseScrollId(indexName, scrollId);
        }
    }

    /**
     * Resolves a deployment system id to its backend-connection instance configuration and turns a
     * null lookup result into ModuleInstanceNotFoundException, so every caller either gets a
     * configuration or an exception and never null.
     */
    private ModuleConfiguration getDeploymentTargetConfiguration(String deploymentTargetId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOG.info("getDeploymentTargetConfiguration deploymentTargetId=" + deploymentTargetId);

        BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");
        ModuleConfiguration deploymentTargetConfiguration = backendConnectionsModule.getInstanceConfiguration(deploymentTargetId);
        if (deploymentTargetConfiguration == null) {
            throw new ModuleInstanceNotFoundException("backendconnection", deploymentTargetId);
        }
        return deploymentTargetConfiguration;
    }

    /**
     * Fetches the module configurations held by a remote deployment system for the requested side,
     * following the same construct, login, request and logout sequence as the other remote reads.
     */
    @Override
    public Map<String, Object> getModuleConfigurationsOfDeploymentTarget(UserSession userSession, String deploymentTargetId, DeploymentSide deploymentSide)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, IOException, ServiceNotFoundException {
        LOG.info("getModuleConfigurationsOfDeploymentTarget userSession=..., deploymentTargetId=" + deploymentTargetId + ", deploymentSide=" + deploymentSide);

        Map<String, Setting> deploymentTargetSettings = getDeploymentTargetConfiguration(deploymentTargetId).getSettings();

        Map<String, Object> additionalHttpHeaders = DeploymentInitiator.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

        DeploymentTarget deploymentTarget = null;
        try {
            deploymentTarget = new DeploymentTarget(deploymentSide, deploymentTargetSettings);
            deploymentTarget.setAdditionalHttpHeaders(additionalHttpHeaders);
            deploymentTarget.login();
            return deploymentTarget.getModuleConfigurations();
        } finally {
            if (deploymentTarget != null) {
                deploymentTarget.logout();
            }
        }
    }

    /**
     * Like getModuleConfigurationsOfDeploymentTarget, but asks the remote system for the
     * configurations stored in the named backup snapshot instead of its live configuration.
     */
    @Override
    public Map<String, Object> getModuleConfigurationsOfDeploymentTargetFromBackup(UserSession userSession, String deploymentTargetId, DeploymentSide deploymentSide, String snapshotName)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, IOException, ServiceNotFoundException {
        LOG.info("getModuleConfigurationsOfDeploymentTargetFromBackup userSession=..., deploymentTargetId=" + deploymentTargetId + ", deploymentSide=" + deploymentSide + ", snapshotName=" + snapshotName);

        Map<String, Setting> deploymentTargetSettings = getDeploymentTargetConfiguration(deploymentTargetId).getSettings();

        Map<String, Object> additionalHttpHeaders = DeploymentInitiator.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

        DeploymentTarget deploymentTarget = null;
        try {
            deploymentTarget = new DeploymentTarget(deploymentSide, deploymentTargetSettings);
            deploymentTarget.setAdditionalHttpHeaders(additionalHttpHeaders);
            deploymentTarget.login();
            return deploymentTarget.getModuleConfigurationsFromBackup(snapshotName);
        } finally {
            if (deploymentTarget != null) {
                deploymentTarget.logout();
            }
        }
    }

    /**
     * Collects the "deployment" map setting of every loaded module, with the core module first,
     * and hands the list to DeploymentConstraintsEnricher, which changes the given modulesConfig
     * map in place; nothing is returned.
     */
    @Override
    public void enrichModuleConfigurationsWithDeploymentConstraints(Map<String, Object> modulesConfig)
            throws ServiceNotFoundException, ModuleNotFoundException, IOException {
        LOG.info("enrichModuleConfigurationsWithDeploymentConstraints modulesConfig=...");

        ModuleManager moduleManager = moduleManagerTracker.getService();

        List<Map> deploymentSettingsOfLoadedModules = new ArrayList<>();

        CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
        // asMap(null) yields null when the setting is absent, and such modules contribute nothing,
        // so an installation where no module defines a "deployment" setting passes an empty list
        // to the enricher.
        Map coreModuleDeploymentSettingsMap = coreModule.getConfiguration().getSettingValue("deployment").asMap(null);
        if (coreModuleDeploymentSettingsMap != null) {
            deploymentSettingsOfLoadedModules.add(coreModuleDeploymentSettingsMap);
        }

        for (de.solnotor.bpc.api.Module module : moduleManager.getLoadedModules().values()) {
            // The core module's map was already added above, so it is skipped here to keep it from
            // being added a second time if "_core" also appears among the loaded modules.
            if (!module.getModuleId().equals("_core")) {
                Map moduleSpecificDeploymentSettingsMap = module.getConfiguration().getSettingValue("deployment").asMap(null);
                if (moduleSpecificDeploymentSettingsMap != null) {
                    deploymentSettingsOfLoadedModules.add(moduleSpecificDeploymentSettingsMap);
                }
            }
        }

        DeploymentConstraintsEnricher deploymentConstraintsEnricher = new DeploymentConstraintsEnricher(deploymentSettingsOfLoadedModules);

        deploymentConstraintsEnricher.enrich(modulesConfig);
    }

    /**
     * Reads the status report of a remote deployment system for one side, with the same login and
     * logout wrapping as the other remote reads.
     */
    @Override
    public Map<String, Object> getStatusOfDeploymentTarget(UserSession userSession, String deploymentTargetId, DeploymentSide deploymentSide)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, IOException, ServiceNotFoundException {
        LOG.info("getModuleConfigurationsOfDeploymentTarget userSession=..., deploymentTargetId=" + deploymentTargetId + ", deploymentSide=" + deploymentSide);

        Map<String, Setting> deploymentTargetSettings = getDeploymentTargetConfiguration(deploymentTargetId).getSettings();
        Map<String, Object> additionalHttpHeaders = DeploymentInitiator.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

        DeploymentTarget deploymentTarget = null;
        try {
            deploymentTarget = new DeploymentTarget(deploymentSide, deploymentTargetSettings);
            deploymentTarget.setAdditionalHttpHeaders(additionalHttpHeaders);
            deploymentTarget.login();
            return deploymentTarget.getStatus();
        } finally {
            if (deploymentTarget != null) {
                deploymentTarget.logout();
            }
        }
    }


    /**
     * Runs a deployment from one system to another and returns the target's parsed responses under
     * "modulesDeployment" and "bundlesDeployment". JSON_TARGET_ID on either side means no
     * DeploymentTarget is built for that side. Module data goes to the target; bundles and indices
     * are transferred only when both sides are real systems. Start, completion and failure are
     * written to the user audit log.
     */
    @Override
    public Map<String, Object> deploy(UserSession userSession, String deploymentSourceId, String deploymentTargetId,
                                      DeploymentData deploymentData, boolean enableMaintenanceMode, boolean validate)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentException, DeploymentTargetException, IOException, ServiceNotFoundException {
        LOG.info("deploy userSession=..., deploymentSourceId=" + deploymentSourceId + ", deploymentTargetId=" + deploymentTargetId + ", deploymentData=" + deploymentData + ", enableMaintenanceMode=" + enableMaintenanceMode + ", validate=" + validate);

        // A missing payload is rejected before any configuration lookup or remote login takes
        // place.
        if (deploymentData == null) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "CORE_ERROR_DEPLOYMENT_NO_DATA_GIVEN");
        }

        // A null configuration marks the JSON pseudo-system, and later null checks on the
        // DeploymentTarget variables decide which steps run for that side.
        ModuleConfiguration deploymentSourceConfiguration = deploymentSourceId.equals(DeploymentEndpoint.JSON_TARGET_ID) ?
                null :
                getDeploymentTargetConfiguration(deploymentSourceId);
        ModuleConfiguration deploymentTargetConfiguration = deploymentTargetId.equals(DeploymentEndpoint.JSON_TARGET_ID) ?
                null :
                getDeploymentTargetConfiguration(deploymentTargetId);

        DeploymentTarget deploymentSource = null;
        DeploymentTarget deploymentTarget = null;
        // The headers are computed once and shared by both targets, so the source and the target
        // see the same session-derived headers.
        Map<String, Object> additionalHttpHeaders = DeploymentInitiator.httpHeaders(userSession, coreBundleConfigurationTracker.getService());
        try {
            UserAuditLog.info(userSession, "Deployment", "Deployment to target '" + ConfigurationEndpoint.getModuleInstanceName(deploymentTargetConfiguration) + "' (" + deploymentTargetId + ") started");

            if (deploymentSourceConfiguration != null) {
                deploymentSource = new DeploymentTarget(DeploymentSide.Source, deploymentSourceConfiguration.getSettings());
                deploymentSource.setAdditionalHttpHeaders(additionalHttpHeaders);
                deploymentSource.login();
            }

            if (deploymentTargetConfiguration != null) {
                deploymentTarget = new DeploymentTarget(DeploymentSide.Target, deploymentTargetConfiguration.getSettings());
                deploymentTarget.setAdditionalHttpHeaders(additionalHttpHeaders);
                deploymentTarget.login();
            }

            Map<String, Object> resp = new HashMap<>();

            // Start with deploying the module configurations
            if (deploymentData.hasDeploymentDataOfModules()) {
                // Module configurations are pushed through the target, which receives the
                // maintenance-mode and validate flags; its JSON reply is parsed into a map for the
                // response.
                String modulesDeploymentResp = deploymentTarget.uploadDeploymentData(deploymentData, enableMaintenanceMode, validate);
                resp.put("modulesDeployment", JsonUtil.getInstance().jsonStringAsMap(modulesDeploymentResp));
            }

            // With a JSON source or target one of these variables stays null, so bundle and index
            // transfer are skipped and only the module configuration step can have run.
            if (deploymentSource != null && deploymentTarget != null) {
                // Now deploy the bundles if some are requested
                if (deploymentData.hasBundlesToDeploy()) {
                    // Bundles are downloaded from the source by their ids as multipart data and
                    // uploaded unchanged to the target.
                    MimeMultipartData sourceBundlesAsMultipartData = deploymentSource.downloadBundles(deploymentData.bundleIDs);
                    String bundlesDeploymentResp = deploymentTarget.uploadBundles(sourceBundlesAsMultipartData);
                    resp.put("bundlesDeployment", JsonUtil.getInstance().jsonStringAsMap(bundlesDeploymentResp));
                }

                // Now deploy the indices
                if (deploymentData.hasIndicesToDeploy()) {
                    for (String indexName : deploymentData.indices) {
                        // Each listed index is copied in turn with the payload's block size and
                        // with the target index deleted first; the first failing index stops the
                        // loop, and the catch block below audits that failure.
                        copyIndex(indexName, deploymentSource, deploymentTarget, deploymentData.copyIndexBlockSize, true);
                    }
                }
            }

            UserAuditLog.info(userSession, "Deployment", "Deployment to target '" + ConfigurationEndpoint.getModuleInstanceName(deploymentTargetConfiguration) + "' (" + deploymentTargetId + ") done");
            return resp;
        } catch (Exception ex) {
            UserAuditLog.error(userSession, "Deployment", "Deployment to target '" + ConfigurationEndpoint.getModuleInstanceName(deploymentTargetConfiguration) + "' (" + deploymentTargetId + ") failed: " + ex.getLocalizedMessage());
            throw ex;
        } finally {
            // Logout runs for whichever targets were constructed, whether the deployment succeeded
            // or failed.
            if (deploymentSource != null) {
                deploymentSource.logout();
            }
            if (deploymentTarget != null) {
                deploymentTarget.logout();
            }
        }
    }

    /**
     * Rolls the local configuration back by activating the backup named after the snapshot, then
     * records the restore in the audit log together with the initiator details.
     */
    private void restoreBpcConfigurationSnapshot(UserSession userSession,
                                                 DeploymentInitiator deploymentInitiator,
                                                 SnapshotInfo snapshotInfo)
            throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("restoreBpcConfigurationSnapshot userSession=..., deploymentInitiator=" + deploymentInitiator + ", snapshotInfo=" + snapshotInfo);

        backupManagerTracker.getService().activateBackup(snapshotInfo.snapshotId().getName());
        UserAuditLog.info(userSession,
                "BackupRestored",
                deploymentInitiator.appendInfoToLogMessage("Backup with the snapshot name '" + snapshotInfo.snapshotId().getName() + "' restored"));
    }

    /**
     * Applies an incoming deployment to this installation. It optionally turns on maintenance
     * mode, takes a backup of the configuration index, runs the delete operations and then the
     * update-or-create settings, queues the change broadcasts and dispatches them, and fires a
     * "modulesImported" event. On any failure it restores the backup if one was taken, switches
     * maintenance mode back off if this call turned it on, and rethrows.
     */
    @Override
    public void importDeployment(UserSession userSession, DeploymentInitiator deploymentInitiator,
                                 DeploymentData deploymentData, boolean enableMaintenanceMode, boolean validate)
            throws ModuleNotFoundException,
            DeploymentException,
            SettingException,
            ModuleInstanceCreateException,
            LicenseException,
            ModuleNotInstantiableException, ServiceNotFoundException, ValidationException {
        LOG.info("importDeployment userSession=..., deploymentInitiator=" + deploymentInitiator + ", deploymentData=" + deploymentData + ", enableMaintenanceMode=" + enableMaintenanceMode + ", validate=" + validate);

        // The payload must contain at least one of the two operation lists; empty but non-null
        // lists pass this check and simply do nothing later.
        if (deploymentData == null) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "CORE_ERROR_DEPLOYMENT_NO_DATA_GIVEN");
        } else if (deploymentData.settings.delete == null && deploymentData.settings.updateOrCreate == null) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "CORE_ERROR_DEPLOYMENT_NO_DATA_GIVEN");
        }

        ModuleManager moduleManager = moduleManagerTracker.getService();
        BackupManager backupManager = backupManagerTracker.getService();
        EventManager eventManager = eventManagerTracker.getService();

        CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
        // The mode is recorded before it is changed, so the failure path only turns maintenance
        // mode off when this call turned it on. On success the mode is left enabled.
        boolean maintenanceModeWasEnabled = coreModule.isMaintenanceModeEnabled();
        SnapshotInfo snapshotInfo = null;
        try {
            UserAuditLog.info(userSession,
                    "Deployment",
                    deploymentInitiator.appendInfoToLogMessage("Deployment import start"));

            if (enableMaintenanceMode) {
                if (!maintenanceModeWasEnabled) {
                    if (!coreModule.isMaintenanceModeEnabled()) {
                        UserAuditLog.info(userSession,
                                "MaintenanceModeEnabled",
                                deploymentInitiator.appendInfoToLogMessage("Requested while performing a deployment"));
                    }
                    coreModule.enableMaintenanceMode(true);
                }
            }

            // A failed backup is logged and audited as a warning but does not stop the import;
            // snapshotInfo then stays null, and a later failure cannot be rolled back.
            try {
                snapshotInfo = backupManagerTracker.getService().createBackup(coreModule.getBpcConfigurationIndexBackupSetting());
                UserAuditLog.info(userSession,
                        "BackupCreated",
                        deploymentInitiator.appendInfoToLogMessage("Backup with the snapshot name '" + snapshotInfo.snapshotId().getName() + "' created"));
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to create the 'bpc-configuration' index snapshot/backup.", ex);
                UserAuditLog.warning(userSession,
                        "BackupFailed",
                        deploymentInitiator.appendInfoToLogMessage("Backup of the 'bpc-configuration' index failed. Please be sure that 'path.repo' is set in the Elasticsearch configuration."));
            }

            // Changes are only recorded in the collector while the operations run; nothing is
            // broadcast until both operation phases have completed without an exception.
            BroadcastCollector broadcastCollector = new BroadcastCollector(eventManager);

            // Deletes run before updates, so a payload that deletes a setting and also supplies
            // that setting under updateOrCreate ends with the setting present and holding the
            // supplied value.
            if (deploymentData.settings.delete != null) {
                processDeleteOperations(moduleManager, userSession, deploymentInitiator, deploymentData.settings.delete, broadcastCollector);
            }

            if (deploymentData.settings.updateOrCreate != null) {
                processUpdateOrCreateSettings(moduleManager, userSession, deploymentInitiator, deploymentData.settings.updateOrCreate, broadcastCollector, validate);
            }

            try {
                // A single worker thread runs the queued broadcast entries one after another in
                // the collector's order, off the calling thread. shutdown() lets them finish
                // without this method waiting for them, and a failure while submitting them is
                // logged but still counts the import as successful.
                ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-deployment"));
                for (Runnable broadcastEntry : broadcastCollector.getEntries()) {
                    executorService.execute(broadcastEntry);
                }
                executorService.shutdown(); // allows previously created tasks to complete execution
            } catch (Throwable ex) {
                LOG.log(Level.SEVERE, "Could not inform the other Karaf installations about the deployment import.", ex);
            }

            UserAuditLog.info(userSession,
                    "Deployment",
                    deploymentInitiator.appendInfoToLogMessage("Deployment import done"));

            // Fired only after the audit entry for the successful import; the event carries an
            // empty property table.
            eventManager.fireEvent("de/solnotor/bpc/core/Configuration/modulesImported", new Hashtable<>());
        } catch (Exception ex) {
            UserAuditLog.error(userSession,
                    "Deployment",
                    deploymentInitiator.appendInfoToLogMessage("Deployment import failed: " + ex.getLocalizedMessage()));
            if (backupManager != null) {
                // A failed restore is only logged, so the exception that caused the rollback is
                // the one the caller receives.
                try {
                    if (snapshotInfo != null) {
                        restoreBpcConfigurationSnapshot(userSession, deploymentInitiator, snapshotInfo);
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Not good. Exception while restoring the previously done snapshot (" + snapshotInfo + ").", e);
                }
            }
            if (enableMaintenanceMode) {
                if (!maintenanceModeWasEnabled) {
                    coreModule.disableMaintenanceMode(true);
                }
            }
            throw ex;
        }
    }

    /**
     * Runs each delete operation in list order and stops at the first one that throws; a null or
     * empty list only produces a log line.
     */
    private void processDeleteOperations(ModuleManager moduleManager,
                                         UserSession userSession,
                                         DeploymentInitiator deploymentInitiator,
                                         List<DeploymentData.Settings.DeleteOperation> deleteOperations,
                                         BroadcastCollector broadcastCollector)
            throws DeploymentException {
        LOG.info("processDeleteOperations moduleManager=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperations=..., broadcastCollector=...");

        if (deleteOperations != null && !deleteOperations.isEmpty()) {
            for (DeploymentData.Settings.DeleteOperation deleteOperation : deleteOperations) {
                processDeleteOperation(moduleManager, userSession, deploymentInitiator, deleteOperation, broadcastCollector);
            }
        } else {
            LOG.info("Bye, bye ... no delete operations given");
        }
    }

    /**
     * Resolves a delete operation and dispatches it. The module must exist. An instance id that
     * denotes an instance requires an instantiable module and an existing instance. A setting name
     * deletes that one setting from the instance or from the module; without a setting name the
     * whole instance is deleted. Nothing is ever created while handling deletes.
     */
    private void processDeleteOperation(ModuleManager moduleManager,
                                        UserSession userSession,
                                        DeploymentInitiator deploymentInitiator,
                                        DeploymentData.Settings.DeleteOperation deleteOperation,
                                        BroadcastCollector broadcastCollector)
            throws DeploymentException {
        LOG.info("processDeleteOperation moduleManager=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", broadcastCollector=...");

        if (StringUtil.isNullOrEmpty(deleteOperation.moduleId)) {
            throw new DeploymentException(CoreErrorCode.VALIDATION_MISSING_INPUT, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MISSING_FIELD", MapUtil.mapOf("field", "moduleId"));
        }

        // We will not create modules or module instances as part of the delete operations
        de.solnotor.bpc.api.Module module = moduleManager.getModule(deleteOperation.moduleId);
        if (module == null) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_NOT_FOUND, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MODULE_NOT_FOUND", MapUtil.mapOf("moduleId", deleteOperation.moduleId));
        }

        ModuleInstance moduleInstance = null;
        // Whether the id names a real instance is decided by
        // ModuleConfiguration.isNoModuleInstanceId; when it does not, moduleInstance stays null
        // and the operation addresses the module itself.
        if (!ModuleConfiguration.isNoModuleInstanceId(deleteOperation.instanceId)) {
            if (module instanceof InstantiableModule) {
                // We will not create module instances as part of the delete operations
                moduleInstance = ((InstantiableModule) module).getModuleInstance(deleteOperation.instanceId);
                if (moduleInstance == null) {
                    throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_INSTANCE_NOT_FOUND, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MODULE_INSTANCE_NOT_FOUND", MapUtil.mapOf("moduleId", deleteOperation.moduleId, "instanceId", deleteOperation.instanceId));
                }
            } else {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_NOT_INSTANTIABLE, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_ON_NON_INSTANTIABLE_MODULE", MapUtil.mapOf("moduleId", deleteOperation.moduleId));
            }
        }

        if (!StringUtil.isNullOrEmpty(deleteOperation.settingName)) {
            if (moduleInstance != null) {
                deleteSingleModuleInstanceSetting(userSession, deploymentInitiator, deleteOperation, module, moduleInstance, broadcastCollector);
            } else {
                deleteSingleModuleSetting(userSession, deploymentInitiator, deleteOperation, module, broadcastCollector);
            }
        } else {
            // Without a setting name this always targets the instance; if no instance was
            // resolved, deleteModuleInstance throws, so a delete operation can never remove a
            // whole module.
            deleteModuleInstance(userSession, deploymentInitiator, deleteOperation, module, moduleInstance, broadcastCollector);
        }
    }

    /**
     * Deletes the resolved instance, audits the deletion with the instance and module names, tells
     * the parent module and queues a broadcast, in that order. A null instance is turned into a
     * DeploymentException carrying the module id.
     */
    private void deleteModuleInstance(UserSession userSession,
                                      DeploymentInitiator deploymentInitiator,
                                      DeploymentData.Settings.DeleteOperation deleteOperation,
                                      de.solnotor.bpc.api.Module module,
                                      ModuleInstance moduleInstance,
                                      BroadcastCollector broadcastCollector)
            throws DeploymentException {
        LOG.info("deleteModuleInstance userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., moduleInstance=..., broadcastCollector=...");

        if (moduleInstance != null) {
            moduleInstance.deleteInstance();
            UserAuditLog.info(userSession,
                    "ModuleInstanceDeleted",
                    deploymentInitiator.appendInfoToLogMessage(
                            "Module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + deleteOperation.instanceId + ") " +
                                    "of module '" + module.getModuleName() + "' (" + deleteOperation.moduleId + ") " +
                                    "deleted"
                    )
            );
            // The parent is notified only after deleteInstance() has returned, so its bookkeeping
            // follows a deletion that has already taken place.
            moduleInstance.getParentModule().moduleInstanceDeleted(moduleInstance);
            broadcastCollector.moduleInstanceDeleted(deleteOperation.moduleId, deleteOperation.instanceId);
        } else {
            throw new DeploymentException(
                    CoreErrorCode.DEPLOYMENT_DELETE_MODULE_SETTING_FAILED,
                    "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MODULE_SETTINGS",
                    MapUtil.mapOf(
                            "moduleId", deleteOperation.moduleId
                    )
            );
        }
    }

    /**
     * Removes one module-level setting if it exists and the session has write access to it. A
     * missing setting is only audited and causes neither an error nor a broadcast. Every
     * SettingException, including the access-denied one thrown here, is wrapped in a
     * DeploymentException that carries the module id, the setting name and the original message.
     */
    private void deleteSingleModuleSetting(UserSession userSession,
                                           DeploymentInitiator deploymentInitiator,
                                           DeploymentData.Settings.DeleteOperation deleteOperation,
                                           de.solnotor.bpc.api.Module module,
                                           BroadcastCollector broadcastCollector)
            throws DeploymentException {
        LOG.info("deleteSingleModuleSetting userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., broadcastCollector=...");

        try {
            // We will not create new settings for deleting existing settings
            // and if no setting of the current name exists at all there is nothing to delete ...
            Setting targetSetting = module.getConfiguration().getSetting(deleteOperation.settingName);
            if (targetSetting != null) {
                // A null session is treated the same as a session without write access.
                if (userSession != null && userSession.hasWriteAccessToSetting(module, targetSetting)) {
                    module.getConfiguration().removeSetting(targetSetting);
                    // The removed setting is written to the audit log as JSON after password
                    // masking, as the old value, with no new value.
                    UserAuditLog.info(userSession,
                            "ModuleSettingDeleted",
                            deploymentInitiator.appendInfoToLogMessage(
                                    "Setting of module '" + module.getModuleName() + "' (" + deleteOperation.moduleId + ") deleted: " + deleteOperation.settingName
                            ),
                            JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(Collections.singletonList(targetSetting)), null),
                            null
                    );
                    broadcastCollector.moduleSettingDeleted(deleteOperation.moduleId, deleteOperation.settingName);
                } else {
                    throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
                            "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_SETTING_NOT_ALLOWED",
                            MapUtil.mapOf(
                                    "moduleId", deleteOperation.moduleId,
                                    "settingName", deleteOperation.settingName
                            ));
                }
            } else {
                UserAuditLog.info(userSession,
                        "ModuleSettingDeleted",
                        deploymentInitiator.appendInfoToLogMessage(
                                "Setting of module '" + module.getModuleName() + "' (" + deleteOperation.moduleId + ") to delete does not exist: " + deleteOperation.settingName
                        ),
                        null,
                        null
                );
            }
        } catch (SettingException ex) {
            throw new DeploymentException(
                    CoreErrorCode.DEPLOYMENT_DELETE_MODULE_SETTING_FAILED,
                    "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_SETTING",
                    MapUtil.mapOf(
                            "moduleId", deleteOperation.moduleId,
                            "settingName", deleteOperation.settingName,
                            "error", ex.getMessage()),
                    ex
            );
        }
    }

    /**
     * Instance-level counterpart of deleteSingleModuleSetting. Write access is checked against the
     * owning module, the parent module is told the instance was updated, and the broadcast carries
     * the instance type taken from the delete operation rather than from the instance.
     */
    private void deleteSingleModuleInstanceSetting(UserSession userSession,
                                                   DeploymentInitiator deploymentInitiator,
                                                   DeploymentData.Settings.DeleteOperation deleteOperation,
                                                   de.solnotor.bpc.api.Module module,
                                                   ModuleInstance moduleInstance,
                                                   BroadcastCollector broadcastCollector)
            throws DeploymentException {
        LOG.info("deleteSingleModuleInstanceSetting userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., moduleInstance=..., broadcastCollector=...");

        try {
            // We will not create new settings for deleting existing settings
            // and if no setting of the current name exists at all there is nothing to delete ...
            Setting targetSetting = moduleInstance.getConfiguration().getSetting(deleteOperation.settingName);
            if (targetSetting != null) {
                if (userSession != null && userSession.hasWriteAccessToSetting(module, targetSetting)) {
                    moduleInstance.getConfiguration().removeSetting(targetSetting);
                    UserAuditLog.info(userSession,
                            "ModuleInstanceSettingDeleted",
                            deploymentInitiator.appendInfoToLogMessage(
                                    "Setting of module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + deleteOperation.instanceId + ") " +
                                            "and module '" + module.getModuleName() + "' (" + deleteOperation.moduleId + ") " +
                                            "deleted: " + deleteOperation.settingName
                            ),
                            JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(Collections.singletonList(targetSetting)), null),
                            null
                    );
                    moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
                    broadcastCollector.moduleInstanceSettingDeleted(deleteOperation.moduleId, deleteOperation.instanceId, deleteOperation.instanceType, deleteOperation.settingName);
                } else {
                    throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
                            "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING_NOT_ALLOWED",
                            MapUtil.mapOf(
                                    "moduleId", deleteOperation.moduleId,
                                    "moduleInstanceId", deleteOperation.instanceId,
                                    "settingName", deleteOperation.settingName
                            ));
                }
            } else {
                UserAuditLog.info(userSession,
                        "ModuleInstanceSettingDeleted",
                        deploymentInitiator.appendInfoToLogMessage(
                                "Setting of module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + deleteOperation.instanceId + ") " +
                                        "and module '" + module.getModuleName() + "' (" + deleteOperation.moduleId + ") " +
                                        "to delete does not exist: " + deleteOperation.settingName
                        ),
                        null,
                        null
                );
            }
        } catch (SettingException ex) {
            throw new DeploymentException(
                    CoreErrorCode.DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING_FAILED,
                    "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING",
                    MapUtil.mapOf(
                            "moduleId", deleteOperation.moduleId,
                            "instanceId", deleteOperation.instanceId,
                            "settingName", deleteOperation.settingName),
                    ex
            );
        }
    }

    /**
     * Collects the distinct module ids referenced by the incoming settings and skips settings
     * without one. Because the result is a HashSet, the order in which
     * processUpdateOrCreateSettings visits the modules is not defined.
     */
    private Set<String> extractModuleIDsFromSettings(List<Setting> settings) {
        LOG.info("extractModuleIDsFromSettings settings=....");

        Set<String> result = new HashSet<>();
        for (Setting setting : settings) {
            String moduleId = setting.getModuleId();
            if (moduleId != null) {
                result.add(moduleId);
            }
        }
        return result;
    }

    /**
     * Collects the distinct instance ids of the settings that belong to one module, and may
     * include the "noinstance" marker used for global settings. A null moduleId yields an empty
     * set.
     */
    private Set<String> extractInstanceIDsFromSettings(String moduleId, List<Setting> settings) {
        LOG.info("extractInstanceIDsFromSettings moduleId=" + moduleId + ", settings=....");

        Set<String> result = new HashSet<>();
        for (Setting setting : settings) {
            if (moduleId != null && moduleId.equals(setting.getModuleId())) {
                String instanceId = setting.getInstanceId();
                if (instanceId != null) {
                    result.add(instanceId);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the settings whose module id equals moduleId; moduleId must be non-null, and settings
     * with a null module id never match.
     */
    private List<Setting> filterSettingsByModuleId(String moduleId, List<Setting> settings) {
        LOG.info("filterSettingsByModuleId moduleId=" + moduleId + ", settings=...");

        List<Setting> result = new ArrayList<>();
        for (Setting setting : settings) {
            if (moduleId.equals(setting.getModuleId())) {
                result.add(setting);
            }
        }
        return result;
    }

    /**
     * Narrows the settings to one module and one instance id; both ids must be non-null. The
     * "noinstance" marker is passed here to select the global settings.
     */
    private List<Setting> filterSettingsByModuleIdAndInstanceId(String moduleId, String instanceId, List<Setting> settings) {
        LOG.info("filterSettingsByModuleIdAndInstanceId moduleId=" + moduleId + ", instanceId=" + instanceId + ", settings=...");

        List<Setting> result = new ArrayList<>();
        for (Setting setting : settings) {
            if (moduleId.equals(setting.getModuleId()) &&
                    instanceId.equals(setting.getInstanceId())
            ) {
                result.add(setting);
            }
        }
        return result;
    }

    /**
     * Picks the first instance type that is neither null nor "none"; for types [null, "none",
     * "sql"] the result is "sql". If no setting carries a real type, "none" is returned.
     */
    private String extractInstanceType(List<Setting> instanceSettings) {
        LOG.fine("extractInstanceType instanceSettings=....");

        for (Setting setting : instanceSettings) {
            String instanceType = setting.getInstanceType();
            if (instanceType != null && !instanceType.equals("none")) {
                return instanceType;
            }
        }
        return "none";
    }

    /**
     * Keys the settings by name; when two settings share a name, the later one in the list
     * replaces the earlier one.
     */
    private Map<String, Setting> convertSettingsListToMap(List<Setting> settings) {
        LOG.fine("convertSettingsListToMap settings=...");

        Map<String, Setting> result = new HashMap<>();
        for (Setting setting : settings) {
            result.put(setting.getName(), setting);
        }
        return result;
    }

    /**
     * Groups the incoming settings by module and updates each module in turn. An unknown module id
     * aborts the rest of the import, and modules handled before the failure keep their changes
     * unless importDeployment restores the backup.
     */
    private void processUpdateOrCreateSettings(ModuleManager moduleManager,
                                               UserSession userSession,
                                               DeploymentInitiator deploymentInitiator,
                                               List<Setting> settings,
                                               BroadcastCollector broadcastCollector,
                                               boolean validate)
            throws DeploymentException, SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException, ValidationException {
        LOG.info("processUpdateOrCreateSettings moduleManager=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", settings=..., broadcastCollector=..., validate=" + validate);

        Set<String> moduleIDs = extractModuleIDsFromSettings(settings);

        for (String moduleId : moduleIDs) {
            // We will not create modules as part of this deployment import
            de.solnotor.bpc.api.Module module = moduleManager.getModule(moduleId);
            if (module == null) {
                throw new DeploymentException(
                        CoreErrorCode.DEPLOYMENT_MODULE_NOT_FOUND,
                        "CORE_ERROR_DEPLOYMENT_UPDATE_OR_CREATE_OPERATION_MODULE_NOT_FOUND",
                        MapUtil.mapOf(
                                "moduleId", moduleId
                        )
                );
            }

            List<Setting> settingsOfModule = filterSettingsByModuleId(moduleId, settings);

            updateModule(moduleManager, userSession, deploymentInitiator, module, settingsOfModule, broadcastCollector, validate);
        }
    }

    /**
     * Applies one module's incoming settings. Settings with the "noinstance" id update the
     * module's global configuration, and every other instance id is either updated in place or
     * created as a new instance. Each group first needs write access for all of its settings, then
     * has passwords unmasked and still-masked ones cleared, is validated if requested, and is
     * finally written, audited and queued for broadcast.
     */
    private void updateModule(ModuleManager moduleManager,
                              UserSession userSession,
                              DeploymentInitiator deploymentInitiator,
                              de.solnotor.bpc.api.Module module,
                              List<Setting> settingsOfModule,
                              BroadcastCollector broadcastCollector,
                              boolean validate)
            throws SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException, ValidationException {
        LOG.info("updateModule moduleManager=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", module=" + module + ", settingsOfModule=..., broadcastCollector=..., validate=" + validate);

        String moduleId = module.getModuleId();

        Set<String> instanceIDs = extractInstanceIDsFromSettings(moduleId, settingsOfModule);

        // Only modules whose settings include the "noinstance" id get their global configuration
        // changed; for example, ids {noinstance, db1} update the module settings first and then
        // instance db1.
        if (instanceIDs.contains("noinstance")) {
            LOG.info(moduleId + ": Processing the global module settings");

            ModuleConfiguration currentModuleConfiguration = module.getConfiguration();

            List<Setting> noInstanceSettings = filterSettingsByModuleIdAndInstanceId(moduleId, "noinstance", settingsOfModule);
            // Access is checked for the whole group at once, so a single setting the session may
            // not write rejects the entire group before anything is changed.
            if (userSession == null || !userSession.hasWriteAccessToSettings(module, noInstanceSettings)) {
                throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
                        "CORE_ERROR_DEPLOYMENT_UPDATE_MODULE_SETTINGS_NOT_ALLOWED",
                        MapUtil.mapOf(
                                "moduleId", moduleId
                        ));
            }

            // unmask passwords/{password} fields if needed and available ...
            new MaskPasswords().unmaskPasswords(currentModuleConfiguration.getSettings().values(), noInstanceSettings);

            // Password fields that are still masked are ignored
            new MaskPasswords().clearMaskedPasswords(noInstanceSettings);

            // Validation runs after password handling, so it sees the values that are about to be
            // stored, checked together with the current settings.
            if (validate) {
                moduleManager.validateModuleSettings(moduleId, currentModuleConfiguration.getSettings().values(), noInstanceSettings);
            }

            // The current values of the affected settings are captured before any change so the
            // audit entry can show old and new values; the new values are copied into a separate
            // list for the same reason.
            Collection<Setting> oldSettings = currentModuleConfiguration.getSettingsByName(ModuleConfiguration.getSettingNames(noInstanceSettings));
            Collection<Setting> newSettings = new ArrayList<>(noInstanceSettings);
            // Each incoming setting is added when no setting of that name exists yet and updated
            // otherwise, so the import never removes global settings that are absent from the
            // payload.
            for (Setting noInstanceSetting : noInstanceSettings) {
                // If not exists => create it
                if (currentModuleConfiguration.getSetting(noInstanceSetting.getName()) == null) {
                    LOG.info(moduleId + ": Adding the global setting: " + noInstanceSetting.getName());
                    currentModuleConfiguration.addSetting(noInstanceSetting);
                } else {
                    LOG.info(moduleId + ": Updating the global setting: " + noInstanceSetting.getName());
                    currentModuleConfiguration.updateSetting(noInstanceSetting);
                }
            }
            UserAuditLog.info(userSession,
                    "ModuleUpdated",
                    deploymentInitiator.appendInfoToLogMessage(
                            "Settings of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") updated: " + StringUtil.implode(", ", ModuleConfiguration.getSettingNames(noInstanceSettings))
                    ),
                    JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(oldSettings), null),
                    JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(newSettings), null)
            );
            broadcastCollector.moduleUpdated(moduleId);
        }

        // Removing the marker leaves only real instance ids for the checks and the loop below.
        instanceIDs.remove("noinstance");

        // instance settings given for a module that has no instances cannot be processed
        if (!instanceIDs.isEmpty() && !(module instanceof InstantiableModule)) {
            throw new ModuleNotInstantiableException(moduleId);
        }

        if (module instanceof InstantiableModule) {
            LOG.info(moduleId + ": Processing the module instances");

            InstantiableModule instantiableModule = (InstantiableModule) module;

            for (String instanceId : instanceIDs) {
                LOG.info(moduleId + "/" + instanceId + ": Processing the instance settings");

                List<Setting> settingsOfModuleInstance = filterSettingsByModuleIdAndInstanceId(moduleId, instanceId, settingsOfModule);
                // The type is taken from the incoming settings and is used both to choose the
                // defaults for a new instance and in the validation and broadcast calls.
                String instanceType = extractInstanceType(settingsOfModuleInstance);

                // As for the global settings, the whole instance group is rejected if the session
                // lacks write access to any of its settings or if there is no session.
                if (userSession == null || !userSession.hasWriteAccessToSettings(module, settingsOfModuleInstance)) {
                    throw new SettingException(
                            CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
                            "CORE_ERROR_DEPLOYMENT_UPDATE_MODULE_INSTANCE_SETTINGS_NOT_ALLOWED",
                            MapUtil.mapOf(
                                    "moduleId", moduleId,
                                    "moduleInstanceId", instanceId
                            )
                    );
                }

                // A missing instance is created from the incoming settings; an existing one has
                // its settings added or updated in place.
                ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);
                if (moduleInstance == null) {
                    LOG.info(moduleId + "/" + instanceId + ": Creating new module instance");

                    // The new configuration starts from the incoming settings keyed by name and is
                    // then merged with the default configuration for the module and instance type,
                    // so settings absent from the payload take their default values.
                    ModuleConfiguration defaultModuleInstanceConfiguration = ModuleManagerImpl.getDefaultModuleInstanceConfiguration(instantiableModule, instanceType);
                    ModuleConfiguration moduleInstanceConfiguration = new ModuleConfigurationImpl(
                            moduleId,
                            instanceId,
                            instanceType,
                            convertSettingsListToMap(settingsOfModuleInstance),
                            (ModuleManagerImpl) moduleManager,
                            defaultModuleInstanceConfiguration
                    );
                    ModuleManagerImpl.mergeModuleConfigurations(moduleInstanceConfiguration, defaultModuleInstanceConfiguration);

                    // Password fields that are still masked are ignored
                    new MaskPasswords().clearMaskedPasswords(settingsOfModuleInstance);

                    // For a new instance no password unmasking happens, since there is no stored
                    // configuration to take unmasked values from; still-masked fields were cleared
                    // just above.
                    if (validate) {
                        moduleManager.validateModuleInstanceSettings(moduleId, instanceId, instanceType, moduleInstanceConfiguration.getSettings().values(), settingsOfModuleInstance);
                    }

                    // The instance is created with the merged configuration; the audit entry, the
                    // module callback and the broadcast follow only after creation has succeeded.
                    moduleInstance = instantiableModule.createModuleInstance(instanceId, instanceType, moduleInstanceConfiguration);

                    UserAuditLog.info(userSession,
                            "ModuleInstanceCreated",
                            deploymentInitiator.appendInfoToLogMessage(
                                    "Module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + instanceId + ") " +
                                            "of module '" + module.getModuleName() + "' (" + moduleId + ") " +
                                            "created"
                            )
                    );

                    instantiableModule.moduleInstanceCreated(moduleInstance);
                    broadcastCollector.moduleInstanceCreated(moduleId, instanceId, instanceType);
                } else {
                    LOG.info(moduleId + "/" + instanceId + ": Updating existing module instance");

                    // Existing instances go through the same unmask, clear, validate and
                    // add-or-update steps as the global settings, so settings missing from the
                    // payload stay unchanged.
                    ModuleConfiguration currentInstanceConfiguration = moduleInstance.getConfiguration();

                    // unmask passwords/{password} fields if needed and available ...
                    new MaskPasswords().unmaskPasswords(currentInstanceConfiguration.getSettings().values(), settingsOfModuleInstance);

                    // Password fields that are still masked are ignored
                    new MaskPasswords().clearMaskedPasswords(settingsOfModuleInstance);

                    if (validate) {
                        moduleManager.validateModuleInstanceSettings(moduleId, instanceId, instanceType, currentInstanceConfiguration.getSettings().values(), settingsOfModuleInstance);
                    }

                    // Captured before the loop changes the configuration, for the audit record of
                    // old values.
                    Collection<Setting> oldSettings = currentInstanceConfiguration.getSettingsByName(ModuleConfiguration.getSettingNames(settingsOfModuleInstance));
                    Collection<Setting> newSettings = new ArrayList<>(settingsOfModuleInstance);
                    for (Setting instanceSetting : settingsOfModuleInstance) {
                        if (currentInstanceConfiguration.getSetting(instanceSetting.getName()) == null) {
                            LOG.info(moduleId + "/" + instanceId + ": Adding module instance setting: " + instanceSetting.getName());
                            currentInstanceConfiguration.addSetting(instanceSetting);
                        } else {
                            LOG.info(moduleId + "/" + instanceId + ": Updating module instance setting: " + instanceSetting.getName());
                            currentInstanceConfiguration.updateSetting(instanceSetting);
                        }
                    }
                    UserAuditLog.info(userSession,
                            "ModuleInstanceUpdated",
                            deploymentInitiator.appendInfoToLogMessage(
                                    "Settings of module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + instanceId + ") " +
                                            "of module '" + module.getModuleName() + "' (" + moduleId + ") " +
                                            "updated: " + StringUtil.implode(", ", ModuleConfiguration.getSettingNames(settingsOfModuleInstance))
                            ),
                            JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(oldSettings), null),
                            JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(newSettings), null)
                    );
                    // The module callback and the broadcast run only after every setting of the
                    // instance has been written.
                    instantiableModule.moduleInstanceUpdated(moduleInstance);
                    broadcastCollector.moduleInstanceUpdated(moduleId, instanceId, instanceType);
                }
            }
        }
    }

    /**
     * Writes uploaded bundle files into the file-install deploy folder, archiving any file they
     * replace, then waits up to 26 seconds for the matching bundle events. Reaching the time limit
     * is logged and the method returns normally; copy errors, an interrupted sleep and other
     * failures are turned into DeploymentTargetException, and the bundle listener is removed in
     * every case.
     */
    @Override
    public void importBundles(UserSession userSession,
                              DeploymentInitiator deploymentInitiator,
                              List<Attachment> attachments)
            throws DeploymentTargetException, InvalidSyntaxException, IOException, ServiceNotFoundException {
        LOG.info("importBundles userSession=..., deploymentInitiator=" + deploymentInitiator + ", attachments=...");

        if (attachments == null || attachments.isEmpty()) {
            throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR,
                    DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_IMPORT_BUNDLES_MISSING");
        }

        // The destination is the folder the file-install service watches, so writing a file there
        // is what causes the framework to install or update the bundle.
        File deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);

        LOG.info("Copying the uploaded bundles to the deploy folder: " + deployFolder);

        // May be null when the timestamped archive folder could not be created, in which case
        // bundles are overwritten without a backup copy.
        File deployArchiveFolder = getDeployArchiveFolder(deployFolder);
        LOG.info("Making backups of the to be overwritten bundles to the folder: " + deployArchiveFolder);

        BundleListener bl = null;
        try {
            // The listener runs on the framework's event thread while this thread polls, hence the
            // synchronized map. Each file name keeps only its most recent event type, because
            // later events overwrite earlier ones.
            Map<String, Integer> processedBundleFileNames = Collections.synchronizedMap(new HashMap<>());
            long t1 = System.currentTimeMillis();
            // The listener is registered before any file is copied, so events caused by the very
            // first copy are not missed.
            bl = new BundleListener() {
                @Override
                public void bundleChanged(BundleEvent bundleEvent) {
                    LOG.info("Received " + bundleEvent + " with type/status '" + bundleEvent.getType() + "' " +
                            "after " + (System.currentTimeMillis() - t1) + " milliseconds");
                    String bundleFileName = BpcBundleUtil.getBundleFilename(bundleEvent.getBundle());
                    processedBundleFileNames.put(
                            bundleFileName,
                            bundleEvent.getType()
                    );
                }
            };
            bundleContext.addBundleListener(bl);

            // Records each bundle's state before the import, with -1 for a file that has no
            // installed bundle yet; allBundlesProcessed uses this to decide which event counts as
            // done.
            Map<String, Integer> copiedBundleFileNames = new HashMap<>();
            for (Attachment attachment : attachments) {
                String bundleFileName = getFilenameFromAttachment(attachment);
                // The existing bundle is looked up before the file is overwritten, so the recorded
                // state is the one from before the import.
                Bundle existingBundle = BpcBundleUtil.getBundle(bundleContext, bundleFileName);
                copiedBundleFileNames.put(
                        bundleFileName,
                        existingBundle == null ? -1 : existingBundle.getState()
                );
                copyBundleFileToFolder(userSession, deploymentInitiator, attachment, deployFolder, deployArchiveFolder);
            }

            for (String bundleFileName : copiedBundleFileNames.keySet()) {
                LOG.info("Bundle status before import: " + bundleFileName + " = " + copiedBundleFileNames.get(bundleFileName));
            }

            // Wait for max 26 seconds before assuming that all
            // uploaded bundles were automatically deployed to the Karaf system ...
            long waitStartTime = System.currentTimeMillis();
            // The loop checks every 250 milliseconds until allBundlesProcessed confirms every file
            // or more than 26000 milliseconds have passed since waitStartTime.
            long maxWaitTimeInSeconds = 26;
            while (true) {
                if (allBundlesProcessed(copiedBundleFileNames, processedBundleFileNames)) {
                    LOG.info("It seems that all deployed bundles are now processed by Karaf ... going on ...");
                    break;
                } else if (System.currentTimeMillis() - waitStartTime > maxWaitTimeInSeconds * 1000) {
                    LOG.info("Max wait time of " + maxWaitTimeInSeconds + " seconds reached ... giving up!");
                    break;
                } else {
                    LOG.info("Waiting for bundles to be installed ... sleeping and trying again ...");
                    // An interruption during the sleep is caught by the handler below and reported
                    // as a failed bundle import.
                    Thread.sleep(250);
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to copy the deployed bundles to the Karaf deploy folder and wait for them to be installed.", ex);
            throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_IMPORT_BUNDLES_FAILED", ex);
        } finally {
            // The listener is removed on success, on timeout and on failure, so it never stays
            // registered after the call.
            if (bl != null) {
                bundleContext.removeBundleListener(bl);
            }
        }
    }

    /**
     * True when every copied file's most recent bundle event matches what its pre-import state
     * predicts: STARTED for a new or previously active bundle, UPDATED for one that was only
     * installed. For example, a new bundle whose last event is STARTED is confirmed, while an
     * active bundle whose last event is STOPPED is not yet. A pre-import state outside the map,
     * such as RESOLVED, is never confirmed, so the caller waits until its time limit.
     */
    private boolean allBundlesProcessed(Map<String, Integer> copiedBundleFileNames,
                                        Map<String, Integer> processedBundleFileNames) {
        // bundle state before the import (-1 = not installed) => expected bundle event type
        Map<Integer, Integer> expected = new HashMap<>();
        expected.put(-1, BundleEvent.STARTED);
        expected.put(Bundle.ACTIVE, BundleEvent.STARTED);
        expected.put(Bundle.INSTALLED, BundleEvent.UPDATED);

        Set<String> confirmedFileNames = new HashSet<>();
        for (String fileName : copiedBundleFileNames.keySet()) {
            int state = copiedBundleFileNames.get(fileName);
            if (processedBundleFileNames.containsKey(fileName)) {
                int type = processedBundleFileNames.get(fileName);
                // expected.get(state) returns an Integer that is unboxed for the comparison with
                // the int type, so the event types are compared as numbers and not as object
                // references.
                if (expected.containsKey(state) && expected.get(state) == type) {
                    confirmedFileNames.add(fileName);
                }
            }
        }

        // Every copied file name is checked at most once, so equal sizes mean each copied file has
        // been confirmed.
        return copiedBundleFileNames.size() == confirmedFileNames.size();
    }

    /**
     * Builds a folder named "deploy_archive" next to the deploy folder and, inside it, a subfolder
     * named after the current instant, and returns that subfolder. mkdir returning false for an
     * already existing base folder is only logged, but if the timestamp folder cannot be created,
     * or if anything throws, the result is null.
     */
    private File getDeployArchiveFolder(File deployFolder) {
        LOG.info("getDeployArchiveFolder deployFolder=" + deployFolder);

        try {
            String parentDeployFolder = deployFolder.getParent();
            LOG.info("parentDeployFolder = " + parentDeployFolder);
            File baseDeployArchiveFolderFile = new File(parentDeployFolder, "deploy_archive");
            LOG.info("baseDeployArchiveFolderFile = " + baseDeployArchiveFolderFile);
            boolean baseDeployArchiveFolderCreated = baseDeployArchiveFolderFile.mkdir();
            LOG.info("baseDeployArchiveFolderCreated = " + baseDeployArchiveFolderCreated);
            String deployArchiveFolderName = DateTimeFormatter.ISO_INSTANT.format(Instant.now());
            // The character class replaces every colon, dot and vertical bar, so an ISO instant
            // ending in hh:mm:ss.fffZ becomes hh-mm-ss-fffZ, a name usable as a folder name.
            deployArchiveFolderName = deployArchiveFolderName.replaceAll("[:|.]", "-");
            LOG.info("deployArchiveFolderName = " + deployArchiveFolderName);
            File deployArchiveFolder = new File(baseDeployArchiveFolderFile, deployArchiveFolderName);
            LOG.info("deployArchiveFolder = " + deployArchiveFolder);
            boolean deployArchiveFolderCreated = deployArchiveFolder.mkdir();
            LOG.info("deployArchiveFolderCreated = " + deployArchiveFolderCreated);

            return (deployArchiveFolderCreated ? deployArchiveFolder : null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get/create the deploy archive folder.", ex);
        }
        return null;
    }

    /**
     * The file name comes from the "filename" parameter of the part's Content-Disposition header;
     * a null attachment yields a null name.
     */
    private String getFilenameFromAttachment(Attachment attachment) {
        return attachment == null ? null : attachment.getContentDisposition().getParameter("filename");
    }

    /**
     * Resolves a client-supplied file name against a folder and accepts the result only if it lies
     * strictly inside that folder after normalisation. "a.jar" is accepted, "../a.jar" escapes the
     * folder and an absolute path replaces the base, so both are rejected, and "." resolves to the
     * folder itself, which is also rejected.
     */
    private static File resolveFileInFolder(File folder, String fileName) throws IOException {
        Path basePath = folder.toPath().toAbsolutePath().normalize();
        Path resolvedPath = basePath.resolve(fileName).normalize();
        if (!resolvedPath.startsWith(basePath) || resolvedPath.equals(basePath)) {
            throw new IOException("Invalid bundle file name: " + fileName);
        }
        return resolvedPath.toFile();
    }

    /**
     * Copies one uploaded bundle into the deploy folder. When an archive folder exists, the file
     * about to be replaced is first copied there, and a failed archive copy, including the case
     * where no earlier file existed, only logs a warning. The copy itself overwrites any existing
     * file, and success or failure is recorded in the user audit log before a failure is rethrown.
     */
    private void copyBundleFileToFolder(UserSession userSession,
                                        DeploymentInitiator deploymentInitiator,
                                        Attachment attachment,
                                        File targetFolder,
                                        File targetArchiveFolder)
            throws IOException {
        LOG.info("copyBundleFileToFolder userSession=" + userSession + ", deploymentInitiator=" + deploymentInitiator + ", attachment=" + attachment + ", targetFolder=" + targetFolder + ", targetArchiveFolder=" + targetArchiveFolder);

        String filename = null;
        try {
            filename = getFilenameFromAttachment(attachment);
            // The name is checked against the deploy folder before anything is written, so a name
            // that would leave the folder fails here with an IOException and is audited as not
            // deployed.
            File targetFile = resolveFileInFolder(targetFolder, filename);

            if (targetArchiveFolder != null) {
                LOG.info("Archiving the to be overwritten bundle file: " + filename);
                try {
                    Path sourceFilePath = targetFile.toPath();
                    // The archive copy goes through the same containment check against the archive
                    // folder.
                    Path targetFilePath = resolveFileInFolder(targetArchiveFolder, filename).toPath();
                    Files.copy(sourceFilePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    LOG.warning("Failed to create a backup of the bundle file: " + filename);
                }
            }

            LOG.info("Copying filename:" + filename + ", content-type:" + attachment.getContentType() + " to " + targetFile);

            // try-with-resources closes the attachment stream even when the copy throws.
            try (InputStream attachmentInputStream = attachment.getDataHandler().getInputStream()) {
                Files.copy(attachmentInputStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            UserAuditLog.info(userSession,
                    "BundleFileDeployed",
                    deploymentInitiator.appendInfoToLogMessage("Deployed the bundle file '" + filename + "' to folder '" + targetFolder + "'")
            );

        } catch (Exception ex) {
            UserAuditLog.error(userSession,
                    "BundleFileNotDeployed",
                    deploymentInitiator.appendInfoToLogMessage("Failed to deploy the bundle file '" + filename + "' to folder '" + targetFolder + "'. Error: " + ex.getLocalizedMessage())
            );
            // Precise rethrow keeps the declared IOException valid even though the catch clause
            // names Exception.
            throw ex;
        }
    }

    /**
     * Packs the files of the requested installed bundles into one multipart body, with one part
     * per bundle named after its file. Ids that match no installed bundle are skipped silently,
     * and bundles whose location does not start with "file:" are skipped with a warning, so the
     * body may hold fewer parts than ids requested.
     */
    @Override
    public MimeMultipartData getBundlesAsMultipartData(List<Long> bundleIDs) throws IOException, URISyntaxException {
        LOG.info("getBundlesDeploymentMultipartPostData bundleIDs=" + bundleIDs);

        MimeMultipartData.Builder mimeMultipartDataBuilder = MimeMultipartData.newBuilder();

        for (Bundle bundle : bundleContext.getBundles()) {
            long bundleId = bundle.getBundleId();
            // The primitive id is autoboxed to Long for the contains check, which matches the
            // element type of bundleIDs.
            if (bundleIDs.contains(bundleId)) {
                LOG.info("Great, found the bundle with the ID '" + bundleId + "' for deployment.");

                String bundleFileLocation = bundle.getLocation();
                if (bundleFileLocation.startsWith("file:")) {
                    URI bundleFileURI = new URI(bundleFileLocation);
                    // The part name is the last path element of the bundle's file URI, for example
                    // the jar name inside the bundle's folder.
                    String bundleFileName = Paths.get(bundleFileURI).getFileName().toString();
                    File bundleFile = new File(bundleFileURI);
                    // probeContentType may return null when no type can be determined; the Java
                    // archive type is used as the fallback.
                    String bundleFileContentType = Files.probeContentType(bundleFile.toPath());
                    if (bundleFileContentType == null) {
                        bundleFileContentType = "application/java-archive";
                    }
                    mimeMultipartDataBuilder.addFile(bundleFileName, bundleFile.toPath(), bundleFileContentType);

                } else {
                    LOG.warning("The bundle with the ID '" + bundleId + "' cannot be deployed, it uses an unknown location prefix (expecting 'file:'): " + bundleFileLocation);
                }
            }
        }

        return mimeMultipartDataBuilder.build();
    }


    /**
     * Sends a module configuration map to a remote deployment system for migration and returns the
     * system's JSON reply parsed into a map, using the usual login and logout wrapping.
     */
    @Override
    public Map<String, Object> getMigrateModulesConfigFromDeploymentTarget(UserSession userSession, String deploymentTargetId, DeploymentSide deploymentSide, Map<String, Object> modulesConfigToMigrate)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentTargetException, IOException, ElasticsearchRelatedException {
        LOG.info("getMigrateModulesConfigFromDeploymentTarget userSession=..., deploymentTargetId=" + deploymentTargetId + ", deploymentSide=" + deploymentSide + ", modulesConfigToMigrate=...");

        Map<String, Setting> deploymentTargetSettings = getDeploymentTargetConfiguration(deploymentTargetId).getSettings();
        Map<String, Object> additionalHttpHeaders = DeploymentInitiator.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

        DeploymentTarget deploymentTarget = null;
        try {
            deploymentTarget = new DeploymentTarget(deploymentSide, deploymentTargetSettings);
            deploymentTarget.setAdditionalHttpHeaders(additionalHttpHeaders);
            deploymentTarget.login();
            String moduleConfigMigratedResp = deploymentTarget.migrateModulesConfig(modulesConfigToMigrate);
            return JsonUtil.getInstance().jsonStringAsMap(moduleConfigMigratedResp);
        } finally {
            if (deploymentTarget != null) {
                deploymentTarget.logout();
            }
        }
    }

    /**
     * Migrates a module configuration map on this installation with GlobalConfigMigrator, which is
     * built from the current module manager and Elasticsearch service; the deploymentInitiator
     * argument appears only in the log line.
     */
    @Override
    public Map<String, Object> migrateModulesConfig(UserSession userSession, DeploymentInitiator deploymentInitiator, Map<String, Object> modulesConfig)
            throws ServiceNotFoundException, IOException, ElasticsearchRelatedException, IndexMigrationException {
        LOG.info("migrateModulesConfig userSession=..., deploymentInitiator=" + deploymentInitiator + ", modulesConfig=...");

        GlobalConfigMigrator configMigrator = new GlobalConfigMigrator(moduleManagerTracker.getService(), elasticsearchServiceTracker.getService());
        return configMigrator.migrate(modulesConfig);
    }

}
