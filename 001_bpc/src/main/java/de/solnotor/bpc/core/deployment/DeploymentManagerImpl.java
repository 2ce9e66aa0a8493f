/*
 * Connects this server to other systems for deployments and also receives them. Remote systems are
 * taken from instances of the "backendconnection" module whose instance type is deployment_system.
 * For each request the code resolves a connection configuration, wraps it in a short-lived
 * DeploymentSystem and destroys that object in a finally block. On the sending side it reads
 * status, index and module data from remote systems, copies index data in blocks, and pushes
 * settings, bundles and indices from a source to a target. On the receiving side it writes
 * settings and storage items locally and can roll them back from snapshots, copies uploaded bundle
 * or license files into the fileinstall deploy folder, and serves local bundles as multipart data.
 */
package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.deployment.DeploymentInitiator;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.deployment.resource.DeleteSettingOperation;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.multipart.MimeMultipartData;
import de.solnotor.bpc.api.multipart.UploadedBundleFile;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.deployment.resource.DeploymentEndpoint;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexData;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexInfo;
import de.solnotor.bpc.core.deployment.resource.DeploymentSystemInfoImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.BroadcastCollector;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.opensearch.migration.GlobalConfigMigrator;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.core.storage.StoreItemFactory;
import de.solnotor.bpc.core.storage.StoreItemSettingName;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.ByteArrayInputStream;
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;

/**
 * The only per-instance state is the bundle context and the service trackers. Every request builds
 * its own DeploymentSystem objects and BroadcastCollector, so concurrent calls share only the
 * tracked services and the OSGi framework.
 */
public class DeploymentManagerImpl implements DeploymentManager, BpcService {
	
	private static final Logger LOG = Logger.getLogger( DeploymentManagerImpl.class.getName() );
	
	/**
	 * Used for more than building the trackers: it locates the fileinstall deploy folder,
	 * registers the temporary bundle listener during bundle imports, and lists installed bundles
	 * when serving them as multipart data.
	 */
	private final BundleContext bundleContext;
	private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private final BpcServicesTracker<BackupManager> backupManagerTracker;
	private final BpcServicesTracker<EventManager> eventManagerTracker;
	private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
	private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private final BpcServicesTracker<StorageService> storageServiceTracker;

	/**
	 * All trackers are created at construction, but every method calls getService() at the point
	 * of use instead of keeping the result in a field. A service that comes or goes after
	 * construction is therefore picked up on the next call.
	 */
	public DeploymentManagerImpl( final BundleContext bundleContext ) {
		this.bundleContext = bundleContext;

		this.moduleManagerTracker = new BpcServicesTracker<>( bundleContext, ModuleManager.class );
		this.backupManagerTracker = new BpcServicesTracker<>( bundleContext, BackupManager.class );
		this.eventManagerTracker = new BpcServicesTracker<>( bundleContext, EventManager.class );
		this.coreBundleConfigurationTracker = new BpcServicesTracker<>( bundleContext, CoreBundleConfiguration.class );
		this.openSearchServiceTracker = new BpcServicesTracker<>( bundleContext, OpenSearchService.class );
		this.storageServiceTracker = new BpcServicesTracker<>( bundleContext, StorageService.class );
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		// Teardown goes through BpcServicesTracker.stopAll with this instance. Requests that
		// arrive afterwards cannot count on the trackers returning services.
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Adds a full stop only when the message lacks one, then appends who started the action and
	 * from where. For example, "Backup restored" becomes "Backup restored. Initiated by 'U' from
	 * server 'S' (ID)", while "Done." keeps its single dot. Every audit entry written during
	 * imports goes through this method, so entries from remote initiators all carry the same
	 * suffix.
	 */
	private String appendDeploymentInitiatorInfoToLogMessage(final DeploymentInitiator deploymentInitiator, final String auditLogMsg) {
		String auditLogMsgNew = auditLogMsg;
		if (auditLogMsgNew != null && !auditLogMsgNew.endsWith(".")) {
			auditLogMsgNew += ".";
		}
		return auditLogMsgNew + " Initiated by '" + deploymentInitiator.getUserName() + "' from server '" + deploymentInitiator.getServerName() + "' (" + deploymentInitiator.getServerUUID() + ")";
	}

	@Override
	public List<DeploymentSystemInfo> getDeploymentSystemsInfo() throws ServiceNotFoundException, ModuleNotFoundException {

		LOG.info("getDeploymentSystemsInfo");

		final List<DeploymentSystemInfo> result = new ArrayList<>();
		// The backend connections module is looked up by id and cast. Remote systems are its
		// instances, not modules of their own.
		final BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule)moduleManagerTracker.getService().getModuleById("backendconnection");
		// Only instances of type deployment_system count as targets; other backend connection
		// instances are ignored.
		for (final ModuleInstance moduleInstance : backendConnectionsModule.getModuleInstancesByInstanceType("deployment_system")) {
			// A missing sortPriority setting falls back to 1000, so unconfigured systems share one
			// priority below the JSON entry.
			result.add(new DeploymentSystemInfoImpl(
				moduleInstance.getModuleId(),
				ConfigurationEndpoint.getModuleInstanceName(moduleInstance),
				moduleInstance.getConfiguration().getSettingValue("sortPriority").asInt(1000)
			));
		}
		// A pseudo system that stands for JSON export or import is always appended last.
		// Integer.MAX_VALUE gives it the largest possible priority, placing it after every real
		// system, including those without a configured sortPriority.
		result.add(new DeploymentSystemInfoImpl(
			DeploymentEndpoint.JSON_TARGET_ID,
			"[JSON]",
			Integer.MAX_VALUE
		));

		return result;
	}

	/**
	 * Opens one connection for one call: resolve the backend connection by id, build the extra
	 * HTTP headers from the user session, ask the remote side for its index infos, and destroy the
	 * connection whatever the outcome. An unknown id fails with ModuleInstanceNotFoundException
	 * before any connection is made.
	 */
	@Override
	public Map<String, IndexInfo> getOpenSearchIndexInfos(final UserSession userSession, final String deploymentSystemId, final DeploymentSide deploymentSide) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, JsonProcessingException {

		LOG.info("getOpenSearchIndexInfos userSession=..., deploymentSystemId=" + deploymentSystemId + ", deploymentSide=" + deploymentSide);

		final ModuleConfiguration connectionConfig = getBackendConnectionConfiguration(deploymentSystemId);
		// The headers come from the user session and the core bundle configuration. They go with
		// every remote request, so the remote system sees the request in the context of the
		// calling user.
		final Map<String, Object> additionalHttpHeaders = DeploymentInitiatorImpl.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

		// Declared outside the try so that the finally block can destroy it. It stays null when
		// the constructor throws, and the null check then skips destroy.
		DeploymentSystem deploymentSystem = null;
		try {
			deploymentSystem = new DeploymentSystem(deploymentSide, connectionConfig);
			deploymentSystem.setAdditionalHttpHeaders(additionalHttpHeaders);

			return deploymentSystem.getIndexInfos();

		} finally {
			if (deploymentSystem != null) {
				deploymentSystem.destroy();
			}
		}
	}

	/**
	 * Copies a single index between two configured systems. Both configurations are resolved and
	 * the target is checked before any connection is opened, so a rejected copy never touches
	 * either system.
	 */
	@Override
	public void copyIndex(final UserSession userSession, final String indexName, final String sourceDeploymentSystemId, final String targetDeploymentSystemId, final int blockSize, final boolean deleteIndexOnTarget) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, JsonProcessingException, DeploymentException {

		LOG.info("copyIndex userSession=..., indexName=" + indexName + ", sourceDeploymentSystemId=" + sourceDeploymentSystemId + ", targetDeploymentSystemId=" + targetDeploymentSystemId + ", blockSize=" + blockSize + ", deleteIndexOnTarget=" + deleteIndexOnTarget);

		final ModuleConfiguration sourceConnectionConfig = getBackendConnectionConfiguration(sourceDeploymentSystemId);
		final ModuleConfiguration targetConnectionConfig = getBackendConnectionConfiguration(targetDeploymentSystemId);

		final String sourceSystemUrl = sourceConnectionConfig.getSettingValue("url").asString();
		final String targetSystemUrl = targetConnectionConfig.getSettingValue("url").asString();
		if (sourceDeploymentSystemId.equalsIgnoreCase(targetDeploymentSystemId) || sourceSystemUrl.equalsIgnoreCase(targetSystemUrl)) {
			throw new DeploymentException(
				CoreErrorCode.DEPLOYMENT_INDEX_COPY_TO_SAME_SYSTEM_ERROR,
				"CORE_ERROR_DEPLOYMENT_COPY_INDEX_TO_SAME_SYSTEM",
				MapUtil.mapOf(
					"index", indexName,
					"sourceId", sourceDeploymentSystemId,
					"sourceUrl", sourceSystemUrl,
					"targetId", targetDeploymentSystemId,
					"targetUrl", targetSystemUrl
				)
			);
		}

		final Map<String, Object> additionalHttpHeaders = DeploymentInitiatorImpl.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

		// Source and target are destroyed independently in the finally block. If creating the
		// target fails, the already created source is still released.
		DeploymentSystem source = null;
		DeploymentSystem target = null;
		try {
			source = new DeploymentSystem(DeploymentSide.Source, sourceConnectionConfig);
			source.setAdditionalHttpHeaders(additionalHttpHeaders);

			target = new DeploymentSystem(DeploymentSide.Target, targetConnectionConfig);
			target.setAdditionalHttpHeaders(additionalHttpHeaders);

			copyIndex(indexName, source, target, blockSize, deleteIndexOnTarget);

		} finally {
			if (source != null) {
				source.destroy();
			}
			if (target != null) {
				target.destroy();
			}
		}
	}

	/**
	 * Shared by the single index copy and by deploy, which always passes true for deleting the
	 * target index. The source index must have exactly one alias. Data is written to the target
	 * under that alias, not under the physical index name.
	 */
	private void copyIndex(final String indexName, final DeploymentSystem source, final DeploymentSystem target, final int blockSize, final boolean deleteIndexOnTarget) throws DeploymentException, DeploymentSystemException, JsonProcessingException {
		LOG.info("copyIndex indexName=" + indexName +", source=" + source + ", target=" + target + ", blockSize=" + blockSize + ", deleteIndexOnTarget=" + deleteIndexOnTarget);

		final DeploymentIndexInfo indexInfo = source.getDeploymentIndexInfo(indexName);

		// One alias is required because the target index is addressed by alias. With zero or
		// several aliases there would be no single name to prepare and upload to.
		if (!indexInfo.hasExactlyOneAliasSet()) {
			throw new DeploymentException(
				CoreErrorCode.DEPLOYMENT_INDEX_ALIAS_ERROR,
				"CORE_ERROR_DEPLOYMENT_COPY_INDEX_WITH_ONE_ALIAS_ONLY",
				MapUtil.mapOf("index", indexName)
			);
		}
		final String alias = indexInfo.getTheOneAndOnlyAlias();

		// Prepares the target before any data moves; with deleteIndexOnTarget set, the existing
		// target index may be replaced. This runs even when the source turns out to hold no
		// documents.
		target.prepareIndex(alias, indexInfo, deleteIndexOnTarget);

		// Paged transfer: the first block opens a scroll, and each later block is fetched with the
		// same scroll id. The loop stops when the source returns null or an empty block. Example:
		// 2,500 documents with blockSize 1,000 give uploads of 1,000, 1,000 and 500, and the
		// fourth fetch ends the loop.
		DeploymentIndexData blockOfIndexData = source.downloadFirstIndexBlock(indexName, blockSize);
		if (blockOfIndexData.hasData()) {
			// The scroll id is read once from the first block and reused for every later request
			// and for the release. Scroll ids in later blocks are never read.
			final String scrollId = blockOfIndexData.getScrollId();
			do {
				target.uploadIndexData(alias, blockOfIndexData);

				blockOfIndexData = source.downloadSubsequentIndexBlock(indexName, scrollId);
			} while (blockOfIndexData != null && blockOfIndexData.hasData());

			// The scroll is released only when the first block had data. An empty first block
			// skips both the loop and the release.
			source.releaseScrollId(indexName, scrollId);
		}
	}

