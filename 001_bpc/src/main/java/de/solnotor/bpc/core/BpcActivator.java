/*
 * Starts and stops the platform's core bundle inside an OSGi framework. start creates the core
 * services one by one and registers each under its interface, keeping every registration in a
 * list. It then loads the built-in modules through the module manager, starts the checkers,
 * schedules two Quartz jobs in one group, and tracks the HttpService to put the websocket and
 * metrics servlets on each one that appears. Any exception from the checker start onward makes
 * start call stop before rethrowing. So stop must handle a half-finished start; it unregisters
 * whatever the list holds, newest first.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientFactoryService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResultReportService;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.api.service.ActionService;
import de.solnotor.bpc.api.service.AutoCreateModuleInstancesService;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.api.service.HttpHeaderContentSubstitutorService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.api.service.InternationalizationService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.apikey.APIKeySecurityCheck;
import de.solnotor.bpc.core.apikey.APIKeysModule;
import de.solnotor.bpc.core.auditlog.AuditLogServiceImpl;
import de.solnotor.bpc.core.auditlog.OpenSearchAuditLogger;
import de.solnotor.bpc.core.autocreate.AutoCreateModuleInstancesServiceImpl;
import de.solnotor.bpc.core.auth.ClientSessionManagerImpl;
import de.solnotor.bpc.core.auth.ClientSessionsChecker;
import de.solnotor.bpc.core.auth.ClientSessionsEventFilter;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.core.auth.CsrfTokenServiceImpl;
import de.solnotor.bpc.core.auth.IdentityProviderBackendConnectionValidator;
import de.solnotor.bpc.core.auth.IdentityProviderConnectionTester;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.IdentityProviderSettingsValidator;
import de.solnotor.bpc.core.auth.IpPinningService;
import de.solnotor.bpc.core.auth.IpPinningServiceImpl;
import de.solnotor.bpc.core.auth.jaas.jdbc.JDBCBackingEngineFactory;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.backup.CleanupBpcBackupRepositoryJob;
import de.solnotor.bpc.core.bom.BomCollectorServiceImpl;
import de.solnotor.bpc.core.datalock.DataLockService;
import de.solnotor.bpc.core.datalock.DataLockServiceImpl;
import de.solnotor.bpc.core.db.DataSourceConnectionTester;
import de.solnotor.bpc.core.db.DataSourceInstanceType;
import de.solnotor.bpc.core.db.DataSourcesSettingValidator;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.deployment.DeploymentImporter;
import de.solnotor.bpc.core.deployment.DeploymentManagerImpl;
import de.solnotor.bpc.core.deployment.DeploymentSystemInstanceType;
import de.solnotor.bpc.core.deployment.DeploymentSystemSettingsValidator;
import de.solnotor.bpc.core.fewrapper.FeWrapperService;
import de.solnotor.bpc.core.fewrapper.FeWrapperServiceImpl;
import de.solnotor.bpc.core.filestorage.FileStorageConnectionTester;
import de.solnotor.bpc.core.filestorage.FileStorageInstanceType;
import de.solnotor.bpc.core.filestorage.FileStorageServiceImpl;
import de.solnotor.bpc.core.filestorage.FileStorageSettingValidator;
import de.solnotor.bpc.core.filestorage.objectstorage.ObjectStorageClientFactoryServiceImpl;
import de.solnotor.bpc.core.filestorage.objectstorage.ObjectStorageClientPoolServiceImpl;
import de.solnotor.bpc.core.frontendlogging.FrontendLoggingManager;
import de.solnotor.bpc.core.frontendlogging.FrontendLoggingManagerImpl;
import de.solnotor.bpc.core.httpproxy.HttpHeaderContentSubstitutorServiceImpl;
import de.solnotor.bpc.core.httpproxy.HttpProxyActionServiceImpl;
import de.solnotor.bpc.core.httpproxy.HttpProxyConnectionTester;
import de.solnotor.bpc.core.httpproxy.HttpProxyInstanceType;
import de.solnotor.bpc.core.httpproxy.HttpProxySecurityCheck;
import de.solnotor.bpc.core.httpproxy.HttpProxyServiceImpl;
import de.solnotor.bpc.core.indeximporter.IndexImporter;
import de.solnotor.bpc.core.internationalization.InternationalizationServiceImpl;
import de.solnotor.bpc.core.license.LicenseChecker;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManagerImpl;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.core.notification.NotificationManagerImpl;
import de.solnotor.bpc.core.opensearch.DeleteClosedIndicesJob;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.opensearch.PasswordEncryptorService;
import de.solnotor.bpc.core.opensearch.PasswordEncryptorServiceImpl;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginEventFilter;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManagerImpl;
import de.solnotor.bpc.core.percolators.PercolatorsChecker;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.performance.PerformanceMeasurementManager;
import de.solnotor.bpc.core.performance.PerformanceMeasurementManagerImpl;
import de.solnotor.bpc.core.replicator.OpenSearchSettingsValidator;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.replicator.ReplicationModuleInstanceSettingValidator;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogServiceImpl;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogService;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogServiceImpl;
import de.solnotor.bpc.core.resource.BpcNewCookieHeaderProvider;
import de.solnotor.bpc.core.security.check.BaseUrlHttpsCheck;
import de.solnotor.bpc.core.security.check.CheckResultReportServiceImpl;
import de.solnotor.bpc.core.security.check.CheckResultStorageServiceImpl;
import de.solnotor.bpc.core.security.check.HttpsCheck;
import de.solnotor.bpc.core.security.check.IpPinningCheck;
import de.solnotor.bpc.core.security.check.KarafFilePermissionsCheck;
import de.solnotor.bpc.core.security.check.OpenSearchTlsCheck;
import de.solnotor.bpc.core.security.check.tls.TlsCheck;
import de.solnotor.bpc.core.service.CoreModuleUpdatedEventFilter;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.core.service.ExtOpenSearchServiceImpl;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.core.service.IndexCleanupServiceImpl;
import de.solnotor.bpc.core.service.MaintenanceModeAcknowledgedEventFilter;
import de.solnotor.bpc.core.service.MetricsService;
import de.solnotor.bpc.core.service.MetricsServiceImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.core.service.QuartzSchedulerService;
import de.solnotor.bpc.core.service.QuartzSchedulerServiceImpl;
import de.solnotor.bpc.core.service.StatusServiceImpl;
import de.solnotor.bpc.core.storage.StorageServiceImpl;
import de.solnotor.bpc.core.websocket.BpcWebsocketServlet;
import de.solnotor.bpc.externalContent.ExternalContentModule;
import de.solnotor.bpc.flow.FlowActionServiceImpl;
import de.solnotor.bpc.flow.FlowConnectionTester;
import de.solnotor.bpc.flow.FlowModule;
import de.solnotor.bpc.flow.FlowServiceImpl;
import de.solnotor.bpc.flow.instanceTypes.IguasuInstanceType;
import de.solnotor.bpc.flow.instanceTypes.InubitInstanceType;
import de.solnotor.bpc.globalsearch.GlobalsearchModule;
import de.solnotor.bpc.htmlContent.HtmlContentModule;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstanceSettingsValidator;
import de.solnotor.bpc.util.DictionaryUtil;

import io.prometheus.client.exporter.MetricsServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.TriggerBuilder;

/**
 * Activator of the core bundle. It creates the core's services and registers them in the order
 * their constructors and start methods look each other up, loads the built-in modules, starts the
 * checkers and the Quartz jobs, and registers the websocket and the Prometheus metrics servlets.
 * stop undoes all of it in reverse order.
 */
