/*
 * Exposes a JAX-RS resource under "deployment" that compares, transfers and imports module
 * configurations, OSGi bundles and Elasticsearch indices between deployment systems. It is built
 * with an OSGi BundleContext. onStartup must run before any request is served, because it creates
 * the service trackers that every endpoint reads, and onShutdown releases them. Most of the work
 * goes to the tracked DeploymentManager. The index info, download and upload endpoints use the
 * local Elasticsearch service directly: scroll ids page data out, and bulk requests load it back
 * in. Every endpoint except the ExtJS bundle upload catches each Exception, logs it and returns a
 * localized ErrorResponse.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.deployment.DeploymentBundlesDiffer;
import de.solnotor.bpc.core.deployment.DeploymentDiffer;
import de.solnotor.bpc.core.deployment.DeploymentException;
import de.solnotor.bpc.core.deployment.DeploymentIndicesDiffer;
import de.solnotor.bpc.core.deployment.DeploymentInitiator;
import de.solnotor.bpc.core.deployment.DeploymentManager;
import de.solnotor.bpc.core.deployment.DeploymentSettingsDiffer;
import de.solnotor.bpc.core.deployment.DeploymentSide;
import de.solnotor.bpc.core.deployment.DeploymentTargetException;
import de.solnotor.bpc.core.deployment.GZipContentUtil;
import de.solnotor.bpc.core.deployment.MimeMultipartData;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchIndexNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;

import java.io.IOException;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

/**
 * REST resource whose endpoints all require role DEPLOYMENT_USER or a per-endpoint right through
 * BpcRoleOrRightRequired. Each endpoint resolves its backing service through a tracker on every
 * call rather than holding on to a service instance.
 */
@Path("deployment")
public class DeploymentEndpoint {

    private static final Logger LOG = Logger.getLogger(DeploymentEndpoint.class.getName());

    /**
     * Sentinel deployment system id meaning a JSON file instead of a live system. In
     * getDeploymentData it replaces that side with a configuration derived from the other side. As
     * the target of deploy, it makes the endpoint return the posted data as a download. It is
     * compared with equals, so only the exact string matches.
     */
    public static String JSON_TARGET_ID = "@@@JSON@@@";

