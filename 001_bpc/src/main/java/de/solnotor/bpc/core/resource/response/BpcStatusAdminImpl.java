/*
 * Builds the administrator's status report on top of the user view that BpcStatusUserImpl
 * provides. Each public getter gathers one section from a collaborator handed in through the
 * constructor and returns it as a string, list or map of plain values. The sections cover client
 * sessions, replication jobs and scheduler, log service modules, data sources, the OpenSearch
 * client and plugin, the Karaf root log level and JVM start time. Many getters catch their own
 * failures and return a fallback such as "???", "karaf", an empty string, an "error" entry or
 * null. getBpcStatus combines the core module's recorded exceptions with getOpenSearchStatus, and
 * getServers relies on areEqual to compare the modules each server has loaded.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.api.db.DataSourceEntry;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.TimestampedException;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.karaf.log.core.LogService;
import org.opensearch.OpenSearchException;
import org.opensearch.client.RestHighLevelClient;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Admin status view: extends the user view with sessions, replication, log services, RDMS,
 * OpenSearch plugin, log level and bundle details.
 */
public class BpcStatusAdminImpl extends BpcStatusUserImpl implements BpcStatus {

    /**
     * The only logging in this class is in getInstalledOpenSearchPlugins; the other getters report
     * failures inside their return values.
     */
    private static final Logger LOG = Logger.getLogger(BpcStatusAdminImpl.class.getName());

    private ClientSessionManager clientSessionManager;
    private ReplicationManager replicationManager;
    private DatabaseManager databaseManager;
    private OpenSearchService oss;
    private OpenSearchBpcPluginManager openSearchBpcPluginManager;
    private LogService karafLogService;
    /**
     * Fetched once in the constructor and used by getBpcStatus, getCurrentBpcProblems and the
     * identity class-name getters.
     */
    private CoreModule coreModule;