public class BpcActivator implements BundleActivator {

    private static final Logger LOGGER = LogManager.getLogger(BpcActivator.class);

    /**
     * Aliases of the servlets registered through the HttpService.
     */
    public static final String WEBSOCKET_SERVLET_ALIAS = "/bpc-websocket";
    public static final String METRICS_SERVLET_ALIAS = "/bpc-metrics";

    /**
     * Every job the core schedules uses this group, so stop can remove all of them with a single
     * deleteAllJobsOfGroup call.
     */
    private static final String QUARTZ_JOB_GROUP = "bpc-core";
    /**
     * Closed indices are the copies a reindex leaves behind; the newest one per alias is kept.
     */
    private static final int NUMBER_OF_CLOSED_INDICES_TO_KEEP = 1;
    /**
     * Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so this
     * fires every day at 03:30:00.
     */
    private static final String DELETE_CLOSED_INDICES_CRON_PATTERN = "0 30 3 * * ?";

    /**
     * A registration and the interface it was registered under, kept in registration order.
     */
    private record Registration(ServiceRegistration<?> serviceRegistration, Class<?> serviceClass) {
    }

    /**
     * register appends to this list in call order. stop unregisters a reversed copy and then
     * clears the list, so a second stop finds nothing left to unregister.
     */
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * Filled before the try block of start and started there in list order. stop stops and clears
     * them, so they are not stopped twice.
     */
    private final List<Checker> checkers = new ArrayList<>();
    /**
     * Held in a field because stop needs it to delete the core's jobs. It is null before start
     * reaches its creation, and stop checks for that.
     */
    private QuartzSchedulerService quartzSchedulerService;
    /**
     * Null until start opens it; stop closes it only when it is set, which covers a start that
     * failed earlier.
     */
    private ServiceTracker<HttpService, HttpService> httpServiceTracker;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: START", bundleContext.getBundle().getSymbolicName());