    /**
     * Context from which onStartup creates the service trackers; it is kept for the lifetime of
     * the endpoint.
     */
    private final BundleContext bundleContext;
    /**
     * Tracker fields stay null until onStartup assigns them, so a request handled before then
     * fails with a NullPointerException, which the endpoint's catch block reports as an error
     * response.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<DeploymentManager> deploymentManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

    public DeploymentEndpoint(BundleContext bundleContext) {
        LOG.info("DeploymentEndpoint bundleContext="+bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker per service type that the endpoints use; it must run before requests
     * arrive.
     */
    public void onStartup() {
        LOG.info("onStartup");
        moduleManagerTracker  = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        deploymentManagerTracker = new BpcServicesTracker<>(bundleContext, DeploymentManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    }

    /**
     * Passes this instance to BpcServicesTracker.stopAll as the counterpart to the trackers
     * created in onStartup.
     */
    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Lists the configured deployment systems, wrapped as {"entries": ...} so the client reads
     * them from a single key.
     */
    @GET
    @Path("/targets")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable= { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_TARGETS", message = "Not allowed to use deployment")
    public Response getDeploymentTargets(@Context HttpHeaders hh) {
        LOG.info("getDeploymentTargets");
        try {
            // Map.of rejects null values, so a null result from the deployment manager lands in
            // the catch block below instead of producing an empty body.
            return Response.ok(Map.of("entries", deploymentManagerTracker.getService().getDeploymentSystemsInfo())).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the deployment targets.", ex);
            // The error response takes its language from the request headers and resolves the
            // error service through its tracker at this moment; the other endpoints repeat this
            // pattern.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Status map used for the JSON side of a comparison: it holds an empty "allBpcModules" list
     * and no "loadedModules" key, so it must never be passed to getModulesConfig or
     * getModulesConfigFromBackup, whose loops read that key.
     */
    private Map<String, Object> createEmptyStatusOfDeploymentTargetForJsonExport() {
        Map<String, Object> result = new HashMap<>();
        result.put("allBpcModules", new ArrayList<Map<String, Object>>());
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> createEmptyModulesConfigForJsonExport(Map<String, Object> otherTargetConfig) throws IOException {
        Map<String, Object> result = new HashMap<>();

        if (otherTargetConfig == null) {
            result.put("modules", new ArrayList<Map<String, Object>>());
        } else {
            // Round-trips the modules list through a JSON string to get a deep copy, so the
            // removals below do not alter the other side's configuration, which is returned next
            // to this one in the same response.
            List<Map<String, Object>> modules = JsonUtil.getInstance().convertJsonStringToPojo(JsonUtil.getInstance().convertPojoToJsonString(otherTargetConfig.get("modules")), List.class);
            for (Map<String, Object> module : modules) {
                // Read before the removals below, because "defaultConfiguration" is one of the
                // keys that get removed.
                List<Map<String, Object>> defaultModuleSettings = (List<Map<String, Object>>) module.get("defaultConfiguration");
                // we want only a module configuration without instances
                // so remove everything else
                module.remove("instances");
                module.remove("defaultConfiguration");
                module.remove("instancesDefaultConfiguration");
                module.remove("settings");
                // convert default module settings into "normal" module settings
                List<Map<String, Object>> newSettings = new ArrayList<>();
                // A module without default configuration still gets a "settings" key, holding an
                // empty list.
                if (defaultModuleSettings != null) {
                    for (Map<String, Object> defaultModuleSettingAsMap : defaultModuleSettings) {
                        // Each default setting is parsed into a Setting, given the instance id
                        // "noinstance", then serialized and read back as a plain map. The result
                        // holds JSON-style maps like the rest of the configuration, not Setting
                        // objects.
                        Setting defaultModuleSetting = SettingFactory.parseMapSetting(defaultModuleSettingAsMap);
                        defaultModuleSetting.setInstanceId("noinstance");
                        String newModuleSettingAsString = JsonUtil.getInstance().convertPojoToJsonString(defaultModuleSetting);
                        Map<String, Object> newModuleSettingAsMap = JsonUtil.getInstance().jsonStringAsMap(newModuleSettingAsString);
                        newSettings.add(newModuleSettingAsMap);
                    }
                }
                module.put("settings", newSettings);
            }
            result.put("modules", modules);
        }

        return result;
    }

    /**
     * Asks the given deployment system to convert a configuration to that system's model version,
     * and returns the manager's map unchanged. The side argument tells the manager which role the
     * contacted system plays, which matters for errors raised against it.
     */
    private Map<String, Object> getMigratedSourceModulesConfigFromDeploymentTarget(DeploymentManager deploymentManager,
                                                                                   UserSession userSession,
                                                                                   String deploymentTargetId,
                                                                                   DeploymentSide deploymentSide,
                                                                                   Map<String, Object> modulesConfigToMigrate)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentTargetException, IOException, ElasticsearchRelatedException {
        LOG.info("getMigratedSourceModulesConfigFromDeploymentTarget deploymentManager=..., " +
                "userSession="+userSession+", deploymentTargetId="+deploymentTargetId+", deploymentSide="+deploymentSide+
                ", modulesConfigToMigrate=...");
        Map<String,Object> migratedModulesConfig = deploymentManager.getMigrateModulesConfigFromDeploymentTarget(
                userSession,
                deploymentTargetId,
                deploymentSide,
                modulesConfigToMigrate
        );
        return migratedModulesConfig;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getModulesConfig(DeploymentManager deploymentManager,
                                                 UserSession userSession,
                                                 String deploymentTargetId,
                                                 DeploymentSide deploymentSide,
                                                 Map<String, Object> deploymentTargetStatus)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, ServiceNotFoundException, IOException {
        LOG.info("getModulesConfig deploymentManager=..., " +
                "userSession="+userSession+", deploymentTargetId="+deploymentTargetId
                +", deploymentSide="+deploymentSide+", "
                +"deploymentTargetStatus="+deploymentTargetStatus);

        Map<String, Object> loadedTargetModules = new HashMap<>();
        // The status must carry a "loadedModules" list of maps, or this loop throws. Example:
        // entries {id:a, version:1.2} and {id:b, version:2.0} give {a=1.2, b=2.0}; a repeated id
        // keeps the version of its last entry.
        for (Object loadedModuleObject : (List<Object>)deploymentTargetStatus.get("loadedModules")) {
            Map<String, Object> loadedModuleEntry = (Map<String, Object>)loadedModuleObject;
            loadedTargetModules.put((String)loadedModuleEntry.get("id"), loadedModuleEntry.get("version"));
        }

        Map<String, Object> targetModulesConfig = deploymentManager.getModuleConfigurationsOfDeploymentTarget(
                userSession,
                deploymentTargetId,
                deploymentSide
        );
        // getOrDefault keeps a key that is present even when its value is null, so the status
        // value is used only when the manager's map has no such key at all.
        targetModulesConfig.put("maintenanceModeEnabled", targetModulesConfig.getOrDefault("maintenanceModeEnabled", deploymentTargetStatus.get("maintenanceModeEnabled")));
        // Replaces any "loadedModules" value the manager returned with the id-to-version map built
        // above.
        targetModulesConfig.put("loadedModules", loadedTargetModules);
        return targetModulesConfig;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getModulesConfigFromBackup(DeploymentManager deploymentManager,
                                                 UserSession userSession,
                                                 String deploymentTargetId,
                                                 DeploymentSide deploymentSide,
                                                 Map<String, Object> deploymentTargetStatus,
                                                 String snapshotName)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, ServiceNotFoundException, IOException {
        LOG.info("getModulesConfigFromBackup deploymentManager=..., " +
                "userSession="+userSession+", deploymentTargetId="+deploymentTargetId
                +", deploymentSide="+deploymentSide+", "
                +"deploymentTargetStatus="+deploymentTargetStatus
                +", snapshotName="+snapshotName);

        Map<String, Object> loadedTargetModules = new HashMap<>();
        for (Object loadedModuleObject : (List<Object>)deploymentTargetStatus.get("loadedModules")) {
            Map<String, Object> loadedModuleEntry = (Map<String, Object>)loadedModuleObject;
            loadedTargetModules.put((String)loadedModuleEntry.get("id"), loadedModuleEntry.get("version"));
        }

        Map<String, Object> targetModulesConfig = deploymentManager.getModuleConfigurationsOfDeploymentTargetFromBackup(
                userSession,
                deploymentTargetId,
                deploymentSide,
                snapshotName
        );
        targetModulesConfig.put("maintenanceModeEnabled", targetModulesConfig.getOrDefault("maintenanceModeEnabled", deploymentTargetStatus.get("maintenanceModeEnabled")));
        targetModulesConfig.put("loadedModules", loadedTargetModules);
        return targetModulesConfig;
    }

    @SuppressWarnings("unchecked")
    public static int getModelVersion(Map<String, Object> targetModulesConfig) {
        int modelVersion = -1;
        try {
            if (targetModulesConfig != null) {
                Object metadataObject = targetModulesConfig.get("metadata");
                if (metadataObject instanceof Map) {
                    Object modelVersionObject = ((Map<String, Object>)metadataObject).get("modelVersion");
                    if (modelVersionObject instanceof Number) {
                        modelVersion = ((Number)modelVersionObject).intValue();
                    }
                }
            }
        } catch (Exception e) {
            // nothing to do
        }
        return modelVersion;
    }

    /**
     * Decides whether the source configuration must be migrated before the diff. It returns true
     * when the source model is older, false when both are equal, and throws when either version is
     * -1 or the source is newer. Examples: source 3 and target 4 give true; 4 and 4 give false; 5
     * and 4 throw with CORE_ERROR_DEPLOYMENT_MODEL_VERSIONS_DIFFER; -1 on the source side throws
     * against DeploymentSide.Source.
     */
    private boolean checkModelVersionsForMigration(int sourceModelVersion, int targetModelVersion) throws DeploymentTargetException {
        if (sourceModelVersion == -1) {
            throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, DeploymentSide.Source, "CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION");
        }
        if (targetModelVersion == -1) {
            throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, DeploymentSide.Target, "CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION");
        }
        if (sourceModelVersion < targetModelVersion) {
            return true;
        } else if (sourceModelVersion != targetModelVersion) {
            throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, DeploymentSide.Unknown, "CORE_ERROR_DEPLOYMENT_MODEL_VERSIONS_DIFFER");
        }
        return false;
    }

    @GET
    @Path("/diff")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable= { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_DIFF", message = "Not allowed to use deployment")
    @SuppressWarnings("unchecked")
    public Response getDeploymentData(@QueryParam("source") String source_deploymentTargetId,
                                      @QueryParam("target") String target_deploymentTargetId,
                                      @QueryParam("snapshot") String source_snapshotName,
                                      @Context UserSession userSession,
                                      @Context HttpHeaders hh) {
        LOG.info("getDeploymentData source_deploymentTargetId="+source_deploymentTargetId
                +", target_deploymentTargetId="+target_deploymentTargetId
                +", source_snapshotName="+source_snapshotName);

        try {
            // don't allow deployments to the same deployment target
            if (StringUtil.isNullOrEmpty(source_deploymentTargetId)) {
                throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, DeploymentSide.Unknown, "Query parameter '" + "source" + "' must be set.");
            }
            if (StringUtil.isNullOrEmpty(target_deploymentTargetId)) {
                throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, DeploymentSide.Unknown, "Query parameter '" + "target" + "' must be set.");
            }
            // Equal ids are accepted only when a snapshot is named, which compares a system's
            // backup with its current state. The same check rejects JSON as both source and target
            // when no snapshot is given.
            if (StringUtil.isNullOrEmpty(source_snapshotName) && source_deploymentTargetId.equals(target_deploymentTargetId)) {
                throw new DeploymentTargetException(CoreErrorCode.DEPLOYMENT_TARGET_UNEXPECTED_ERROR, DeploymentSide.Unknown, "Query parameters 'source' and 'target' must be different.");
            }
            DeploymentManager deploymentManager = deploymentManagerTracker.getService();
            Map<String, Object> sourceStatus;
            Map<String, Object> targetStatus;
            Map<String,Object> sourceModulesConfig;
            Map<String,Object> targetModulesConfig;
            // Branch order matters: both snapshot cases are tested before the JSON-source case, so
            // a JSON source id with a snapshot never reaches that branch. This first branch
            // compares a source snapshot with the live target, and the target system migrates the
            // snapshot when its model is older.
            if (!StringUtil.isNullOrEmpty(source_snapshotName) && !target_deploymentTargetId.equals(JSON_TARGET_ID)) {
                sourceStatus = deploymentManager.getStatusOfDeploymentTarget(userSession, source_deploymentTargetId, DeploymentSide.Source);
                targetStatus = deploymentManager.getStatusOfDeploymentTarget(userSession, target_deploymentTargetId, DeploymentSide.Target);
                sourceModulesConfig = getModulesConfigFromBackup(deploymentManager, userSession, source_deploymentTargetId, DeploymentSide.Source, sourceStatus, source_snapshotName);
                targetModulesConfig = getModulesConfig(deploymentManager, userSession, target_deploymentTargetId, DeploymentSide.Target, targetStatus);
                boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(getModelVersion(sourceModulesConfig), getModelVersion(targetModulesConfig));
                if (sourceConfigMigrationNecessary) {
                    // use target server to migrate source config model to newest version
                    sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentTarget(deploymentManager,
                            userSession,
                            target_deploymentTargetId,
                            DeploymentSide.Target,
                            sourceModulesConfig);
                }
            } else if (!StringUtil.isNullOrEmpty(source_snapshotName) && target_deploymentTargetId.equals(JSON_TARGET_ID)) {
                sourceStatus = deploymentManager.getStatusOfDeploymentTarget(userSession, source_deploymentTargetId, DeploymentSide.Source);
                sourceModulesConfig = getModulesConfigFromBackup(deploymentManager, userSession, source_deploymentTargetId, DeploymentSide.Source, sourceStatus, source_snapshotName);
                boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(getModelVersion(sourceModulesConfig), moduleManagerTracker.getService().getModelVersionOfBpcConfigurationIndex());
                if (sourceConfigMigrationNecessary) {
                    // use source server to migrate source config model to newest version
                    sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentTarget(deploymentManager,
                            userSession,
                            source_deploymentTargetId,
                            DeploymentSide.Source,
                            sourceModulesConfig);
                }
                targetStatus = createEmptyStatusOfDeploymentTargetForJsonExport();
                targetModulesConfig = createEmptyModulesConfigForJsonExport(sourceModulesConfig);
            } else if (source_deploymentTargetId.equals(JSON_TARGET_ID)) {
                sourceStatus = createEmptyStatusOfDeploymentTargetForJsonExport();
                targetStatus = deploymentManager.getStatusOfDeploymentTarget(userSession, target_deploymentTargetId, DeploymentSide.Target);
                targetModulesConfig = getModulesConfig(deploymentManager, userSession, target_deploymentTargetId, DeploymentSide.Target, targetStatus);
                sourceModulesConfig = createEmptyModulesConfigForJsonExport(targetModulesConfig);
            } else if (target_deploymentTargetId.equals(JSON_TARGET_ID)) {
                sourceStatus = deploymentManager.getStatusOfDeploymentTarget(userSession, source_deploymentTargetId, DeploymentSide.Source);
                targetStatus = createEmptyStatusOfDeploymentTargetForJsonExport();
                sourceModulesConfig = getModulesConfig(deploymentManager, userSession, source_deploymentTargetId, DeploymentSide.Source, sourceStatus);
                targetModulesConfig = createEmptyModulesConfigForJsonExport(sourceModulesConfig);
            } else {
                sourceStatus = deploymentManager.getStatusOfDeploymentTarget(userSession, source_deploymentTargetId, DeploymentSide.Source);
                targetStatus = deploymentManager.getStatusOfDeploymentTarget(userSession, target_deploymentTargetId, DeploymentSide.Target);
                sourceModulesConfig = getModulesConfig(deploymentManager, userSession, source_deploymentTargetId, DeploymentSide.Source, sourceStatus);
                targetModulesConfig = getModulesConfig(deploymentManager, userSession, target_deploymentTargetId, DeploymentSide.Target, targetStatus);
                boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(getModelVersion(sourceModulesConfig), getModelVersion(targetModulesConfig));
                if (sourceConfigMigrationNecessary) {
                    // use target server to migrate source config model to newest version
                    sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentTarget(deploymentManager,
                            userSession,
                            target_deploymentTargetId,
                            DeploymentSide.Target,
                            sourceModulesConfig);
                }
            }
            // Runs after every branch, so it sees the migrated source configuration wherever a
            // migration took place. The target side is never enriched.
            deploymentManager.enrichModuleConfigurationsWithDeploymentConstraints(sourceModulesConfig);

            // Both configurations must contain a "modules" list. Configurations derived for the
            // JSON side always contain one.
            DeploymentDiffer differ = new DeploymentDiffer((List<Map<String, Object>>)sourceModulesConfig.get("modules"), (List<Map<String, Object>>)targetModulesConfig.get("modules"));

            Map<String, Object> bundles = null;
            // Bundle and index diffs need the current state of two live systems, so they are
            // skipped for JSON sides and for snapshots. In that case the "bundles" and "indices"
            // keys are left out of the result.
            if (!source_deploymentTargetId.equals(JSON_TARGET_ID) && !target_deploymentTargetId.equals(JSON_TARGET_ID) && StringUtil.isNullOrEmpty(source_snapshotName)) {
                DeploymentBundlesDiffer bundlesDiffer = new DeploymentBundlesDiffer(sourceStatus, targetStatus);
                bundles = MapUtil.mapOf(
                        "source",  bundlesDiffer.getSourceBundles(),
                        "target",  bundlesDiffer.getTargetBundles(),
                        "diff", bundlesDiffer.getBundlesDiff()
                        );
            }

            Map<String, Object> indices = null;
            if (!source_deploymentTargetId.equals(JSON_TARGET_ID) && !target_deploymentTargetId.equals(JSON_TARGET_ID) && StringUtil.isNullOrEmpty(source_snapshotName)) {
                // Index infos for each side are fetched through the deployment manager for that
                // system, not from the local Elasticsearch service.
                Map<String, IndexInfo> sourceIndices = deploymentManager.getElasticsearchIndexInfos(userSession, source_deploymentTargetId, DeploymentSide.Source);
                Map<String, IndexInfo> targetIndices = deploymentManager.getElasticsearchIndexInfos(userSession, target_deploymentTargetId, DeploymentSide.Target);
                DeploymentIndicesDiffer indicesDiffer = new DeploymentIndicesDiffer(sourceIndices, targetIndices);
                // values() turns the differ's maps into plain collections for the response, while
                // the diff is passed through as the differ returns it.
                indices = MapUtil.mapOf(
                        "source", indicesDiffer.getSourceIndices().values(),
                        "target", indicesDiffer.getTargetIndices().values(),
                        "diff", indicesDiffer.getIndicesDiff()
                );
            }

            // create result
            Map<String, Object> result = new HashMap<>();
            // Response layout: "source", "target" and "diff" are always present; "bundles" and
            // "indices" appear only when they were computed above.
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
    @JacksonFeatures(serializationEnable= { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_SETTINGS_DIFF", message = "Not allowed to use deployment")
    @SuppressWarnings("unchecked")
    public Response getSettingsDiff(Map<String, Object> sourceAndTargetSettings,  @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("getSettingsDiff");
        try {
            List<Map<String, Object>> sourceSettings = (List<Map<String, Object>>)sourceAndTargetSettings.get("source");
            List<Map<String, Object>> targetSettings = (List<Map<String, Object>>)sourceAndTargetSettings.get("target");
            Map<String, Object> result = new HashMap<>();
            result.put("source", sourceSettings);
            result.put("target", targetSettings);
            DeploymentSettingsDiffer differ = new DeploymentSettingsDiffer(sourceSettings, targetSettings);
            if (!differ.areSettingsEqual()) {
                result.put("diff", differ.getSettingsDiff());
            } else {
                result.put("diff", new HashMap<>());
            }
            return Response.ok(result).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while creating the settings diff.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @POST
    @Path("/deploy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable= { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response deploy(@QueryParam("deploymentSourceId") String deploymentSourceId,
                           @QueryParam("deploymentTargetId") String deploymentTargetId,
                           @QueryParam("enableMaintenanceMode") @DefaultValue("false") boolean enableMaintenanceMode,
                           @QueryParam("validate") @DefaultValue("true") boolean validate,
                           DeploymentData deploymentData,
                           @Context UserSession userSession,
                           @Context HttpHeaders hh) {
        LOG.info("deploy deploymentSourceId="+deploymentSourceId+", deploymentTargetId="+deploymentTargetId+
                ", enabledMaintenanceMode="+ enableMaintenanceMode+", validate="+validate);
        try {
            // With the JSON sentinel as target nothing is deployed. The posted data goes straight
            // back with an attachment Content-Disposition, so a browser saves it as
            // bpcDeployment.json, and deploymentSourceId and both flags are ignored.
            if (JSON_TARGET_ID.equals(deploymentTargetId)) {
                Response response = Response.ok(deploymentData, MediaType.APPLICATION_JSON_TYPE)
                        .header("Content-Disposition", "attachment; filename=bpcDeployment.json")
                        .build();
                return response;
            } else {
                // The manager's result map becomes the response body as it is.
                Map<String, Object> targetResponse = deploymentManagerTracker.getService().deploy(userSession, deploymentSourceId, deploymentTargetId, deploymentData, enableMaintenanceMode, validate);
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
    @JacksonFeatures(serializationEnable= { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
    public Response importDeployment(@QueryParam("enableMaintenanceMode") @DefaultValue("false") boolean enableMaintenanceMode,
                                     @QueryParam("validate") @DefaultValue("true") boolean validate,
                                     DeploymentData deploymentData,
                                     @Context UserSession userSession,
                                     @Context HttpHeaders hh) {
        LOG.info("importDeployment enableMaintenanceMode="+ enableMaintenanceMode+", validate="+validate);
        try {
            deploymentManagerTracker.getService().importDeployment(userSession, new DeploymentInitiator(hh), deploymentData, enableMaintenanceMode, validate);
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
        LOG.info("downloadBundles bundleIDs=" + bundleIDs);
        try {
            List<Long> convertedBundleIDs = new ArrayList<>();
            // longValue truncates fractions, and List.contains drops repeats while keeping
            // first-seen order, so [5, 7, 5.0] becomes [5, 7]. A null list or a null element
            // throws into the catch block.
            for (Number bundleID : bundleIDs) {
                long bundleId = bundleID.longValue();
                if (!convertedBundleIDs.contains(bundleId)) {
                    convertedBundleIDs.add(bundleId);
                }
            }
            MimeMultipartData bundlesAsMultipartData = deploymentManagerTracker.getService().getBundlesAsMultipartData(convertedBundleIDs);
            return Response.ok(bundlesAsMultipartData).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while importing a deployment.", ex);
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
        LOG.info("importBundles attachments=" + attachments);
        try {
            deploymentManagerTracker.getService().importBundles(userSession, new DeploymentInitiator(hh), attachments);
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
    public Response importBundlesExtJs(List<Attachment> attachments,
                                  @Context UserSession userSession,
                                  @Context HttpHeaders hh) {
        LOG.info("importBundlesExtJs attachments=" + attachments);
        String uploadFieldName = "module_bundle";
        try {
            // Null, empty and multi-attachment uploads are rejected before any attachment is
            // inspected.
            if (attachments == null || attachments.size() != 1) {
                LOG.warning("Module bundle upload with no or multiple attachments is not allowed.");
                return extJsFormErrorResponse(uploadFieldName, "Module bundle upload with no or multiple attachments is not allowed.");
            }
            Attachment attachment = attachments.get(0);
            String name = attachment.getContentDisposition().getParameter("name");
            String filename = attachment.getContentDisposition().getParameter("filename");
            LOG.info("Module bundle attachment name:"+ name+", filename:"+filename+", content-type:"+attachment.getContentType());
            // The form field name must match exactly. The filename is only logged and echoed back
            // in the success body.
            if (!uploadFieldName.equals(name)) {
                LOG.warning("Invalid module bundle file upload. Attachment name is '"+name+"' and not '"+uploadFieldName+"'.");
                return extJsFormErrorResponse(uploadFieldName, "Invalid module bundle file upload. Attachment name is '"+name+"' and not '"+uploadFieldName+"'.");
            }
            deploymentManagerTracker.getService().importBundles(userSession, new DeploymentInitiator(hh), attachments);
            return extJsFormSuccessResponse(filename);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while importing module bundle file.", ex);
            // Failures are keyed by the upload field and carry the exception's localized message,
            // which can be null.
            return extJsFormErrorResponse(uploadFieldName, ex.getLocalizedMessage());
        }
    }

    /**
     * Success body: {"success": true, "file": filename}.
     */
    private Response extJsFormSuccessResponse(String filename) {
        Map<String,Object> successResp = new HashMap<>();
        successResp.put("success", true);
        successResp.put("file", filename);
        return Response.ok(successResp).build();
    }

    /**
     * Error body: {"success": false, "errors": {field: message}}. The status stays 200, so clients
     * must read the success flag to detect failure.
     */
    public Response extJsFormErrorResponse(String uploadFieldName, String errorMessage) {
        Map<String,Object> errors = new HashMap<>();
        errors.put(uploadFieldName, errorMessage);
        Map<String,Object> errorResp = new HashMap<>();
        errorResp.put("success", false);
        errorResp.put("errors", errors);
        return Response.ok(errorResp).build();
    }

    @POST
    @Path("/migrate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable= { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_MIGRATED_MODULES_CONFIG", message = "Not allowed to use deployment")
    public Response migrateModulesConfig(@Context UserSession userSession,
                                         @Context HttpHeaders hh,
                                         Map<String, Object> modulesConfig) {
        LOG.info("migrateModulesConfig");
        try {
            Map<String, Object> migratedModulesConfig = deploymentManagerTracker.getService().migrateModulesConfig(userSession, new DeploymentInitiator(hh), modulesConfig);
            return Response.ok(migratedModulesConfig).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while migrating a modules config for deployment.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @POST
    @Path("/index/{index}/copy")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_COPY_INDEX", message = "Not allowed to use deployment")
    public Response copyIndex(@PathParam("index") String indexName,
                              @QueryParam("from") String fromDeploymentSystemId,
                              @QueryParam("to") String toDeploymentSystemId,
                              @QueryParam("blocksize") @DefaultValue("2500") int blockSize,
                              @QueryParam("deleteOnTarget") @DefaultValue("false") boolean deleteIndexOnTarget,
                              @Context UserSession userSession,
                              @Context HttpHeaders hh) {
        LOG.info("copyIndex indexName=" + indexName + ", fromDeploymentSystemId=" + fromDeploymentSystemId + ", toDeploymentSystemId=" + toDeploymentSystemId+", deleteIndexOnTarget="+deleteIndexOnTarget);
        try {
            deploymentManagerTracker.getService().copyIndex(userSession, indexName, fromDeploymentSystemId, toDeploymentSystemId, blockSize, deleteIndexOnTarget);
            return Response.ok().build();
        } catch (Exception ex) {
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
            Map<String, IndexInfo> indexInfos = elasticsearchServiceTracker.getService().getIndexInfos();
            return Response.ok(indexInfos).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the list of indices.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/index/{index}/info")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
    public Response getIndexInfo(@PathParam("index") String indexName, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("getIndexInfo indexName=" + indexName);
        try {
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            if (!es.existsIndex(indexName)) {
                throw new ElasticsearchIndexNotFoundException(indexName);
            }
            // As the error message states, a name that resolves through getIndexNamesWithAlias
            // counts as an alias and is refused here. uploadIndexData requires the opposite.
            if (!es.getIndexNamesWithAlias(indexName).isEmpty()) {
                throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Please provide an index name instead of an alias: {alias}", MapUtil.mapOf("alias", indexName));
            }
            DeploymentIndexInfo indexInfo = new DeploymentIndexInfo(indexName, es.getAliasesForIndexName(indexName), es.getSettings(indexName),  es.getMapping(indexName));
            return Response.ok(indexInfo).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while fetching info of an Elasticsearch index.", ex);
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
        LOG.info("downloadFirstIndexBlock indexName=" + indexName + ", blockSize=" + blockSize);
        try {
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            // The first scroll context is kept alive for 60000 ms, one minute. The block size is
            // fixed here for the whole scroll, because later calls pass no size.
            SearchRequest searchReq = new SearchRequest().indices(indexName)
                    .scroll(new TimeValue(60000))
                    .source(new SearchSourceBuilder().size(blockSize).query(QueryBuilders.matchAllQuery()));
            SearchResponse searchResponse = es.getClient().search(searchReq, RequestOptions.DEFAULT);
            DeploymentIndexData indexData = new DeploymentIndexData(indexName, searchResponse.getScrollId(), extractData(searchResponse));
            return Response.ok(indexData).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while downloading the first block of an Elasticsearch index.", ex);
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
        LOG.info("downloadSubsequentIndexBlock indexName=" + indexName + ", scrollId=" + scrollId);
        try {
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            // Each follow-up call extends the keep-alive by 600000 ms, ten minutes. The scroll id
            // in this response is the one to send next, since Elasticsearch may return a different
            // id than the one passed in.
            SearchResponse searchResponse = es.getClient().scroll(new SearchScrollRequest(scrollId).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
            DeploymentIndexData indexData = new DeploymentIndexData(indexName, searchResponse.getScrollId(), extractData(searchResponse));
            return Response.ok(indexData).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while downloading the subsequent content of an Elasticsearch index.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Flattens hits into {"id", "source"} maps, the shape uploadIndexData reads back. A null
     * response yields an empty list. Map.of rejects nulls, so a hit with a null id or source map
     * makes this throw.
     */
    List<Map<String, Object>> extractData(SearchResponse searchResponse) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (searchResponse != null) {
            for (SearchHit hit : searchResponse.getHits().getHits()) {
                result.add(Map.of("id", hit.getId(), "source", hit.getSourceAsMap()));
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
        LOG.info("releaseScrollId indexName=" + indexName + ", scrollId=" + scrollId);
        try {
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            es.releaseScrollId(scrollId);
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while releasing the scroll identifier of an index download.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @POST
    @Path("/index/{index}/prepare")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_UPLOAD_INDEX", message = "Not allowed to use deployment")
    @SuppressWarnings("unchecked")
    public Response prepareIndexForUpload(@PathParam("index") String indexName,
                                          @QueryParam("delete_existing") @DefaultValue("false") boolean deleteExistingIndex,
                                          @Context UserSession userSession,
                                          @Context HttpHeaders hh,
                                          byte[] postBodyInBytes) {
        LOG.info("prepareIndexForUpload indexName=" + indexName);
        try {
            String postBodyAsString = GZipContentUtil.getContentAsString(postBodyInBytes, hh);
            Map<String, Object> indexInfo = JsonUtil.getInstance().jsonStringAsMap(postBodyAsString);
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            // All validation happens before anything is deleted, so malformed input never removes
            // an existing index.
            if (indexInfo == null || !indexInfo.containsKey("settings") || !indexInfo.containsKey("mapping")) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is missing or invalid.");
            }
            if (!(indexInfo.get("settings") instanceof Map)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is invalid.");
            }
            if (!(indexInfo.get("mapping") instanceof Map)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is invalid.");
            }
            // With delete_existing, every index the name resolves to through
            // getIndexNamesWithAlias is deleted. Without it, an existing name is an error.
            if (deleteExistingIndex) {
                if (es.existsIndex(indexName)) {
                    Set<String> indexNames = es.getIndexNamesWithAlias(indexName);
                    for (String name : indexNames) {
                        es.deleteIndex(name);
                    }
                }
            } else {
                if (es.existsIndex(indexName)) {
                    throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Index exists already: {index}", MapUtil.mapOf("index", indexName));
                }
            }
            Map<String, Object> settings = (Map<String, Object>)indexInfo.get("settings");
            Map<String, Object> mapping = (Map<String, Object>)indexInfo.get("mapping");
            // These settings describe the index they were read from (creation time, given name,
            // uuid and version), so they are removed before reuse. Only top-level keys of the
            // settings map are removed.
            settings.remove("creation_date");
            settings.remove("provided_name");
            settings.remove("uuid");
            settings.remove("version");
            es.createIndex(indexName, settings, mapping);
            return Response.ok().build();
        } catch (Exception ex) {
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
        LOG.info("uploadIndexData indexName=" + indexName + ", dataEntries=...");
        try {
            String postBodyAsString = GZipContentUtil.getContentAsString(postBodyInBytes, hh);
            List<Map<String, Object>> dataEntries = JsonUtil.getInstance().jsonStringAsList(postBodyAsString);
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            if (!es.existsIndex(indexName)) {
                throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Upload failed. The index '{index}' does not exist.", MapUtil.mapOf("index", indexName));
            }
            Set<String> indexNamesForAlias = es.getIndexNamesWithAlias(indexName);
            // Zero resolved indices means a concrete index name was given, and more than one means
            // the alias is shared; both cases are refused before any document is sent.
            if (indexNamesForAlias.size() == 0) {
                throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Upload failed. Please provide an alias instead of an real index name: {index}", MapUtil.mapOf("index", indexName));
            }
            if (indexNamesForAlias.size() > 1) {
                throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Upload failed. Please be sure that the alias '{alias}' is assigned to one index only.", MapUtil.mapOf("alias", indexName));
            }
            // A null or empty list skips indexing and still returns 200.
            if (dataEntries != null && dataEntries.size() > 0) {
                // A timeout of 60 seconds applies to the whole bulk request.
                BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                for (Map<String, Object> dataEntry : dataEntries) {
                    // A null id lets Elasticsearch generate a document id. The source must be a
                    // map, or the cast throws before any request is sent.
                    String id = (String)dataEntry.get("id");
                    Map source = (Map)dataEntry.get("source");
                    bulkRequest.add(new IndexRequest(indexName).id(id).source(source, XContentType.JSON));
                }
                if (bulkRequest.numberOfActions() > 0) {
                    BulkResponse bulkResponse = es.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
                    // Bulk requests are not atomic: items that succeeded stay indexed even though
                    // this throws for the failed ones, so resending the block rewrites them under
                    // the same ids.
                    if (bulkResponse.hasFailures()) {
                        throw new ElasticsearchRelatedException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Indexing of uploaded data failed: ${error}", MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
                    }
                }
            }
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while uploading index data.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