    public BpcStatusAdminImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration, LicenseService licenseService,
                              ClientSessionManager clientSessionManager,
                              ReplicationManager replicationManager,
                              DatabaseManager databaseManager,
                              OpenSearchService oss,
                              OpenSearchBpcPluginManager openSearchBpcPluginManager,
                              LogService karafLogService) {
        // The parent keeps bundleContext, moduleManager and coreBundleConfiguration, which later
        // methods read as inherited fields.
        super(bundleContext, moduleManager, coreBundleConfiguration, licenseService);
        this.clientSessionManager = clientSessionManager;
        this.replicationManager = replicationManager;
        this.databaseManager = databaseManager;
        this.oss = oss;
        this.openSearchBpcPluginManager = openSearchBpcPluginManager;
        this.karafLogService = karafLogService;
        // The module registered under "_core" must be a CoreModule, or this cast throws and the
        // object is never built.
        coreModule = (CoreModule) moduleManager.getModule("_core");
    }

    public ActiveSessions getActiveSessions() {
        // Each call wraps a fresh result of getAllSessions, so the view reflects the sessions at
        // the moment of the call.
        return new ActiveSessions(this.clientSessionManager.getAllSessions());
    }

    public String getIdentityProviderClassName() {
        // Reports the runtime class of the configured provider, not its configured name;
        // getIdentityProvider gives the name.
        return this.coreModule.getIdentityProvider().getClass().getName();
    }

    public String getIdentityManagerClassName() {
        return this.coreModule.getIdentityManager().getClass().getName();
    }

    public String getBpcStatus() {
        // The exception check comes first and short-circuits, so getOpenSearchStatus is only
        // evaluated when the core module has no recorded exceptions.
        List<TimestampedException> lastOccurredExceptions = this.coreModule.getLastOccurredExceptions();
        // Status depends on the exact "Connected to " prefix built in getOpenSearchStatus.
        // Changing either string turns every status into PROBLEMS. A non-empty exception list also
        // gives PROBLEMS, while a null or empty list does not.
        if ((lastOccurredExceptions != null && !lastOccurredExceptions.isEmpty()) ||
            !getOpenSearchStatus().startsWith("Connected to "))
            return "PROBLEMS";
        else
            return "OK";
    }

    /**
     * Turns each recorded exception into a map with a "timestamp" entry, keeping the order of the
     * core module's list; a null list yields an empty result.
     */
    public List getCurrentBpcProblems() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<TimestampedException> lastOccurredExceptions = this.coreModule.getLastOccurredExceptions();

        if (lastOccurredExceptions != null) {
            for (TimestampedException tex : lastOccurredExceptions) {
                // The cause is what gets reported, not the TimestampedException wrapper itself.
                Throwable ex = tex.getCause();
                if (ex instanceof SystemException) {
                    // extract detailed error as map object
                    Map<String, Object> entry = ((SystemException) ex).asErrorResponseMap();

                    // Adds the time the exception was recorded to the map that asErrorResponseMap
                    // returned.
                    entry.put("timestamp", formattedDate(tex.getTimestamp()));
                    result.add(entry);
                } else {
                    // Other throwables have no error-response map, so only the localized message
                    // is kept. The entry becomes {"timestamp": ..., "error": {"message": ...}},
                    // which mirrors the nested "error" shape a SystemException entry is expected
                    // to have.
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("message", ex.getLocalizedMessage());

                    Map<String, Object> entry = new HashMap<>();
                    entry.put("timestamp", formattedDate(tex.getTimestamp()));
                    entry.put("error", errorMap);
                    result.add(entry);
                }
            }
        }

        return result;
    }

    public Boolean isMaintenanceModeEnabled() {
        // Looks the core module up again by "_core" at call time instead of using the field set in
        // the constructor.
        CoreModule coreModule = (CoreModule) moduleManager.getModule("_core");
        return coreModule.isMaintenanceModeEnabled();
    }

    public Boolean isReplicationEnabled() {
        // Reads the bundle configuration flag, not the state of any running replication job.
        return coreBundleConfiguration.isAvailableForReplicationEnabled();
    }

    public String getOpenSearchStatus() {
        try {
            RestHighLevelClient osClient = this.oss.getClient();
            // A null client means no connection was configured or built, so the message points the
            // admin to the connection settings.
            if (osClient == null)
                return "No OpenSearch client. Verify the OpenSearch connection settings.";
            else
                return "Connected to " + osClient.getLowLevelClient().getNodes();
        }
        catch(OpenSearchException ex) {
            // If the exception has no message, its toString is used instead, so the status string
            // is never null.
            return Objects.toString(ex.getMessage(), ex.toString());
        }
        catch(Exception ex) {
            // Same fallback as the OpenSearchException branch, applied to any other failure.
            return Objects.toString(ex.getMessage(), ex.toString());
        }
    }

    public String getOpenSearchVersion() {
        try {
            return this.oss.getOpenSearchVersion();
        }
        catch (Exception ex) {
            // An empty string stands for "version unknown" on any failure, so callers never
            // receive an exception from this getter.
            return "";
        }
    }

    /**
     * Renames each plugin record's "name", "component" and "version" keys to "node", "plugin" and
     * "version" in a new map.
     */
    public List<Map<String, Object>> getInstalledOpenSearchPlugins() {
        List<Map<String, Object>> result = new ArrayList<>();

        try {
            List<Map<String, Object>> plugins = this.oss.getInstalledPlugins();

            for (Map<String, Object> plugin : plugins) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("node", plugin.get("name"));
                entry.put("plugin", plugin.get("component"));
                entry.put("version", plugin.get("version"));

                result.add(entry);
            }
        } catch (Exception ex) {
            // Entries collected before the failure stay in the result, so a failure partway
            // through returns a partial list instead of an empty one.
            LOG.log(Level.SEVERE, "Failed to get the installed OpenSearch plugins.", ex);
        }

        return result;
    }

    /**
     * Builds one map per replication job with the keys "id", "name", "replication", "shadowCopy",
     * "tailSync", "consistencyCheck" and "joins".
     */
    public List getReplicationJobs() {
        List<Map<String, Object>> jobInfoList = new ArrayList<>();
        for (ReplicationJob job : this.replicationManager.getJobs()) {
            Map<String, Object> infoObj = new HashMap<>();
            // A failure while reading one job is confined to that job's entry, and the loop goes
            // on with the next job.
            try {
                ShadowCopy shadowCopy = job.getShadowCopy();
                Map<String, Object> shadowCopyMap = new HashMap<>();
                shadowCopyMap.put("enabled", shadowCopy.isEnabled());
                // A disabled shadow copy is reported as {"enabled": false} only; its schedule and
                // run times are read only when it is enabled.
                if (shadowCopy.isEnabled()) {
                    shadowCopyMap.put("isRunning", shadowCopy.isRunning());
                    shadowCopyMap.put("cronPattern", shadowCopy.getCronPattern());
                    shadowCopyMap.put("keepCopiesCount", shadowCopy.getKeepCopiesCount());
                    shadowCopyMap.put("lastRunStart", formattedDate(shadowCopy.getLastRunStart()));
                    shadowCopyMap.put("lastRunEnd", formattedDate(shadowCopy.getLastRunEnd()));
                }

                TailSync tailSync = job.getTailSync();
                Map<String, Object> tailSyncMap = new HashMap<>();
                tailSyncMap.put("enabled", tailSync.isEnabled());
                // Tail sync follows the same rule: counters, relative dates and record counts
                // appear only when it is enabled.
                if (tailSync.isEnabled()) {
                    tailSyncMap.put("isRunning", tailSync.isRunning());
                    tailSyncMap.put("runCount", tailSync.getRunCount());
                    tailSyncMap.put("errorCount", tailSync.getErrorCount());
                    tailSyncMap.put("cronPattern", tailSync.getCronPattern());
                    tailSyncMap.put("relativeStartDate", tailSync.getRelativeStartDate());
                    tailSyncMap.put("relativeEndDate", tailSync.getRelativeEndDate());
                    tailSyncMap.put("relativeDeleteOlderThanDate", tailSync.getRelativeDeleteOlderThanDate());
                    tailSyncMap.put("lastRunStart", formattedDate(tailSync.getLastRunStart()));
                    tailSyncMap.put("lastRunEnd", formattedDate(tailSync.getLastRunEnd()));
                    tailSyncMap.put("newRecords", tailSync.getNewRecords());
                    tailSyncMap.put("updatedRecords", tailSync.getUpdatedRecords());
                    tailSyncMap.put("deletedRecords", tailSync.getDeletedRecords());
                }

                ConsistencyCheck consistencyCheck = job.getConsistencyCheck();
                Map<String, Object> consistencyCheckMap = new HashMap<>();
                consistencyCheckMap.put("enabled", consistencyCheck.isEnabled());
                // Consistency details, including the source and target document counts of the last
                // run, are likewise read only for an enabled check.
                if (consistencyCheck.isEnabled()) {
                    consistencyCheckMap.put("sourceAndTargetConsistent", consistencyCheck.areSourceAndTargetConsistent());
                    consistencyCheckMap.put("consistencyCheckFrequency", consistencyCheck.getConsistencyCheckFrequency());
                    consistencyCheckMap.put("isRunning", consistencyCheck.isRunning());
                    consistencyCheckMap.put("runCount", consistencyCheck.getRunCount());
                    consistencyCheckMap.put("errorCount", consistencyCheck.getErrorCount());
                    consistencyCheckMap.put("lastRunStart", formattedDate(consistencyCheck.getLastRunStart()));
                    consistencyCheckMap.put("lastRunEnd", formattedDate(consistencyCheck.getLastRunEnd()));
                    consistencyCheckMap.put("lastRunSourceDocsCount", consistencyCheck.getLastRunSourceDocsCount());
                    consistencyCheckMap.put("lastRunTargetDocsCount", consistencyCheck.getLastRunTargetDocsCount());
                }

                List<Map> lookupJoinsList = new ArrayList<>();
                // Lookup joins are fetched by job id from the replication module. A null result or
                // one without entries leaves "joins" as an empty list.
                LookupJoins lookupJoins = this.replicationManager.getReplicationModule().getLookupJoinsOfReplicationJob(job.getId());
                if (lookupJoins != null && lookupJoins.hasEntries()) {
                    for (LookupJoin lookupJoinEntry : lookupJoins.getEntries()) {
                        Map<String, Object> lookupJoinMap = new HashMap<>();
                        lookupJoinMap.put("key", lookupJoinEntry.getKeyField());
                        lookupJoinMap.put("keyValuesSeparator", lookupJoinEntry.getKeyFieldValuesSeparator());
                        // Index and key field are joined with a slash. For example, index
                        // "customers" with key field "custId" gives "customers/custId".
                        lookupJoinMap.put("lookup", lookupJoinEntry.getLookupIndex() + "/" + lookupJoinEntry.getLookupKeyField());
                        lookupJoinsList.add(lookupJoinMap);
                    }
                }

                Map<String, Object> replicationMap = new HashMap<>();
                replicationMap.put("enabled", job.isEnabled());
                replicationMap.put("isRunning", job.getStats().isRunning());
                replicationMap.put("replicationInterval", job.getSettings().getReplicationInterval());
                replicationMap.put("runCount", job.getStats().getJobCount());
                replicationMap.put("errorCount", job.getStats().getErrorCount());
                replicationMap.put("currentErrorMessage", job.getStats().getCurrentErrorMessage());
                // The output keys differ from the getter names: "oldestDataSet" comes from
                // getLastDataRecordTimestamp and "currentLowerDateLimit" from
                // getLastUpdateTimestamp.
                replicationMap.put("oldestDataSet", formattedDate(job.getLastDataRecordTimestamp()));
                replicationMap.put("currentLowerDateLimit", formattedDate(job.getLastUpdateTimestamp()));
                replicationMap.put("lastRunStart", formattedDate(job.getStats().getLastRunStartDate()));
                replicationMap.put("lastRunEnd", formattedDate(job.getStats().getLastRunEndDate()));
                replicationMap.put("lastUpdateTimestampOnRestart", formattedDate(job.getLastUpdateTimestampOnRestart()));
                replicationMap.put("replicatedRecords", job.getStats().getReplicatedRecords());
                replicationMap.put("rdmsDataSourceName", job.getSource().getDataSourceName());

                // The id and name are added only after every sub-map is built. A job that failed
                // earlier therefore carries just the "error" key, without its id.
                infoObj.put("id", job.getId());
                infoObj.put("name", job.getName());
                infoObj.put("replication", replicationMap);
                infoObj.put("shadowCopy", shadowCopyMap);
                infoObj.put("tailSync", tailSyncMap);
                infoObj.put("consistencyCheck", consistencyCheckMap);
                infoObj.put("joins", lookupJoinsList);

            } catch (Exception e) {
                // The localized message of whatever was thrown goes into the entry, so the admin
                // view still lists one entry per job.
                infoObj.put("error", "Can't get replication job information: " + e.getLocalizedMessage());
            }
            jobInfoList.add(infoObj);
        }
        return jobInfoList;
    }

    /**
     * Reports every instance of the "logservice" module. If that module is not registered, the
     * result is an empty list.
     */
    public List getLogServices() {
        List<Map<String, Object>> infoList = new ArrayList<>();
        de.solnotor.bpc.api.Module module = this.moduleManager.getModule("logservice");
        if (module != null) {
            LogServiceModule logServiceModule = (LogServiceModule) module;
            Map<String, ModuleInstance> moduleInstances = logServiceModule.getModuleInstances();
            for (ModuleInstance moduleInstance : moduleInstances.values()) {
                // Each instance is cast to LogServiceModuleInstance; an instance of any other type
                // makes this method throw.
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                Map<String, Object> openSearchInfoObj = new HashMap<>();
                openSearchInfoObj.put("enabled", logServiceModuleInstance.isOpenSearchLoggingEnabled());
                // The index settings are included only for enabled targets.
                if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                    openSearchInfoObj.put("settings", MapUtil.mapOf("parentIndex", logServiceModuleInstance.getOpenSearchParentIndex(), "childIndex", logServiceModuleInstance.getOpenSearchChildIndex()));
                }

                Map<String, Object> databaseInfoObj = new HashMap<>();
                databaseInfoObj.put("enabled", logServiceModuleInstance.isDatabaseLoggingEnabled());
                // Database logging settings name the data source and the parent and child tables,
                // and appear only when database logging is enabled.
                if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
                    databaseInfoObj.put("settings", MapUtil.mapOf("dataSourceName", logServiceModuleInstance.getRdmsDataSourceName(), "parentTable", logServiceModuleInstance.getRdmsParentTable(), "childTable", logServiceModuleInstance.getRdmsChildTable()));
                }

                List<Map> lookupJoinsList = new ArrayList<>();
                // Uses the same "index/keyField" join format as getReplicationJobs.
                if (logServiceModuleInstance.getLookupJoins().hasEntries()) {
                    for (LookupJoin lookupJoinEntry : logServiceModuleInstance.getLookupJoins().getEntries()) {
                        Map<String, Object> lookupJoinMap = new HashMap<>();
                        lookupJoinMap.put("key", lookupJoinEntry.getKeyField());
                        lookupJoinMap.put("keyValuesSeparator", lookupJoinEntry.getKeyFieldValuesSeparator());
                        lookupJoinMap.put("lookup", lookupJoinEntry.getLookupIndex() + "/" + lookupJoinEntry.getLookupKeyField());
                        lookupJoinsList.add(lookupJoinMap);
                    }
                }

                Map<String, Object> infoObj = new HashMap<>();
                infoObj.put("id", logServiceModuleInstance.getModuleId());
                // The display name is read from the instance's "module_name" setting, not from the
                // module id.
                infoObj.put("name", logServiceModuleInstance.getConfiguration().getSetting("module_name").getValue());
                infoObj.put("enabled", logServiceModuleInstance.isEnabled());
                infoObj.put("opensearch", openSearchInfoObj);
                infoObj.put("rdms", databaseInfoObj);
                infoObj.put("joins", lookupJoinsList);
                // The flag equals whether the instance has lookup joins, so it is true exactly
                // when "joins" is non-empty.
                infoObj.put("lookupJoinsRefreshable", logServiceModuleInstance.getLookupJoins().hasEntries());

                infoList.add(infoObj);
            }
        }

        return infoList;
    }

    public Map getReplicationScheduler() {
        // A null scheduler yields an empty map. Without it the map holds the executor's shutdown
        // and terminated flags.
        ScheduledExecutorService scheduler = this.replicationManager.getReplicationScheduler();
        Map<String, Object> infoObj = new HashMap<>();
        if (scheduler != null) {
            infoObj.put("isShutdown", scheduler.isShutdown());
            infoObj.put("isTerminated", scheduler.isTerminated());
        }
        return infoObj;
    }

    /**
     * Returns "dataSourceNames", "dataSourceFactoryNames" and "dataSourceConfigurations". On
     * failure an "error" entry is added next to any keys already put.
     */
    public Map getRdmsInfo() {
        Map<String, Object> result = new HashMap<>();

        try {
            List<DataSourceEntry> dataSourceEntries = this.databaseManager.getDataSourceEntries();
            List<Map> allDataSourceConfigurationProperties = this.databaseManager.getDataSourceConfigurationProperties(dataSourceEntries);

            // copies all entries so that passwords are masked with stars
            List<Map> securedAllDataSourceConfigurationProperties = new ArrayList<>();
            for (Map dataSourceConfigurationProperties : allDataSourceConfigurationProperties) {
                // Each properties map is copied before masking, so only the copy gets the stars
                // and the database manager's map keeps its value.
                Map<String, Object> securedMap = new HashMap<>(dataSourceConfigurationProperties);
                // The star mask is put only where a "password" key exists, so maps without one
                // gain no password entry.
                if (securedMap.containsKey("password")) {
                    securedMap.put("password", "******");
                }
                securedAllDataSourceConfigurationProperties.add(securedMap);
            }

            result.put("dataSourceNames", dataSourceEntries.stream().map(DataSourceEntry::getDataSourceName).collect(Collectors.toList()));
            result.put("dataSourceFactoryNames", this.databaseManager.getAllDataSourceFactoryNames());
            result.put("dataSourceConfigurations", securedAllDataSourceConfigurationProperties);

        } catch (Exception e) {
            result.put("error", "Can't get RDMS information: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Resolves the identity provider's name in order: a forced local provider gives
     * "forced.karaf", an empty backend connection setting gives "karaf", otherwise the name comes
     * from that backend connection's configuration.
     */
    public String getIdentityProvider() {
        try {
            CoreModule coreModule = (CoreModule) moduleManager.getModule("_core");
            if (coreModule.isForceLocalIdentityProviderEnabled()) {
                return "forced.karaf";
            }

            String idpBackendConnectionId = (String) coreModule.getConfiguration().getSetting("identityProviderBackendConnection").getValue();
            if (StringUtil.isNullOrEmpty(idpBackendConnectionId)) {
                return "karaf";
            }

            return BackendConnections.getIdentityProviderConfiguration(this.moduleManager, idpBackendConnectionId).getIdentityProviderName();
        } catch (Exception ex) {
            return "karaf";
        }
    }

    /**
     * The level of the root logger as the Karaf log service reports it.
     */
    public String getRootLogLevel() {
        try {
            // getLevel returns a map from logger name to level, and the entry for "ROOT" is read
            // from it. Any failure yields "???".
            return this.karafLogService.getLevel("ROOT").get("ROOT");
        }
        catch (Exception ex) {
            return "???";
        }
    }

    /**
     * Despite its name, this returns the JVM's start time, not a duration. It is the current time
     * minus the uptime: at 12:00:00 with an uptime of 3,600,000 ms, the result is 11:00:00,
     * formatted by the inherited formattedDate.
     */
    public String getJvmUptime() {
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            long uptimeMillis = runtime.getUptime();
            Date uptimeDate = new Date(System.currentTimeMillis() - uptimeMillis);
            return formattedDate(uptimeDate);
        }
        catch (Exception ex) {
            return "???";
        }
    }

    public Map getOpenSearchBpcPluginStatus() {
        Map<String, Object> result = new HashMap<>();


        // Plugin and websocket states are placed into the map as the manager returns them.
        result.put("plugin", this.openSearchBpcPluginManager.getPluginState());
        result.put("websocket", this.openSearchBpcPluginManager.getWebsocketState());

        List<Map> formattedErrors = new ArrayList<>();
        // The manager's error list is copied before reversing, so the manager's own list keeps its
        // order. The result lists errors in the opposite order from the manager's.
        List<OpenSearchBpcPluginError> errors = new ArrayList<>(this.openSearchBpcPluginManager.getErrors());
        Collections.reverse(errors);
        for (OpenSearchBpcPluginError error : errors) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("at", formattedDate(error.getDateTime().toDate()));
            entry.put("message", error.getMessage());
            // The "error" key is added only when the plugin error carries an exception; otherwise
            // the entry has just "at" and "message".
            if (error.getException() != null) {
                entry.put("error", error.getException().getLocalizedMessage());
            }
            formattedErrors.add(entry);
        }
        result.put("lastErrors", formattedErrors);


        return result;
    }

    @Override
    protected Map<String, Object> getBundleMap(Bundle bundle) {
        // Starts from the parent's bundle map and adds admin-only details to it.
        Map<String, Object> bundleMap = super.getBundleMap(bundle);

        // Karaf's combined bundle state where the Karaf BundleService answers, else the OSGi state.
        String stateString = BpcBundleUtil.getBundleState(this.bundleContext, bundle);

        // The computed state replaces any "state" value the parent may have put.
        bundleMap.put("state", stateString);

        String bundleFilename = BpcBundleUtil.getBundleFilename(bundle);
        // Filename and symbolic name are added only when known, so those keys can be absent from a
        // bundle's map.
        if (bundleFilename != null) {
            bundleMap.put("filename", bundleFilename);
        }

        String symbolicName = bundle.getSymbolicName();
        if (symbolicName != null) {
            bundleMap.put("symbolicName", symbolicName);
        }

        return bundleMap;
    }

    /**
     * Returns {"connected": list, "useSameModules": flag}. Any failure, including a missing
     * "connectedServers" entry, makes the method return null, so callers must check for it.
     */
    public Map<String, Object> getServers() {
        try {
            List<Map<String, Object>> connectedServers = (List<Map<String, Object>>) this.openSearchBpcPluginManager.getConnectedServers(this.oss).asMap().get("connectedServers");
            boolean useSameModules = true;
            if (connectedServers.size() > 1) {
                // Only neighbouring pairs are compared: with three servers, pairs (0,1) and (1,2)
                // are checked. Because areEqual behaves transitively, this covers every server,
                // and the first mismatch stops the loop.
                for (int i = 0; i <= connectedServers.size() - 2; i++) {
                    Map<String, Object> cs1 = connectedServers.get(i);
                    Map<String, Object> cs2 = connectedServers.get(i + 1);

                    // A null server map is treated like a server without loaded modules.
                    List<Map<String,Object>> loadedModules1 = cs1 == null ? null : (List<Map<String,Object>>) cs1.get("loadedModules");
                    List<Map<String,Object>> loadedModules2 = cs2 == null ? null : (List<Map<String,Object>>) cs2.get("loadedModules");

                    // Modules are matched after sorting both lists by their "id" value, so the
                    // same modules loaded in a different order still count as equal.
                    if (!areEqual(loadedModules1, loadedModules2, "id")) {
                        useSameModules = false;
                        break;
                    }
                }
            }
            Map<String, Object> servers = new HashMap<>();
            servers.put("connected", connectedServers);
            servers.put("useSameModules", useSameModules);
            return servers;

        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Both lists are sorted in place by the value under mapKey, which reorders the caller's lists,
     * and are then compared element by element with Map.equals.
     */
    public boolean areEqual(List<Map<String, Object>> listOfMaps1, List<Map<String, Object>> listOfMaps2, String mapKey) {
        // Two null lists count as equal.
        if (listOfMaps1 == null && listOfMaps2 == null)
            return true;

        // After the first check, exactly one list being null gives false.
        if (listOfMaps1 != null && listOfMaps2 == null || listOfMaps1 == null)
            return false;

        // Lists of different sizes are unequal before any sorting happens.
        if (listOfMaps1.size() != listOfMaps2.size())
            return false;

        listOfMaps1.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // The key values must be Strings or the cast throws. If one value is null and the
                // other is not, the comparator throws NullPointerException, which getServers turns
                // into a null result.
                String keyValue1 = (String) o1.get(mapKey);
                String keyValue2 = (String) o2.get(mapKey);
                return Objects.compare(
                        keyValue1,
                        keyValue2,
                        Comparator.comparing(String::toString)
                );
            }
        });

        // The second list gets the same ordering as the first, so that equal keys line up at the
        // same index.
        listOfMaps2.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String keyValue1 = (String) o1.get(mapKey);
                String keyValue2 = (String) o2.get(mapKey);
                return Objects.compare(
                        keyValue1,
                        keyValue2,
                        Comparator.comparing(String::toString)
                );
            }
        });

        for (int i=0;i<listOfMaps1.size();i++){

            Map<String, Object> map1 = listOfMaps1.get(i);
            Map<String, Object> map2 = listOfMaps2.get(i);

            // Whole maps are compared, not just the key. For example, [{id:a, v:1}, {id:b}] and
            // [{id:b}, {id:a, v:1}] are equal after sorting, but changing v to 2 in one of them
            // makes them unequal.
            if ( !map1.equals(map2) ) {
                return false;
            }
        }

        return true;
    }

}