        // The first step of start. stop undoes it as its very last step, so it stays in place
        // around every core service.
        BpcNewCookieHeaderProvider.setAsUglyWorkaround();

        // Created first because later steps in start read from it: the server UUID, the system
        // checker interval, the backup cleanup cron pattern and the metrics credentials.
        final CoreBundleConfigurationImpl coreBundleConfiguration = new CoreBundleConfigurationImpl(bundleContext);
        register(bundleContext, CoreBundleConfiguration.class, coreBundleConfiguration);
        // The event manager and the percolators manager get this same UUID.
        final String serverUUID = coreBundleConfiguration.getServerUUID();
        register(bundleContext, EventManager.class, new EventManagerImpl(bundleContext, serverUUID));
        register(bundleContext, ErrorResponseService.class, new ErrorResponseServiceImpl(bundleContext));
        register(bundleContext, PasswordEncryptorService.class, new PasswordEncryptorServiceImpl(bundleContext));
        this.quartzSchedulerService = new QuartzSchedulerServiceImpl(bundleContext);
        // The scheduler object is registered twice: here under the core's interface and next under
        // the API interface. The cast to QuartzSchedulerServiceImpl is what lets the same object
        // pass as the API type.
        register(bundleContext, QuartzSchedulerService.class, this.quartzSchedulerService);
        // the same scheduler for the modules, under the API interface they track
        register(bundleContext, de.solnotor.bpc.api.service.QuartzSchedulerService.class, (QuartzSchedulerServiceImpl) this.quartzSchedulerService);
        register(bundleContext, LicenseService.class, new LicenseServiceImpl(bundleContext));

        // Connects to OpenSearch and prepares the bpc-* indices before any manager reads them
        register(bundleContext, OpenSearchService.class, new OpenSearchServiceImpl(bundleContext, coreBundleConfiguration));
        register(bundleContext, IndexCleanupService.class, new IndexCleanupServiceImpl(bundleContext));
        register(bundleContext, CoreBundleService.class, new CoreBundleServiceImpl(bundleContext));

        // The audit logger is set before registration, so the registered service never lacks one.
        final AuditLogServiceImpl auditLogService = new AuditLogServiceImpl(bundleContext, coreBundleConfiguration);
        auditLogService.setAuditLogger(new OpenSearchAuditLogger(bundleContext, coreBundleConfiguration));
        register(bundleContext, AuditLogService.class, auditLogService);

