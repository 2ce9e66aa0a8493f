/*
 * Runs the core services module of one server. It keeps its module settings, the active identity
 * provider, the maintenance-mode handshake and the master-server role assigned through the
 * os-bpc-plugin. The constructor opens OSGi service trackers and registers inner event handlers by
 * topic and filter. Those handlers call back into refreshDataSources,
 * refreshOpenSearchIndexSettings, refreshIdentityProvider, updateLicenceSetting or the
 * maintenance-mode methods. The identity provider and its configuration are read and written under
 * one static lock, while the maintenance latch and master UUID are volatile fields shared by event
 * threads. destroy stops the checker, hands the module to the tracker and handler cleanup helpers,
 * and drops the configuration and manager references.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler.ServerModeOfThisServerChangedEvent;
import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerPlaceholder;
import de.solnotor.bpc.api.auth.BpcUserRole;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.auth.IdentityProviderChecker;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.db.DataSourceSettings;
import de.solnotor.bpc.core.exception.TimestampedException;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Core module of the BPC.
 * Keeps the core settings, the identity provider and the maintenance mode state
 * and reacts on the related events.
 */
public final class CoreModule implements de.solnotor.bpc.api.Module, PropertyChangeListener {

    private final static Logger LOG = Logger.getLogger(CoreModule.class.getName());

    /**
     * Used as the moduleId value in the LDAP filters of the four handlers that watch the core's
     * own settings, and sent as the sender id in this module's maintenance-mode acknowledgement.
     */
    public static final String MODULE_ID = "_core";
    public static final String MODULE_NAME = "Core Services";

    /**
     * Keys into the core module configuration. Within this class only the licenced modules,
     * identity provider backend connection, BPC base URL, client path, index and backup-on-changes
     * keys are read. The others are exposed as constants and not used here.
     */
    public static final String SETTING_REST_BASE_URL = "baseUrl";
    public static final String SETTING_REST_MODULE_URL = "moduleUrl";
    public static final String SETTING_MODULE_NAME = "module_name";
    public static final String SETTING_MODULE_ICON_CLASS = "module_iconCls";
    public static final String SETTING_MODULE_RESTRICTED_ACCESS = "module_restrictInstanceAccess";
    public static final String SETTING_MODULE_FORCE_LOAD = "moduleForceLoad";
    public static final String SETTING_MODULEHEADER_ENABLED = "moduleHeader_enabled";
    public static final String SETTING_MODULEHEADER_DESCRIPTION = "moduleHeader_description";
    public static final String SETTING_LICENCED_MODULES = "licencedModules";
    public static final String SETTING_LICENSE_NOTIFICATIONS = "licenseNotifications";
    public static final String SETTING_THEME_NAME = "theme_name";
    public static final String SETTING_LOGIN_SHOWTENANT = "login_showTenant";
    public static final String SETTING_LOGIN_TENANT = "login_tenantDefaultValue";
    public static final String SETTING_LOGIN_WELCOMEMSG = "login_welcomeMsg";
    public static final String SETTING_LOGIN_TITLE = "login_title";
    public static final String SETTING_LOGIN_SHOW_PW_RESET = "login_showReset";
    public static final String SETTING_WELCOMENOTIFICATION = "welcomeNotification";
    public static final String SETTING_BROWSER_TITLE = "browser_title";
    public static final String SETTING_BROWSER_FAV_ICON = "gui_favIcon";
    public static final String SETTING_LOGIN_DEFAULTLANGUAGE = "login_defaultLanguage";
    public static final String SETTING_LOGIN_SHOWLANGUAGESELECTOR = "login_showLanguageSelector";
    public static final String SETTING_LOGIN_REDIRECT_URL = "login_redirectUrl";
    public static final String SETTING_CLIENT_PATH = "clientPath";
    public static final String SETTING_CUSTOM_TRANSLATIONS = "customTranslations";
    public static final String SETTING_DEPLOYMENT = "deployment";
    public static final String SETTING_TRANSLATIONS_FALLBACK_LANGUAGE = "translationsFallbackLanguage";
    public static final String SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION = "identityProviderBackendConnection";
    public static final String SETTING_BPC_BASE_URL = "bpcBaseUrl";

    /**
     * Property names of the core bundle configuration rather than of the module settings. The file
     * system limit is read through getMaintenanceModeFileSystemLimitInMB. Maintenance mode and the
     * forced local provider are read through the CoreBundleConfiguration service.
     */
    public static final String CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED = "de.solnotor.bpc.core.maintenancemode";
    public static final String CORE_CONFIGURATION_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB
            = "de.solnotor.bpc.core.maintenancemode.fileSystemLimitInMB";
    public static final String CORE_CONFIGURATION_MAINTENANCE_MODE_MESSAGE
            = "de.solnotor.bpc.core.maintenancemode.message";
    public static final String CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER = "de.solnotor.bpc.core.forceLocalIdentityProvider";
    public static final String CORE_CONFIGURATION_COOKIE_SECURE = "de.solnotor.bpc.core.cookieSecure";

    /**
     * The three index keys are read by refreshOpenSearchIndexSettings and watched by
     * OpenSearchIndexSettingsUpdatedEventHandler. The backup-on-changes flag is read by
     * isBpcConfigurationIndexBackupOnChangesEnabled.
     */
    public static final String SETTING_BPC_CONFIGURATION_BACKUP_ON_CHANGES = "bpcConfigurationBackup_onChanges";
    public static final String SETTING_INDEX_CREATION_SETTINGS = "indexCreationSettings";
    public static final String SETTING_INDEX_TEMPLATES = "indexTemplates";
    public static final String SETTING_INDEX_DYNAMIC_TEMPLATES = "indexDynamicTemplates";
    public static final String BPC_CONFIGURATION_BACKUP_SETTING_NAME = "bpcConfigurationBackup";
    public static final String CSRF_TOKEN_NAME = "X-Csrf-Token";

    public static final String CORE_CONFIGURATION_ENCRYPTION_KEY = "de.solnotor.bpc.core.encryption.key";
    public static final String DEFAULT_ENCRYPTION_KEY = "<DEFAULT_ENCRYPTION_KEY>";

    /**
     * Replaced only by setConfiguration, which moves this module's property change listener from
     * the old object to the new one. It is set to null by destroy, after which getConfiguration
     * returns null.
     */
    private Bundle moduleBundle;
    private ModuleConfiguration moduleConfiguration;
    /**
     * Null until the first refreshIdentityProvider call finishes. It is written there and read by
     * the getters, all under IDENTITY_PROVIDER_LOCK.
     */
    private IdentityProvider identityProvider;
    private ModuleManager moduleManager;
    /**
     * Created lazily by keepAsLastOccurredException and capped there. It stays null until the
     * first recorded failure.
     */
    private java.util.List<TimestampedException> lastOccurredExceptions;

    /**
     * Each tracker is bound to this bundle's context in the constructor. getService throws
     * ServiceNotFoundException when the service is absent, which the callers below catch or pass
     * on.
     */
    private final BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<BackupManager> backupManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;

    /**
     * The handles returned by registerService. Each one pairs an inner handler with its topic list
     * and optional event filter.
     */
    private final ServiceRegistration<EventHandler> maintenanceModeChangedEventHandler;
    private final ServiceRegistration<EventHandler> maintenanceModeAcknowledgedEventHandler;
    private final ServiceRegistration<EventHandler> forceLocalIdentityProviderEventHandler;
    private final ServiceRegistration<EventHandler> maintenanceModeConfigPropertyUpdatedEventHandler;
    private final ServiceRegistration<EventHandler> openSearchBpcPluginEventHandler;
    private final ServiceRegistration<EventHandler> dataSourceUpdatedOrDeletedEventHandler;
    private final ServiceRegistration<EventHandler> openSearchIndexSettingsUpdatedEventHandler;
    private final ServiceRegistration<EventHandler> identityProviderBackendConnectionUpdatedEventHandler;
    private final ServiceRegistration<EventHandler> licensedModulesSettingUpdatedEventHandler;
    private final ServiceRegistration<EventHandler> backendConnectionsModuleLoadedEventHandler;
    private final ServiceRegistration<EventHandler> identityProviderUpdatedOrDeletedEventHandler;
    private final ServiceRegistration<EventHandler> licenseChangedEventHandler;
    private final ServiceRegistration<EventHandler> frontendUrlRelatedSettingsUpdatedEventHandler;

