/*
 * Declares the deployment operations: reading index information, module configurations and status
 * of a deployment target; deploying and importing DeploymentData; copying indices; transferring
 * bundles; and migrating module configurations. DeploymentImporter looks the service up through a
 * tracker and calls importDeployment for each accepted file from the deploy folder. The reading
 * operations select a system with a targetId and a DeploymentSide. importDeployment, importBundles
 * and migrateModulesConfig instead take a DeploymentInitiator describing where the work came from.
 */
package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.deployment.resource.DeploymentData;
import de.solnotor.bpc.core.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.core.es.migration.IndexMigrationException;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.osgi.framework.InvalidSyntaxException;

public interface DeploymentManager {

    List<DeploymentSystemInfo> getDeploymentSystemsInfo() throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * Returns index descriptions keyed by String, the same map shape DeploymentIndicesDiffer takes
     * for its source and target.
     */
    Map<String, IndexInfo> getElasticsearchIndexInfos(UserSession userSession, String targetId, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException,
            DeploymentTargetException, JsonProcessingException;

    /**
     * Unlike the reading methods, takes no targetId or DeploymentSide; source and target are named
     * only by index names and indexAgainst.
     */
    void copyIndex(UserSession userSession, String sourceIndexName, String targetIndexName, String indexAgainst,
                   int batchSize, boolean dryRun) throws ModuleNotFoundException, ModuleInstanceNotFoundException,
            ServiceNotFoundException, DeploymentTargetException, JsonProcessingException, DeploymentException;

    Map<String, Object> getModuleConfigurationsOfDeploymentTarget(UserSession userSession, String targetId, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, IOException, ServiceNotFoundException;

    Map<String, Object> getModuleConfigurationsOfDeploymentTargetFromBackup(UserSession userSession, String targetId, DeploymentSide side, String backupName)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, IOException, ServiceNotFoundException;

    /**
     * Returns nothing, so any enrichment must be written into the given map.
     */
    void enrichModuleConfigurationsWithDeploymentConstraints(Map<String, Object> moduleConfigurations)
            throws ServiceNotFoundException, ModuleNotFoundException, IOException;

    Map<String, Object> getStatusOfDeploymentTarget(UserSession userSession, String targetId, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentTargetException, IOException, ServiceNotFoundException;

    /**
     * Takes a targetId and a deploymentName and returns a result map, whereas importDeployment
     * takes a DeploymentInitiator and no target.
     */
    Map<String, Object> deploy(UserSession userSession, String targetId, String deploymentName, DeploymentData deploymentData,
                               boolean testRun, boolean mergeArray)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException,
            DeploymentException, DeploymentTargetException, IOException, ServiceNotFoundException;

    /**
     * DeploymentImporter calls this with a DeploymentImporterSession, an initiator named
     * "from-deploy-folder", activate false and mergeArray true. Any exception thrown here makes
     * the importer rename the file with ".error_on_import".
     */
    void importDeployment(UserSession userSession, DeploymentInitiator deploymentInitiator,
                          DeploymentData deploymentData, boolean activate, boolean mergeArray)
            throws ModuleNotFoundException, DeploymentException, SettingException,
                   ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException,
                   ServiceNotFoundException, ValidationException;

    /**
     * Receives bundles as CXF multipart attachments; getBundlesAsMultipartData below builds
     * multipart data from a list of bundle IDs.
     */
    void importBundles(UserSession userSession, DeploymentInitiator deploymentInitiator, List<Attachment> attachments)
            throws DeploymentTargetException, InvalidSyntaxException, IOException, ServiceNotFoundException;

    MimeMultipartData getBundlesAsMultipartData(List<Long> outdatedBundleIds) throws IOException, URISyntaxException;

    /**
     * Takes the modules configuration along with a target and may throw
     * ElasticsearchRelatedException. migrateModulesConfig below takes a DeploymentInitiator
     * instead of a target and may also throw IndexMigrationException.
     */
    Map<String, Object> getMigrateModulesConfigFromDeploymentTarget(
            UserSession userSession, String targetId, DeploymentSide side, Map<String, Object> modulesConfig)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException,
            DeploymentTargetException, IOException, ElasticsearchRelatedException;

    Map<String, Object> migrateModulesConfig(
            UserSession userSession, DeploymentInitiator deploymentInitiator,
            Map<String, Object> modulesConfig)
            throws ServiceNotFoundException, IOException, ElasticsearchRelatedException, IndexMigrationException;
}
