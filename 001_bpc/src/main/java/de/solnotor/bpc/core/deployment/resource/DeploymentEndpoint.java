/*
 * Exposes the REST operations behind deployment. They compare, deploy and transfer module
 * configurations, OSGi bundles and OpenSearch indices between deployment systems, backup snapshots
 * and JSON files. The service trackers exist only after onStartup runs, and every handler calls
 * getService on them per request, so onStartup must come before any request and onShutdown ends
 * their use. getDeploymentData resolves the source and target status and module configurations,
 * checks model versions and migrates the source if needed, and then builds module, bundle and
 * index diffs. Index transfer is split into prepare, upload and scroll-based download calls that
 * the client drives in order, passing each returned scroll id back until it releases it.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.multipart.MimeMultipartData;
import de.solnotor.bpc.api.multipart.UploadedBundleFile;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.deployment.DeploymentBundlesDiffer;
import de.solnotor.bpc.core.deployment.DeploymentDiffer;
import de.solnotor.bpc.core.deployment.DeploymentIndicesDiffer;
import de.solnotor.bpc.core.deployment.DeploymentInitiatorImpl;
import de.solnotor.bpc.core.deployment.DeploymentSettingsDiffer;
import de.solnotor.bpc.core.deployment.GZipContentUtil;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.multipart.UploadedBundleFileImpl;
import de.solnotor.bpc.core.multipart.UploadedFileImpl;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Every path below is relative to "deployment". One instance serves all requests and shares the
 * bundle context and the four tracker fields between them; no other per-request state is kept on
 * the instance.
 */
@Path("deployment")
public class DeploymentEndpoint {
    
    private final static Logger LOG = Logger.getLogger(DeploymentEndpoint.class.getName());
    
    /**
     * Marker id that a caller passes as the source or target system id to mean a JSON file instead
     * of a live deployment system. getDeploymentData and deploy compare against it with equals.
     * The field is public, static and not final, so reassigning it changes every one of these
     * comparisons.
     */
    public static String JSON_TARGET_ID = "@@@JSON@@@";

    /**
     * Used in onStartup to create the trackers and in downloadBundle to look up an installed
     * bundle by its numeric id.
     */
    private final BundleContext bundleContext;
    
    /**
     * All four trackers stay null until onStartup assigns them. Every handler dereferences one of
     * them directly, so requests depend on onStartup having run first.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<DeploymentManager> deploymentManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    /**
     * Only stores the context. Trackers are deliberately not created here but in onStartup.
     */
    public DeploymentEndpoint(BundleContext bundleContext) {
        LOG.info("DeploymentEndpoint bundleContext="+bundleContext);
        this.bundleContext = bundleContext;
    }
    