        register(bundleContext, DatabaseManager.class, new DatabaseManagerImpl(bundleContext));
        register(bundleContext, ReplicationManager.class, new ReplicationManagerImpl(bundleContext));
        register(bundleContext, LookupJoinsManager.class, new LookupJoinsManagerImpl(bundleContext));
        register(bundleContext, BackupManager.class, new BackupManagerImpl(bundleContext));
        register(bundleContext, NotificationManager.class, new NotificationManagerImpl(bundleContext));
        register(bundleContext, CsrfTokenService.class, new CsrfTokenServiceImpl(bundleContext));
        register(bundleContext, IpPinningService.class, new IpPinningServiceImpl(bundleContext));
        register(bundleContext, PercolatorsManager.class, new PercolatorsManagerImpl(bundleContext, serverUUID));
        register(bundleContext, InternationalizationService.class, new InternationalizationServiceImpl(bundleContext));
        register(bundleContext, DataLockService.class, new DataLockServiceImpl(bundleContext));
        register(bundleContext, ObjectStorageClientPoolService.class, new ObjectStorageClientPoolServiceImpl(bundleContext));
        register(bundleContext, ObjectStorageClientFactoryService.class, new ObjectStorageClientFactoryServiceImpl(bundleContext));
        register(bundleContext, FileStorageService.class, new FileStorageServiceImpl(bundleContext));
        register(bundleContext, HttpProxyService.class, new HttpProxyServiceImpl(bundleContext));
        register(bundleContext, FlowService.class, new FlowServiceImpl(bundleContext));
        // The type is the host of the bpc:// URLs the actions are started with: flow instances
        // live in the "flow" module, HTTP proxies in the "backendconnection" module.
        register(bundleContext, ActionService.class, new FlowActionServiceImpl(bundleContext),
                DictionaryUtil.dictionaryOf("action.service.type", FlowModule.MODULE_ID));
        register(bundleContext, ActionService.class, new HttpProxyActionServiceImpl(bundleContext),
                DictionaryUtil.dictionaryOf("action.service.type", BackendConnectionsModule.MODULE_ID));
        // This manager and the next are handed the configuration object directly instead of
        // looking it up.
        register(bundleContext, FrontendLoggingManager.class, new FrontendLoggingManagerImpl(bundleContext, coreBundleConfiguration));
        register(bundleContext, PerformanceMeasurementManager.class, new PerformanceMeasurementManagerImpl(bundleContext, coreBundleConfiguration));
        register(bundleContext, BomCollectorService.class, new BomCollectorServiceImpl(bundleContext));
        register(bundleContext, DeploymentManager.class, new DeploymentManagerImpl(bundleContext));
        register(bundleContext, CheckResultStorageService.class, new CheckResultStorageServiceImpl(bundleContext));
        register(bundleContext, CheckResultReportService.class, new CheckResultReportServiceImpl(bundleContext));
        register(bundleContext, StatusService.class, new StatusServiceImpl(bundleContext));
        register(bundleContext, ExtOpenSearchService.class, new ExtOpenSearchServiceImpl(bundleContext));
        register(bundleContext, HttpHeaderContentSubstitutorService.class, new HttpHeaderContentSubstitutorServiceImpl(bundleContext));
        // Kept in a local variable because PrometheusExports.register needs it further down in
        // start.
        final MetricsServiceImpl metricsService = new MetricsServiceImpl(bundleContext);
        register(bundleContext, MetricsService.class, metricsService);
        register(bundleContext, TailsyncLogService.class, new TailsyncLogServiceImpl(bundleContext));
        register(bundleContext, ReplicationJobsLogService.class, new ReplicationJobsLogServiceImpl(bundleContext));
        register(bundleContext, OpenSearchBpcPluginManager.class, new OpenSearchBpcPluginManagerImpl(bundleContext, coreBundleConfiguration));
        // Registered under Karaf's JAAS BackingEngineFactory interface, the only registration here
        // that is not a platform type.
        register(bundleContext, BackingEngineFactory.class, new JDBCBackingEngineFactory());

        // All settings validators and connection testers are attached before the manager is
        // registered, so anyone who obtains the ModuleManager service gets it fully set up.
        final ModuleManagerImpl moduleManager = new ModuleManagerImpl(bundleContext);
        moduleManager.setSettingValidator(new ViewConfigurationValidator());
        moduleManager.setSettingValidator(new IdentityProviderBackendConnectionValidator(bundleContext));
        moduleManager.setSettingValidator(new IdentityProviderSettingsValidator(bundleContext));
        moduleManager.setSettingValidator(new ReplicationModuleInstanceSettingValidator(bundleContext));
        moduleManager.setSettingValidator(new OpenSearchSettingsValidator(bundleContext));
        moduleManager.setSettingValidator(new DeploymentSystemSettingsValidator(bundleContext));
        moduleManager.setSettingValidator(new DataSourcesSettingValidator(bundleContext));
        moduleManager.setSettingValidator(new FileStorageSettingValidator(bundleContext));
        moduleManager.setSettingValidator(new LogServiceModuleInstanceSettingsValidator(bundleContext));
        moduleManager.setConnectionTester(new FlowConnectionTester(bundleContext));
        moduleManager.setConnectionTester(new IdentityProviderConnectionTester(bundleContext));
        moduleManager.setConnectionTester(new HttpProxyConnectionTester(bundleContext));
        moduleManager.setConnectionTester(new DataSourceConnectionTester(bundleContext));
        moduleManager.setConnectionTester(new FileStorageConnectionTester(bundleContext));
        register(bundleContext, ModuleManager.class, moduleManager);