    /**
     * Non-null only while an enable or disable call waits for acknowledgements. It is set and
     * cleared only by the synchronized start and finish methods. It is read without a lock by the
     * guards and by the acknowledgement handler, so it is volatile to make each write visible to
     * those threads.
     */
    private volatile CountDownLatch maintenanceModeLatch;
    /**
     * Static, so it is one monitor shared by every CoreModule instance in the class loader. It
     * serialises refreshIdentityProvider with the provider getters and with
     * shouldTryToRefreshIdentityProvider.
     */
    private static final Object IDENTITY_PROVIDER_LOCK = new Object();
    /**
     * Set together with identityProvider at the end of refreshIdentityProvider. It is null
     * whenever the built-in fallback was chosen.
     */
    private IdentityProviderConfiguration identityProviderConfiguration;
    /**
     * Given this module in the constructor and started there as the last step; stopped first in
     * destroy.
     */
    private IdentityProviderChecker identityProviderChecker;
    /**
     * UUID of the master server, set by the plugin's SetAsMasterServer message; null until then.
     */
    private volatile String masterServerUUID;

    /**
     * The steps run in a fixed order. moduleBundle is assigned before getDefaultConfiguration,
     * which reads it. Trackers exist before any handler is registered, and the licence setting is
     * written only after both the configuration and licenseServiceTracker are in place. The
     * checker starts last, once everything it may call on this module is set up.
     */
    public CoreModule(ModuleManager moduleManager, Bundle moduleBundle) {
        super();

        LOG.info("CoreModule");

        this.moduleManager = moduleManager;
        this.moduleBundle = moduleBundle;
        // Starts from the defaults file in the bundle. A stored configuration arrives later
        // through setConfiguration, which also re-runs the data source, index and licence
        // refreshes.
        this.moduleConfiguration = getDefaultConfiguration();

        final BundleContext bundleContext = moduleBundle.getBundleContext();

        // Handlers read these final fields when their events arrive, so all trackers are created
        // before the first registerService call below.
        this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.lookupJoinsManagerTracker = new BpcServicesTracker<>(bundleContext, LookupJoinsManager.class);
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(
                bundleContext,
                OpenSearchBpcPluginManager.class
        );

        // Subscribes to the same acknowledge topic that enable and disable fire and that
        // getNumberOfModulesSupportingMaintenanceMode counts. The core is therefore one of the
        // counted modules, and this handler's own acknowledgement counts down the latch.
        this.maintenanceModeChangedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new MaintenanceModeChangedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/maintenanceMode/acknowledge"}
                )
        );
        // Receives every module's acknowledgement, including the core's own, and counts the
        // current latch down once per event.
        this.maintenanceModeAcknowledgedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new MaintenanceModeAcknowledgedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/maintenanceMode/acknowledged"}
                )
        );
        // Rebuilds the identity provider when the force-local flag is toggled. The new state is
        // re-read from the core bundle configuration, not from the event.
        this.forceLocalIdentityProviderEventHandler = bundleContext.registerService(
                EventHandler.class,
                new ForceLocalIdentityProviderEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/forceLocalIdentityProvider"}
                )
        );
        // No filter: any configPropertyUpdated event with an "enabled" property starts an
        // asynchronous enable or disable.
        this.maintenanceModeConfigPropertyUpdatedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new MaintenanceModeConfigPropertyUpdatedEventHandler(),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/maintenanceMode/configPropertyUpdated"}
                )
        );
        // No filter. The property names carried by each plugin event decide which branches of
        // OpenSearchBpcPluginEventHandler run.
        this.openSearchBpcPluginEventHandler = bundleContext.registerService(
                EventHandler.class,
                new OpenSearchBpcPluginEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/os-bpc-plugin"}
                )
        );
        // The filter passes only backend connection instances of type data_source. The literal
        // instance id noinstance, which marks the non-instance configuration, is excluded.
        // canProcessEvent then narrows updates to the JDBC-related settings, while deletions
        // always pass.
        this.dataSourceUpdatedOrDeletedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new DataSourceUpdatedOrDeletedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{
                            "de/solnotor/bpc/core/Configuration/moduleUpdated",
                            "de/solnotor/bpc/core/Configuration/moduleDeleted",},
                        EventConstants.EVENT_FILTER,
                        "(&"
                        + "(moduleId=backendconnection)"
                        + "(!(moduleInstanceId=noinstance))"
                        + "(moduleInstanceType=data_source)"
                        + ")"
                )
        );
        // Four handlers share this topic and filter, which selects the core's own base
        // configuration. Each one narrows it in canProcessEvent to the settings it cares about.
        this.openSearchIndexSettingsUpdatedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new OpenSearchIndexSettingsUpdatedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"},
                        EventConstants.EVENT_FILTER,
                        "(&"
                        + "(moduleId=" + MODULE_ID + ")"
                        + "(moduleInstanceId=noinstance)"
                        + ")"
                )
        );
        // Reacts when the core setting that names the identity provider's backend connection
        // changes.
        this.identityProviderBackendConnectionUpdatedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new IdentityProviderBackendConnectionUpdatedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"},
                        EventConstants.EVENT_FILTER,
                        "(&"
                        + "(moduleId=" + MODULE_ID + ")"
                        + "(moduleInstanceId=noinstance)"
                        + ")"
                )
        );
        // Same filter shape as the data source handler but for identity_provider instances. The
        // handler then ignores every instance except the one the core setting currently names.
        this.identityProviderUpdatedOrDeletedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new IdentityProviderUpdatedOrDeletedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{
                            "de/solnotor/bpc/core/Configuration/moduleUpdated",
                            "de/solnotor/bpc/core/Configuration/moduleDeleted",},
                        EventConstants.EVENT_FILTER,
                        "(&"
                        + "(moduleId=backendconnection)"
                        + "(!(moduleInstanceId=noinstance))"
                        + "(moduleInstanceType=identity_provider)"
                        + ")"
                )
        );
        // Watches the licencedModules setting of the core itself. Any edit of it is overwritten
        // again from the licence service.
        this.licensedModulesSettingUpdatedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new LicensedModulesSettingUpdatedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"},
                        EventConstants.EVENT_FILTER,
                        "(&"
                        + "(moduleId=" + MODULE_ID + ")"
                        + "(moduleInstanceId=noinstance)"
                        + ")"
                )
        );
        // The identity provider refers to a backend connection, so it is refreshed once that
        // module has loaded and its instances (among them idp_karaf) have been created.
        this.backendConnectionsModuleLoadedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new BackendConnectionsModuleLoadedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/backendModuleLoadedAndAutoCreateModuleInstancesDone"},
                        EventConstants.EVENT_FILTER,
                        "(moduleId=backendconnection)"
                )
        );
        // Carries the new License object in the "license" property.
        this.licenseChangedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new LicenseChangedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/licenseChanged"}
                )
        );
        // Watches the two settings that make up getBpcFrontendUrl and reports the new URL to the
        // plugin.
        this.frontendUrlRelatedSettingsUpdatedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new FrontendUrlRelatedSettingsUpdatedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC,
                        new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"},
                        EventConstants.EVENT_FILTER,
                        "(&"
                        + "(moduleId=" + MODULE_ID + ")"
                        + "(moduleInstanceId=noinstance)"
                        + ")"
                )
        );

        // Overwrites the licencedModules setting from the licence service at start-up. Whatever
        // the defaults file holds is merged with the current licence details before the module is
        // used.
        updateLicenseSettingToPreventManipulation();

        this.identityProviderChecker = new IdentityProviderChecker(this);
        this.identityProviderChecker.startChecker();
    }

    /**
     * Cleans up in an order that matters. The checker is stopped first so it cannot trigger a
     * refresh while the provider is being destroyed. Trackers and handlers go next, then the
     * provider itself. The listener is removed before the configuration reference is dropped.
     */
    @Override
    public void destroy() {
        LOG.info("destroy");

        try {
            // A failing stopChecker is only logged, so the rest of the cleanup still runs.
            if (this.identityProviderChecker != null) {
                this.identityProviderChecker.stopChecker();
            }
        }
        catch(Exception ex) {
            LOG.log(Level.SEVERE, moduleBundle.getSymbolicName()
                    + ": Failed to stop the " + this.identityProviderChecker.getClass().getSimpleName(), ex);
        }

        BpcServicesTracker.stopAll(this);
        EventManager.unregisterAllEventHandler(this);

        // Destroyed only here or when refreshIdentityProvider replaces it. The field itself is not
        // cleared.
        if (this.identityProvider != null) {
            this.identityProvider.destroy();
        }

        if (moduleConfiguration != null) {
            moduleConfiguration.removePropertyChangeListener(this);
        }

        // Only the ModuleConfigurationImpl implementation has a destroy step. Other
        // ModuleConfiguration types are just dereferenced.
        if (moduleConfiguration instanceof ModuleConfigurationImpl) {
            ((ModuleConfigurationImpl) moduleConfiguration).destroy();
        }

        // To free the references everywhere :D
        moduleConfiguration = null;
        moduleManager = null;
    }

    @Override
    public Bundle getModuleBundle() {
        return this.moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    /**
     * Any Throwable while looking up or reading the core bundle configuration yields false. A
     * missing configuration service therefore means the configured identity provider is used
     * rather than the forced local one.
     */
    public boolean isForceLocalIdentityProviderEnabled() {
        LOG.fine("isForceLocalIdentityProviderEnabled");

        try {
            return this.coreBundleConfigurationTracker.getService().isForceLocalIdentityProviderEnabled();
        }
        catch (Throwable ex) {
            LOG.log(Level.SEVERE,
                "Could not get the core configuration to read the force local identity provider value.", ex);
            return Boolean.FALSE;
        }
    }

    /**
     * Any Throwable yields false. With the service absent, enableMaintenanceMode(true) goes ahead,
     * and disableMaintenanceMode(true) returns early as already disabled.
     */
    public boolean isMaintenanceModeEnabled() {
        LOG.fine("isMaintenanceModeEnabled");

        try {
            return this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
        }
        catch (Throwable ex) {
            LOG.log(Level.SEVERE,
                "Could not get the core bundle configuration to read the maintenance mode status.", ex);
            return Boolean.FALSE;
        }
    }

    /**
     * Unsynchronised read of the volatile latch. The answer may already be stale when the caller
     * acts on it.
     */
    public boolean isMaintenanceModeUpdateAlreadyRunning() {
        return (this.maintenanceModeLatch != null);
    }

    /**
     * Check-and-set under the instance monitor. Of two threads racing into enable or disable, only
     * the first gets a latch; the second gets null and returns without firing events.
     */
    private synchronized CountDownLatch startMaintenanceModeUpdate(int count) {
        if (this.maintenanceModeLatch != null) {
            return null;
        }
        this.maintenanceModeLatch = new CountDownLatch(count);
        return this.maintenanceModeLatch;
    }

    /**
     * Clears the field only if it still holds the caller's latch. A caller that never got one
     * passes null, which matches only an already cleared field, so it cannot end another caller's
     * wait.
     */
    private synchronized void finishMaintenanceModeUpdate(CountDownLatch latch) {
        if (this.maintenanceModeLatch == latch) {
            this.maintenanceModeLatch = null;
        }
    }

    /**
     * Counts EventHandler services whose topic property equals the acknowledge topic exactly, this
     * module's own MaintenanceModeChangedEventHandler included. Handlers registered with a
     * wildcard topic do not match this equality filter. Each service is fetched only to be logged
     * and released at once. Any exception gives 0, so the latch starts at zero and await returns
     * immediately.
     */
    private int getNumberOfModulesSupportingMaintenanceMode() {
        LOG.info("getNumberOfModulesSupportingMaintenanceMode");

        int result = 0;

        try {
            final BundleContext bundleContext = getModuleBundle().getBundleContext();
            final Collection<ServiceReference<EventHandler>> sr = bundleContext.getServiceReferences(EventHandler.class,
                "(" + EventConstants.EVENT_TOPIC + "=de/solnotor/bpc/core/maintenanceMode/acknowledge)");

            if (sr != null) {
                for (ServiceReference<EventHandler> serviceReference : sr) {
                    result++;
                    LOG.info("Found maintenance mode handler: " + bundleContext.getService(serviceReference));
                    bundleContext.ungetService(serviceReference);
                }
            }
            else {
                LOG.log(Level.SEVERE, "Hey BPC developer, there is an error in "
                + "your get service references filter (CoreModule.getNumberOfModulesSupportingMaintenanceMode)! ;-)");
            }
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the number of modules supporting the maintenance mode", ex);
            result = 0;
        }

        return result;
    }

    /**
     * Runs the enable handshake. First it checks the guards, then counts the acknowledging
     * handlers and opens a latch of that size. It stores the flag when asked and fires the
     * acknowledge event, then waits up to 60 seconds. Example: three matching handlers give a
     * latch of 3, and after three acknowledged events await returns early. A false argument means
     * the configuration already holds the new value, so the already-enabled check and the write
     * are skipped.
     */
    public void enableMaintenanceMode(boolean writeToConfigIsNecessary) {
        LOG.info("enableMaintenanceMode writeToConfigIsNecessary=" + writeToConfigIsNecessary);

        // A fast, unsynchronised check. startMaintenanceModeUpdate below is the guard that
        // actually decides between concurrent callers.
        if (this.maintenanceModeLatch != null) {
            LOG.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
        }
        else if (writeToConfigIsNecessary && this.isMaintenanceModeEnabled()) {
            LOG.info("Nothing to do. The maintenance mode is already enabled!");
        }
        else {
            final long startTimeMillis = System.currentTimeMillis();
            CountDownLatch latch = null;
            try {
                // The count is taken before the latch exists, so a handler registered between this
                // call and the fired event is not waited for.
                final int numberOfModulesSupportingMaintenanceMode = this.getNumberOfModulesSupportingMaintenanceMode();
                latch = this.startMaintenanceModeUpdate(numberOfModulesSupportingMaintenanceMode);
                if (latch == null) {
                    LOG.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
                    return;
                }

                if (writeToConfigIsNecessary) {
                    // If this write or the event lookup throws, the catch logs it and no
                    // acknowledge event goes out. The finally block still clears the latch and
                    // reports the stored state.
                    this.coreBundleConfigurationTracker.getService().setMaintenanceModeEnabled(true);
                }

                // Now lets inform all the modules (by using events) to allow/prepare them to stop.
                this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge",
                    "enabled", Boolean.TRUE);

                // Now lets wait for the acknowledged modules
                try {
                    LOG.info("Maintenance mode enabled ... now waiting for "
                    + numberOfModulesSupportingMaintenanceMode + " acknowledgement events");
                    // The result of await is not checked. A full count-down and a 60-second
                    // timeout both continue into finally, and only the logged wait time tells them
                    // apart.
                    latch.await(60, TimeUnit.SECONDS);
                    LOG.info("Maintenance mode enabled ... waited " + (System.currentTimeMillis() - startTimeMillis)
                        + " ms for all acknowledgements");
                }
                catch(InterruptedException iex) {
                    // Who cares ;-)
                }
            }
            catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not enable the maintenance mode.", ex);
            }
            finally {
                // Reset in finally, also when writing or firing failed. Otherwise the "still
                // waiting" guard would block every later enable or disable.
                this.finishMaintenanceModeUpdate(latch);
                // The frontend event carries the value read back from the core bundle
                // configuration, not true. A write that failed is therefore reported as the
                // unchanged state.
                try {
                    this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode",
                            "enabled", this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled());
                } catch (ServiceNotFoundException ex) {
                    LOG.log(Level.SEVERE, "Failed to inform the frontends about the maintenance mode state.", ex);
                }
            }
        }
    }

    /**
     * Mirrors enableMaintenanceMode with false in the stored flag and the acknowledge event. The
     * same latch and the same 60-second wait are shared, so an enable and a disable can never wait
     * at the same time.
     */
    public void disableMaintenanceMode(boolean writeToConfigIsNecessary) {
        LOG.info("disableMaintenanceMode writeToConfigIsNecessary=" + writeToConfigIsNecessary);

        if (this.maintenanceModeLatch != null) {
            LOG.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
        }
        else if (writeToConfigIsNecessary && !this.isMaintenanceModeEnabled()) {
            LOG.info("Nothing to do. The maintenance mode is not enabled!");
        }
        else {
            final long startTimeMillis = System.currentTimeMillis();
            CountDownLatch latch = null;
            try {
                final int numberOfModulesSupportingMaintenanceMode = this.getNumberOfModulesSupportingMaintenanceMode();
                latch = this.startMaintenanceModeUpdate(numberOfModulesSupportingMaintenanceMode);
                if (latch == null) {
                    LOG.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
                    return;
                }

                if (writeToConfigIsNecessary) {
                    this.coreBundleConfigurationTracker.getService().setMaintenanceModeEnabled(false);
                }

                // Now lets inform all the modules (by using events) to allow/prepare them to stop.
                this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge",
                    "enabled", Boolean.FALSE);

                // Now lets wait for the acknowledged modules
                try {
                    LOG.info("Maintenance mode disabled ... now waiting for "
                    + numberOfModulesSupportingMaintenanceMode + " acknowledgement events");
                    latch.await(60, TimeUnit.SECONDS);
                    LOG.info("Maintenance mode disabled ... waited " + (System.currentTimeMillis() - startTimeMillis)
                        + " ms for all acknowledgements");
                }
                catch(InterruptedException iex) {
                    // Who cares ;-)
                }
            }
            catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not disable the maintenance mode.", ex);
            }
            finally {
                this.finishMaintenanceModeUpdate(latch);
                try {
                    this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode",
                            "enabled", this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled());
                } catch (ServiceNotFoundException ex) {
                    LOG.log(Level.SEVERE, "Failed to inform the frontends about the maintenance mode state.", ex);
                }
            }
        }
    }

    /**
     * Reads the limit as a long from the core bundle configuration property. The default of 10240
     * MB, that is 10 × 1024, applies when the property is unset. The method throws
     * ServiceNotFoundException when the configuration service is missing.
     */
    public long getMaintenanceModeFileSystemLimitInMB() throws ServiceNotFoundException {
        LOG.info("getMaintenanceModeFileSystemLimitInMB");

        // Default to 10 GB
        final long DEFAULT_VALUE = 10240L;

        return this.coreBundleConfigurationTracker.getService().getSystemPropertyValueAsLong(
            CORE_CONFIGURATION_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB, DEFAULT_VALUE);
    }

    /**
     * Builds a fresh configuration for MODULE_ID from the JSON file inside this bundle on every
     * call. The constructor uses it as the initial configuration.
     */
    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        LOG.info("getDefaultConfiguration");

        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
        mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/core/default_module_settings.json");

        return mcb.getModuleConfiguration();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Moves the listener to the new configuration, then refreshes data sources, index settings and
     * the licence setting from it in that order. The identity provider is not rebuilt here. A null
     * argument throws at addPropertyChangeListener, after the old listener has been removed but
     * before the field is replaced.
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        LOG.info("setConfiguration");

        ModuleConfiguration oldModuleConfiguration = this.moduleConfiguration;
        if (oldModuleConfiguration != null) {
            oldModuleConfiguration.removePropertyChangeListener(this);
        }

        moduleConfiguration.addPropertyChangeListener(this);

        this.moduleConfiguration = moduleConfiguration;

        this.refreshDataSources();
        this.refreshOpenSearchIndexSettings(moduleConfiguration);
        this.updateLicenseSettingToPreventManipulation();
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        LOG.fine("getConfiguration");

        return moduleConfiguration;
    }

    /**
     * Reading under the lock keeps callers from seeing a value while refreshIdentityProvider is
     * still choosing a new provider.
     */
    public IdentityProvider getIdentityProvider() {
        LOG.finest("getIdentityProvider");

        synchronized (IDENTITY_PROVIDER_LOCK) {
            return this.identityProvider;
        }
    }

    /**
     * Returns the placeholder whenever the provider does not implement IdentityManager. That
     * includes the null provider before the first refresh, because instanceof is false for null.
     */
    public IdentityManager getIdentityManager() {
        LOG.finest("getIdentityManager");

        synchronized (IDENTITY_PROVIDER_LOCK) {
            if (this.identityProvider instanceof IdentityManager) {
                return (IdentityManager) this.identityProvider;
            }

            // Ouch, the current identity provider has not been provided as default identity manager, bad luck
            // But we do not want to have a null object so take the identity manager placeholder
            return IdentityManagerPlaceholder.getInstance();
        }
    }

    /**
     * The identity provider backend connection in use; null while the built-in Karaf defaults
     * apply.
     */
    public IdentityProviderConfiguration getCurrentIdentityProviderConfiguration() {
        synchronized (IDENTITY_PROVIDER_LOCK) {
            return this.identityProviderConfiguration;
        }
    }

    /**
     * For callers without a CoreModule reference. It opens a short-lived ModuleManager tracker,
     * closed by try-with-resources. It throws ServiceNotFoundException or ModuleNotFoundException
     * when the manager or the core module cannot be found.
     */
    public static IdentityProviderConfiguration getCurrentIdentityProviderConfiguration(BundleContext bundleContext)
            throws ServiceNotFoundException, ModuleNotFoundException {
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).getCurrentIdentityProviderConfiguration();
        }
    }

    /**
     * Every session carries the bpcuser role (AbstractUserSession adds it), so only sessions
     * built without it are refused.
     */
    public boolean isUserAllowedToAccessBPC(UserSession userSession) {
        // A null session is refused as well.
        return userSession != null && userSession.hasRole(BpcUserRole.NAME);
    }

    /**
     * True when the plugin has named this server as master.
     */
    public boolean isMasterServer() {
        // The volatile field is copied once, so the null check and the comparison see the same
        // value even if a plugin event changes it in between. A missing core configuration is
        // logged and counts as not master.
        final String master = this.masterServerUUID;
        try {
            return master != null && master.equals(this.coreBundleConfigurationTracker.getService().getServerUUID());
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Could not get the core bundle configuration to read the server UUID.", ex);
            return false;
        }
    }

    /**
     * True once the plugin has named a master server (this one or another).
     */
    public boolean isMasterAndSlaveServerAlreadyDefined() {
        return this.masterServerUUID != null;
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    /**
     * Registered on the current configuration by setConfiguration. Each change reaching it is only
     * logged; no setting is acted on here.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        LOG.info("Got a property change event: " + evt);

        if (evt.getSource() instanceof ModuleConfiguration) {
            //maybe its one of our settings ?
        }
    }

    /**
     * Returns the list held by this module, not a copy, and null before the first recorded
     * failure.
     */
    public List<TimestampedException> getLastOccurredExceptions() {
        return this.lastOccurredExceptions;
    }

    /**
     * Synchronised because failures are recorded from event threads and the checker. After each
     * add, the oldest entries are dropped while the size is 12 or more. The list therefore holds
     * at most 11: with 11 entries, an add makes 12 and one removal brings it back to 11.
     */
    private synchronized void keepAsLastOccurredException(TimestampedException timestampedException) {
        LOG.info("keepAsLastOccurredException timestampedException=" + timestampedException);

        if(this.lastOccurredExceptions == null) {
            this.lastOccurredExceptions = new ArrayList<>();
        }

        this.lastOccurredExceptions.add(timestampedException);

        // The magical magical number
        while(this.lastOccurredExceptions.size() >= 12) {
            this.lastOccurredExceptions.remove(0);
        }
    }

    /**
     * Collects every Pax JDBC data source configuration through the module manager and hands the
     * whole list to the DatabaseManager in one call. Any failure is logged and kept in
     * lastOccurredExceptions instead of being thrown.
     */
    private void refreshDataSources() {
        LOG.info("refreshDataSources");

        try {
            final java.util.List<Map<String,Object>> paxJdbcDataSourceConfigurations =
                    DataSourceSettings.getAllPaxJdbcDataSourceConfigurations(this.moduleManager);

            this.databaseManagerTracker.getService()
                    .createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(paxJdbcDataSourceConfigurations);
        }
        catch(Exception ex) {
            LOG.log(Level.SEVERE, "Database sources processing failed.", ex);
            this.keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * Hands the index creation settings, the dynamic templates and the index templates of the
     * given configuration on to the OpenSearch service.
     */
    private void refreshOpenSearchIndexSettings(ModuleConfiguration moduleConfiguration) {
        LOG.info("refreshOpenSearchIndexSettings");

        // The three settings are passed one after another. If one call throws, the later ones are
        // skipped for this refresh, and the failure is recorded.
        try {
            final OpenSearchService openSearchService = this.openSearchServiceTracker.getService();
            openSearchService.setDefaultIndexCreationSettings(
                    moduleConfiguration.getSettingValue(SETTING_INDEX_CREATION_SETTINGS).asMap(null));
            openSearchService.setDefaultDynamicTemplates(
                    moduleConfiguration.getSettingValue(SETTING_INDEX_DYNAMIC_TEMPLATES).asList(null));
            openSearchService.refreshOpenSearchIndexTemplates(moduleConfiguration.getSetting(SETTING_INDEX_TEMPLATES));
        }
        catch(Exception ex) {
            LOG.log(Level.SEVERE, "OpenSearch index settings and templates refreshing failed.", ex);
            this.keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * True only when the JAAS provider with realm karaf is active as a fallback while the core
     * setting names a backend connection with a different provider. Example: a backend connection
     * with identityProvider "oidc" and an active karaf JAAS provider gives true. "local" or
     * "karaf" in any case, an empty id, a missing connection or any exception gives false. A null
     * identityProvider value throws inside the try and so also yields false.
     */
    public boolean shouldTryToRefreshIdentityProvider() {
        LOG.info("shouldTryToRefreshIdentityProvider");

        synchronized (IDENTITY_PROVIDER_LOCK) {

            if (this.isForceLocalIdentityProviderEnabled()) {
                LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, "
                        + "forced local identity provider is active");
                return false;
            }

            // Any provider other than a JaasProvider with realm karaf, including null before the
            // first refresh, means no retry is needed.
            if (!(this.identityProvider instanceof JaasProvider)
                    || !"karaf".equals(((JaasProvider) this.identityProvider).getLoginContextId())) {
                LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, "
                        + "Karaf is currently not the active identity provider.");
                return false;
            }

            try {
                final String idpBackendConnectionId = (String) this.moduleConfiguration
                        .getSetting(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).getValue();
                if (StringUtil.isNullOrEmpty(idpBackendConnectionId)) {
                    LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, "
                            + "the identity provider backend connection ID is not set.");
                    return false;
                }

                final ModuleConfiguration idpConfiguration = BackendConnections
                        .getModuleConfigurationOfIdentityProvider(this.moduleManager, idpBackendConnectionId);
                if (idpConfiguration == null) {
                    LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, "
                            + "the identity provider backend connection configuration is somehow 'null'.");
                    return false;
                }

                final String idpName = (String) idpConfiguration.getSetting("identityProvider").getValue();
                if (idpName.equalsIgnoreCase("local") || idpName.equalsIgnoreCase("karaf")) {
                    LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, "
                            + "Karaf is and should be used as identity provider.");
                    return false;
                }

                // Karaf is active, but another identity provider is configured ...
                // try refreshing the identity provider
                return true;
            } catch (Exception ex) {
                LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, failed to get "
                        + "the identity provider backend connection configuration.");
                return false;
            }
        }
    }

    /**
     * Chooses and installs the identity provider under the lock. The forced local flag gives no
     * configuration. Otherwise the backend connection named in the core setting is used, and
     * idp_karaf serves as fallback. A provider is then built by name, with the JAAS provider for
     * realm karaf as the last resort. Every exception is caught, so this method never throws.
     */
    public void refreshIdentityProvider() {
        LOG.info("refreshIdentityProvider");

        synchronized (CoreModule.IDENTITY_PROVIDER_LOCK) {
            try {
                final BundleContext bundleContext = this.getModuleBundle().getBundleContext();

                ModuleConfiguration idpConfiguration;
                // The flag comes from the core bundle configuration each time. A missing
                // configuration service counts as not forced, as
                // isForceLocalIdentityProviderEnabled shows.
                if (this.isForceLocalIdentityProviderEnabled()) {
                    // Default to the generated/internal identity provider
                    LOG.warning("Forced local identity provider, using JAAS with realm 'karaf'");
                    idpConfiguration = null;
                } else {
                    try {
                        // Default to the configured identity provider
                        final String idpBackendConnectionId = (String) this.moduleConfiguration
                                .getSetting(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).getValue();
                        if (!StringUtil.isNullOrEmpty(idpBackendConnectionId)) {
                            idpConfiguration = BackendConnections.getModuleConfigurationOfIdentityProvider(this.moduleManager,
                                    idpBackendConnectionId);
                        } else {
                            LOG.warning("No identity provider backend connection ID set. "
                                    + "Going to use the local/karaf IDP as fallback.");
                            idpConfiguration = null;
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Failed to get the identity provider backend connection. "
                                + "Going to use the local/Karaf IDP as fallback.", ex);
                        idpConfiguration = null;
                    }
                }

                // idp_karaf is used only while its identityProvider setting still reads karaf,
                // with an unset value counted as karaf. Any other value, or a lookup failure,
                // leaves idpConfiguration null.
                if (idpConfiguration == null) {
                    try {
                        // Without a usable backend connection the automatically created
                        // Karaf identity provider backend connection is used
                        idpConfiguration = BackendConnections.getModuleConfigurationOfIdentityProvider(this.moduleManager,
                                "idp_karaf");

                        if(!"karaf".equalsIgnoreCase(idpConfiguration
                                .getSettingValue("identityProvider").asString("karaf"))) {

                            // The generated/internal backend connection has been modified
                            idpConfiguration = null;
                        }
                    }
                    catch(Exception ex) {
                        LOG.log(Level.SEVERE, "Strange, failed to get the automatically created identity provider backend connection 'idp_karaf'. "
                                + "Going to use the local/Karaf IDP as fallback anyway.", ex);
                        idpConfiguration = null;
                    }
                }

                IdentityProvider idp;
                final String idpName;
                final int idpSessionExpirationMinutes;

                // Both values have defaults. A missing provider name reads as karaf, and a missing
                // expiry reads as 480 minutes, which is eight hours. The same defaults apply when
                // there is no configuration at all.
                if (idpConfiguration != null) {
                    idpName = idpConfiguration.getSettingValue("identityProvider").asString("karaf");
                    idpSessionExpirationMinutes = idpConfiguration.getSettingValue("identityProvider_sessionExpirationMinutes").asInt(480);
                } else {
                    idpName = "karaf";
                    idpSessionExpirationMinutes = 480;
                }

                try {
                    // The switch compares the name case-sensitively, so only "oidc" and "keycloak"
                    // select those providers. Every other name is used as a JAAS realm: "local" in
                    // any case maps to karaf, and a name such as "ldap" becomes realm ldap.
                    switch (idpName) {
                        case "oidc":
                            idp = new OidcIdentityProvider(bundleContext, new IdentityProviderConfiguration(idpConfiguration), idpSessionExpirationMinutes);
                            break;
                        case "keycloak":
                            idp = new KeycloakIdentityProvider(bundleContext, new IdentityProviderConfiguration(idpConfiguration), idpSessionExpirationMinutes);
                            break;
                        default:
                            final String loginContextId;
                            if (idpName.equalsIgnoreCase("local")) {
                                loginContextId = "karaf";
                            } else {
                                loginContextId = idpName;
                            }
                            LOG.info("Using JAAS with realm '" + loginContextId + "'");
                            // A JaasProvider already active with the same realm is kept and only
                            // gets the new expiry. A new instance would replace it and lose its
                            // sessions.
                            if (this.identityProvider instanceof JaasProvider
                                    && loginContextId.equals(((JaasProvider) this.identityProvider).getLoginContextId())) {
                                idp = this.identityProvider;
                                // just update the session expiration time ..
                                // otherwise we would loose all BPC sessions
                                ((JaasProvider) this.identityProvider).setSessionExpirationInMinutes(idpSessionExpirationMinutes);
                            }
                            else {
                                idp = new JaasProvider(bundleContext, loginContextId, idpSessionExpirationMinutes);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to initialize the identity provider: '"
                            + idpName
                            + "'. Going to use the local/Karaf IDP as fallback.", ex);
                    idp = null;
                }

                // Reached when construction threw. An active karaf JAAS provider is kept as it is.
                // Otherwise a new one is created with the expiry chosen above.
                if (idp == null) {
                    if (this.identityProvider instanceof JaasProvider
                            && "karaf".equals(((JaasProvider) this.identityProvider).getLoginContextId())) {
                        // that means that the instance is still valid
                        idp = this.identityProvider;
                    }
                    else {
                        idp = new JaasProvider(bundleContext, "karaf", idpSessionExpirationMinutes);
                    }
                }

                // The handler is set only when a backend configuration exists. Otherwise null is
                // passed, which also replaces any handler a reused provider had before.
                if (idp instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
                    UnsupportedIdentityProviderOperationsFallbackHandler handler = null;
                    if (idpConfiguration != null) {
                        try {
                            handler = new UnsupportedIdentityProviderOperationsFallbackHandler(idpConfiguration);
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Failed to initialize the UnsupportedIdentityProviderOperationsFallbackHandler", ex);
                        }
                    }
                    ((IdentityProviderWithUnsupportedOperationsFallbackHandler) idp)
                            .setUnsupportedIdentityProviderOperationsFallbackHandler(handler);
                }

                // Destroys the previous provider only when a different instance replaces it. A
                // reused provider survives.
                if (this.identityProvider != null && this.identityProvider != idp) {
                    this.identityProvider.destroy();
                }

                // Configuration and provider are assigned last and together. An exception anywhere
                // earlier leaves both previous values in place.
                this.identityProviderConfiguration = (idpConfiguration == null) ? null : new IdentityProviderConfiguration(idpConfiguration);
                this.identityProvider = idp;
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Identity provider processing failed.", ex);
                this.keepAsLastOccurredException(new TimestampedException(ex));
            }
        }
    }

    /**
     * Re-applies the current licence from the licence service. Without the service the setting
     * keeps whatever value it has, and the failure is recorded.
     */
    private void updateLicenseSettingToPreventManipulation() {
        LOG.info("updateLicenseSettingToPreventManipulation");

        try {
            this.updateLicenceSetting(this.licenseServiceTracker.getService().getLicense());
        }
        catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Updating core license setting failed.", ex);
            this.keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * Applies the licence carried by the event directly, without asking the licence service for
     * the current one.
     */
    private class LicenseChangedEventHandler extends AbstractEventHandler {

        public LicenseChangedEventHandler(BundleContext bundleContext) {
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // The cast fails with ClassCastException if "license" holds another type. A missing
            // property passes null on to updateLicenceSetting.
            final License license = (License) event.getProperty("license");

            CoreModule.this.updateLicenceSetting(license);
        }
    }

    /**
     * Copies the stored map and overlays the licence details on it. Keys not named by the details
     * stay as they were. Example: stored {a:1, b:2} and details {b:3, c:4} give {a:1, b:3, c:4},
     * which differs, so it is written. With null details the copy equals the stored map and
     * nothing is written, unless nothing was stored at all.
     */
    @SuppressWarnings("unchecked")
    private void updateLicenceSetting(License license) {
        LOG.info("updateLicenceSetting license=" + license);

        try {
            final Map<String, Object> oldLicencedSettingValue =
                    (Map<String, Object>) this.getConfiguration().getSetting(
                CoreModule.SETTING_LICENCED_MODULES).getValue();
            final Map<String, Object> newLicenseSettingValue = (oldLicencedSettingValue == null
                    ? new HashMap<>()
                    : new HashMap<>(oldLicencedSettingValue));
            final Map<String, Object> licenseDetails
                    = this.licenseServiceTracker.getService().getLicenseDetails(license);

            if (licenseDetails != null) {
                newLicenseSettingValue.putAll(licenseDetails);
            }

            // Only update the setting if the value changed
            if (oldLicencedSettingValue == null || !newLicenseSettingValue.equals(oldLicencedSettingValue)) {
                SimpleSettingImpl newLicenceSetting
                        = new SimpleSettingImpl(this.getConfiguration().getSetting(CoreModule.SETTING_LICENCED_MODULES));

                newLicenceSetting.setValue(newLicenseSettingValue);
                this.getConfiguration().updateSetting(newLicenceSetting, true);
            }
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Updating core license setting failed.", ex);
            this.keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * The stored value is unboxed from Boolean, so a null setting value throws
     * NullPointerException.
     */
    public boolean isBpcConfigurationIndexBackupOnChangesEnabled() {
        LOG.info("isBpcConfigurationIndexBackupOnChangesEnabled");
        return (Boolean) this.getConfiguration().getSetting(SETTING_BPC_CONFIGURATION_BACKUP_ON_CHANGES).getValue();
    }

    /**
     * A null or empty list gives false. Any list with at least one entry gives true, because the
     * loop returns on its first element whatever that setting is.
     */
    public boolean isBpcConfigurationIndexBackupNecessary(java.util.List<Setting> settings) {
        LOG.info("isBpcConfigurationIndexBackupNecessary settings=...");

        if (settings == null || settings.isEmpty()) {
            return false;
        }

        for (Setting setting : settings) {
            // Any changed setting needs a backup
            return true;
        }

        return false;
    }

    /**
     * Starts the backup job named core:bpc-configuration and writes the outcome to the user audit
     * log. Every exception, including a missing backup manager, ends in an audit warning and never
     * reaches the caller.
     */
    public void createBpcConfigurationSnapshot(UserSession userSession) {
        LOG.info("createBpcConfigurationSnapshot userSession=...");

        try {
            final BackupSnapshotInfo snapshotInfo = this.backupManagerTracker.getService().startBackupJob("core:bpc-configuration");
            UserAuditLog.info(userSession, "BackupCreated", "Backup with the snapshot name '"
                    + snapshotInfo.getSnapshotName() + "' created");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to create the 'bpc-configuration' index snapshot/backup.", ex);
            UserAuditLog.warning(userSession, "BackupFailed", "Backup of the 'bpc-configuration' index failed. "
                    + "Please be sure that 'path.repo' is set in the OpenSearch configuration.");
        }
    }

    public String getBpcFrontendUrl() {
        final String bpcBaseUrl = this.getConfiguration().getSettingValue(CoreModule.SETTING_BPC_BASE_URL).asString("http://localhost:8181");
        final String bpcClientPath = this.getConfiguration().getSettingValue(CoreModule.SETTING_CLIENT_PATH).asString("/");

        return StringUtil.glue(bpcBaseUrl, bpcClientPath, '/');
    }

    /**
     * The state this server reports to the os-bpc-plugin. Host name and address come from the
     * local host, the HTTP port from the Pax Web configuration (8181 when it can't be read).
     */
    private ServerStateInfoDTO createServerStateInfo(boolean maintenanceModeEnabled, boolean masterServer,
            String serverUuid, String bpcName, String bpcUrl) {
        // Both stay null when the local host cannot be resolved, and the DTO is built with those
        // nulls.
        String serverHostname = null;
        String serverAddress = null;
        try {
            serverHostname = InetAddress.getLocalHost().getHostName();
            serverAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            LOG.info("Could not get the server hostname and address.");
        }
        String serverHttpPort;
        // The ConfigurationAdmin tracker is closed by try-with-resources. An exception falls back
        // to "8181", including the null properties OSGi returns for a configuration that has none
        // yet. A configuration that has properties but no port entry yields a null port instead.
        try (BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker =
                     new BpcServicesTracker<>(this.getModuleBundle().getBundleContext(), ConfigurationAdmin.class)) {
            serverHttpPort = (String) configurationAdminTracker.getService().getConfiguration("org.ops4j.pax.web", null)
                    .getProperties().get("org.osgi.service.http.port");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not get the server http port from the configuration file: org.ops4j.pax.web.cfg", ex);
            serverHttpPort = "8181";
        }
        // Looked up outside any try, so a missing core bundle configuration goes to the caller.
        // Each caller below wraps this method in its own try.
        final CoreBundleConfiguration coreBundleConfiguration = this.coreBundleConfigurationTracker.getService();
        return new ServerStateInfoDTO(serverUuid, serverHostname, serverAddress, serverHttpPort,
                coreBundleConfiguration.getCoreVersion(), bpcName, bpcUrl, maintenanceModeEnabled,
                coreBundleConfiguration.isAvailableForReplicationEnabled(), masterServer);
    }

    /**
     * The maintenance mode property of the core configuration file changed (by hand, by a Karaf
     * command or through the configuration endpoint): the modules and the frontends are told. The
     * acknowledgements are awaited off the event thread.
     */
    private class MaintenanceModeConfigPropertyUpdatedEventHandler extends AbstractEventHandler {

        /**
         * Hands the work to the common ForkJoinPool, so the event thread is not held for up to 60
         * seconds. Only Boolean.TRUE enables. A missing or non-Boolean "enabled" disables. false
         * is passed because the configuration already holds the new value.
         */
        @Override
        protected void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            final boolean enabled = Boolean.TRUE.equals(event.getProperty("enabled"));
            CompletableFuture.runAsync(() -> {
                if (enabled) {
                    CoreModule.this.enableMaintenanceMode(false);
                } else {
                    CoreModule.this.disableMaintenanceMode(false);
                }
            });
        }
    }

    /**
     * Runs on the acknowledge topic and reports the new state to the os-bpc-plugin, using the
     * "enabled" value from the event.
     */
    private class MaintenanceModeChangedEventHandler extends AbstractEventHandler {

        /**
         * Registered on the acknowledge topic, so it runs once for every enable or disable
         * handshake. Its own acknowledgement counts down the core latch.
         */
        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            try {
                // A null "enabled" value throws when createServerStateInfo unboxes it. The catch
                // logs that, and the acknowledgement in finally is still sent.
                final Boolean maintenanceModeEnabled = (Boolean) event.getProperty("enabled");
                LOG.fine("maintenanceModeEnabled? " + maintenanceModeEnabled);

                // inform the os-bpc-plugin about our new state
                final CoreBundleConfiguration coreBundleConfiguration = CoreModule.this.coreBundleConfigurationTracker.getService();
                final ServerStateInfoDTO serverStateInfo = CoreModule.this.createServerStateInfo(maintenanceModeEnabled,
                        CoreModule.this.isMasterServer(),
                        coreBundleConfiguration.getServerUUID(),
                        coreBundleConfiguration.getBpcName(),
                        CoreModule.this.getBpcFrontendUrl()
                );
                CoreModule.this.eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message",
                        "msg", serverStateInfo);
            }
            catch(Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event: " + event, ex);
            }
            finally {
                // Sent from finally so that a failed state message still
                // counts down the core's latch. Without it, every enable or disable would wait the
                // full 60 seconds.
                try {
                    // and inform the core module about the handling
                    // we just use the moduleId's and a handler name prefix as the
                    // link between the sender and the listener
                    CoreModule.this.eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent(CoreModule.MODULE_ID, this.getClass().getName());
                }
                catch(Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to send the maintenance mode acknowledged event.", ex);
                }
            }
        }

    }

    /**
     * Counts down whichever latch is current when the event arrives. Acknowledgements that come
     * after the 60-second wait, or outside any handshake, are only logged.
     */
    private class MaintenanceModeAcknowledgedEventHandler extends AbstractEventHandler {

        public MaintenanceModeAcknowledgedEventHandler(BundleContext bundleContext) {
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // Copied once from the volatile field so the null check and countDown use the same
            // latch. Counting down past zero has no effect, so extra acknowledgements do no harm.
            final CountDownLatch latch = CoreModule.this.maintenanceModeLatch;
            if (latch != null) {
                LOG.info("Received an maintenance mode enabled acknowledgement from module '"
                        + event.getProperty("moduleId") + "' handler: " + event.getProperty("handler"));
                latch.countDown();
            }
            else {
                LOG.info("Ignoring event ... there core does not wait for maintenance mode enabled acknowledgements");
            }
        }

    }

    private class ForceLocalIdentityProviderEventHandler extends AbstractEventHandler {

        public ForceLocalIdentityProviderEventHandler(BundleContext bundleContext) {
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // The event value is only logged. refreshIdentityProvider re-reads the flag from the
            // core bundle configuration.
            final Boolean forceLocalIdentityProviderEnabled = (Boolean) event.getProperty("enabled");
            LOG.fine("forceLocalIdentityProviderEnabled? " + forceLocalIdentityProviderEnabled);

            CoreModule.this.refreshIdentityProvider();
        }

    }

    /**
     * One plugin event may carry several payloads. They are handled in a fixed order: websocket
     * state, master assignment, index operation, broadcast message. All services are fetched
     * first, so a missing one aborts the whole event before any action is taken.
     */
    private class OpenSearchBpcPluginEventHandler extends AbstractEventHandler {

        public OpenSearchBpcPluginEventHandler(BundleContext bundleContext) {
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            try {
                final ReplicationManager replicationManager = CoreModule.this.replicationManagerTracker.getService();
                final LookupJoinsManager lookupJoinsManager = CoreModule.this.lookupJoinsManagerTracker.getService();
                final EventManager eventManager = CoreModule.this.eventManagerTracker.getService();
                final CoreBundleConfiguration coreBundleConfiguration = CoreModule.this.coreBundleConfigurationTracker.getService();
                final OpenSearchBpcPluginManager openSearchBpcPluginManager = CoreModule.this
                        .openSearchBpcPluginManagerTracker.getService();

                final String thisServerUUID = CoreModule.this.coreBundleConfigurationTracker
                        .getService().getServerUUID();

                // Let's decide if we need to register/start/stop/unregister map or join listeners
                if (Arrays.asList(event.getPropertyNames()).contains("WebsocketState")) {
                    final OpenSearchBpcPluginManager.WebsocketState websocketState = (OpenSearchBpcPluginManager.WebsocketState)
                            event.getProperty("WebsocketState");

                    // On each connect, the plugin is told the current maintenance state, master
                    // flag, server UUID, name and frontend URL.
                    if (OpenSearchBpcPluginManager.WebsocketState.CONNECTED.equals(websocketState)) {
                        // inform the os-bpc-plugin about our new state
                        final ServerStateInfoDTO serverStateInfo = CoreModule.this.createServerStateInfo(CoreModule.this.isMaintenanceModeEnabled(),
                                CoreModule.this.isMasterServer(),
                                coreBundleConfiguration.getServerUUID(),
                                coreBundleConfiguration.getBpcName(),
                                CoreModule.this.getBpcFrontendUrl());
                        eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message",
                                "msg", serverStateInfo);
                    }

                    // The master replicates. Losing the plugin connection ends that role: the
                    // filters are unregistered and the replication jobs stopped.
                    if (!OpenSearchBpcPluginManager.WebsocketState.CONNECTED.equals(websocketState)
                            && CoreModule.this.isMasterServer()) {
                        // Cleared before the filters are removed. isMasterServer is therefore
                        // already false for anything that runs while the replication jobs stop.
                        CoreModule.this.masterServerUUID = null;

                        // Try to unregister all the active filters because we are (probably) no longer
                        // connected to the 'master' after the close of the websocket connection
                        openSearchBpcPluginManager
                                .unregisterAllFilters(CoreModule.this.openSearchServiceTracker.getService());
                        replicationManager.stopAllReplicationJobs();

                        SystemAuditLog.info("ReplicationJobsStopped",
                                "Replication jobs stopped. Because the websocket connection to the 'os-bpc-plugin' was closed.");
                    }
                }

                // Let's handle the master/slave assignment
                if (Arrays.asList(event.getPropertyNames()).contains("SetAsMasterServer")) {
                    final SetAsMasterServerWebsocketMessage setAsMasterServerMessage =
                            (SetAsMasterServerWebsocketMessage) event.getProperty("SetAsMasterServer");
                    // Read before the field is overwritten, so a master that is demoted by this
                    // message is still recognised.
                    final boolean wasMasterServer = CoreModule.this.isMasterServer();

                    // Example: this server has UUID A and the message names B. The master field
                    // becomes B, and if A was master its filters and replication jobs are stopped.
                    // If the message names A, nothing is stopped, and the state report below
                    // carries master true.
                    CoreModule.this.masterServerUUID = setAsMasterServerMessage.getServerUUID();

                    if (!setAsMasterServerMessage.getServerUUID().equals(thisServerUUID)) {
                        // Stop all the running replication services
                        if (wasMasterServer) {
                            LOG.warning("Setting this server with the UUID '" + thisServerUUID + "' as slave. Replication must be disabled.");

                            // Try to unregister all the active filters because
                            // this server is no longer the 'master'
                            openSearchBpcPluginManager
                                    .unregisterAllFilters(CoreModule.this.openSearchServiceTracker.getService());
                            replicationManager.stopAllReplicationJobs();

                            SystemAuditLog.info("ReplicationJobsStopped",
                                    "Replication jobs stopped. Because this server is no longer the 'master'.");
                        }
                    }

                    // ReplicationModule, BackupJobsManager and LogServiceModule take it from here
                    eventManager.fireEvent("de/solnotor/bpc/core/serverModeChanged",
                            new ServerModeOfThisServerChangedEvent(thisServerUUID, CoreModule.this.masterServerUUID));

                    // inform the os-bpc-plugin about our new state
                    final ServerStateInfoDTO serverStateInfo = CoreModule.this.createServerStateInfo(CoreModule.this.isMaintenanceModeEnabled(),
                            CoreModule.this.isMasterServer(),
                            coreBundleConfiguration.getServerUUID(),
                            coreBundleConfiguration.getBpcName(),
                            CoreModule.this.getBpcFrontendUrl());
                    eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message",
                            "msg", serverStateInfo);
                }

                if (Arrays.asList(event.getPropertyNames()).contains("IndexOperation")) {
                    final IndexOperationDTO indexOperation = (IndexOperationDTO) event.getProperty("IndexOperation");

                    // Operations on the bpc-configuration index are skipped, and only the master
                    // forwards the others. Each accepted operation gets its own Timer and runs
                    // 1500 ms later on that timer's thread.
                    if (!indexOperation.getIndexAndAliasNames().contains("bpc-configuration")
                            && CoreModule.this.isMasterServer()) {
                        // Handle the operation with a short delay
                        new Timer().schedule(
                                new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on the timer's own thread after this handler has
                                    // returned. Only ServiceNotFoundException is caught there; the
                                    // outer catch does not cover it.
                                    lookupJoinsManager.handleOpenSearchBpcPluginIndexOperation(indexOperation);
                                } catch (ServiceNotFoundException ex) {
                                    LOG.log(Level.SEVERE, "Failed to handle OpenSearch index operation", ex);
                                }
                            }
                        },
                                1500 // Delay in milliseconds
                        );
                    }
                }

                if (Arrays.asList(event.getPropertyNames()).contains("BroadcastMessage")) {
                    final BroadcastWebsocketMessage broadcastMessage = (BroadcastWebsocketMessage) event.getProperty("BroadcastMessage");

                    // Handle the message with a short delay
                    new Timer().schedule(
                            new TimerTask() {
                        @Override
                        public void run() {
                            ((ModuleManagerImpl) CoreModule.this.getModuleManager()).handleOpenSearchBpcPluginBroadcastWebsocketMessage(broadcastMessage);
                        }
                    },
                            1500 // Delay in milliseconds
                    );
                }
            } catch (Exception ex) {
                // Covers only the synchronous part of the handler: service lookups, state reports
                // and scheduling.
                LOG.log(Level.SEVERE, "Failed to process the event=" + event, ex);
            }
        }

    }

    private class DataSourceUpdatedOrDeletedEventHandler extends AbstractSettingsUpdatedEventHandler {

        public DataSourceUpdatedOrDeletedEventHandler(BundleContext bundleContext) {
        }

        /**
         * Updates pass only when one of the JDBC settings changed. Deletions of a data source
         * instance always pass, since every instance that remains has to be re-applied.
         */
        @Override
        protected boolean canProcessEvent(Event event) {
            if (event.getTopic().equals("de/solnotor/bpc/core/Configuration/moduleUpdated")
                    && isModuleUpdatedEventOfSettings(
                    event,
                    Arrays.asList(
                            "driverName",
                            "url",
                            "user",
                            "password",
                            "configuration"
                    )
            )) {
                return true;
            }

            if (event.getTopic().equals("de/solnotor/bpc/core/Configuration/moduleDeleted")) {
                return true;
            }

            return false;
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // A new instance fires the moduleUpdated events of the settings it gets before it is
            // registered. Its data source is already configured (DataSourcesSettingValidator), and a
            // refresh now would delete it as no longer used.
            try {
                if (event.getTopic().equals("de/solnotor/bpc/core/Configuration/moduleUpdated")
                        && ((InstantiableModule) CoreModule.this.moduleManager.getModuleById("backendconnection"))
                                .getModuleInstance((String) event.getProperty("moduleInstanceId")) == null) {
                    return;
                }
            } catch (ModuleNotFoundException ex) {
                // not loaded: the refresh reads the stored settings
            }
            // Rebuilds all data sources from the stored settings rather than only the one named in
            // the event.
            CoreModule.this.refreshDataSources();
        }

    }

    private class OpenSearchIndexSettingsUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        public OpenSearchIndexSettingsUpdatedEventHandler(BundleContext bundleContext) {
        }

        @Override
        protected boolean canProcessEvent(Event event) {
            // Fires on a change to any of the three index keys. The refresh then re-reads all
            // three from the current configuration.
            return isModuleUpdatedEventOfSettings(
                    event,
                    Arrays.asList(
                            CoreModule.SETTING_INDEX_CREATION_SETTINGS,
                            CoreModule.SETTING_INDEX_TEMPLATES,
                            CoreModule.SETTING_INDEX_DYNAMIC_TEMPLATES
                    )
            );
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            CoreModule.this.refreshOpenSearchIndexSettings(CoreModule.this.getConfiguration());
        }
    }

    private class IdentityProviderBackendConnectionUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        public IdentityProviderBackendConnectionUpdatedEventHandler(BundleContext bundleContext) {
        }

        @Override
        protected boolean canProcessEvent(Event event) {

            // Only a change of the backend connection id itself triggers a rebuild. The provider
            // settings inside that connection are watched by
            // IdentityProviderUpdatedOrDeletedEventHandler.
            return isModuleUpdatedEventOfSettings(
                    event,
                    Arrays.asList(
                            SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION
                    )
            );
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // Always rebuilds the provider, even when the new id names the same connection as
            // before.
            CoreModule.this.refreshIdentityProvider();
        }
    }

    private class IdentityProviderUpdatedOrDeletedEventHandler extends AbstractSettingsUpdatedEventHandler {

        public IdentityProviderUpdatedOrDeletedEventHandler(BundleContext bundleContext) {
        }

        @Override
        protected boolean canProcessEvent(Event event) {
            // Lists the provider settings of a backend connection whose change may need a new
            // provider.
            return isModuleUpdatedEventOfSettings(
                    event,
                    Arrays.asList(
                            "identityProvider",
                            "identityProvider.url",
                            "identityProvider_ussUrl",
                            "identityProvider_mappings",
                            "identityProvider_configuration",
                            "identityProvider_sessionExpirationMinutes",
                            "identityProvider.additionalInfoUrl",
                            "identityProvider.additionalInfoEnabled",
                            "identityProvider.additionalInfoEntriesPrefix"
                    )
            );
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            try {
                // Resolves the connection currently named by the core setting, so changes to other
                // identity provider instances are ignored.
                final ModuleConfiguration idpConfiguration = BackendConnections
                        .getModuleConfigurationOfIdentityProvider(CoreModule.this.moduleManager, CoreModule.this.getConfiguration()
                                .getSettingValue(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).asString());

                if (idpConfiguration instanceof ModuleConfigurationImpl) {
                    // Now we only want to react on the events of the currently active identity provider

                    final String eventInstanceId = (String) event.getProperty("moduleInstanceId");
                    final String idpInstanceId =((ModuleConfigurationImpl) idpConfiguration).getInstanceId();

                    // A missing moduleInstanceId makes equals throw here. The catch logs it as a
                    // warning, and no refresh happens.
                    if (eventInstanceId.equals(idpInstanceId)) {
                        CoreModule.this.refreshIdentityProvider();
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, this.getClass().getSimpleName()
                        + ": Failed to get the configuration of the currently used identity provider.", ex);
            }
        }
    }

    private class LicensedModulesSettingUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        public LicensedModulesSettingUpdatedEventHandler(BundleContext bundleContext) {
        }

        @Override
        protected boolean canProcessEvent(Event event) {

            return isModuleUpdatedEventOfSettings(
                    event,
                    Arrays.asList(
                            SETTING_LICENCED_MODULES
                    )
            );
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // Re-derives the setting from the licence service. A hand edit of licencedModules is
            // overwritten again by the licence details.
            CoreModule.this.updateLicenseSettingToPreventManipulation();
        }
    }

    private class BackendConnectionsModuleLoadedEventHandler extends AbstractEventHandler {

        public BackendConnectionsModuleLoadedEventHandler(BundleContext bundleContext) {
        }

        @Override
        public void processEvent(Event event) {
            // Runs once the backend connection module has loaded and created its automatic
            // instances, so idp_karaf and the configured connection can be resolved.
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // Let's check the identity provider
            CoreModule.this.refreshIdentityProvider();
        }

    }

    private class FrontendUrlRelatedSettingsUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        public FrontendUrlRelatedSettingsUpdatedEventHandler(BundleContext bundleContext) {
        }

        @Override
        protected boolean canProcessEvent(Event event) {

            // The frontend URL is built from these two settings. A change to either one is
            // reported to the os-bpc-plugin.
            return isModuleUpdatedEventOfSettings(
                    event,
                    Arrays.asList(
                            SETTING_BPC_BASE_URL,
                            SETTING_CLIENT_PATH
                    )
            );
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // inform the os-bpc-plugin about our new state
            try {
                final CoreBundleConfiguration coreBundleConfiguration = CoreModule.this.coreBundleConfigurationTracker.getService();
                final EventManager eventManager = CoreModule.this.eventManagerTracker.getService();

                // The state report reads every value live at the time of the event. The URL
                // therefore reflects the setting that has just changed.
                final ServerStateInfoDTO serverStateInfo = CoreModule.this.createServerStateInfo(CoreModule.this.isMaintenanceModeEnabled(),
                        CoreModule.this.isMasterServer(),
                        coreBundleConfiguration.getServerUUID(),
                        coreBundleConfiguration.getBpcName(),
                        CoreModule.this.getBpcFrontendUrl());
                eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message",
                        "msg", serverStateInfo);
            }
            catch(Exception ex) {
                LOG.log(Level.WARNING, this.getClass().getSimpleName()
                        + ": Failed to inform the 'os-bpc-plugin' about my new server state..", ex);
            }
        }

    }

    /**
     * True only when the X-Active-Active header holds a UUID other than this server's and that
     * server is known to the os-bpc-plugin as connected. Missing headers, an empty value, this
     * server's own UUID, or no connected servers all yield false.
     */
    public static boolean isRequestFromOtherBpcServer(HttpHeaders hh,
            CoreBundleConfiguration coreBundleConfiguration,
            OpenSearchBpcPluginManager openSearchBpcPluginManager) throws ServiceNotFoundException {

        // Example: header B, this server A, and the plugin lists B as connected gives true. If the
        // plugin lists no B, the result is false. A header of A, an empty header, no headers or a
        // null server list all give false.
        if (hh != null) {
            final String callingServerUUID = hh.getHeaderString("X-Active-Active");

            if (!StringUtil.isNullOrEmpty(callingServerUUID)
                    && !callingServerUUID.equals(coreBundleConfiguration.getServerUUID())) {

                // Only reached for a foreign UUID. The plugin's current list of connected servers
                // decides, so a server that has disconnected is no longer recognised.
                final ConnectedServersDTO connectedServers = openSearchBpcPluginManager.getConnectedServers();

                if (connectedServers != null) {
                    ConnectedServerDTO connectedServer = connectedServers.getConnectedServerByUUID(callingServerUUID);
                    return (connectedServer != null);
                }
            }
        }

        return false;
    }

}