	/**
	 * Resolves a deployment system id to its backend connection configuration. A null
	 * configuration becomes ModuleInstanceNotFoundException naming the "backendconnection" module,
	 * so callers never receive null.
	 */
	private ModuleConfiguration getBackendConnectionConfiguration(final String deploymentSystemId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

		LOG.info("getBackendConnectionConfiguration deploymentSystemId=" + deploymentSystemId);

		final BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule)moduleManagerTracker.getService().getModuleById("backendconnection");

		final ModuleConfiguration deploymentConnectionConfig = backendConnectionsModule.getInstanceConfiguration(deploymentSystemId);
		if (deploymentConnectionConfig != null) {
			return deploymentConnectionConfig;
		}

		throw new ModuleInstanceNotFoundException("backendconnection", deploymentSystemId);
	}

	/**
	 * Same one-connection pattern as the index infos call; the result is the remote system's
	 * module configurations as a map.
	 */
	@Override
	public Map<String, Object> getModuleConfigurationsOfDeploymentSystem(final UserSession userSession, final String deploymentSystemId, final DeploymentSide deploymentSide) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException {
		LOG.info("getModuleConfigurationsOfDeploymentSystem userSession=..., deploymentSystemId=" + deploymentSystemId + ", deploymentSide=" + deploymentSide);

		final ModuleConfiguration connectionConfig = getBackendConnectionConfiguration(deploymentSystemId);
		final Map<String, Object> additionalHttpHeaders = DeploymentInitiatorImpl.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

		DeploymentSystem deploymentSystem = null;
		try {
			deploymentSystem = new DeploymentSystem(deploymentSide, connectionConfig);
			deploymentSystem.setAdditionalHttpHeaders(additionalHttpHeaders);

			return deploymentSystem.getModuleConfigurations();

		} finally {
			if (deploymentSystem != null) {
				deploymentSystem.destroy();
			}
		}
	}

	/**
	 * Like the live configuration call, but the remote system answers from the named backup
	 * snapshot instead of its current state.
	 */
	@Override
	public Map<String, Object> getModuleConfigurationsOfDeploymentSystemFromBackup(final UserSession userSession, final String deploymentSystemId, final DeploymentSide deploymentSide, final String snapshotName) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException {
		LOG.info("getModuleConfigurationsOfDeploymentSystemFromBackup userSession=..., deploymentSystemId=" + deploymentSystemId + ", deploymentSide=" + deploymentSide + ", snapshotName=" + snapshotName);

		final ModuleConfiguration connectionConfig = getBackendConnectionConfiguration(deploymentSystemId);
		final Map<String, Object> additionalHttpHeaders = DeploymentInitiatorImpl.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

		DeploymentSystem deploymentSystem = null;
		try {
			deploymentSystem = new DeploymentSystem(deploymentSide, connectionConfig);
			deploymentSystem.setAdditionalHttpHeaders(additionalHttpHeaders);

			return deploymentSystem.getModuleConfigurationsFromBackup(snapshotName);

		} finally {
			if (deploymentSystem != null) {
				deploymentSystem.destroy();
			}
		}
	}

	/**
	 * Collects the "deployment" map setting of every loaded module and hands the list to
	 * DeploymentConstraintsEnricher, which changes the given modulesConfig in place. Modules
	 * without such a setting add nothing.
	 */
	@Override
	public void enrichModuleConfigurationsWithDeploymentConstraints(final Map<String, Object> modulesConfig) throws ServiceNotFoundException, ModuleNotFoundException, IOException {
		LOG.info("enrichModuleConfigurationsWithDeploymentConstraints modulesConfig=...");

		final ModuleManager moduleManager = moduleManagerTracker.getService();

		final List<Map> deploymentSettingsOfLoadedModules = new ArrayList<>();

		// Special treatment for the internal _core module, because it is handled differently than usual modules
		final CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
		// The core module is read through its class and always placed first in the list. Modules
		// handled later come after it in whatever order getLoadedModules yields.
		final Map coreModuleDeploymentSettingsMap = coreModule.getConfiguration().getSettingValue("deployment").asMap(null);
		if (coreModuleDeploymentSettingsMap != null) {
			deploymentSettingsOfLoadedModules.add(coreModuleDeploymentSettingsMap);
		}

		for (final Module module :  moduleManager.getLoadedModules().values()) {
			// The core module is skipped here so its settings, already taken above, do not appear
			// twice.
			if (!module.getModuleId().equals("_core")) {
				final Map moduleSpecificDeploymentSettingsMap = module.getConfiguration().getSettingValue("deployment").asMap(null);
				if (moduleSpecificDeploymentSettingsMap != null) {
					deploymentSettingsOfLoadedModules.add(moduleSpecificDeploymentSettingsMap);
				}
			}
		}

		new DeploymentConstraintsEnricher(deploymentSettingsOfLoadedModules).enrich(modulesConfig);
	}

	/**
	 * Same one-connection pattern; returns the remote system's status map.
	 */
	@Override
	public Map<String, Object> getStatusOfDeploymentSystem(final UserSession userSession, final String deploymentSystemId, final DeploymentSide deploymentSide) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException {

		LOG.info("getStatusOfDeploymentSystem userSession=..., deploymentSystemId=" + deploymentSystemId + ", deploymentSide=" + deploymentSide);

		final ModuleConfiguration connectionConfig = getBackendConnectionConfiguration(deploymentSystemId);
		final Map<String, Object> additionalHttpHeaders = DeploymentInitiatorImpl.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

		DeploymentSystem deploymentSystem = null;
		try {
			deploymentSystem = new DeploymentSystem(deploymentSide, connectionConfig);
			deploymentSystem.setAdditionalHttpHeaders(additionalHttpHeaders);

			return deploymentSystem.getStatus();

		} finally {
			if (deploymentSystem != null) {
				deploymentSystem.destroy();
			}
		}
	}

	/**
	 * Pushes deployment data from a source to a target. Either id may be the JSON pseudo system,
	 * in which case no configuration is resolved and no DeploymentSystem is built for that side.
	 * Settings go only to the target. Bundles and indices need both sides to be real systems,
	 * because they are read from the source. The response map holds the parsed target responses
	 * under "modulesDeployment" and "bundlesDeployment" when those steps ran.
	 */
	@Override
	public Map<String, Object> deploy(final UserSession userSession, final String sourceDeploymentSystemId, final String targetDeploymentSystemId, final DeploymentData deploymentData, final boolean enableMaintenanceMode, final boolean validate) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentException, DeploymentSystemException, IOException, ServiceNotFoundException {

		LOG.info("deploy userSession=..., sourceDeploymentSystemId=" + sourceDeploymentSystemId + ", targetDeploymentSystemId=" + targetDeploymentSystemId + ", deploymentData=" + deploymentData + ", enableMaintenanceMode=" + enableMaintenanceMode + ", validate=" + validate);

		// Null data is rejected before any connection, header or audit entry is made.
		if (deploymentData == null) {
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "CORE_ERROR_DEPLOYMENT_NO_DATA_GIVEN");
		}

		// The JSON id yields a null configuration, which the later null checks use to leave that
		// side's DeploymentSystem null.
		final ModuleConfiguration sourceConnectionConfig = sourceDeploymentSystemId.equals(DeploymentEndpoint.JSON_TARGET_ID) ? null : getBackendConnectionConfiguration(sourceDeploymentSystemId);
		final ModuleConfiguration targetConnectionConfig = targetDeploymentSystemId.equals(DeploymentEndpoint.JSON_TARGET_ID) ? null : getBackendConnectionConfiguration(targetDeploymentSystemId);

		DeploymentSystem source = null;
		DeploymentSystem target = null;
		final Map<String, Object> additionalHttpHeaders = DeploymentInitiatorImpl.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

		try {

			// The start entry is written before the connections are created, so a failure while
			// connecting still produces a matching "failed" entry from the catch block.
			UserAuditLog.info(userSession, "Deployment", "Deployment to target '" + ConfigurationEndpoint.getModuleInstanceName(targetConnectionConfig) + "' (" + targetDeploymentSystemId + ") started");

			if (sourceConnectionConfig != null) {
				source = new DeploymentSystem(DeploymentSide.Source, sourceConnectionConfig);
				source.setAdditionalHttpHeaders(additionalHttpHeaders);
			}

			if (targetConnectionConfig != null) {
				target = new DeploymentSystem(DeploymentSide.Target, targetConnectionConfig);
				target.setAdditionalHttpHeaders(additionalHttpHeaders);
			}

			final Map<String, Object> resp = new HashMap<>();

			// Settings are uploaded first, with the caller's maintenance and validate flags passed
			// on to the target. The target's JSON answer is parsed into a map for the response.
			if (deploymentData.hasSettingsToDeploy()) {
				final String modulesDeploymentResp = target.uploadDeploymentData(deploymentData, enableMaintenanceMode, validate);

				resp.put("modulesDeployment", JsonUtil.getInstance().jsonStringAsMap(modulesDeploymentResp));
			}

			// Bundles are downloaded from the source as multipart data by bundle id and
			// re-uploaded unchanged to the target. Index copies follow, one index after another,
			// and the first failing index aborts the rest.
			if (source != null && target != null) {
				if (deploymentData.hasBundlesToDeploy()) {
					final MimeMultipartData sourceBundlesAsMultipartData = source.downloadBundles(deploymentData.getBundleIDs());
					final String bundlesDeploymentResp = target.uploadBundles(sourceBundlesAsMultipartData);
					resp.put("bundlesDeployment", JsonUtil.getInstance().jsonStringAsMap(bundlesDeploymentResp));
				}

				if (deploymentData.hasIndicesToDeploy()) {
					for (final String indexName : deploymentData.getIndices()) {
						copyIndex(indexName, source, target, deploymentData.getCopyIndexBlockSize(), true /* delete index on target */);
					}
				}
			}

			UserAuditLog.info(userSession, "Deployment", "Deployment to target '" + ConfigurationEndpoint.getModuleInstanceName(targetConnectionConfig) + "' (" + targetDeploymentSystemId + ") done");

			return resp;

		} catch (Exception ex) {
			// Every failure is audited with its localized message and then rethrown unchanged. The
			// caller sees the original exception type, and earlier steps that succeeded stay on
			// the target.
			UserAuditLog.error(userSession, "Deployment", "Deployment to target '" + ConfigurationEndpoint.getModuleInstanceName(targetConnectionConfig) + "' (" + targetDeploymentSystemId + ") failed: " + ex.getLocalizedMessage());
			throw ex;
		} finally {
			// Both connections are destroyed whether the deployment succeeded or failed.
			if (source != null) {
				source.destroy();
			}
			if (target != null) {
				target.destroy();
			}
		}
	}

	/**
	 * Restore the given snapshot.
	 * @param userSession the current user session when deploying modules
	 * @param deploymentInitiator who and from which server/environment the  deployment is initiated
	 * @param snapshotInfo the {@link BackupSnapshotInfo} of the given snapshot
	 * @throws BackupNotFoundException after failing restoring the snapshot because it does not exist anymore
	 * @throws BackupConflictException after failing restoring the snapshot because there are currently other backup manager processes ongoing
	 * @throws BackupException other problems while restoring the snapshot
	 * @throws ServiceNotFoundException when a required service is not available
	 * @throws OpenSearchRelatedException other OpenSearch issues related to restoring the snapshot
	 */
	private void restorePreDeploymentSnapshot(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final BackupSnapshotInfo snapshotInfo) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
		LOG.info("restorePreDeploymentSnapshot userSession=..., deploymentInitiator=" + deploymentInitiator + ", snapshotInfo=" + snapshotInfo);
		// Restores by snapshot name through the backup manager. The audit entry is written only if
		// activateBackup returns without throwing.
		backupManagerTracker.getService().activateBackup(snapshotInfo.getSnapshotName().asString());
		UserAuditLog.info(userSession, "BackupRestored", appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Backup with the snapshot name '" + snapshotInfo.getSnapshotName() + "' restored"));
	}

	/**
	 * Imports deployment data into this system with rollback. The steps in order: optionally
	 * enable maintenance mode, note which storage indices do not exist yet, snapshot the existing
	 * storage indices, snapshot the configuration index, apply deletes, apply updates and creates,
	 * and hand the collected broadcasts to a background thread. On any exception it removes
	 * storage indices created during the import, restores both snapshots, turns maintenance mode
	 * off again if it turned it on, and rethrows. The temporary storage snapshot is always deleted
	 * afterwards. The configuration snapshot is kept.
	 */
	@Override
	public void importDeployment(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final DeploymentData deploymentData, final boolean enableMaintenanceMode, final boolean validate) throws ModuleNotFoundException, DeploymentException, SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException, ServiceNotFoundException, ValidationException, StoreIndexPreparationException, StoreNotFoundException, StoreItemRightsException, StoreItemJsonException, OpenSearchRelatedException, StoreItemValidationException, JsonProcessingException, BackupException {

		LOG.info("importDeployment userSession=..., deploymentInitiator=" + deploymentInitiator + ", deploymentData=" + deploymentData + ", enableMaintenanceMode=" + enableMaintenanceMode + ", validate=" + validate);

		if (deploymentData == null) {
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "CORE_ERROR_DEPLOYMENT_NO_DATA_GIVEN");
		}
		// Data that holds only bundles or indices is rejected as well: this import handles
		// settings only.
		if (!deploymentData.hasSettingsToDeploy()) {
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "CORE_ERROR_DEPLOYMENT_NO_DATA_GIVEN");
		}

		final ModuleManager moduleManager = moduleManagerTracker.getService();
		final BackupManager backupManager = backupManagerTracker.getService();
		final EventManager eventManager = eventManagerTracker.getService();
		final StorageService storageService = storageServiceTracker.getService();
		final OpenSearchService openSearchService = openSearchServiceTracker.getService();

		final CoreModule coreModule = (CoreModule)moduleManager.getModuleById("_core");
		// Read before anything changes. Later steps use it to switch maintenance mode on and off
		// only when this import was the one that turned it on. After a successful import,
		// maintenance mode stays on.
		final boolean maintenanceModeWasEnabled = coreModule.isMaintenanceModeEnabled();

		BackupSnapshotInfo bpcConfigurationIndexSnapshotInfo = null;
		BackupSnapshotInfo storageServiceRelatedIndicesSnapshotInfo = null;
		Set<String> notExistingStorageServiceIndices = null;

		try {

			UserAuditLog.info(userSession, "Deployment", appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Deployment import start"));

			// Enabling happens only on request and only when the mode was off. The audit entry is
			// written just before enableMaintenanceMode.
			if (enableMaintenanceMode && !maintenanceModeWasEnabled) {
				if (!coreModule.isMaintenanceModeEnabled()) {
					UserAuditLog.info(userSession, "MaintenanceModeEnabled", appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Requested while performing a deployment"));
				}
				coreModule.enableMaintenanceMode(true);
			}

			// Collects the stores touched by store item settings in both delete and update
			// operations. Their index names are then checked before any change, so that on failure
			// indices created by this import can be told apart from ones that already existed.
			final Set<String> relatedStoreIDs = extractStoreIDs(deploymentData);

			final Set<String> allStorageServiceRelatedIndexNames = getStorageServiceIndexNames(storageService, relatedStoreIDs);
			notExistingStorageServiceIndices = getNotExistingIndices(openSearchService, allStorageServiceRelatedIndexNames);

			// Only indices that already exist can be snapshotted usefully. When no store is
			// involved, no storage snapshot is made. The name uses the current milliseconds and is
			// lowercased, e.g. "storageservicerelatedindices-deployment-12345".
			if (!allStorageServiceRelatedIndexNames.isEmpty()) {
				final String relatedIndicesSnapshotName = ("StorageServiceRelatedIndices-Deployment-" + System.currentTimeMillis()).toLowerCase();
				storageServiceRelatedIndicesSnapshotInfo = backupManager.createBackup(SnapshotName.createForName(relatedIndicesSnapshotName), allStorageServiceRelatedIndexNames);
			}

			// The configuration index is always backed up through the "core:bpc-configuration"
			// backup job, even if only store items change. A failure here happens before any
			// setting is touched.
			bpcConfigurationIndexSnapshotInfo = backupManager.createBackupUsingBackupJob("core:bpc-configuration");
			UserAuditLog.info(userSession, "BackupCreated", appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Backup with the snapshot name '" + bpcConfigurationIndexSnapshotInfo.getSnapshotName() + "' created"));

			// Change notifications are gathered during processing and sent only after all
			// operations have succeeded. Other installations are therefore never told about
			// changes that the catch block later rolls back.
			final BroadcastCollector broadcastCollector = new BroadcastCollector(eventManager);

			// Deletes run before updates and creates. A setting that is deleted and recreated in
			// the same data therefore ends up present.
			if (deploymentData.getSettingsToDeploy().hasDeleteSettingOperations()) {
				processDeleteOperations(moduleManager, userSession, deploymentInitiator, deploymentData.getSettingsToDeploy().getDeleteSettingOperations(), broadcastCollector);
			}
			if (deploymentData.getSettingsToDeploy().hasSettingsToUpdateOrCreate()) {
				processUpdateOrCreateSettings(moduleManager, storageService, userSession, deploymentInitiator, deploymentData.getSettingsToDeploy().getListOfSettingsToUpdateOrCreate(), broadcastCollector, validate);
			}

			try {
				// A single worker thread runs the broadcast entries one after another in
				// collection order. shutdown() does not wait, so the import returns while
				// notifications may still be in flight. Errors while scheduling are logged and do
				// not fail the import.
				final ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-deployment"));
				for (final Runnable broadcastEntry : broadcastCollector.getEntries()) {
					executorService.execute(broadcastEntry);
				}
				executorService.shutdown();
			} catch (Throwable ex) {
				LOG.log(Level.SEVERE, "Could not inform the other Karaf installations about the deployment import.", ex);
			}

			UserAuditLog.info(userSession, "Deployment", appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Deployment import done"));

			// The "modulesImported" event fires only after a successful import and carries an
			// empty property map.
			eventManager.fireEvent("de/solnotor/bpc/core/Configuration/modulesImported", new HashMap<>());

		} catch (Exception ex) {

			// Rollback works from whatever was set before the failure. Each null check below skips
			// a step that had not been reached yet.
			UserAuditLog.error(userSession, "Deployment", appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Deployment import failed: " + ex.getLocalizedMessage()));

			// Indices that did not exist before the import are deleted through their physical
			// name, which is looked up from the alias. Index-not-found means the import never
			// created that index. Every other error is only logged, so the remaining rollback
			// steps still run.
			if (notExistingStorageServiceIndices != null) {
				for (final String nameOfNotExistingIndex : notExistingStorageServiceIndices) {
					try {
						final String physicalNameOfNotExistingIndex = openSearchService.getBpcIndexNameForAlias(nameOfNotExistingIndex);
						openSearchService.deleteIndexWithException(physicalNameOfNotExistingIndex);
					} catch (OpenSearchIndexNotFoundException e) {
						// the index was not created, nothing to delete
						continue;
					} catch (Exception e) {
						LOG.log(Level.SEVERE, "Not good. Exception while deleting the storage service indices (" + nameOfNotExistingIndex + ") created during deployment.", e);
					}
				}
			}

			// The storage snapshot is restored before the configuration snapshot. Each restore has
			// its own try, so a failed storage restore still allows the configuration restore.
			if (storageServiceRelatedIndicesSnapshotInfo != null) {
				try {
					restorePreDeploymentSnapshot(userSession, deploymentInitiator, storageServiceRelatedIndicesSnapshotInfo);
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "Not good. Exception while restoring the just done snapshot of the storage service indices (" + storageServiceRelatedIndicesSnapshotInfo + ").", e);
				}
			}

			if (bpcConfigurationIndexSnapshotInfo != null) {
				try {
					restorePreDeploymentSnapshot(userSession, deploymentInitiator, bpcConfigurationIndexSnapshotInfo);
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "Not good. Exception while restoring the just done bpc-configuration snapshot (" + bpcConfigurationIndexSnapshotInfo + ").", e);
				}
			}

			// Maintenance mode is switched off only if this import switched it on. A mode that was
			// already on stays on.
			if (enableMaintenanceMode && !maintenanceModeWasEnabled) {
				coreModule.disableMaintenanceMode(true);
			}

			// The original exception is rethrown. The catch type is Exception, but the method's
			// throws clause is enough because only the checked exceptions of the try body can
			// reach here.
			throw ex;

		} finally {

			// The storage snapshot is temporary in both outcomes: after success it is no longer
			// needed, and after failure it has already been restored. A failed delete is only
			// logged.
			if (storageServiceRelatedIndicesSnapshotInfo != null) {
				try {
					backupManager.deleteBackup(storageServiceRelatedIndicesSnapshotInfo.getSnapshotName().asString());
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "Exception while deleting the temporary snapshot of the storage service indices (" + storageServiceRelatedIndicesSnapshotInfo + ").", e);
				}
			}
		}
	}

	/**
	 * A null or empty list is a no-op. Otherwise operations run in list order, and the first one
	 * that throws stops the remaining ones.
	 */
	private void processDeleteOperations(final ModuleManager moduleManager, final UserSession userSession, final DeploymentInitiator deploymentInitiator, final List<DeleteSettingOperation> deleteOperations, final BroadcastCollector broadcastCollector) throws DeploymentException {

		LOG.info("processDeleteOperations moduleManager=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperations=..., broadcastCollector=...");

		if (deleteOperations == null || deleteOperations.isEmpty()) {
			// nothing to do
			LOG.info("Bye, bye ... no delete operations given");
			return;
		}

		for (final DeleteSettingOperation deleteOperation : deleteOperations) {
			processDeleteOperation(moduleManager, userSession, deploymentInitiator, deleteOperation, broadcastCollector);
		}
	}

	/**
	 * Validates and dispatches one delete operation. The module id must be non-empty and refer to
	 * an existing module. A given instance id requires an instantiable module and an existing
	 * instance. Then the setting name decides the target: no name deletes the instance, a store
	 * item name deletes a store item, and any other name deletes one setting, each at module or
	 * instance level.
	 */
	private void processDeleteOperation(final ModuleManager moduleManager, final UserSession userSession, final DeploymentInitiator deploymentInitiator, final DeleteSettingOperation deleteOperation, final BroadcastCollector broadcastCollector) throws DeploymentException {

		LOG.info("processDeleteOperation moduleManager=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", broadcastCollector=...");

		if (StringUtil.isNullOrEmpty(deleteOperation.getModuleId())) {
			throw new DeploymentException(BpcErrorCode.VALIDATION_MISSING_INPUT, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MISSING_FIELD", MapUtil.mapOf("field", "moduleId"));
		}

		final Module module = moduleManager.getModule(deleteOperation.getModuleId());
		if (module == null) {
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_NOT_FOUND, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MODULE_NOT_FOUND", MapUtil.mapOf("moduleId", deleteOperation.getModuleId()));
		}

		ModuleInstance moduleInstance = null;
		// The instance id counts as absent when ModuleConfiguration.isNoModuleInstanceId says so.
		// moduleInstance then stays null and the operation works at module level.
		if (!ModuleConfiguration.isNoModuleInstanceId(deleteOperation.getInstanceId())) {

			if (!(module instanceof InstantiableModule)) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_NOT_INSTANTIABLE, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_ON_NON_INSTANTIABLE_MODULE", MapUtil.mapOf("moduleId", deleteOperation.getModuleId()));
			}

			moduleInstance = ((InstantiableModule)module).getModuleInstance(deleteOperation.getInstanceId());
			if (moduleInstance == null) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_INSTANCE_NOT_FOUND, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MODULE_INSTANCE_NOT_FOUND", MapUtil.mapOf(
					"moduleId", deleteOperation.getModuleId(),
					"instanceId", deleteOperation.getInstanceId()
				));
			}
		}

		// An empty or null setting name means the whole instance is to be deleted, not a single
		// setting.
		if (!StringUtil.isNullOrEmpty(deleteOperation.getSettingName())) {
			// a specific setting should be deleted

			if (StoreItemSettingName.isOneOfThese(deleteOperation.getSettingName())) {
				// a store item should be deleted

				if (moduleInstance != null) {
					deleteModuleInstanceRelatedStoreItem(userSession, deploymentInitiator, deleteOperation, module, moduleInstance, broadcastCollector);

				} else {
					deleteModuleRelatedStoreItem(userSession, deploymentInitiator, deleteOperation, module, broadcastCollector);
				}

			} else {
				// a regular setting (no StoreItem) should be deleted

				if (moduleInstance != null) {
					deleteSingleModuleInstanceSetting(userSession, deploymentInitiator, deleteOperation, module, moduleInstance, broadcastCollector);

				} else {
					deleteSingleModuleSetting(userSession, deploymentInitiator, deleteOperation, module, broadcastCollector);
				}
			}

		} else {
			// a whole module or module instance should be deleted

			deleteModuleInstance(userSession, deploymentInitiator, deleteOperation, module, moduleInstance, broadcastCollector);
		}
	}

	/**
	 * Deletes a store item attached to the module itself. Store id and item id are both parsed
	 * from the setting name. A missing store or item is accepted as already deleted, and no audit
	 * entry or broadcast is produced for it.
	 */
	private void deleteModuleRelatedStoreItem(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final DeleteSettingOperation deleteOperation, final Module module, final BroadcastCollector broadcastCollector) throws DeploymentException {

		LOG.info("deleteModuleRelatedStoreItem userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., broadcastCollector=...");

		final String storeId = StoreItemSettingName.getStoreId(deleteOperation.getSettingName());
		final String storeItemId = StoreItemSettingName.getStoreItemId(deleteOperation.getSettingName());

		// a missing store or store item means there is nothing to delete
		try {
			final StoreItem deletedStoreItem = storageServiceTracker.getService().deleteItem(storeId, storeItemId, userSession);

			UserAuditLog.info(userSession, "StoreItemDeleted", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Store item '" + storeItemId + "' ('" + storeId + "') of module '" + module.getModuleName() + "' (" + deleteOperation.getModuleId() + ") deleted."), deletedStoreItem.asJsonString(), null);
			broadcastCollector.moduleRelatedStoreItemDeleted(deleteOperation.getModuleId(), storeId, storeItemId);

		} catch (StoreNotFoundException | StoreItemNotFoundException e) {
			return;
		} catch (ServiceNotFoundException | StoreItemRightsException | OpenSearchRelatedException | StoreItemJsonException ex) {
			// Access, service, OpenSearch and JSON errors are wrapped into a DeploymentException.
			// The ids and the original message go into the error parameters, so the import's
			// rollback sees a single exception type.
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_STORE_ITEM_FAILED, "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_RELATED_STORE_ITEM", MapUtil.mapOf(
				"moduleId", deleteOperation.getModuleId(),
				"storeId", storeId,
				"storeItemId", storeItemId,
				"error", ex.getMessage()
			), ex);
		}
	}

	/**
	 * Same as the module-level variant, but the audit text and broadcast also carry the instance
	 * id and instance type from the operation.
	 */
	private void deleteModuleInstanceRelatedStoreItem(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final DeleteSettingOperation deleteOperation, final Module module, final ModuleInstance moduleInstance, final BroadcastCollector broadcastCollector) throws DeploymentException {

		LOG.info("deleteModuleInstanceRelatedStoreItem userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., moduleInstance=..., broadcastCollector=...");

		final String storeId = StoreItemSettingName.getStoreId(deleteOperation.getSettingName());
		final String storeItemId = StoreItemSettingName.getStoreItemId(deleteOperation.getSettingName());

		// a missing store or store item means there is nothing to delete
		try {
			final StoreItem deletedStoreItem = storageServiceTracker.getService().deleteItem(storeId, storeItemId, userSession);

			UserAuditLog.info(userSession, "StoreItemDeleted", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Store item '" + storeItemId + "' ('" + storeId + "') of module instance '" + deleteOperation.getInstanceId() + "' of module '" + module.getModuleName() + "' (" + deleteOperation.getModuleId() + ") deleted."), deletedStoreItem.asJsonString(), null);
			broadcastCollector.moduleInstanceRelatedStoreItemDeleted(deleteOperation.getModuleId(), deleteOperation.getInstanceId(), deleteOperation.getInstanceType(), storeId, storeItemId);

		} catch (StoreNotFoundException | StoreItemNotFoundException e) {
			return;
		} catch (ServiceNotFoundException | StoreItemRightsException | OpenSearchRelatedException | StoreItemJsonException ex) {
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_STORE_ITEM_FAILED, "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_INSTANCE_RELATED_STORE_ITEM", MapUtil.mapOf(
				"moduleId", deleteOperation.getModuleId(),
				"moduleInstanceId", deleteOperation.getInstanceId(),
				"moduleInstanceType", deleteOperation.getInstanceType(),
				"storeId", storeId,
				"storeItemId", storeItemId,
				"error", ex.getMessage()
			), ex);
		}
	}

	/**
	 * Deleting a module instance removes it, writes the audit entry, tells the parent module and
	 * queues a broadcast. Without an instance there is nothing to delete, and the operation is
	 * rejected, so a whole module cannot be removed this way.
	 */
	private void deleteModuleInstance(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final DeleteSettingOperation deleteOperation, final Module module, final ModuleInstance moduleInstance, final BroadcastCollector broadcastCollector) throws DeploymentException {

		LOG.info("deleteModuleInstance userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., moduleInstance=..., broadcastCollector=...");

		if (moduleInstance != null) {
			// deleting an existing module instance

			moduleInstance.deleteInstance();

			UserAuditLog.info(userSession, "ModuleInstanceDeleted", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + deleteOperation.getInstanceId() + ") of module '" + module.getModuleName() + "' (" + deleteOperation.getModuleId() + ") deleted"));
			// The parent module is told after deleteInstance, and the broadcast is queued last.
			// The collector sends it only after the whole import has succeeded.
			moduleInstance.getParentModule().moduleInstanceDeleted(moduleInstance);
			broadcastCollector.moduleInstanceDeleted(deleteOperation.getModuleId(), deleteOperation.getInstanceId());

		} else {
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_MODULE_SETTING_FAILED, "CORE_ERROR_DEPLOYMENT_DELETE_OPERATION_MODULE_SETTINGS", MapUtil.mapOf("moduleId", deleteOperation.getModuleId()));
		}
	}

	/**
	 * Deletes one global module setting after a write-access check. A setting that does not exist
	 * is audited as such and does not fail the import. A null session is treated as having no
	 * rights.
	 */
	private void deleteSingleModuleSetting(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final DeleteSettingOperation deleteOperation, final Module module, final BroadcastCollector broadcastCollector) throws DeploymentException {

		LOG.info("deleteSingleModuleSetting userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., broadcastCollector=...");

		try {
			final Setting targetSetting = module.getConfiguration().getSetting(deleteOperation.getSettingName());
			if (targetSetting != null) {
				// deleting an existing setting

				if (userSession == null || !userSession.hasWriteAccessToSetting(module, targetSetting)) {
					// The access error is a SettingException, which the surrounding catch turns
					// into a DeploymentException carrying the module id and setting name.
					throw new SettingException(
						CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
						"CORE_ERROR_DEPLOYMENT_DELETE_MODULE_SETTING_NOT_ALLOWED",
						MapUtil.mapOf(
							"moduleId", deleteOperation.getModuleId(),
							"settingName", deleteOperation.getSettingName()
						)
					);
				}
				module.getConfiguration().removeSetting(targetSetting);

				// The removed setting is logged as the old value with passwords masked. The new
				// value is null because the setting no longer exists.
				UserAuditLog.info(userSession, "ModuleSettingDeleted", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Setting of module '" + module.getModuleName() + "' (" + deleteOperation.getModuleId() + ") deleted: " + deleteOperation.getSettingName()), JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(Collections.singletonList(targetSetting)), null), null);
				broadcastCollector.moduleSettingDeleted(deleteOperation.getModuleId(), deleteOperation.getSettingName());

			} else {
				UserAuditLog.info(userSession, "ModuleSettingDeleted", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Setting of module '" + module.getModuleName() + "' (" + deleteOperation.getModuleId() + ") to delete does not exist: " + deleteOperation.getSettingName()), null, null);
			}
		} catch (SettingException ex) {
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_MODULE_SETTING_FAILED, "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_SETTING", MapUtil.mapOf(
				"moduleId", deleteOperation.getModuleId(),
				"settingName", deleteOperation.getSettingName(),
				"error", ex.getMessage()
			), ex);
		}
	}

	/**
	 * Instance-level counterpart of the module setting delete. The write check still runs against
	 * the parent module, and the parent module is told that the instance was updated.
	 */
	private void deleteSingleModuleInstanceSetting(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final DeleteSettingOperation deleteOperation, final Module module, final ModuleInstance moduleInstance, final BroadcastCollector broadcastCollector) throws DeploymentException {

		LOG.info("deleteSingleModuleInstanceSetting userSession=..., deploymentInitiator=" + deploymentInitiator + ", deleteOperation=" + deleteOperation + ", module=..., moduleInstance=..., broadcastCollector=...");

		try {
			final Setting targetSetting = moduleInstance.getConfiguration().getSetting(deleteOperation.getSettingName());
			if (targetSetting != null) {
				// deleting an existing setting

				if (userSession == null || !userSession.hasWriteAccessToSetting(module, targetSetting)) {
					throw new SettingException(
						CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
						"CORE_ERROR_DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING_NOT_ALLOWED",
						MapUtil.mapOf(
							"moduleId", deleteOperation.getModuleId(),
							"moduleInstanceId", deleteOperation.getInstanceId(),
							"settingName", deleteOperation.getSettingName()
						)
					);
				}
				moduleInstance.getConfiguration().removeSetting(targetSetting);

				UserAuditLog.info(userSession, "ModuleInstanceSettingDeleted", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Setting of module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + deleteOperation.getInstanceId() + ") and module '" + module.getModuleName() + "' (" + deleteOperation.getModuleId() + ") deleted: " + deleteOperation.getSettingName()), JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(Collections.singletonList(targetSetting)), null), null);
				moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
				broadcastCollector.moduleInstanceSettingDeleted(deleteOperation.getModuleId(), deleteOperation.getInstanceId(), deleteOperation.getInstanceType(), deleteOperation.getSettingName());

			} else {
				UserAuditLog.info(userSession, "ModuleInstanceSettingDeleted", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Setting of module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + deleteOperation.getInstanceId() + ") and module '" + module.getModuleName() + "' (" + deleteOperation.getModuleId() + ") to delete does not exist: " + deleteOperation.getSettingName()), null, null);
			}
		} catch (SettingException ex) {
			// Unlike the module-level variant, the error parameters here carry no original
			// message.
			throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING_FAILED, "CORE_ERROR_DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING", MapUtil.mapOf(
				"moduleId", deleteOperation.getModuleId(),
				"instanceId", deleteOperation.getInstanceId(),
				"settingName", deleteOperation.getSettingName()
			), ex);
		}
	}

	/**
	 * Extract the store IDs of those StoreItems, which are related to this deployment.
	 * @param deploymentData the deployment data which has been uploaded to import it into the local bpc-configuration index
	 * @return store IDs, which are in the deployment data and are related to Storage Service created StoreItems.
	 */
	private Set<String> extractStoreIDs(final DeploymentData deploymentData) {
		LOG.info("extractStoreIDs deploymentData=...");

		final Set<String> result = new HashSet<>();

		// Only operations whose setting name is a store item name contribute a store id. Instance
		// deletes, which have no setting name, add nothing.
		if (deploymentData.getSettingsToDeploy().hasDeleteSettingOperations()) {
			// first, handling the deleted StoreItems

			final List<DeleteSettingOperation> deleteOperations = deploymentData.getSettingsToDeploy().getDeleteSettingOperations();
			for (final DeleteSettingOperation deleteOperation : deleteOperations) {

				final String settingName = deleteOperation.getSettingName();
				if (!StringUtil.isNullOrEmpty(settingName)) {
					if (StoreItemSettingName.isOneOfThese(settingName)) {
						final String storeId = StoreItemSettingName.getStoreId(settingName);
						result.add(storeId);
					}
				}
			}
		}

		// Updates and creates contribute store ids the same way. The result is a set, so a store
		// touched by several items appears once.
		if (deploymentData.getSettingsToDeploy().hasSettingsToUpdateOrCreate()) {
			// handling the updated or created StoreItems

			final List<Setting> settingsToUpdateOrCreate = deploymentData.getSettingsToDeploy().getListOfSettingsToUpdateOrCreate();
			for (final Setting settingToUpdateOrCreate : settingsToUpdateOrCreate) {

				final String settingName = settingToUpdateOrCreate.getName();
				if (!StringUtil.isNullOrEmpty(settingName)) {
					if (StoreItemSettingName.isOneOfThese(settingName)) {
						final String storeId = StoreItemSettingName.getStoreId(settingName);
						result.add(storeId);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Maps each store id to its index name through the storage service. The resulting set may be
	 * smaller than the input when two stores share one index.
	 */
	private Set<String> getStorageServiceIndexNames(final StorageService storageService, final Set<String> storeIDs) {
		LOG.info("getStorageServiceIndexNames storageService=..., storeIDs=" + storeIDs);

		final Set<String> result = new HashSet<>();
		if (storeIDs != null) {
			for (final String storeID : storeIDs) {
				final String indexName = storageService.getIndexName(storeID);
				result.add(indexName);
			}
		}

		return result;
	}

	/**
	 * Checks existence one name at a time before anything is written. Only the names reported here
	 * are deleted during rollback, so indices that existed before are never removed.
	 */
	private Set<String> getNotExistingIndices(final OpenSearchService openSearchService, final Set<String> indexNamesToCheck) throws OpenSearchRelatedException {
		LOG.info("getNotExistingIndices openSearchService=..., indexNamesToCheck=" + indexNamesToCheck);

		final Set<String> result = new HashSet<>();
		if (indexNamesToCheck != null) {
			for (final String indexNameToCheck : indexNamesToCheck) {
				if (!openSearchService.existsIndex(indexNameToCheck)) {
					result.add(indexNameToCheck);
				}
			}
		}

		return result;
	}

	/**
	 * Settings without a module id are left out here, and because of that they are never processed
	 * by the update step.
	 */
	private Set<String> extractModuleIDsFromSettings(final List<Setting> settings) {
		LOG.info("extractModuleIDsFromSettings settings=....");

		final Set<String> result = new HashSet<>();
		for (final Setting setting : settings) {
			final String moduleId = setting.getModuleId();
			if (moduleId != null) {
				result.add(moduleId);
			}
		}

		return result;
	}

	/**
	 * Collects the distinct instance ids of one module's settings. The special id "noinstance" is
	 * included and later split off as the global settings.
	 */
	private Set<String> extractInstanceIDsFromSettings(final String moduleId, final List<Setting> settings) {
		LOG.info("extractInstanceIDsFromSettings moduleId=" + moduleId + ", settings=....");

		final Set<String> result = new HashSet<>();
		for (final Setting setting : settings) {
			if (moduleId != null && moduleId.equals(setting.getModuleId())) {
				final String instanceId = setting.getInstanceId();
				if (instanceId != null) {
					result.add(instanceId);
				}
			}
		}

		return result;
	}

	/**
	 * Keeps the order of the input list, so settings are later applied in the order they were
	 * uploaded.
	 */
	private List<Setting> filterSettingsByModuleId(final String moduleId, final List<Setting> settings) {
		LOG.info("filterSettingsByModuleId moduleId=" + moduleId + ", settings=...");

		final List<Setting> result = new ArrayList<>();
		for (final Setting setting : settings) {
			if (moduleId.equals(setting.getModuleId())) {
				result.add(setting);
			}
		}

		return result;
	}

	/**
	 * Settings with a null instance id never match, because the comparison is called on the given
	 * instance id.
	 */
	private List<Setting> filterSettingsByModuleIdAndInstanceId(final String moduleId, final String instanceId, final List<Setting> settings) {
		LOG.info("filterSettingsByModuleIdAndInstanceId moduleId=" + moduleId + ", instanceId=" + instanceId + ", settings=...");

		final List<Setting> result = new ArrayList<>();
		for (final Setting setting : settings) {
			if (moduleId.equals(setting.getModuleId()) && instanceId.equals(setting.getInstanceId())) {
				result.add(setting);
			}
		}

		return result;
	}

	/**
	 * Returns the first instance type that is neither null nor "none". When no setting carries
	 * one, the result is "none", the same value used for settings without a type.
	 */
	private String extractInstanceType(final List<Setting> instanceSettings) {
		LOG.fine("extractInstanceType instanceSettings=....");

		for (final Setting setting : instanceSettings) {
			final String instanceType = setting.getInstanceType();
			if (instanceType != null && !instanceType.equals("none")) {
				return instanceType;
			}
		}
		return "none";
	}

	/**
	 * Keyed by setting name. When two settings share a name, the later one in the list wins.
	 */
	private Map<String, Setting> convertSettingsListToMap(final List<Setting> settings) {
		LOG.fine("convertSettingsListToMap settings=...");

		final Map<String, Setting> result = new HashMap<>();
		for (final Setting setting : settings) {
			result.put(setting.getName(), setting);
		}
		return result;
	}

	/**
	 * Groups the incoming settings by module. For each module, plain settings are applied first
	 * and store item settings second. A module that is not loaded stops the whole import with a
	 * DeploymentException naming that module.
	 */
	private void processUpdateOrCreateSettings(final ModuleManager moduleManager, final StorageService storageService, final UserSession userSession, final DeploymentInitiator deploymentInitiator, final List<Setting> settings, final BroadcastCollector broadcastCollector, final boolean validate) throws DeploymentException, SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException, ValidationException, StoreIndexPreparationException, StoreNotFoundException, StoreItemRightsException, ServiceNotFoundException, StoreItemJsonException, OpenSearchRelatedException, StoreItemValidationException, JsonProcessingException {

		LOG.info("processUpdateOrCreateSettings moduleManager=..., storageService=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", settings=..., broadcastCollector=..., validate=" + validate);

		final Set<String> moduleIDs = extractModuleIDsFromSettings(settings);
		for (final String moduleId : moduleIDs) {

			final Module module = moduleManager.getModule(moduleId);
			if (module == null) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_NOT_FOUND, "CORE_ERROR_DEPLOYMENT_UPDATE_OR_CREATE_OPERATION_MODULE_NOT_FOUND", MapUtil.mapOf(
					"moduleId", moduleId
				));
			}

			// first filter-out the settings/items related to the same module
			final List<Setting> settingsOfModule = filterSettingsByModuleId(moduleId, settings);

			// second, split the settings/items into real module settings and storage service items
			final List<Setting> realModuleSettingsOfModule = new ArrayList<>();
			final List<Setting> storageServiceItemSettingsOfModule = new ArrayList<>();
			// Setting names decide the route. Store item names go to the storage service, and all
			// other names go into the module or instance configuration.
			for (final Setting settingOfModule : settingsOfModule) {
				if (StoreItemSettingName.isOneOfThese(settingOfModule.getName())) {
					storageServiceItemSettingsOfModule.add(settingOfModule);
				} else {
					realModuleSettingsOfModule.add(settingOfModule);
				}
			}

			// third, handle the deployment of the real module settings of a module
			updateModule(moduleManager, userSession, deploymentInitiator, module, realModuleSettingsOfModule, broadcastCollector, validate);

			// fourth, handle the deployment of the storage service items of a module
			updateOrCreateStorageServiceItemsOfModule(storageService, userSession, deploymentInitiator, module, storageServiceItemSettingsOfModule, broadcastCollector);
		}
	}

	/**
	 * Applies one module's plain settings. Settings with instance id "noinstance" update the
	 * global configuration. Every other instance id updates or creates that instance, which
	 * requires an instantiable module. Each group needs write access for all of its settings,
	 * otherwise a SettingException is thrown.
	 */
	private void updateModule(final ModuleManager moduleManager, final UserSession userSession, final DeploymentInitiator deploymentInitiator, final Module module, final List<Setting> settingsOfModule, final BroadcastCollector broadcastCollector, final boolean validate) throws SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException, ValidationException {

		LOG.info("updateModule moduleManager=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", module=" + module + ", settingsOfModule=..., broadcastCollector=..., validate=" + validate);

		final String moduleId = module.getModuleId();
		final Set<String> instanceIDs = extractInstanceIDsFromSettings(moduleId, settingsOfModule);

		// Global settings are handled before instances, so instance validation runs against the
		// updated global settings.
		if (instanceIDs.contains("noinstance")) {

			LOG.info(moduleId + ": Processing the global module settings");
			final ModuleConfiguration currentModuleConfiguration = module.getConfiguration();
			final List<Setting> noInstanceSettings = filterSettingsByModuleIdAndInstanceId(moduleId, "noinstance", settingsOfModule);
			// Write access is checked for the whole group at once. A single forbidden setting
			// rejects the whole group, and a null session is always rejected.
			if (userSession != null && userSession.hasWriteAccessToSettings(module, noInstanceSettings)) {

				// Before validation and storing, the incoming settings pass through MaskPasswords
				// twice: first against the current settings, then on their own.
				new MaskPasswords().unmaskPasswords(currentModuleConfiguration.getSettings().values(), noInstanceSettings);
				new MaskPasswords().clearMaskedPasswords(noInstanceSettings);

				// Validation runs only when the caller asked for it. It receives both the current
				// settings and the incoming ones, before anything is written.
				if (validate) {
					moduleManager.validateModuleSettings(moduleId, currentModuleConfiguration.getSettings().values(), noInstanceSettings);
				}

				// The old values are taken before the loop below changes the configuration; taken
				// afterwards they would already hold the new values. The audit entry then shows
				// both versions with passwords masked.
				final Collection<Setting> oldSettings = currentModuleConfiguration.getSettingsByName(ModuleConfiguration.getSettingNames(noInstanceSettings)).asList();
				final Collection<Setting> newSettings = new ArrayList<>(noInstanceSettings);

				// A setting unknown to the configuration is added, and a known one is updated.
				// Existing settings that are not in the upload stay as they are.
				for (final Setting noInstanceSetting : noInstanceSettings) {
					if (currentModuleConfiguration.getSetting(noInstanceSetting.getName()) == null) {
						LOG.info(moduleId + ": Adding the global setting: " + noInstanceSetting.getName());
						currentModuleConfiguration.addSetting(noInstanceSetting);
					} else {
						LOG.info(moduleId + ": Updating the global setting: " + noInstanceSetting.getName());
						currentModuleConfiguration.updateSetting(noInstanceSetting);
					}
				}

				UserAuditLog.info(userSession, "ModuleUpdated", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Settings of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") updated: " + StringUtil.implode(", ", ModuleConfiguration.getSettingNames(noInstanceSettings))), JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(oldSettings), null), JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(newSettings), null));
				broadcastCollector.moduleUpdated(moduleId);

			} else {
				throw new SettingException(
					CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
					"CORE_ERROR_DEPLOYMENT_UPDATE_MODULE_SETTINGS_NOT_ALLOWED",
					MapUtil.mapOf(
						"moduleId", moduleId
					)
				);
			}
		}
		// After "noinstance" is removed, any instance id left requires an instantiable module.
		// Example: settings with instance ids "noinstance" and "i1" for a non-instantiable module
		// apply the global part and then throw ModuleNotInstantiableException, which rolls the
		// import back.
		instanceIDs.remove("noinstance");

		if (!instanceIDs.isEmpty() && !(module instanceof InstantiableModule)) {
			throw new ModuleNotInstantiableException(moduleId);
		}

		if (module instanceof InstantiableModule) {

			LOG.info(moduleId + ": Processing the module instances");

			final InstantiableModule instantiableModule = (InstantiableModule)module;
			for (final String instanceId : instanceIDs) {

				LOG.info(moduleId + "/" + instanceId + ": Processing the instance settings");
				final List<Setting> settingsOfModuleInstance = filterSettingsByModuleIdAndInstanceId(moduleId, instanceId, settingsOfModule);
				// The instance type comes from the uploaded settings and matters only when the
				// instance is created or for validation. An existing instance keeps its own type.
				final String instanceType = extractInstanceType(settingsOfModuleInstance);

				if (userSession != null && userSession.hasWriteAccessToSettings(module, settingsOfModuleInstance)) {

					ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);

					// An unknown instance id creates a new instance from exactly the uploaded
					// settings. There is no current configuration to unmask against, so only
					// clearMaskedPasswords is applied.
					if (moduleInstance == null) {
						// create new module instance

						LOG.info(moduleId + "/" + instanceId + ": Creating new module instance");
						// The configuration is built from the same Setting objects that are
						// cleaned and validated next, so it sees those changes. The module manager
						// must be a ModuleManagerImpl, because the cast is required here.
						final ModuleConfiguration moduleInstanceConfiguration = new ModuleConfigurationImpl(instantiableModule, instanceId, instanceType, convertSettingsListToMap(settingsOfModuleInstance), (ModuleManagerImpl)moduleManager);
						new MaskPasswords().clearMaskedPasswords(settingsOfModuleInstance);

						if (validate) {
							moduleManager.validateModuleInstanceSettings(moduleId, instanceId, instanceType, moduleInstanceConfiguration.getSettings().values(), settingsOfModuleInstance);
						}

						// The instance is created only after validation passed. The parent module
						// is then told and the broadcast is queued after the audit entry.
						moduleInstance = instantiableModule.createModuleInstance(instanceId, instanceType, moduleInstanceConfiguration);

						UserAuditLog.info(userSession, "ModuleInstanceCreated", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + instanceId + ") of module '" + module.getModuleName() + "' (" + moduleId + ") created"));
						instantiableModule.moduleInstanceCreated(moduleInstance);
						broadcastCollector.moduleInstanceCreated(moduleId, instanceId, instanceType);

					} else {
						// update existing module instance

						LOG.info(moduleId + "/" + instanceId + ": Updating existing module instance");
						final ModuleConfiguration currentInstanceConfiguration = moduleInstance.getConfiguration();

						// Existing instances follow the same sequence as global settings: masking
						// steps, optional validation, old values taken as an audit snapshot, then
						// add or update per setting name.
						new MaskPasswords().unmaskPasswords(currentInstanceConfiguration.getSettings().values(), settingsOfModuleInstance);
						new MaskPasswords().clearMaskedPasswords(settingsOfModuleInstance);

						if (validate) {
							moduleManager.validateModuleInstanceSettings(moduleId, instanceId, instanceType, currentInstanceConfiguration.getSettings().values(), settingsOfModuleInstance);
						}

						final Collection<Setting> oldSettings = currentInstanceConfiguration.getSettingsByName(ModuleConfiguration.getSettingNames(settingsOfModuleInstance)).asList();
						final Collection<Setting> newSettings = new ArrayList<>(settingsOfModuleInstance);

						for (final Setting instanceSetting : settingsOfModuleInstance) {
							if (currentInstanceConfiguration.getSetting(instanceSetting.getName()) == null) {
								LOG.info(moduleId + "/" + instanceId + ": Adding module instance setting: " + instanceSetting.getName());
								currentInstanceConfiguration.addSetting(instanceSetting);
							} else {
								LOG.info(moduleId + "/" + instanceId + ": Updating module instance setting: " + instanceSetting.getName());
								currentInstanceConfiguration.updateSetting(instanceSetting);
							}
						}

						UserAuditLog.info(userSession, "ModuleInstanceUpdated", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Settings of module instance '" + ConfigurationEndpoint.getModuleInstanceName(moduleInstance) + "' (" + instanceId + ") of module '" + module.getModuleName() + "' (" + moduleId + ") updated: " + StringUtil.implode(", ", ModuleConfiguration.getSettingNames(settingsOfModuleInstance))), JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(oldSettings), null), JsonUtil.getInstance().convertPojoToJsonString(new MaskPasswords().maskPasswords(newSettings), null));

						// The parent module learns of the update only after all settings of this
						// instance are written.
						instantiableModule.moduleInstanceUpdated(moduleInstance);
						broadcastCollector.moduleInstanceUpdated(moduleId, instanceId, instanceType);
					}

				} else {
					throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT,
						"CORE_ERROR_DEPLOYMENT_UPDATE_MODULE_INSTANCE_SETTINGS_NOT_ALLOWED",
						MapUtil.mapOf(
							"moduleId", moduleId,
							"moduleInstanceId", instanceId
						)
					);
				}
			}
		}
	}

	/**
	 * Creates or updates the store items of one module. The value of each setting must be a map,
	 * which becomes the item body. The item id and store id both come from the setting name.
	 * Depending on whether the instance id is absent, the audit text and broadcast refer to the
	 * module or to the instance.
	 */
	private void updateOrCreateStorageServiceItemsOfModule(final StorageService storageService, final UserSession userSession, final DeploymentInitiator deploymentInitiator, final Module module, final List<Setting> storageServiceItemSettingsOfModule, final BroadcastCollector broadcastCollector) throws StoreIndexPreparationException, StoreNotFoundException, StoreItemRightsException, ServiceNotFoundException, StoreItemJsonException, OpenSearchRelatedException, StoreItemValidationException, JsonProcessingException {

		LOG.info("updateOrCreateStorageServiceItemsOfModule storageService=..., userSession=..., deploymentInitiator=" + deploymentInitiator + ", module=" + module + ", storageServiceItemSettingsOfModule=..., broadcastCollector=...");

		// The caller hands over an empty list for modules without store items, so this early
		// return is the usual case.
		if (storageServiceItemSettingsOfModule == null || storageServiceItemSettingsOfModule.isEmpty()) {
			return;
		}

		for (final Setting storageServiceItemSetting : storageServiceItemSettingsOfModule) {
			if (StoreItemSettingName.isOneOfThese(storageServiceItemSetting.getName())) {

				final String moduleId = storageServiceItemSetting.getModuleId();
				final String instanceId = storageServiceItemSetting.getInstanceId();
				final String instanceType = storageServiceItemSetting.getInstanceType();

				final String storeId = StoreItemSettingName.getStoreId(storageServiceItemSetting.getName());
				final String storeItemId = StoreItemSettingName.getStoreItemId(storageServiceItemSetting.getName());

				final Object storeItemValueObject = storageServiceItemSetting.getValue();
				if (storeItemValueObject instanceof Map) {
					// The expected case where the StoreItem is a JSON serialized Map<String, Object>

					@SuppressWarnings("unchecked")
					final Map<String, Object> storeItemAsMap = (Map<String, Object>)storeItemValueObject;

					final StoreItem storeItem = StoreItemFactory.create(storeItemId, storeItemAsMap);
					// updateOrCreateItem returns the previous item, or null when the item was
					// created. That return value decides between the created and updated entries
					// below.
					final StoreItem updatedOldStoreItem = storageService.updateOrCreateItem(storeId, storeItem, userSession);

					// An item whose previous version equals the new one produces no audit entry
					// and no broadcast, so re-importing the same data does not notify other
					// installations.
					if (updatedOldStoreItem != null && Objects.equals(updatedOldStoreItem, storeItem)) {
						// unchanged store item, nothing to log or broadcast
						continue;
					}

					// The instance id is passed through the same check that processDeleteOperation
					// uses, to route between module and instance entries.
					if (ModuleConfiguration.isNoModuleInstanceId(instanceId)) {

						if (updatedOldStoreItem == null) {
							UserAuditLog.info(userSession, "StoreItemCreated", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Store item '" + storeItemId + "' ('" + storeId + "') of module '" + module.getModuleName() + "' (" + moduleId + ") created."), null, JsonUtil.getInstance().convertPojoToJsonString(storeItemAsMap));
							broadcastCollector.moduleRelatedStoreItemCreated(moduleId, storeId, storeItemId);

						} else {
							UserAuditLog.info(userSession, "StoreItemUpdated", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Store item '" + storeItemId + "' ('" + storeId + "') of module '" + module.getModuleName() + "' (" + moduleId + ") updated."), updatedOldStoreItem.asJsonString(), JsonUtil.getInstance().convertPojoToJsonString(storeItemAsMap));
							broadcastCollector.moduleRelatedStoreItemUpdated(moduleId, storeId, storeItemId);
						}

					} else {

						if (updatedOldStoreItem == null) {
							UserAuditLog.info(userSession, "StoreItemCreated", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Store item '" + storeItemId + "' ('" + storeId + "') of module instance '" + instanceId + "' of module '" + module.getModuleName() + "' (" + moduleId + ") created."), null, JsonUtil.getInstance().convertPojoToJsonString(storeItemAsMap));
							broadcastCollector.moduleInstanceRelatedStoreItemCreated(moduleId, instanceId, instanceType, storeId, storeItemId);

						} else {
							UserAuditLog.info(userSession, "StoreItemUpdated", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Store item '" + storeItemId + "' ('" + storeId + "') of module instance '" + instanceId + "' of module '" + module.getModuleName() + "' (" + moduleId + ") updated."), updatedOldStoreItem.asJsonString(), JsonUtil.getInstance().convertPojoToJsonString(storeItemAsMap));
							broadcastCollector.moduleInstanceRelatedStoreItemUpdated(moduleId, instanceId, instanceType, storeId, storeItemId);
						}
					}

				} else {
					// A value that is not a map is skipped with a warning instead of failing the
					// import, so other store items of the module are still applied.
					LOG.warning("Hey BPC devs. The value of a deployed storage service related setting is not from the expected Java Map (StoreItem):" + storageServiceItemSetting);
				}
			}
		}
	}

	/**
	 * Accepts only a file named exactly "license.xml.bpc" and writes it into the fileinstall
	 * deploy folder. Any existing copy is archived first. Every failure is reported as a
	 * DeploymentSystemException for the target side.
	 */
	@Override
	public void importXmlFileLicense(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final UploadedFile uploadedXmlLicenseFile) throws DeploymentSystemException {

		LOG.info("importXmlFileLicense userSession=..., deploymentInitiator=" + deploymentInitiator + ", uploadedXmlLicenseFile=...");

		if (uploadedXmlLicenseFile == null) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_IMPORT_LICENSE_FILE_MISSING");
		}

		final String attachmentFileName = uploadedXmlLicenseFile.getFileName();
		// Checked before any folder lookup, so a wrongly named upload touches no files. A missing
		// upload and a wrong name get the same error key.
		if (!"license.xml.bpc".equals(attachmentFileName)) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_IMPORT_LICENSE_FILE_MISSING");
		}

		final File deployFolder;
		try {
			// The deploy folder comes from the fileinstall configuration reachable through the
			// bundle context. Any failure in that lookup is wrapped.
			deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);
		} catch (Exception ex) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_UNABLE_TO_GET_KARAF_DEPLOY_FOLDER", ex);
		}

		LOG.info("Going to copy the uploaded '" + attachmentFileName + "' file to the deploy folder: " + deployFolder);

		// May be null when the archive folder cannot be created. The write step then skips
		// archiving and still copies the file.
		final File deployArchiveFolder = getDeployArchiveFolder(deployFolder);
		LOG.info("Making backup of the to be overwritten '" + attachmentFileName + "' to the folder: " + deployArchiveFolder);

		try {
			writeUploadedXmlLicenseFileToFolder(userSession, deploymentInitiator, uploadedXmlLicenseFile, deployFolder, attachmentFileName, deployArchiveFolder);
		} catch (Exception ex) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_IMPORT_LICENSE_FILE_WRITE_FAILED", ex);
		}

		// wait 2 seconds to give the Karaf fileinstall bundle the chance to react on the just written/updated license file
		try {
			// The two-second pause gives fileinstall time to react before the call returns. An
			// interruption ends the pause early without an error.
			Thread.sleep(TimeUnit.SECONDS.toMillis(2));
		} catch (InterruptedException e) {
			// we can ignore this
		}
	}

	/**
	 * Writes uploaded bundle jars into the deploy folder and waits up to 26 seconds for the
	 * framework to report them. A bundle that is already installed is overwritten under its
	 * existing file name so that its events can be matched to the upload. A timeout does not fail
	 * the import.
	 */
	@Override
	public void importBundles(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final List<UploadedBundleFile> uploadedBundles) throws DeploymentSystemException {

		LOG.info("importBundles userSession=..., deploymentInitiator=" + deploymentInitiator + ", uploadedBundles=...");

		// A null or empty list is an error here, unlike the delete operations, which accept an
		// empty list.
		if (uploadedBundles == null || uploadedBundles.isEmpty()) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_IMPORT_BUNDLES_MISSING");
		}

		final File deployFolder;
		try {
			deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);
		} catch (Exception ex) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_UNABLE_TO_GET_KARAF_DEPLOY_FOLDER", ex);
		}

		LOG.info("Going to copy the uploaded bundles to the deploy folder: " + deployFolder);

		final File deployArchiveFolder = getDeployArchiveFolder(deployFolder);
		LOG.info("Making backups of the to be overwritten bundles to the folder: " + deployArchiveFolder);

		BundleListener bundleListener = null;

		try {
			// Synchronized because bundle events arrive on a framework thread while this thread
			// polls the map.
			final Map<String, Integer> processedBundleFileNames = Collections.synchronizedMap(new HashMap<>());
			final long t1 = System.currentTimeMillis();

			// add the bundle event listener before the upload of the new jar files so that we don't miss the events,
			// when the Karaf container reacts immediately after the new files are written to the disk.
			bundleListener = new BundleListener() {
				@Override
				public void bundleChanged(final BundleEvent bundleEvent) {
					LOG.info("Received " + bundleEvent + " with type/status '" + bundleEvent.getType() + "' after " + (System.currentTimeMillis() - t1) + " milliseconds");
					final String bundleFileName = BpcBundleUtil.getBundleFilename(bundleEvent.getBundle());
					// Events are keyed by file name, and each event replaces the previous one for
					// that name. The wait check therefore compares against the most recent event
					// type of each file.
					processedBundleFileNames.put(bundleFileName, bundleEvent.getType());
				}
			};
			// The listener is registered before any file is written. Events fired right after a
			// write would otherwise be lost. It is removed in the finally block on every path.
			bundleContext.addBundleListener(bundleListener);

			final Map<String, Integer> copiedBundleFileNames = new HashMap<>();

			for (final UploadedBundleFile uploadedBundle : uploadedBundles) {

				String bundleFileName = uploadedBundle.getFileName();

				// Lookup order: by the uploaded file name first, then by symbolic name. A match by
				// symbolic name switches the target file name to the installed bundle's file, so
				// the old jar is replaced instead of a second one being added.
				Bundle existingBundle = BpcBundleUtil.getBundleByFilename(bundleContext, uploadedBundle.getFileName());
				if (existingBundle == null) {
					// We were not able to identify the to be updated bundle by its filename, lets try again with its symbolic name
					existingBundle = BpcBundleUtil.getBundleBySymbolicName(bundleContext, uploadedBundle.getSymbolicName());
					if (existingBundle != null) {
						// Ok, found the to be updated bundle using its symbolic name. Lets set the filename of the to be replaced bundle,
						// so that we know that its old version will be overwritten and can join the bundle related events.
						bundleFileName = BpcBundleUtil.getBundleFilename(existingBundle);
					}
				}

				// A bundle that is installed but has no file name was not installed through the
				// deploy folder and cannot be replaced by writing a file. The import stops with an
				// error; files written for earlier bundles in the list stay in place.
				final boolean isBundleThatCannotBeUpdated = existingBundle != null && bundleFileName == null;
				if (isBundleThatCannotBeUpdated) {
					// We were not able to identify the filename of the to be updated bundle. It means that this bundle was not installed using the Karaf fileinstall mechanism.
					// So we stop processing the upload and provide a error message for the user, because we cannot update this bundle.
					throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_BUNDLE_CANNOT_BE_UPDATED");
				}

				// The state before the import is recorded per file name, with -1 for a new bundle.
				// The wait check uses this value to decide which event type confirms the file.
				copiedBundleFileNames.put(bundleFileName, existingBundle == null ? -1 : existingBundle.getState());
				writeUploadedBundleToFolder(userSession, deploymentInitiator, uploadedBundle, deployFolder, bundleFileName, deployArchiveFolder);
			}

			for (final String bundleFileName : copiedBundleFileNames.keySet()) {
				LOG.info("Bundle status before import: " + bundleFileName + " = " + copiedBundleFileNames.get(bundleFileName));
			}

			try {
				// An interruption only ends the wait and is logged. The method then returns
				// normally, just as it does on timeout.
				waitUntilAllBundlesProcessed(26, copiedBundleFileNames, processedBundleFileNames);
			} catch (InterruptedException ex) {
				LOG.log(Level.WARNING, "Ignoring the interruption of our wait until all of the uploaded bundles are processed. Maybe some stopped the Karaf?", ex);
			}

		} catch (BundleException ex) {
			// A BundleException is reported as an upload that is not a bundle. A
			// DeploymentSystemException passes through unchanged so its specific error key is
			// kept. Everything else is logged and wrapped.
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_UPLOAD_IS_NO_BUNDLE", ex);
		} catch (DeploymentSystemException ex) {
			throw ex;
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to copy the deployed bundles to the Karaf deploy folder and wait for them to be installed.", ex);
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_IMPORT_BUNDLES_FAILED", ex);
		} finally {
			if (bundleListener != null) {
				bundleContext.removeBundleListener(bundleListener);
			}
		}
	}

	/**
	 * Polls every 250 ms until every copied file is confirmed or the time limit has passed. With
	 * 26 seconds that is about a hundred checks. The limit is compared after each check, so one
	 * final check always follows the last sleep.
	 */
	private void waitUntilAllBundlesProcessed(final long maxWaitTimeInSeconds, final Map<String, Integer> copiedBundleFileNames, final Map<String, Integer> processedBundleFileNames) throws InterruptedException {
		final long waitStartTime = System.currentTimeMillis();
		while (true) {
			if (allBundlesProcessed(copiedBundleFileNames, processedBundleFileNames)) {
				LOG.info("It seems that all deployed bundles are now processed by Karaf ... going on ...");
				return;
			}
			if (System.currentTimeMillis() - waitStartTime > maxWaitTimeInSeconds * 1000) {
				break;
			}
			LOG.info("Waiting for bundles to be installed ... sleeping and trying again ...");
			Thread.sleep(250);
		}
		LOG.info("Max wait time of " + maxWaitTimeInSeconds + " seconds reached ... giving up!");
	}

	/**
	 * Confirms a file when its latest event matches what its prior state leads to. New or
	 * previously active bundles must report STARTED, and bundles that were only installed must
	 * report UPDATED. A file with another prior state, such as RESOLVED, never matches, and the
	 * wait then runs until the time limit. Returns true only when every copied file is confirmed.
	 */
	private boolean allBundlesProcessed(final Map<String, Integer> copiedBundleFileNames, final Map<String, Integer> processedBundleFileNames) {

		//  Integer key: State of the deployed/updated bundle before the import (-1 for a new bundle)
		//  Integer value: The bundle event type expected after the import
		final Map<Integer, Integer> expected = new HashMap<>();
		expected.put(-1, BundleEvent.STARTED);
		expected.put(Bundle.ACTIVE, BundleEvent.STARTED);
		expected.put(Bundle.INSTALLED, BundleEvent.UPDATED);

		final Set<String> confirmedFileNames = new HashSet<>();
		for (final String fileName : copiedBundleFileNames.keySet()) {

			final int state = copiedBundleFileNames.get(fileName);
			if (processedBundleFileNames.containsKey(fileName)) {
				final int type = processedBundleFileNames.get(fileName);
				// expected.get returns an Integer that is unboxed against the int event type, so
				// the comparison is by value.
				if (expected.containsKey(state) && expected.get(state) == type) {
					confirmedFileNames.add(fileName);
				}
			}
		}

		return copiedBundleFileNames.size() == confirmedFileNames.size();
	}

	/**
	 * Create subfolder in the deploy_archive folder next to the provided deployFolder
	 * @param deployFolder where the actual deployment starts
	 * @return if this unsuccessful, then null; otherwise the handle to the created subfolder
	 */
	private File getDeployArchiveFolder(final File deployFolder) {
		LOG.info("getDeployArchiveFolder deployFolder=" + deployFolder);

		try {
			final String parentDeployFolder = deployFolder.getParent();
			LOG.info("parentDeployFolder = " + parentDeployFolder);

			final File baseDeployArchiveFolderFile = new File(parentDeployFolder, "deploy_archive");
			LOG.info("baseDeployArchiveFolderFile = " + baseDeployArchiveFolderFile);

			// The result of mkdir is only logged: false usually means the base folder already
			// exists, which is fine, because only the per-import subfolder has to be new.
			final boolean baseDeployArchiveFolderCreated = baseDeployArchiveFolderFile.mkdir();
			LOG.info("baseDeployArchiveFolderCreated = " + baseDeployArchiveFolderCreated);

			// The subfolder name is the current instant in ISO format. Colons, dots and '|' are
			// replaced with hyphens, because colons are not allowed in Windows file names.
			String deployArchiveFolderName = DateTimeFormatter.ISO_INSTANT.format(Instant.now());
			deployArchiveFolderName = deployArchiveFolderName.replaceAll("[:|.]", "-");
			LOG.info("deployArchiveFolderName = " + deployArchiveFolderName);

			final File deployArchiveFolder = new File(baseDeployArchiveFolderFile, deployArchiveFolderName);
			LOG.info("deployArchiveFolder = " + deployArchiveFolder);

			final boolean deployArchiveFolderCreated = deployArchiveFolder.mkdir();
			LOG.info("deployArchiveFolderCreated = " + deployArchiveFolderCreated);

			// Returns null when the subfolder could not be created, for example because two
			// imports started within the same instant. Callers treat null as "do not archive".
			return deployArchiveFolderCreated ? deployArchiveFolder : null;

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to get/create the deploy archive folder.", ex);
			// the return null below handles this as an error
		}
		return null;
	}

	/**
	 * Get the filename from the given {@link org.apache.cxf.jaxrs.ext.multipart.Attachment}
	 * @param attachment of which the filename should be found out
	 * @return null, if something is missing; filename otherwise
	 */
	private String getFilenameFromAttachment(final Attachment attachment) {
		return attachment == null ? null : attachment.getContentDisposition().getParameter("filename");
	}

	/**
	 * Writes the license file and audits the outcome. A failure is audited with its message and
	 * then rethrown for the caller to wrap.
	 */
	private void writeUploadedXmlLicenseFileToFolder(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final UploadedFile uploadedFile, final File targetFolder, final String targetFilename, final File targetArchiveFolder) throws IOException {

		LOG.info("writeUploadedXmlLicenseFileToFolder userSession=" + userSession  + ", deploymentInitiator=" + deploymentInitiator + ", uploadedFile=" + uploadedFile + ", targetFolder=" + targetFolder + ", targetFilename=" + targetFilename + ", targetArchiveFolder=" + targetArchiveFolder);

		try {
			writeUploadedFileToFolder(uploadedFile, targetFolder, targetFilename, targetArchiveFolder);
			UserAuditLog.info(userSession, "LicenseDeployed", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Deployed the license file '" + targetFilename + "' to folder '" + targetFolder + "'"));

		} catch (Exception ex) {
			UserAuditLog.error(userSession, "LicenseNotDeployed", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Failed to deploy the license file '" + targetFilename + "' to folder '" + targetFolder + "'. Error: " + ex.getLocalizedMessage()));
			throw ex;
		}
	}

	/**
	 * Bundle counterpart of the license writer. The target file name may differ from the uploaded
	 * name when the bundle was matched by symbolic name.
	 */
	private void writeUploadedBundleToFolder(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final UploadedBundleFile uploadedBundle, final File targetFolder, final String targetFilename, final File targetArchiveFolder) throws IOException {

		LOG.info("writeUploadedBundleFileToFolder userSession=" + userSession + ", deploymentInitiator=" + deploymentInitiator + ", uploadedBundle=" + uploadedBundle + ", targetFolder=" + targetFolder + ", targetFilename=" + targetFilename + ", targetArchiveFolder=" + targetArchiveFolder);

		try {
			writeUploadedFileToFolder(uploadedBundle, targetFolder, targetFilename, targetArchiveFolder);
			UserAuditLog.info(userSession, "BundleFileDeployed", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Deployed the bundle file '" + targetFilename + "' to folder '" + targetFolder + "'"));

		} catch (Exception ex) {
			UserAuditLog.error(userSession, "BundleFileNotDeployed", this.appendDeploymentInitiatorInfoToLogMessage(deploymentInitiator, "Failed to deploy the bundle file '" + targetFilename + "' to folder '" + targetFolder + "'. Error: " + ex.getLocalizedMessage()));
			throw ex;
		}
	}

	/**
	 * Archives the current file, if any, and then overwrites it with the upload. The target path
	 * is checked before both steps, so a file name that escapes the folder fails before anything
	 * is copied.
	 */
	private void writeUploadedFileToFolder(final UploadedFile uploadedFile, final File targetFolder, final String targetFilename, final File targetArchiveFolder) throws IOException {

		LOG.info("writeUploadedFileToFolder uploadedFile=" + uploadedFile + ", targetFolder=" + targetFolder + ", targetFilename=" + targetFilename + ", targetArchiveFolder=" + targetArchiveFolder);

		final File targetFile = resolveFileInFolder(targetFolder, targetFilename);

		// Archiving is best effort. A new file has nothing to archive, so its copy throws, is
		// logged as a warning and does not stop the write.
		if (targetArchiveFolder != null) {
			LOG.info("Archiving the to be overwritten file: " + targetFilename);

			try {
				final Path sourceFilePath = targetFile.toPath();
				final Path targetFilePath = resolveFileInFolder(targetArchiveFolder, targetFilename).toPath();
				Files.copy(sourceFilePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception ex) {
				LOG.warning("Failed to create a backup of the file: " + targetFilename);
				// handling this here is not good, but we do not want to stop the actual copy of the file
			}
		}

		LOG.info("Copying targetFilename:" + targetFilename + ", content-type:" + uploadedFile.getContentType() + " to " + targetFile);

		try (
			final InputStream bais = uploadedFile.getInputStream()
		) {
			// The upload stream is closed by try-with-resources, and REPLACE_EXISTING lets the new
			// jar or license overwrite the old one in place.
			Files.copy(bais, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Rejects names that resolve outside the folder or to the folder itself. Both paths are made
	 * absolute and normalized before the comparison. Example: "../x.jar" normalizes to the parent
	 * folder and is rejected, "." equals the folder and is rejected, and "a.jar" is accepted.
	 */
	private static File resolveFileInFolder(final File folder, final String fileName) throws IOException {
		final File file = new File(folder, fileName);
		final Path folderPath = folder.toPath().toAbsolutePath().normalize();
		final Path filePath = file.toPath().toAbsolutePath().normalize();
		if (!filePath.startsWith(folderPath) || filePath.equals(folderPath)) {
			throw new IOException("The file name '" + fileName + "' does not denote a file inside the folder: " + folder);
		}
		return file;
	}

	/**
	 * Collects the installed bundles whose ids are in the list and adds their jar files to a
	 * multipart builder. Ids that match no bundle are ignored silently, so the result may hold
	 * fewer files than requested.
	 */
	@Override
	public MimeMultipartData getBundlesAsMultipartData(final List<Long> bundleIDs) throws IOException, URISyntaxException {

		LOG.info("getBundlesDeploymentMultipartPostData bundleIDs=" + bundleIDs);

		final MimeMultipartDataImpl.Builder mimeMultipartDataBuilder = MimeMultipartDataImpl.newBuilder();

		final Bundle[] bundles = bundleContext.getBundles();
		for (final Bundle bundle : bundles) {

			final long bundleId = bundle.getBundleId();
			if (bundleIDs.contains(bundleId)) {

				LOG.info("Great, found the bundle with the ID '" + bundleId + "' for deployment.");

				final String bundleFileLocation = bundle.getLocation();
				// Only bundles installed from a local file can be shipped. Other location schemes
				// are logged and skipped.
				if (bundleFileLocation.startsWith("file:")) {

					final URI bundleFileURI = new URI(bundleFileLocation);
					// The part name is the jar's file name. The receiving side's importBundles
					// first tries to match installed bundles by that name.
					final String bundleFileName = Paths.get(bundleFileURI).getFileName().toString();
					final File bundleFile = new File(bundleFileURI);
					String bundleFileContentType = Files.probeContentType(bundleFile.toPath());
					// probeContentType may return null when no type can be detected, so a jar
					// content type is used as the fallback.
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
	 * Sends a configuration to a remote system for migration and returns the remote JSON answer
	 * parsed into a map. Nothing is changed locally.
	 */
	@Override
	public Map<String, Object> getMigrateModulesConfigFromDeploymentSystem(final UserSession userSession, final String deploymentSystemId, final DeploymentSide deploymentSide, final Map<String, Object> modulesConfigToMigrate) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, IOException, OpenSearchRelatedException {

		LOG.info("getMigrateModulesConfigFromDeploymentSystem userSession=..., deploymentSystemId=" + deploymentSystemId + ", deploymentSide=" + deploymentSide + ", modulesConfigToMigrate=...");

		final ModuleConfiguration connectionConfig = getBackendConnectionConfiguration(deploymentSystemId);
		final Map<String, Object> additionalHttpHeaders = DeploymentInitiatorImpl.httpHeaders(userSession, coreBundleConfigurationTracker.getService());

		DeploymentSystem deploymentSystem = null;
		try {
			deploymentSystem = new DeploymentSystem(deploymentSide, connectionConfig);
			deploymentSystem.setAdditionalHttpHeaders(additionalHttpHeaders);

			final String moduleConfigMigratedResp = deploymentSystem.migrateModulesConfig(modulesConfigToMigrate);
			return JsonUtil.getInstance().jsonStringAsMap(moduleConfigMigratedResp);

		} finally {
			if (deploymentSystem != null) {
				deploymentSystem.destroy();
			}
		}
	}

	/**
	 * Local counterpart of the remote migration call: GlobalConfigMigrator migrates the given
	 * configuration using the current module manager and OpenSearch service, and its result is
	 * returned.
	 */
	@Override
	public Map<String, Object> migrateModulesConfig(final UserSession userSession, final DeploymentInitiator deploymentInitiator, final Map<String, Object> modulesConfig) throws ServiceNotFoundException, IOException, OpenSearchRelatedException, IndexMigrationException {

		LOG.info("migrateModulesConfig userSession=..., deploymentInitiator=" + deploymentInitiator + ", modulesConfig=...");

		final GlobalConfigMigrator configMigrator = new GlobalConfigMigrator(moduleManagerTracker.getService(), openSearchServiceTracker.getService());
		return configMigrator.migrate(modulesConfig);
	}
}