        // Receives the module manager and the configuration as arguments rather than looking them
        // up.
        final ClientSessionManagerImpl clientSessionManager = new ClientSessionManagerImpl(bundleContext, moduleManager, coreBundleConfiguration);
        // All four filters are added before registration. An event that any of them reports as
        // blacklisted is held back from the frontends.
        clientSessionManager.addBlacklistEventFilter(new ClientSessionsEventFilter());
        clientSessionManager.addBlacklistEventFilter(new CoreModuleUpdatedEventFilter());
        clientSessionManager.addBlacklistEventFilter(new MaintenanceModeAcknowledgedEventFilter());
        clientSessionManager.addBlacklistEventFilter(new OpenSearchBpcPluginEventFilter());
        register(bundleContext, ClientSessionManager.class, clientSessionManager);
        register(bundleContext, AutoCreateModuleInstancesService.class, new AutoCreateModuleInstancesServiceImpl(bundleContext));
        register(bundleContext, FeWrapperService.class, new FeWrapperServiceImpl(bundleContext));

        // The checks wait for the loaded events of _core, apikeys and backendconnection: created before the modules load.
        final List<Check> checks = List.of(new APIKeySecurityCheck(bundleContext), new HttpProxySecurityCheck(bundleContext),
                new BaseUrlHttpsCheck(bundleContext), new IpPinningCheck(bundleContext), new KarafFilePermissionsCheck(bundleContext),
                new OpenSearchTlsCheck(bundleContext), new HttpsCheck(bundleContext), new TlsCheck(bundleContext));
        // Each check gets its own registration under Check, with its identifier as the
        // checkIdentifier property, so a lookup can select one check by that property.
        for (Check check : checks) {
            register(bundleContext, Check.class, check, DictionaryUtil.dictionaryOf("checkIdentifier", check.getIdentifier()));
        }

        // Built-in modules. Only _core, backendconnection and replication load without a licence;
        // the module manager queues the others until a licence is set.
        final CoreModule coreModule = new CoreModule(moduleManager, bundleContext.getBundle());
        // The core module is loaded directly, not through loadModule, so a failure here leaves
        // start without being caught. The next statement reads a setting from its configuration,
        // so it must be loaded first.
        moduleManager.loadModule(coreModule);
        // Registered only after the core module is loaded, because its backup setting comes from
        // that module's configuration.
        register(bundleContext, StorageService.class, new StorageServiceImpl(bundleContext,
                coreModule.getConfiguration().getSetting("defaultStorageServiceIndicesBackup")));

        // The five instance types are set before the module is loaded, so it is loaded already
        // knowing them.
        final BackendConnectionsModule backendConnectionsModule = new BackendConnectionsModule(moduleManager);
        backendConnectionsModule.setAsSupportedInstanceType(new IdentityProviderInstanceType());
        backendConnectionsModule.setAsSupportedInstanceType(new DataSourceInstanceType());
        backendConnectionsModule.setAsSupportedInstanceType(new DeploymentSystemInstanceType());
        backendConnectionsModule.setAsSupportedInstanceType(new FileStorageInstanceType());
        backendConnectionsModule.setAsSupportedInstanceType(new HttpProxyInstanceType());
        // Going through loadModule means a failing built-in module is only logged, and the modules
        // after it still load.
        loadModule(moduleManager, bundleContext, backendConnectionsModule);
        loadModule(moduleManager, bundleContext, new ReplicationModule(moduleManager));
        loadModule(moduleManager, bundleContext, new APIKeysModule(moduleManager, bundleContext));
        final FlowModule flowModule = new FlowModule(moduleManager);
        flowModule.setAsSupportedInstanceType(new IguasuInstanceType());
        flowModule.setAsSupportedInstanceType(new InubitInstanceType());
        loadModule(moduleManager, bundleContext, flowModule);
        loadModule(moduleManager, bundleContext, new ExternalContentModule(moduleManager));
        loadModule(moduleManager, bundleContext, new GlobalsearchModule(moduleManager));
        loadModule(moduleManager, bundleContext, new HtmlContentModule(moduleManager));
        // The log service module gets its backup setting from the core module's configuration, the
        // same way the storage service does above.
        loadModule(moduleManager, bundleContext, new LogServiceModule(moduleManager,
                coreModule.getConfiguration().getSetting("defaultLogServiceIndicesBackup")));

