/*
 * Runs the "documents" module inside OSGi and tracks the services it depends on. The constructor
 * stores a static instance for getInstance. setModuleBundle opens the OpenSearch and EventAdmin
 * trackers, builds an HttpClient, and registers a handler for this module's backendModuleLoaded
 * event. That event opens a BackupManager tracker. When a BackupManager appears, the tracker
 * schedules backups of the three documents indices, and it stops the job when the manager goes
 * away. While the OpenSearch service is absent, the two OpenSearch getters throw
 * ServiceNotFoundException. destroy releases all of this and clears the static instance.
 */
package de.solnotor.bpc.module.documents;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class DocumentsModule extends AbstractInstantiableModule {
    private static final Logger LOG = Logger.getLogger(DocumentsModule.class.getName());
    public static final String SETTING_INDICES_BACKUP = "indicesBackup";
    public static final String SETTING_WEBHOOK_CONFIG = "webhooks";
    public static final String WEBHOOKS_INDEX = "documents-webhook-requests";
    /**
     * Set by the constructor and cleared by destroy, so getInstance returns null before
     * construction and after destroy. The most recently constructed module replaces any earlier
     * one.
     */
    private static DocumentsModule instance;

    private ServiceTracker openSearchServiceTracker;
    private BpcServicesTracker<EventAdmin> eventAdminTracker;
    private OpenSearchService openSearchService;
    private Opensearch internalOsService;
    private ServiceTracker backupManagerTracker;
    private BackupManager backupManager;
    private ServiceRegistration documentsLoadedEventhandler;

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Built once in setModuleBundle with a 10 second connect timeout. getHttpClient returns null
     * before that call and after destroy.
     */
    private HttpClient httpClient = null;

    public DocumentsModule(ModuleManager moduleManager) {
        super(moduleManager);
        instance = this;
    }

    public static DocumentsModule getInstance(){
        return instance;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);

        // Each resource is guarded by a null check, so calling setModuleBundle again does not open
        // a second tracker or register a second handler.
        if(openSearchServiceTracker == null) {
            openSearchServiceTracker = new OpenSearchServiceTracker(moduleBundle.getBundleContext());
            openSearchServiceTracker.open();
        }

        if(documentsLoadedEventhandler == null) {
            // getModuleId is "documents", so the filter is "(moduleId=documents)". Only
            // backendModuleLoaded events for this module reach the handler.
            documentsLoadedEventhandler = moduleBundle.getBundleContext().registerService(
                    EventHandler.class.getName(),
                    new documentsLoadedEventhandler(),
                    DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/backendModuleLoaded"}, EventConstants.EVENT_FILTER, "(moduleId=" + getModuleId() + ")")
            );
        }

        if(eventAdminTracker == null){
            eventAdminTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), EventAdmin.class);
            eventAdminTracker.start();
        }

        if (this.httpClient == null){
            this.httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
        }

    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        // The event handler is unregistered before the backup tracker is closed, so a later event
        // cannot open a fresh tracker after this one is gone.
        super.destroy();

        if (documentsLoadedEventhandler != null) {
            documentsLoadedEventhandler.unregister();
            documentsLoadedEventhandler = null;
        }

        if(openSearchServiceTracker != null){
            openSearchServiceTracker.close();
            openSearchServiceTracker = null;
        }

        if(backupManagerTracker != null) {
            backupManagerTracker.close();
            backupManagerTracker = null;
        }

        if(eventAdminTracker != null){
            eventAdminTracker.stop();
            eventAdminTracker = null;
        }

        // HttpClient is not closed here; the reference is only dropped.
        if(httpClient != null){
            httpClient = null;
        }

        instance = null;
    }

    public ModuleConfiguration getDefaultConfiguration() {
        // Both default configurations are read from JSON resources inside the module bundle, so
        // setModuleBundle must have run first.
        return getMcbFromFile("defaults/default_module_settings.json").getModuleConfiguration();
    }

    public String getModuleId() {
        return "documents";
    }

    public String getModuleName() {
        return "Documents";
    }

    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return getMcbFromFile("defaults/default_instance_settings.json").getModuleConfiguration();
    }

    private ModuleConfigurationBuilder getMcbFromFile(String filename) {
        return new ModuleConfigurationBuilder(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), filename);
    }

    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return DocumentsModuleInstance.class;
    }

    /**
     * Keeps the OpenSearch fields in step with the service: a new Opensearch wrapper on arrival,
     * null on removal.
     */
    private class OpenSearchServiceTracker extends ServiceTracker {
        public OpenSearchServiceTracker(BundleContext context) {
            super(context, OpenSearchService.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            openSearchService = (OpenSearchService) this.context.getService(reference);
            internalOsService = new Opensearch();

            return openSearchService;
        }

        @Override
        public void removedService(ServiceReference reference, Object service) {
            openSearchService = null;
            internalOsService = null;
            this.context.ungetService(reference);
        }
    }

    /**
     * When a BackupManager arrives, it schedules a backup job keyed by the module id, built from
     * the indicesBackup setting. When that manager is removed, the same key is used to stop the
     * job.
     */
    private class BackupManagerTracker extends ServiceTracker {
        public BackupManagerTracker(BundleContext context) {
            super(context, BackupManager.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            backupManager = (BackupManager) this.context.getService(reference);

            // Reads the setting at the moment the service appears. A later change to indicesBackup
            // is not picked up by this call.
            BackupSetting backupSetting = getBackupSetting(DocumentsModule.this.getConfiguration().getSetting(DocumentsModule.SETTING_INDICES_BACKUP));
            backupManager.scheduleBackupJobWithSettings(getModuleId(), backupSetting);

            return backupManager;
        }

        @Override
        public void removedService(ServiceReference reference, Object service) {
            backupManager.stopBackupJob(getModuleId());
            backupManager = null;
            this.context.ungetService(reference);
        }
    }

    private class documentsLoadedEventhandler implements EventHandler {
        @Override
        public void handleEvent(Event event) {
            // Only the first event creates and opens the tracker. Later backendModuleLoaded events
            // for this module leave it unchanged.
            if (backupManagerTracker == null) {
                backupManagerTracker = new BackupManagerTracker(getModuleBundle().getBundleContext());
                backupManagerTracker.open();
            }
        }
    }

    /**
     * Limits the backup to the data, history and tags indices.
     */
    private BackupSetting getBackupSetting(Setting setting) {
        return BackupSetting.buildFrom(setting, new String[]{
                "documents-data",
                "documents-history",
                "documents-tags"
        });
    }

    public EventAdmin getEventAdmin() throws ServiceNotFoundException {
        return eventAdminTracker.getService();
    }

    /**
     * Throws instead of returning null whenever the tracker has no OpenSearch service, for example
     * after removedService.
     */
    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        if (openSearchService == null) {
            throw new ServiceNotFoundException(OpenSearchService.class);
        }
        return openSearchService;
    }

    /**
     * The module's OpenSearch access (indices documents-data, -tags, -history), while the service is there.
     */
    public Opensearch getInternalOsService() throws ServiceNotFoundException {
        if (internalOsService == null) {
            throw new ServiceNotFoundException(OpenSearchService.class);
        }
        return internalOsService;
    }
}
