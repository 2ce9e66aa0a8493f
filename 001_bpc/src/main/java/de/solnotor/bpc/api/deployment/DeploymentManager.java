package de.solnotor.bpc.api.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.multipart.MimeMultipartData;
import de.solnotor.bpc.api.multipart.UploadedBundleFile;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * Provides functionality to export deployment entries, deployment resources or other resources for a deployment.
 *
 */
public interface DeploymentManager {

    /**
     * Returns the deployment information for the currently configured deployment systems.
     *
     * @throws ModuleNotFoundException       Exception if system module instance could not be found
     * @throws ServiceNotFoundException      Exception if system module service could not be found
     *
     * @return list of deployment information
     */
    List<DeploymentSystemInfo> getDeploymentSystemsInfo() throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * Returns the information about the OpenSearch indices for the source deployment system or for the target deployment system.
     * 
     * @param userSession User session for the deployment and for the OpenSearch index operations
     * @param deploymentSystemName The name of the deployment system
     * @param side The side of the deployment (=SOURCE or TARGET)
     * @return The information about the OpenSearch indices for the source deployment system or for the target deployment system.
     * @throws ServiceNotFoundException Exception if system module service could not be found
     * @throws ModuleNotFoundException Exception if system module instance could not be found
     * @throws DeploymentSystemException Exception if the given deployment system has no valid OpenSearch configuration,
     *                                   or if the server address of the deployment system is empty
     */
    Map<String, IndexInfo> getOpenSearchIndexInfos(UserSession userSession,
                                                   String deploymentSystemName,
                                                   DeploymentSide side) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, JsonProcessingException;

    /**
     * Copy the given index from the source deployment system to the target deployment system.
     *
     * @throws ModuleNotFoundException       Exception if system module instance could not be found
     * @throws ServiceNotFoundException      Exception if system module service could not be found
     * @throws DeploymentSystemException     Exception if deployment system could not be found
     *                                       or if the source deployment system has no valid OpenSearch configuration
     *                                       or if the target deployment system has no valid OpenSearch configuration
     *                                       or if the server address of the source deployment system is empty
     *                                       or if the server address of the target deployment system is empty
     *                                       or if the deployment source and target systems are same
     *                                       or if the copy of the index failed
     * @throws DeploymentException           Exception if the index already exists in the target deployment system when overwrite is not allowed
     * @throws JsonProcessingException       Exception if the configuration serialization of the deployment systems failed
     */
    void copyIndex(UserSession userSession, String sourceSystemName, String indexName, String targetSystemName, int scrollSize, boolean overwrite)
            throws ModuleNotFoundException,
            ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, JsonProcessingException, DeploymentException;