        // The checkers are only collected here; they start in this order inside the try block
        // below.
        this.checkers.add(new SystemChecker(bundleContext, coreModule, coreBundleConfiguration.getSystemCheckerIntervalInSeconds()));
        this.checkers.add(new ClientSessionsChecker(bundleContext));
        this.checkers.add(new PercolatorsChecker(bundleContext));
        this.checkers.add(new LicenseChecker(bundleContext));
        this.checkers.add(new DeploymentImporter(bundleContext));
        this.checkers.add(new IndexImporter(bundleContext));
        // From here on, any exception makes start call stop, which undoes the registrations and
        // checkers made so far, and then the exception is rethrown.
        try {
            for (Checker checker : this.checkers) {
                checker.startChecker();
            }

            // Daily cleanup of closed indices; the number to keep is handed to the job as job
            // data.
            this.quartzSchedulerService.scheduleJob(
                    JobBuilder.newJob(DeleteClosedIndicesJob.class)
                            .withIdentity("deleteClosedIndices", QUARTZ_JOB_GROUP)
                            .usingJobData("numberOfClosedIndicesToKeep", NUMBER_OF_CLOSED_INDICES_TO_KEEP)
                            .build(),
                    TriggerBuilder.newTrigger()
                            .withSchedule(CronScheduleBuilder.cronSchedule(DELETE_CLOSED_INDICES_CRON_PATTERN))
                            .build());
            // Cleans the backup repository on the cron pattern from the core configuration, with
            // the snapshots repository name as job data.
            this.quartzSchedulerService.scheduleJob(
                    JobBuilder.newJob(CleanupBpcBackupRepositoryJob.class)
                            .withIdentity("cleanupBpcBackupRepository", QUARTZ_JOB_GROUP)
                            .usingJobData("backupRepository", BackupManagerImpl.SNAPSHOTS_REPOSITORY_NAME)
                            .build(),
                    TriggerBuilder.newTrigger()
                            .withSchedule(CronScheduleBuilder.cronSchedule(coreBundleConfiguration.getOpenSearchBackupRepositoryCleanupCronPattern()))
                            .build());

            PrometheusExports.register(bundleContext, metricsService);
            // No customizer is passed, so the tracker uses the overrides of this anonymous
            // subclass. The servlets are added on each HttpService the tracker receives and
            // removed when it goes away, even if the HttpService arrives after this bundle
            // started.
            this.httpServiceTracker = new ServiceTracker<>(bundleContext, HttpService.class, null) {
                @Override
                public HttpService addingService(ServiceReference<HttpService> reference) {
                    // super.addingService gets the service object from the bundle context.
                    // Returning it, not null, keeps the service tracked so removedService is
                    // called later.
                    final HttpService httpService = super.addingService(reference);
                    registerServlets(bundleContext, httpService, coreBundleConfiguration);
                    return httpService;
                }

                @Override
                public void removedService(ServiceReference<HttpService> reference, HttpService httpService) {
                    unregisterServlets(httpService);
                    // super.removedService releases the service object once the servlets are
                    // removed.
                    super.removedService(reference, httpService);
                }
            };
            // Opening the tracker also calls addingService for an HttpService that is already
            // registered.
            this.httpServiceTracker.open();
        } catch (Exception ex) {
            // stop handles this partial state: the tracker and the scheduler are checked for null,
            // and the lists hold only what has been done so far.
            stop(bundleContext);
            throw ex;
        }

        LOGGER.info("{}: STARTED", bundleContext.getBundle().getSymbolicName());
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: STOP", bundleContext.getBundle().getSymbolicName());

        if (this.httpServiceTracker != null) {
            this.httpServiceTracker.close();
        }
        // Called on every stop, including one that follows a start failing before
        // PrometheusExports.register.
        PrometheusExports.unregister();

        if (this.quartzSchedulerService != null) {
            try {
                // A failure here is only logged, so the checkers and the registrations are still
                // torn down.
                this.quartzSchedulerService.deleteAllJobsOfGroup(QUARTZ_JOB_GROUP);
            } catch (Exception ex) {
                LOGGER.error("Failed to delete the Quartz jobs of the core.", ex);
            }
        }
        for (Checker checker : this.checkers) {
            Checker.stop(checker);
        }
        this.checkers.clear();