    /**
     * Creates one tracker per service type, each bound to the same bundle context. Handlers ask a
     * tracker for its service on each request instead of caching the service object, so a replaced
     * service is picked up on the next call.
     */
    public void onStartup() {
        LOG.info("onStartup");
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        deploymentManagerTracker = new BpcServicesTracker<>(bundleContext, DeploymentManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    /**
     * Hands this endpoint to the static BpcServicesTracker.stopAll. The tracker fields keep their
     * references afterwards and are not reset to null here.
     */
    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }
    
    @GET
    @Path("/systems")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures( serializationEnable = {SerializationFeature.INDENT_OUTPUT} )    
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_SYSTEMS", message = "Not allowed to use deployment")
    public Response getDeploymentSystems(@Context HttpHeaders hh) {
        LOG.info("getDeploymentSystems");
        try {            
            // Wraps the systems info in a single-key map {"entries": ...}. Map.of rejects null
            // values, so a null info result throws NullPointerException, which the catch below
            // turns into an error response.
            return Response.ok(Map.of("entries", deploymentManagerTracker.getService().getDeploymentSystemsInfo())).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the deployment systems.", ex);
            // Standard error path shared by nearly every handler: the exception is turned into an
            // ErrorResponse, the language is taken from the request headers, and the error
            // response service comes through its tracker. Only the ExtJS upload handler answers
            // differently.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    /**
     * Placeholder status for the JSON-file side of a diff. It holds only an empty "allBpcModules"
     * list and has no "loadedModules" key. It must therefore never be passed to getModulesConfig,
     * which iterates that key and would fail on null.
     */
    private Map<String, Object> createEmptyStatusOfDeploymentSystemForJsonExport() {
        Map<String, Object> result = new HashMap<>();
        result.put("allBpcModules", new ArrayList<>());
        
        return result;
    }
    
    /**
     * Builds the modules configuration for the JSON-file side. With null input the result is
     * {"modules": []}. Otherwise the other side's modules are copied, stripped of instance data,
     * and given only their default settings, reassigned to instance "noinstance". The result holds
     * just the "modules" key and no "metadata", so getModelVersion on it yields -1.
     */
    private Map<String, Object> createEmptyModulesConfigForJsonExport(Map<String, Object> otherTargetConfig) throws IOException {
        Map<String, Object> result = new HashMap<>();
        if (otherTargetConfig == null) {
            result.put("modules", new ArrayList<>());
        }        
        else {
            // cloning of the other target configuration is necessary because we change it but should not
            List<Map<String,Object>> modules = JsonUtil.getInstance().convertJsonStringToPojo(JsonUtil.getInstance().convertPojoToJsonString(otherTargetConfig.get("modules")),List.class); 
            for (Map<String, Object> module: modules) {
                List<Map<String, Object>> defaultModuleSettings = (List)module.get("defaultConfiguration");
                // Removing the instance-related keys leaves only the module definition on the JSON
                // side.
                module.remove("instances");
                module.remove("defaultConfiguration");
                module.remove("instancesDefaultConfiguration");
             // == use the default settings as the only settings of the default instance (id=="noinstance") ==
                module.remove("settings");
                List<Map<String, Object>> newSettings = new ArrayList<>();
                if (defaultModuleSettings != null) { // an empty BPC module could have no settings
                    for (Map<String, Object> defaultModuleSettingAsMap: defaultModuleSettings) {
                        // Each default setting map is parsed into a Setting, its instance id is
                        // overwritten, and it is serialized back to a map through a JSON string.
                        // The new entry therefore has the same map shape as any other serialized
                        // setting, whatever instance id it carried before.
                        Setting defaultModuleSetting = SettingFactory.parseMapSetting(defaultModuleSettingAsMap);
                        defaultModuleSetting.setInstanceId("noinstance");
                        final String newModuleSettingAsString = JsonUtil.getInstance().convertPojoToJsonString(defaultModuleSetting);
                        final Map<String, Object> newModuleSettingAsMap = JsonUtil.getInstance().jsonStringAsMap(newModuleSettingAsString);
                        newSettings.add(newModuleSettingAsMap);
                    }
                }
                // The key is always set. A module without a "defaultConfiguration" ends up with an
                // empty settings list rather than no key.
                module.put("settings", newSettings);
            }
            result.put("modules", modules);
        }
        
        return result;
    }
    
    /**
     * Logs and then delegates the migration to the deployment manager. Callers pass the target
     * system id with the Target side when a live target exists, and the source system id with the
     * Source side when the target is a JSON file.
     */
    private Map<String, Object> getMigratedSourceModulesConfigFromDeploymentSystem(DeploymentManager deploymentManager, UserSession userSession, 
            String deploymentSystemId, DeploymentSide deploymentSide, Map<String, Object> modulesConfigToMigrate) 
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, IOException, 
            OpenSearchRelatedException {
        LOG.info("getMigratedSourceModulesConfigFromDeploymentSystem deploymentManager=..., userSession="+userSession+", deploymentSystemId="+deploymentSystemId+", deploymentSide="+deploymentSide+", modulesConfigToMigrate=...");
        return deploymentManager.getMigrateModulesConfigFromDeploymentSystem(userSession, 
                deploymentSystemId, deploymentSide, modulesConfigToMigrate);
    }
    
    /**
     * Converts the status's "loadedModules" list of {id, version} maps into an id-to-version map,
     * for example [{id:"a",version:"1.2"}] becomes {"a":"1.2"}; for a duplicate id the later entry
     * wins. It then fetches the module configuration and modifies it in place. The returned map
     * must therefore be mutable, or the put calls throw. The status must contain a "loadedModules"
     * list, otherwise the loop throws.
     */
    private Map<String, Object> getModulesConfig(DeploymentManager deploymentManager, UserSession userSession, 
            String deploymentSystemId, DeploymentSide deploymentSide, Map<String, Object> deploymentSystemStatus) 
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, ServiceNotFoundException, IOException {
        LOG.info("getModulesConfig deploymentManager=..., userSession="+userSession+", deploymentSystemId="+deploymentSystemId+", deploymentSide="+deploymentSide+", deploymentSystemStatus="+deploymentSystemStatus);
        // add version to loaded modules configuration
        Map<String,Object> loadedTargetModules = new HashMap<>();
        for (Object loadedModuleObject : (List)deploymentSystemStatus.get("loadedModules")) {
            Map<String, Object> loadedModuleEntry = (Map) loadedModuleObject;
            loadedTargetModules.put( (String)loadedModuleEntry.get("id"), loadedModuleEntry.get("version") ); 
        }
        Map<String, Object> targetModulesConfig = deploymentManager.getModuleConfigurationsOfDeploymentSystem(userSession, deploymentSystemId, deploymentSide);
        
        // The configuration's own maintenance flag wins. The status value is used only when the
        // configuration has no "maintenanceModeEnabled" key at all.
        targetModulesConfig.put("maintenanceModeEnabled", targetModulesConfig.getOrDefault("maintenanceModeEnabled", deploymentSystemStatus.get("maintenanceModeEnabled")));
        
        targetModulesConfig.put("loadedModules", loadedTargetModules);
        return targetModulesConfig;
    }
    
    /**
     * Same shape as getModulesConfig, but the module configuration comes from the named backup
     * snapshot. The status passed in is still the live status of the system, so "loadedModules"
     * and the fallback maintenance flag describe the running system, not the snapshot.
     */
    private Map<String, Object> getModulesConfigFromBackup(DeploymentManager deploymentManager, UserSession userSession, 
            String deploymentSystemId, DeploymentSide deploymentSide, Map<String, Object> deploymentSystemStatus, String snapshotName) 
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, ServiceNotFoundException, IOException {
        LOG.info("getModulesConfigFromBackup deploymentManager=..., userSession="+userSession+", deploymentSystemId="+deploymentSystemId
                +", deploymentSide="+deploymentSide+", deploymentSystemStatus="+deploymentSystemStatus+", snapshotName="+snapshotName);
        // add version to loaded modules configuration
        Map<String,Object> loadedTargetModules = new HashMap<>();
        for (Object loadedModuleObject : (List)deploymentSystemStatus.get("loadedModules")) {
            Map<String, Object> loadedModuleEntry = (Map) loadedModuleObject;
            loadedTargetModules.put( (String)loadedModuleEntry.get("id"), loadedModuleEntry.get("version") ); 
        }
        Map<String, Object> targetModulesConfig = deploymentManager.getModuleConfigurationsOfDeploymentSystemFromBackup(userSession, deploymentSystemId, 
                deploymentSide, snapshotName);
        
        // A maintenance flag stored in the snapshot takes precedence over the live status value.
        targetModulesConfig.put("maintenanceModeEnabled", targetModulesConfig.getOrDefault("maintenanceModeEnabled", deploymentSystemStatus.get("maintenanceModeEnabled")));
        
        targetModulesConfig.put("loadedModules", loadedTargetModules);
        return targetModulesConfig;
    }
    
    /**
     * Reads metadata.modelVersion. It returns -1 when the map is null, when "metadata" is missing
     * or not a Map, or when "modelVersion" is missing or not a Number. A fractional value is
     * truncated by intValue, for example 3.7 becomes 3. checkModelVersionsForMigration treats -1
     * as "missing".
     */
    public static int getModelVersion(Map<String, Object> targetModulesConfig) {
        int modelVersion = -1;
        try {
            if (targetModulesConfig != null) {
                Object metadataObject = targetModulesConfig.get("metadata");
                if (metadataObject instanceof Map) {
                    Object modelVersionObject = ((Map) metadataObject).get("modelVersion");
                    if (modelVersionObject instanceof Number) {
                        modelVersion = ((Number) modelVersionObject).intValue();
                    }
                }
            }
        }
        catch (Exception e) {
            // this should never happen but if it happens we want to continue without exception
            // and have a modelVersion of '-1'
        }
        // -1 also comes back if any unexpected exception is swallowed above.
        return modelVersion;
    }
    
    /**
     * Validates a source/target model version pair and returns true only when the source is older
     * and must be migrated. The missing-version checks run first, so -1 never reaches the
     * comparisons; if both are missing, the Source side is reported. Example: source 4 and target
     * 6, with 4 at or above the lowest supported version, returns true; 6 and 6 returns false; 7
     * and 6 throws MODEL_VERSIONS_DIFFER.
     */
    private boolean checkModelVersionsForMigration(int sourceModelVersion, int targetModelVersion) throws DeploymentSystemException {
        if (sourceModelVersion == -1) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, DeploymentSide.Source, 
                    "CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION");
        }
        if (targetModelVersion == -1) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, DeploymentSide.Target, 
                    "CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION");
        }
        // A source newer than the target cannot be deployed, because migration only moves
        // configurations forward.
        if (sourceModelVersion > targetModelVersion) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, DeploymentSide.Unknown, 
                    "CORE_ERROR_DEPLOYMENT_MODEL_VERSIONS_DIFFER", MapUtil.mapOf("sourceModelVersion", sourceModelVersion, "targetModelVersion", targetModelVersion));
        }
        // Checked after the newer-than-target test, so an unsupported old source is only reported
        // when it is not also newer than the target.
        if (sourceModelVersion < BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex()) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, DeploymentSide.Source, 
                    "CORE_ERROR_DEPLOYMENT_MODEL_VERSION_NOT_SUPPORTED", MapUtil.mapOf("sourceModelVersion", sourceModelVersion, "lowestSupportedModelVersion", BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex()));
        }
        
        if (sourceModelVersion < targetModelVersion) {
            return true;
        }
        return false;
    }
    
    @GET
    @Path("/diff")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures( serializationEnable = {SerializationFeature.INDENT_OUTPUT} )    
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_DIFF", message = "Not allowed to use deployment")
    public Response getDeploymentData(@QueryParam("source") String sourceDeploymentSystemId,
                                      @QueryParam("target") String targetDeploymentSystemId,
                                      @QueryParam("snapshot") String sourceSnapshotName,
                                      @Context UserSession userSession,
                                      @Context HttpHeaders hh) {
        LOG.info("getDeploymentData sourceDeploymentSystemId="+sourceDeploymentSystemId+", targetDeploymentSystemId="+targetDeploymentSystemId+", sourceSnapshotName="+sourceSnapshotName);
        try {
            // Both ids are required. The same id for source and target is allowed only together
            // with a snapshot, which compares a system against its own backup. If both are the
            // JSON marker and no snapshot is given, the equality check below rejects the request.
            if (StringUtil.isNullOrEmpty(sourceDeploymentSystemId)) {
                throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Unknown, "Query parameter 'source' must be set.");
            }
            if (StringUtil.isNullOrEmpty(targetDeploymentSystemId)) {
                throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Unknown, "Query parameter 'target' must be set.");
            }
            if (StringUtil.isNullOrEmpty(sourceSnapshotName) && sourceDeploymentSystemId.equals(targetDeploymentSystemId)) {
                throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Unknown, "Query parameters 'source' and 'target' must be different.");
            }
            
            // get the source and target data
            DeploymentManager deploymentManager = deploymentManagerTracker.getService();
            // Each of the five branches below assigns all four maps, which the later diff code and
            // the result map depend on.
            Map<String, Object> sourceStatus;
            Map<String, Object> targetStatus;
            Map<String, Object> sourceModulesConfig;
            Map<String, Object> targetModulesConfig;
            
            // Branch choice: a non-empty snapshot always lands in one of the first two branches,
            // depending on whether the target is the JSON marker. Without a snapshot, a JSON
            // source comes next, then a JSON target, and finally live-to-live.
            if (!StringUtil.isNullOrEmpty(sourceSnapshotName) && !targetDeploymentSystemId.equals(JSON_TARGET_ID)) {
                // use source = snapshot and target = deployment system
                sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, DeploymentSide.Source);
                targetStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, targetDeploymentSystemId, DeploymentSide.Target);
                // Source modules come from the snapshot of the source system, and target modules
                // from the live target system.
                sourceModulesConfig = getModulesConfigFromBackup(deploymentManager, userSession, sourceDeploymentSystemId, DeploymentSide.Source, sourceStatus, sourceSnapshotName);
                targetModulesConfig = getModulesConfig(deploymentManager, userSession, targetDeploymentSystemId, DeploymentSide.Target, targetStatus);
                // Migration is checked only where both versions are real. The two branches that
                // fill a JSON side from createEmptyModulesConfigForJsonExport skip it entirely.
                boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(
                                    DeploymentEndpoint.getModelVersion(sourceModulesConfig),
                                    DeploymentEndpoint.getModelVersion(targetModulesConfig));
                if (sourceConfigMigrationNecessary) {
                    // migrate source the modules and settings configuration to be compatible with target
                    sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentSystem(deploymentManager, userSession, 
                            targetDeploymentSystemId, DeploymentSide.Target, sourceModulesConfig);
                }
            }
            else if (!StringUtil.isNullOrEmpty(sourceSnapshotName) && targetDeploymentSystemId.equals(JSON_TARGET_ID)) {
                // use source = snapshot
                sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, DeploymentSide.Source);
                sourceModulesConfig = getModulesConfigFromBackup(deploymentManager, userSession, sourceDeploymentSystemId, DeploymentSide.Source, sourceStatus, sourceSnapshotName);
                // A JSON-file target has no metadata, so the comparison uses the model version of
                // this system's own configuration index, obtained from the module manager.
                boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(
                                    DeploymentEndpoint.getModelVersion(sourceModulesConfig),
                                    moduleManagerTracker.getService().getModelVersionOfBpcConfigurationIndex());
                if (sourceConfigMigrationNecessary) {
                    // migrate source the modules and settings configuration to be compatible with target
                    sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentSystem(deploymentManager, userSession, 
                            sourceDeploymentSystemId, DeploymentSide.Source, sourceModulesConfig);
                }

                // empty BPC json file with module and settings as target (for export into a file)
                targetStatus = createEmptyStatusOfDeploymentSystemForJsonExport();
                // Built after migration from the migrated source, so the exported target has the
                // same module shape as the source it is compared with.
                targetModulesConfig = createEmptyModulesConfigForJsonExport(sourceModulesConfig);
                // data without instances, all settings of the default configurations have now id=="noinstance"
            }
            else if (sourceDeploymentSystemId.equals(JSON_TARGET_ID)) {
                // empty BPC json file as source (for import from a file)
                sourceStatus = createEmptyStatusOfDeploymentSystemForJsonExport();
                
                // use target = deployment system
                targetStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, targetDeploymentSystemId, DeploymentSide.Target);
                targetModulesConfig = getModulesConfig(deploymentManager, userSession, targetDeploymentSystemId, DeploymentSide.Target, targetStatus);
                
                // The source side mirrors the target's module definitions, using default settings
                // only, and no model version check is made in this branch.
                sourceModulesConfig = createEmptyModulesConfigForJsonExport(targetModulesConfig);
            
                // data contains only definitions, no instances, all settings of the default configurations have now id=="noinstance"
            }
            else if (targetDeploymentSystemId.equals(JSON_TARGET_ID)) {
                // use source = deployment system
                sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, DeploymentSide.Source);
                
                // empty BPC JSON file as target (for export into a file)
                targetStatus = createEmptyStatusOfDeploymentSystemForJsonExport();

                sourceModulesConfig = getModulesConfig(deploymentManager, userSession, sourceDeploymentSystemId, DeploymentSide.Source, sourceStatus);
                // Export case without a snapshot: the target is derived from the unmigrated live
                // source, and no version check is needed because both sides share one model.
                targetModulesConfig = createEmptyModulesConfigForJsonExport(sourceModulesConfig);
                
                // data contains only definitions, no instances, all settings of the default configurations have now id=="noinstance"
            }
            else {
                // use source = deployment system and target = deployment system
                sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, DeploymentSide.Source);
                targetStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, targetDeploymentSystemId, DeploymentSide.Target);
                
                sourceModulesConfig = getModulesConfig(deploymentManager, userSession, sourceDeploymentSystemId, DeploymentSide.Source, sourceStatus);
                targetModulesConfig = getModulesConfig(deploymentManager, userSession, targetDeploymentSystemId, DeploymentSide.Target, targetStatus);
                // Live-to-live has the same check and migration as the snapshot branch, with the
                // target system doing the migration.
                boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(
                                    DeploymentEndpoint.getModelVersion(sourceModulesConfig),
                                    DeploymentEndpoint.getModelVersion(targetModulesConfig));
                if (sourceConfigMigrationNecessary) {
                    // migrate source the modules and settings configuration to be compatible with target
                    sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentSystem(deploymentManager, userSession, 
                            targetDeploymentSystemId, DeploymentSide.Target, sourceModulesConfig);
                }
            }
            
            // enrich the source modules configurations with the deployment constraints
            deploymentManager.enrichModuleConfigurationsWithDeploymentConstraints(sourceModulesConfig);
            
            // create the diff
            DeploymentDiffer differ = new DeploymentDiffer( (List)sourceModulesConfig.get("modules"), (List)targetModulesConfig.get("modules") );
            
            // check for bundles diff
            Map<String, Object> bundles = null;
            // Bundles and indices are compared only in the live-to-live branch. That is the only
            // case where both statuses come from real systems at their current state, not from a
            // placeholder or a snapshot.
            if (!sourceDeploymentSystemId.equals(JSON_TARGET_ID) && !targetDeploymentSystemId.equals(JSON_TARGET_ID) && StringUtil.isNullOrEmpty(sourceSnapshotName)) {                                
                // create the bundles differ
                DeploymentBundlesDiffer bundlesDiffer = new DeploymentBundlesDiffer(sourceStatus, targetStatus);
                
                // Example result: {"source": [...], "target": [...], "diff": ...}, all taken from
                // the bundles differ.
                bundles = MapUtil.mapOf(
                        "source", bundlesDiffer.getSourceBundles(),
                        "target", bundlesDiffer.getTargetBundles(),
                        "diff", bundlesDiffer.getBundlesDiff()
                );                
            }
            
            // check for opensearch index diff
            Map<String, Object> indices = null;
            if (!sourceDeploymentSystemId.equals(JSON_TARGET_ID) && !targetDeploymentSystemId.equals(JSON_TARGET_ID) && StringUtil.isNullOrEmpty(sourceSnapshotName)) {
                // Failures here are tolerated: they are logged as a warning and "indices" stays
                // null. The response then simply omits the key, and the module and bundle diffs
                // are still returned.
                try {
                    Map<String, IndexInfo> sourceIndices = deploymentManager.getOpenSearchIndexInfos(userSession, sourceDeploymentSystemId, DeploymentSide.Source);
                    Map<String, IndexInfo> targetIndices = deploymentManager.getOpenSearchIndexInfos(userSession, targetDeploymentSystemId, DeploymentSide.Target);
                    
                    DeploymentIndicesDiffer indicesDiffer = new DeploymentIndicesDiffer(sourceIndices, targetIndices);
                    
                    // Only the IndexInfo values are sent, so the client receives lists without the
                    // map's keys.
                    indices = MapUtil.mapOf(
                            "source", indicesDiffer.getSourceIndices().values(),
                            "target", indicesDiffer.getTargetIndices().values(),
                            "diff", indicesDiffer.getIndicesDiff()
                    );
                }
                catch (Exception ex) {
                    LOG.log(Level.WARNING, "Failed to get the OpenSearch indices from the involved deployment systems."
                            + " Maybe one of them is older and does not support it. Deployment of indices gets disabled.", ex);
                }
            }
            
            // "source", "target" and "diff" are always present. "bundles" and "indices" are added
            // only when computed above.
            Map<String, Object> result = new HashMap<>();
            result.put("source", sourceModulesConfig);
            result.put("target", targetModulesConfig);
            result.put("diff", differ.getModulesDiff());
            if (bundles != null) {
                result.put("bundles", bundles);
            }
            if (indices != null) {
                result.put("indices", indices);
            }
            return Response.ok(result).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the module configurations.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/diff/settings")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures( serializationEnable = {SerializationFeature.INDENT_OUTPUT} )    
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_SETTINGS_DIFF", message = "Not allowed to use deployment")
    public Response getSettingsDiff(Map<String, Object> sourceAndTargetSettings,
                                    @Context UserSession userSession,
                                    @Context HttpHeaders hh) {
        LOG.info("getSettingsDiff");
        try {
            // The body must be a map holding "source" and "target" lists of setting maps. The
            // unchecked casts fail with ClassCastException on other shapes, which ends in the
            // error response. Both lists are echoed back unchanged.
            List<Map<String, Object>> sourceSettings = (List) sourceAndTargetSettings.get("source");
            List<Map<String, Object>> targetSettings = (List) sourceAndTargetSettings.get("target");
            
            Map<String, Object> result = new HashMap<>();
            result.put("source", sourceSettings);
            result.put("target", targetSettings);
            
            // create the diff for settings
            DeploymentSettingsDiffer differ = new DeploymentSettingsDiffer( sourceSettings, targetSettings );
            
            // add the settings diff array or empty object '{}' if settings are equal
            if (!differ.areSettingsEqual()) {
                // When the settings differ, the differ's diff is returned. Equal settings give an
                // empty map, which serializes as {}.
                result.put("diff", differ.getSettingsDiff());
            }
            else {
                result.put("diff", new HashMap<>());
            }
            
            return Response.ok(result).build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while creating the settings diff.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/deploy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures( serializationEnable = {SerializationFeature.INDENT_OUTPUT} )
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response deploy(@QueryParam("deploymentSourceId") String sourceDeploymentSystemId,
                           @QueryParam("deploymentTargetId") String targetDeploymentSystemId,
                           @QueryParam("enableMaintenanceMode") @DefaultValue("false") boolean enableMaintenanceMode,
                           @QueryParam("validate") @DefaultValue("true") boolean validate,
                           DeploymentDataImpl deploymentData,
                           @Context UserSession userSession,
                           @Context HttpHeaders hh) {
        LOG.info("deploy sourceDeploymentSystemId="+sourceDeploymentSystemId+", targetDeploymentSystemId="+targetDeploymentSystemId+", enabledMaintenanceMode="+enableMaintenanceMode+", validate="+validate);
        try {
            // For the JSON marker nothing is deployed. The posted deployment data is sent back as
            // a download named bpcDeployment.json, and the source id and both flags are ignored.
            // Calling equals on the constant also handles a null target id without throwing.
            if (JSON_TARGET_ID.equals(targetDeploymentSystemId)) {
                return Response.ok(deploymentData, MediaType.APPLICATION_JSON_TYPE)
                        .header("Content-Disposition", "attachment; filename=bpcDeployment.json")
                        .build();
            }
            else {
                // For a live target, the manager performs the deployment and its response map
                // becomes the body unchanged.
                Map<String, Object> targetResponse = deploymentManagerTracker.getService().deploy(userSession, sourceDeploymentSystemId, targetDeploymentSystemId, 
                        deploymentData, enableMaintenanceMode, validate);
                
                return Response.ok(targetResponse).build();
            }
                        
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception during deployment.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures( serializationEnable = {SerializationFeature.INDENT_OUTPUT} )
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response importDeployment(@QueryParam("enableMaintenanceMode") @DefaultValue("false") boolean enableMaintenanceMode,
                           @QueryParam("validate") @DefaultValue("true") boolean validate,
                           DeploymentDataImpl deploymentData,
                           @Context UserSession userSession,
                           @Context HttpHeaders hh) {
        LOG.info("importDeployment enableMaintenanceMode="+enableMaintenanceMode+", validate="+validate);
        try {        
            // Imports the posted deployment data into this system. The initiator is built from the
            // request headers, and a successful import returns an empty 200 response.
            deploymentManagerTracker.getService().importDeployment(userSession, new DeploymentInitiatorImpl(hh), deploymentData, enableMaintenanceMode, validate);
            return Response.ok().build();            
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while importing a deployment.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/bundles/download")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response downloadBundles(List<Number> bundleIDs,
                              @Context UserSession userSession,
                              @Context HttpHeaders hh) {
        LOG.info("downloadBundles bundleIDs="+bundleIDs);
        try {        
            // Normalizes the requested ids to longs and drops duplicates, keeping first-seen
            // order. For example [5, 5.0, 7.9] becomes [5, 7], because longValue truncates. The
            // contains check makes this quadratic in the list length. A null body throws
            // NullPointerException, which the catch turns into an error response.
            List<Long> convertedBundleIDs = new ArrayList<>();
            for ( Number bundleID : bundleIDs ) {
                long bundleId = bundleID.longValue();
                if ( !convertedBundleIDs.contains( bundleId ) ) {
                    convertedBundleIDs.add(bundleId);
                }
            }
            // The manager packs the requested bundles into one multipart entity that is returned
            // as the body.
            MimeMultipartData bundlesAsMultipartData = deploymentManagerTracker.getService().getBundlesAsMultipartData(convertedBundleIDs);       
            return Response.ok(bundlesAsMultipartData).build();    
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while importing a deployment.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    /**
     * Downloads the module bundle as binary by using its bundle ID.
     */
    @GET
    @Path("/bundles/download/{bundleId}")
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response downloadBundle(@PathParam("bundleId") String bundleId,
                              @Context UserSession userSession,
                              @Context HttpHeaders hh) {
        LOG.info("downloadBundle bundleId="+bundleId);
        try {        
            // A non-numeric id such as "abc" throws NumberFormatException. Any failure of the
            // lookup is mapped to null and handled the same way as an unknown id, as
            // DEPLOYMENT_BUNDLE_NOT_FOUND.
            Bundle bundle = null;
            try {
                bundle = bundleContext.getBundle(Long.parseLong(bundleId));
            } catch (Exception ex) {
                bundle = null;
            }
            if (bundle == null) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_BUNDLE_NOT_FOUND, 
                        "The bundle with the ID '${bundleId}' does not exist.", 
                        Map.of("bundleId", bundleId));
            }
            // Only bundles installed from a "file:" location are served. A location with any other
            // prefix is rejected before any file access.
            String bundleFileLocation = bundle.getLocation();
            if (!bundleFileLocation.startsWith("file:")) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_BUNDLE_NOT_DOWNLOADABLE, 
                        "The bundle with the ID '${bundleId}' cannot be downloaded, it uses an unknown location prefix (expecting 'file:'): ${bundleFileLocation}", 
                        Map.of("bundleId", bundleId, "bundleFileLocation", bundleFileLocation));
            }
            
            // Paths.get(URI) and new File(URI) both need an absolute, hierarchical file URI. A
            // relative or opaque "file:" location throws IllegalArgumentException and ends in the
            // error response. For "file:/opt/b/x.jar" the download name is "x.jar".
            URI bundleFileURI = new URI(bundleFileLocation);
            String bundleFileName = Paths.get(bundleFileURI).getFileName().toString();
            File bundleFile = new File(bundleFileURI);
            // probeContentType returns null when no type can be determined, which the fallback
            // below covers.
            String bundleFileContentType = Files.probeContentType(bundleFile.toPath());
            if (bundleFileContentType == null) {
                // in case the file type could not be mapped 
                // then set a default binary content type
                bundleFileContentType = "application/java-archive";
            }

            // The file is opened only when the runtime writes the response body, after this method
            // has returned. A file that disappears or cannot be read therefore fails during
            // streaming as a WebApplicationException, not in this method's catch block.
            StreamingOutput bundleFileOutputStream = new StreamingOutput() {
               @Override
               public void write(OutputStream output) throws IOException, WebApplicationException {
                     try (InputStream input = new FileInputStream(bundleFile)) {
                         IOUtils.copy(input, output);
                         output.flush();
                     } catch (Exception ex) {
                         throw new WebApplicationException("Bundle download/streaming failed.", ex);
                     }
               }
            };
 
            return Response
                    .ok(bundleFileOutputStream, bundleFileContentType)
                    .header("Content-Disposition", "attachment; filename=\"" + bundleFileName + "\"")
                    .build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while downloading bundle content.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/bundles/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response importBundles(List<Attachment> attachments,
                              @Context UserSession userSession,
                              @Context HttpHeaders hh) {
        LOG.info("importBundles attachments="+attachments);
        try {        
            // Every attachment is wrapped as a bundle file, with no check on count, name or
            // extension. A null list becomes an empty list.
            deploymentManagerTracker.getService().importBundles(userSession, new DeploymentInitiatorImpl(hh), asUploadedBundleFiles(attachments));
            return Response.ok().build();            
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while importing bundle files.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/bundles/import/extjs")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response importBundlesOrLicenseFileFromExtJs(List<Attachment> attachments,
            @Context UserSession userSession,
            @Context HttpHeaders hh) {
        LOG.info("importBundlesOrLicenseFileFromExtJs attachments="+attachments);
        // The ExtJS form must send exactly one file attachment under this field name. The value is
        // also passed to the error response.
        String uploadFieldName = "module_bundle"; // expected 'name' of the uploaded file attachment
        try {
            if (attachments == null || attachments.size() != 1) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_FILE_NOT_UPLOADABLE, 
                        "Module bundle or 'license.xml.bpc' upload with no or multiple attachments is not possible.");
            }
            
            Attachment attachment = attachments.get(0);
            String name = attachment.getContentDisposition().getParameter("name");
            String filename = attachment.getContentDisposition().getParameter("filename");            
            LOG.info("Uploaded attachment name:"+name+", filename:"+filename+", content-type:"+attachment.getContentType());
            
            if (!uploadFieldName.equals(name)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_FILE_NOT_UPLOADABLE, "Invalid file upload. Attachment name is '"+name+"' and not '"+uploadFieldName+"'.");
            }
            // The exact, case-sensitive name "license.xml.bpc" selects the license import.
            // "License.xml.bpc" instead goes through the extension check, where "bpc" is rejected.
            if ("license.xml.bpc".equals(filename)) {
                deploymentManagerTracker.getService().importXmlFileLicense(userSession, new DeploymentInitiatorImpl(hh), new UploadedFileImpl(attachment));
            }
            else {
                // The extension is compared in lower case, so "Module.JAR" is accepted. A null
                // filename or one without a dot gives "", which is rejected.
                if (!SetUtil.setOf(new String[]{"jar", "war", "kar"}).contains(extractFileExtension(filename).toLowerCase())) {
                    throw new DeploymentException(CoreErrorCode.DEPLOYMENT_FILE_NOT_UPLOADABLE, 
                            "Invalid module bundle or license file upload. Only jar/war/kar and 'license.xml.bpc' files can be uploaded.");
                }
                
                // Passes the one-element attachment list to the same bundle import used by
                // importBundles.
                deploymentManagerTracker.getService().importBundles(userSession, new DeploymentInitiatorImpl(hh), asUploadedBundleFiles(attachments));
            }
            
            // Both success and failure return HTTP 200. The form tells them apart by the "success"
            // flag, and on failure it shows the exception's localized message.
            return extJsFormSuccessResponse(filename);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while importing module bundle or license file.", ex);
            return extJsFormErrorResponse(uploadFieldName, ex.getLocalizedMessage());
        }
    }
    
    /**
     * A null list gives an empty result. Each attachment is wrapped in order, and an IOException
     * from any wrapper aborts the whole conversion.
     */
    private static List<UploadedBundleFile> asUploadedBundleFiles(List<Attachment> attachments) throws IOException {
        final List<UploadedBundleFile> result = new ArrayList<>();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                result.add(new UploadedBundleFileImpl(attachment));
            }
        }
        return result;
    }

    /**
     * Returns the text after the last dot. "a.tar.gz" gives "gz", while "noext", "name." and null
     * all give "".
     */
    private String extractFileExtension(String filename) {
        if (filename != null) {
            int lastDotIdx = filename.lastIndexOf('.');
            if (lastDotIdx != -1) {
                return filename.substring(lastDotIdx+1);
            }
        }
        return "";
    }
    
    /**
     * Success response for the ExtJS file upload form. Both success and failure
     * are returned with HTTP 200 and distinguished by the 'success' property.
     */
    private Response extJsFormSuccessResponse(String filename) {
        Map<String, Object> successResp = new HashMap<>();
        successResp.put("success", true);
        successResp.put("file", filename);
        
        return Response.ok(successResp).build();
    }
    
    /**
     * see comment above (extJsFormSuccessResponse())
     */
    public Response extJsFormErrorResponse(String uploadFieldName, String errorMessage) {
        // The body is {"success": false, "msg": errorMessage}; the uploadFieldName argument is not
        // part of it.
        return Response.ok(MapUtil.mapOf("success", false, "msg", errorMessage)).build();
    }
    
    @POST
    @Path("/migrate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures( serializationEnable = {SerializationFeature.INDENT_OUTPUT} )
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_MIGRATED_MODULES_CONFIG", message = "Not allowed to use deployment")
    public Response migrateModulesConfig(@Context UserSession userSession,
                                         @Context HttpHeaders hh,
                                         Map<String, Object> modulesConfig) {
        LOG.info("migrateModulesConfig");
        try {
            // The manager migrates the posted modules configuration, and its result becomes the
            // response body as is.
            Map<String, Object> migratedModulesConfig = deploymentManagerTracker.getService().migrateModulesConfig(userSession, new DeploymentInitiatorImpl(hh), modulesConfig);
            return Response.ok(migratedModulesConfig).build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while migrating a modules config for deployment.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/index/{index}/copy")    
    @Produces(MediaType.APPLICATION_JSON)    
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_COPY_INDEX", message = "Not allowed to use deployment")
    public Response copyIndex(@PathParam("index") String indexName,
            @QueryParam("source") String sourceDeploymentSystemId,
            @QueryParam("target") String targetDeploymentSystemId,
            @QueryParam("blocksize") @DefaultValue("2500") int blockSize,
            @QueryParam("deleteOnTarget") @DefaultValue("false") boolean deleteIndexOnTarget,
            @Context UserSession userSession,
            @Context HttpHeaders hh) {
        LOG.info("copyIndex indexName="+indexName+", sourceDeploymentSystemId="+sourceDeploymentSystemId+", targetDeploymentSystemId="+targetDeploymentSystemId+", deleteIndexOnTarget="+deleteIndexOnTarget);
        try {
            // The copy is delegated entirely to the deployment manager. blockSize defaults to
            // 2500, and deleteIndexOnTarget defaults to false.
            deploymentManagerTracker.getService().copyIndex(userSession, indexName, sourceDeploymentSystemId, targetDeploymentSystemId, blockSize, deleteIndexOnTarget);
            return Response.ok().build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while copying an index from one deployment system to another.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/indices")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_LIST_INDICES", message = "Not allowed to use deployment")
    public Response getIndexInfos(@Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("getIndexInfos");
        try {
            // Returns the full name-keyed map of this system's indices, unlike getDeploymentData,
            // which sends only the values.
            Map<String, IndexInfo> indexInfos = openSearchServiceTracker.getService().getIndexInfos();
            return Response.ok(indexInfos).build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the list of indices.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @GET
    @Path("/index/{index}/info")    
    @Produces(MediaType.APPLICATION_JSON)        
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
    public Response getIndexInfo(@PathParam("index") String indexName, 
            @Context UserSession userSession, 
            @Context HttpHeaders hh) {
        LOG.info("getIndexInfo indexName="+indexName);
        try {
            // a single index info can only be get by using the name directly
            OpenSearchService oss = openSearchServiceTracker.getService();
            // The name must exist and must be a concrete index. A name for which
            // getIndexNamesWithAlias returns any indices is treated as an alias and rejected,
            // because aliases, settings and mapping are looked up per index below.
            if (!oss.existsIndex(indexName)) {
                throw new OpenSearchIndexNotFoundException(indexName);
            }
            
            if (!oss.getIndexNamesWithAlias(indexName).isEmpty()) {
                throw new OpenSearchRelatedException(CoreErrorCode.OPENSEARCH_EXCEPTION, "Please provide an index name instead of an alias: ${alias}", MapUtil.mapOf("alias", indexName));
            }
            
            // build info object
            // the related alias names, settings and the mapping will be extracted here
            DeploymentIndexInfo indexInfo = new DeploymentIndexInfo(indexName, 
                    oss.getAliasesForIndexName(indexName), 
                    oss.getSettings(indexName),
                    oss.getMapping(indexName));
            
            return Response.ok(indexInfo).build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while fetching info of an OpenSearch index.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @GET
    @Path("/index/{index}/download")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
    public Response downloadFirstIndexBlock(@PathParam("index") String indexName,
                                            @QueryParam("blocksize") @DefaultValue("2500") int blockSize, 
                                            @Context UserSession userSession,
                                            @Context HttpHeaders hh) {
        LOG.info("downloadFirstIndexBlock indexName="+indexName+", blockSize="+blockSize);
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            // Starts a scroll over all documents, returning blockSize hits per block and keeping
            // the scroll context alive for 60000 ms, which is 60 s. Example: 6000 documents with a
            // block size of 2500 are delivered in blocks of 2500, 2500 and 1000, after which an
            // empty block tells the client it is done.
            SearchRequest searchReq = new SearchRequest()
                    .indices(indexName)
                    .scroll(new TimeValue(60000))
                    .source( new SearchSourceBuilder()
                            .size(blockSize)
                            .query(QueryBuilders.matchAllQuery())
                    );
            // get first index block
            SearchResponse searchResponse = oss.getClient().search(searchReq, RequestOptions.DEFAULT);
            // The response carries the index name, the scroll id for the next call, and the hits
            // reduced by extractData.
            DeploymentIndexData indexData = new DeploymentIndexData(indexName, searchResponse.getScrollId(), extractData(searchResponse));
            return Response.ok(indexData).build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while downloading the first block of an OpenSearch index.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @GET
    @Path("/index/{index}/download/{scrollid}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
    public Response downloadSubsequentIndexBlock(@PathParam("index") String indexName,
                                                 @PathParam("scrollid") String scrollId,
                                                 @Context UserSession userSession,
                                                 @Context HttpHeaders hh) {
        LOG.info("downloadSubsequentIndexBlock indexName="+indexName+", scrollId="+scrollId);
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            
            // Later blocks keep the scroll alive for 600000 ms, which is 10 minutes. indexName is
            // not used in the request and is only echoed in the response. The client should send
            // the scroll id from the most recent response.
            SearchResponse searchResponse = oss.getClient().scroll(
                    new SearchScrollRequest(scrollId).scroll(new TimeValue(600000)), 
                    RequestOptions.DEFAULT
            );
            
            // get subsequent index data block
            DeploymentIndexData indexData = new DeploymentIndexData(indexName, searchResponse.getScrollId(), extractData(searchResponse));
            return Response.ok(indexData).build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while downloading the subsequent content of an OpenSearch index.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    // just extract the data fields from the entries (all other content is removed)
    // (no need to create a full search response for the compressed JSON because all other
    // content (except the scroll identifier) can be ignored)
    List<Map<String, Object>> extractData(SearchResponse searchResponse) {
        // Reduces each hit to {"id", "source"}, the same entry shape that uploadIndexData reads
        // back. A null response yields an empty list.
        List<Map<String, Object>> result = new ArrayList<>();
        if (searchResponse != null) {
            for (SearchHit hit : searchResponse.getHits().getHits()) {
                result.add( Map.of("id", hit.getId(), "source", hit.getSourceAsMap()) );
            }
        }        
        return result;
    }
    
    @DELETE
    @Path("/index/{index}/download/{scrollid}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
    public Response releaseScrollId(@PathParam("index") String indexName,
                                    @PathParam("scrollid") String scrollId,
                                    @Context UserSession userSession,
                                    @Context HttpHeaders hh) {
        LOG.info("releaseScrollId indexName="+indexName+", scrollId="+scrollId);
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            // Frees the scroll context on the server once the client has finished. indexName is
            // only logged here.
            oss.releaseScrollId(scrollId);

            return Response.ok().build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while releasing the scroll identifier of an index download.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/index/{index}/prepare")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_UPLOAD_INDEX", message = "Not allowed to use deployment")
    public Response prepareIndexForUpload(@PathParam("index") String indexName,
                                          @QueryParam("delete_existing") @DefaultValue("false") boolean deleteExistingIndex,
                                          @Context UserSession userSession,
                                          @Context HttpHeaders hh,
                                          byte[] postBodyInBytes) {
        LOG.info("prepareIndexForUpload indexName="+indexName);
        try {
            // unzip if gzip if necessary
            String postBodyAsString = GZipContentUtil.getContentAsString(postBodyInBytes, hh);
            // The body is expected to be the JSON of an index description holding "settings" and
            // "mapping" maps, as produced by getIndexInfo.
            Map<String, Object> indexInfo = JsonUtil.getInstance().jsonStringAsMap(postBodyAsString);
            
            OpenSearchService oss = openSearchServiceTracker.getService();
               
            // All validation happens before any deletion, so an invalid body never removes an
            // existing index.
            if (indexInfo == null || !indexInfo.containsKey("settings") || !indexInfo.containsKey("mapping")) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is missing or invalid.");
            }
            
            if (!(indexInfo.get("settings") instanceof Map)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is invalid.");                
            }
            if (!(indexInfo.get("mapping") instanceof Map)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is invalid.");                
            }
            
            // check the existing index state
            if (deleteExistingIndex) {
                // delete index and all of its aliases
                if (oss.existsIndex(indexName)) {
                    // Deletes each index that getIndexNamesWithAlias returns for the requested
                    // name.
                    Set<String> indexNames = oss.getIndexNamesWithAlias(indexName);
                    for ( String name: indexNames ) {
                        oss.deleteIndex(name);
                    }
                }
            }
            else {
                // Without the delete flag, an existing name aborts the preparation.
                if (oss.existsIndex(indexName)) {
                    throw new OpenSearchRelatedException(CoreErrorCode.OPENSEARCH_EXCEPTION, "Index exists already: ${index}", MapUtil.mapOf("index", indexName));
                }
            }
            
            Map<String, Object> settings = (Map)indexInfo.get("settings");
            Map<String, Object> mapping = (Map)indexInfo.get("mapping");
            
            // Drops server-assigned values that are carried over from the source index's settings.
            // Only top-level keys of the settings map are removed.
            settings.remove("creation_date");
            settings.remove("provided_name");
            settings.remove("uuid");
            settings.remove("version");
            
            // create or recreate index
            oss.createIndex(indexName, settings, mapping);
            
            return Response.ok().build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while preparing the index for upload.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
    @POST
    @Path("/index/{index}/upload")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_UPLOAD_INDEX", message = "Not allowed to use deployment")
    public Response uploadIndexData(@PathParam("index") String indexName,
                                   @Context UserSession userSession,
                                   @Context HttpHeaders hh,
                                   byte[] postBodyInBytes) {
        LOG.info("uploadIndexData indexName="+indexName+", dataEntries=...");
        try {
            // unzip if gzip if necessary
            String postBodyAsString = GZipContentUtil.getContentAsString(postBodyInBytes, hh);
            // Expects a list of {"id", "source"} entries, the shape that extractData produces
            // during download.
            List<Map<String, Object>> dataEntries = JsonUtil.getInstance().jsonStringAsList(postBodyAsString);
            
            OpenSearchService oss = openSearchServiceTracker.getService();           
            // The name must exist and must be an alias that resolves to exactly one index. Size 0
            // means the name is a concrete index, and a size above 1 means the alias spans several
            // indices; both are rejected.
            if (!oss.existsIndex(indexName)) {
                throw new OpenSearchRelatedException(CoreErrorCode.OPENSEARCH_EXCEPTION, "Upload failed. The index '${index}' does not exist.", MapUtil.mapOf("index", indexName));
            }
            Set<String> indexNamesForAlias = oss.getIndexNamesWithAlias(indexName);
            // 0 = no alias found
            if (indexNamesForAlias.size() == 0) {
                throw new OpenSearchRelatedException(CoreErrorCode.OPENSEARCH_EXCEPTION, "Upload failed. Please provide an alias instead of an real index name: ${index}", MapUtil.mapOf("index", indexName));
            }
            // >1 = multiple indices are assigned the same alias
            if (indexNamesForAlias.size() > 1) {
                throw new OpenSearchRelatedException(CoreErrorCode.OPENSEARCH_EXCEPTION, "Upload failed. Please be sure that the alias '${alias}' is assigned to one index only.", MapUtil.mapOf("alias", indexName));
            }
            
            // A null or empty list returns 200 without any call to OpenSearch.
            if (dataEntries != null && dataEntries.size() > 0) {
                // bulk insert of user provided data
                BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
               
                for ( Map<String, Object> dataEntry: dataEntries) {
                    String id = (String) dataEntry.get("id");
                    Map source = (Map)dataEntry.get("source");
                    bulkRequest.add(new IndexRequest(indexName)
                            .id(id)
                            .source(source, XContentType.JSON));
                }
                if (bulkRequest.numberOfActions() > 0) {
                    BulkResponse bulkResponse = oss.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
                    // Any failed item makes the request fail with the combined failure message.
                    // Items that succeeded are not rolled back.
                    if (bulkResponse.hasFailures()) {
                        throw new OpenSearchRelatedException(CoreErrorCode.OPENSEARCH_EXCEPTION, 
                                "Indexing of uploaded data failed: ${error}", 
                                MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
                    }
                }
            }
            return Response.ok().build();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while uploading index data.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
    
}