    /**
     * Returns the module configurations for the given deployment system.
     *
     * @throws DeploymentSystemException     Exception if deployment system could not be found
     * @throws ModuleNotFoundException       Exception if system module instance could not be found
     * @throws ModuleInstanceNotFoundException Exception if system module instance could not be found
     * @throws IOException                   Exception if module configuration system module instance could not be retrieved.
     * @throws ServiceNotFoundException      Exception if system module service could not be found
     *
     * @return map of module configurations
     */
    Map<String, Object> getModuleConfigurationsOfDeploymentSystem(UserSession userSession, String systemName, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException;

    /**
     * Returns the module configurations of specific backup of deployment system.
     *
     * @throws DeploymentSystemException     Exception if deployment system could not be found
     * @throws ModuleNotFoundException       Exception if system module instance could not be found
     * @throws ModuleInstanceNotFoundException Exception if system module instance could not be found
     * @throws IOException                   Exception if module configuration backup retrieval failed
     * @throws ServiceNotFoundException      Exception if system module service could not be found
     */
    Map<String, Object> getModuleConfigurationsOfDeploymentSystemFromBackup(UserSession userSession, String systemName, DeploymentSide side, String backupName)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException;

    /**
     * This enriches the given module configurations with deployment constraints
     * of corresponding module service (e.g systemUrl is obligatory for ldap)
     */
    void enrichModuleConfigurationsWithDeploymentConstraints(Map<String, Object> moduleConfigurations) throws ServiceNotFoundException, ModuleNotFoundException, IOException;

    /**
     * Returns the deployment status for the given deployment system on the given side (source or target)
     *
     * @throws DeploymentSystemException     Exception if deployment system could not be found
     * @throws ModuleNotFoundException       Exception if system module instance could not be found
     * @throws ModuleInstanceNotFoundException Exception if system module instance could not be found for the side
     * @throws IOException                   Exception if deployment system status could not be retrieved.
     * @throws ServiceNotFoundException      Exception if system module service could not be found
     *
     * @return status detail map
     */
    Map<String, Object> getStatusOfDeploymentSystem(UserSession userSession, String systemName, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException;

    /**
     * Deploys the deployment data for the given deployment system.
     *
     * @param userSession The user session for the deployment system and the deployment data
     * @param systemName The name of the deployment system
     * @param deploymentName The name of the deployment
     * @param deploymentData The deployment data to deploy
     * @param forceOverwrite If the flag is true, the overwrite mode is enabled for existing resources.
     * @param dryRun If the flag is true, the deployment simulation is executed.
     * @return The result of the deployment execution in a map.
     * @throws ModuleNotFoundException Exception if the system module instance for the deployment import could not be found
     * @throws ModuleInstanceNotFoundException Exception if system module instance could not be found
     * @throws DeploymentException Exception if deployment execution failed
     * @throws DeploymentSystemException Exception if deployment initialization failed
     * @throws ServiceNotFoundException      Exception if system module service could not be found
     */
    Map<String, Object> deploy(UserSession userSession, String systemName, String deploymentName, DeploymentData deploymentData, boolean forceOverwrite, boolean dryRun) throws
            ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentException, DeploymentSystemException, IOException, ServiceNotFoundException;

    /**
     * Processes the given deployment data on the current deployment system.
     *
     * @param userSession The user session for the deployment system and the deployment data
     * @param deploymentInitiator The deployment roles for the individually selectable resources
     * @param deploymentData The deployment data to import
     * @param forceOverwrite If the flag is true, the overwrite mode is enabled for existing resources.
     * @param isolated If the flag is true, the deployment is isolated by resetting the given resource lists.
     * @throws ModuleNotFoundException Exception if the system module instance for the deployment import could not be found
     * @throws ServiceNotFoundException Exception if system module service could not be found
     * @throws DeploymentException Exception if deployment execution failed
     * @throws JsonGenerationException
     * @throws ValidationException
     * @throws StoreIndexPreparationException
     * @throws StoreNotFoundException
     * @throws JsonProcessingException
     * @throws StoreItemValidationException
     * @throws de.solnotor.bpc.api.exception.ModuleInstanceCreateException
     * @throws de.solnotor.bpc.api.SettingException
     * @throws de.solnotor.bpc.api.LicenseException
     * @throws BackupException
     */
    void importDeployment(UserSession userSession, DeploymentInitiator deploymentInitiator, DeploymentData deploymentData, boolean forceOverwrite,
                          boolean isolated)
            throws ModuleNotFoundException, DeploymentException, SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException, ServiceNotFoundException, ValidationException, StoreIndexPreparationException, StoreNotFoundException, StoreItemRightsException, StoreItemJsonException, OpenSearchRelatedException, StoreItemValidationException, JsonProcessingException, BackupException, JsonGenerationException, SystemException;

    /**
     * Imports the license file and changes the current license settings immediately,
     * which includes the licensing and activation of an individual tenant.
     * 
     * @param userSession
     * @param deploymentInitiator
     * @param licenseFile
     * @throws de.solnotor.bpc.api.deployment.exception.DeploymentSystemException
     */
    void importXmlFileLicense(UserSession userSession, DeploymentInitiator deploymentInitiator, UploadedFile licenseFile) throws DeploymentSystemException;
    
    /**
     * Installs and starts OSGi bundles.
     * 
     * @param userSession
     * @param deploymentInitiator
     * @param bundleFiles
     * @throws de.solnotor.bpc.api.deployment.exception.DeploymentSystemException
     */
    void importBundles(UserSession userSession, DeploymentInitiator deploymentInitiator, List<UploadedBundleFile> bundleFiles) throws DeploymentSystemException;

    /**
     * Returns all given bundle identifiers as an input stream with a 'multipart mixed' structure.
     *
     * @param bundleIds This parameter identifies the bundles (= artifacts) that are loaded
     *                  from the current deployment system so that these artifacts are
     *                  included as ZIP archive in the bundles for the synchronization.
     *                  Thus, the identifiers of these artifacts can be retrieved directly
     *                  from the OSGi bundle manager / system (= org.osgi.framework.Bundle).
     *
     * @return A stream with the OSGi bundle data (= JAR file) in a 'multipart mixed' structure.
     *
     * @throws IOException Exception if the given OSGI bundle identifiers contains non-existing ones
     * @throws URISyntaxException Exception if the given OSGI bundle has no valid URI file location
     */
    MimeMultipartData getBundlesAsMultipartData(List<Long> bundleIds) throws IOException, URISyntaxException;

    /**
     * Returns the migration configuration of the current module instances that match
     * the deployable modules codes for the given deployment system.
     *
     * @param userSession User session
     * @param systemName The name of the deployment system
     * @param side The side of the system (=SOURCE or TARGET)
     * @return The migration configuration of the current module instances that match
     * the deployable resources for the given deployment system.
     *
     * @throws DeploymentSystemException     Exception if deployment system could not be found
     * @throws ModuleNotFoundException       Exception if system module instance could not be found
     * @throws ModuleInstanceNotFoundException Exception if system module instance could not be found
     * @throws IOException                   Exception if module configuration system module instance could not be retrieved.
     * @throws ServiceNotFoundException      Exception if system module service could not be found
     */
    Map<String, Object> getMigrateModulesConfigFromDeploymentSystem(UserSession userSession, String systemName, DeploymentSide side,
                                                                    Map<String, Object> migrationParameters)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, IOException, OpenSearchRelatedException;

    /**
     * Migrates the modules configuration after finding the difference between the modules of source and target system
     */
    Map<String, Object> migrateModulesConfig(UserSession userSession, DeploymentInitiator deploymentInitiator, Map<String, Object> migrationParameters)
            throws ServiceNotFoundException, IOException, OpenSearchRelatedException, IndexMigrationException;

}