        // Reverse order; the module manager unloads all modules in its shutdownService.
        final List<Registration> reversed = new ArrayList<>(this.registrations);
        // The copy is reversed, so each service is unregistered before every service that was
        // registered ahead of it.
        Collections.reverse(reversed);
        for (Registration registration : reversed) {
            BpcService.unregister(bundleContext, registration.serviceRegistration(), registration.serviceClass());
        }
        // Cleared so that a later start begins with an empty list and a repeated stop unregisters
        // nothing.
        this.registrations.clear();

        // Both ObjectMapperPool singletons, one from each package, are destroyed only after every
        // service has been unregistered.
        de.solnotor.bpc.util.ObjectMapperPool.destroySingleton();
        de.solnotor.bpc.core.utils.ObjectMapperPool.destroySingleton();
        BpcNewCookieHeaderProvider.removeUglyWorkaround();
    }

    /**
     * Registers without service properties.
     */
    private <T> void register(BundleContext bundleContext, Class<T> serviceClass, T service) {
        register(bundleContext, serviceClass, service, null);
    }

    /**
     * Logs the interface name and records the registration together with its interface, which stop
     * passes to BpcService.unregister.
     */
    private <T> void register(BundleContext bundleContext, Class<T> serviceClass, T service, Dictionary<String, ?> properties) {
        LOGGER.info("Registering the '{}' service", serviceClass.getSimpleName());
        // The registration is recorded as soon as registerService returns, so it is undone by stop
        // even if a later step of start fails.
        this.registrations.add(new Registration(bundleContext.registerService(serviceClass, service, properties), serviceClass));
    }

    /**
     * Loading a licensed module without a licence only queues it, which is not an error.
     */
    private void loadModule(ModuleManager moduleManager, BundleContext bundleContext, de.solnotor.bpc.api.Module module) {
        // Unlike the core module, which takes the bundle in its constructor, these modules are
        // given the bundle here before loading.
        try {
            module.setModuleBundle(bundleContext.getBundle());
            moduleManager.loadModule(module);
        } catch (Exception ex) {
            // Logged and not rethrown, so start goes on with the next module.
            LOGGER.error("Failed to load the built-in module '{}'.", module.getModuleId(), ex);
        }
    }

    /**
     * The metrics servlet is guarded by basic auth with the generated metrics user of the core
     * configuration.
     */
    private void registerServlets(BundleContext bundleContext, HttpService httpService, CoreBundleConfiguration coreBundleConfiguration) {
        // Each servlet has its own try block, so a websocket servlet that fails to register does
        // not keep the metrics servlet from registering.
        try {
            httpService.registerServlet(WEBSOCKET_SERVLET_ALIAS, new BpcWebsocketServlet(bundleContext), null, null);
        } catch (Exception ex) {
            LOGGER.error("Failed to register the websocket servlet under '{}'.", WEBSOCKET_SERVLET_ALIAS, ex);
        }
        try {
            // The websocket servlet gets the default HttpContext (null). The metrics servlet gets
            // a BasicAuthHttpContext built from two system properties that default to null.
            httpService.registerServlet(METRICS_SERVLET_ALIAS, new MetricsServlet(), null, new BasicAuthHttpContext(
                    coreBundleConfiguration.getSystemPropertyValueAsString("de.solnotor.bpc.metrics.basic_auth.username", null),
                    coreBundleConfiguration.getSystemPropertyValueAsString("de.solnotor.bpc.metrics.basic_auth.password", null)));
        } catch (Exception ex) {
            LOGGER.error("Failed to register the metrics servlet under '{}'.", METRICS_SERVLET_ALIAS, ex);
        }
    }

    private void unregisterServlets(HttpService httpService) {
        // Both aliases are unregistered even if only one was registered. Each failure, such as an
        // alias that was never registered, is logged as a warning and the loop goes on.
        for (String alias : new String[]{WEBSOCKET_SERVLET_ALIAS, METRICS_SERVLET_ALIAS}) {
            try {
                httpService.unregister(alias);
            } catch (Exception ex) {
                LOGGER.warn("Failed to unregister the servlet '{}'.", alias, ex);
            }
        }
    }
}
