package de.solnotor.bpc.module.documents;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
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

/**
 * The static instance holds the last constructed module until destroy clears it, so static helpers
 * can reach it through getInstance.
 */
public class DocumentsModule extends AbstractInstantiableModule {
    private static final Logger LOG = Logger.getLogger(DocumentsModule.class.getName());
    public static final String SETTING_INDICES_BACKUP = "indicesBackup";
    public static final String SETTING_WEBHOOK_CONFIG = "webhooks";
    public static final String WEBHOOKS_INDEX = "documents-webhook-requests";
    private static DocumentsModule instance;

    private ServiceTracker elasticsearchServiceTracker;
    private BpcServicesTracker<EventAdmin> eventAdminTracker;
    private Elastic elasticsearch;
    private ServiceTracker backupManagerTracker;
    private BackupManager backupManager;
    private ServiceRegistration documentsLoadedEventhandler;

    public HttpClient getHttpClient() {
        return httpClient;
    }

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

        // Each null check keeps a repeated setModuleBundle from opening a second tracker,
        // registration or client.
        if(elasticsearchServiceTracker == null) {
            elasticsearchServiceTracker = new ElasticsearchServiceTracker(moduleBundle.getBundleContext());
            elasticsearchServiceTracker.open();
        }

        // Receives only backendModuleLoaded events whose moduleId equals this module's id. The
        // backup tracker is opened from that event, so backup jobs are scheduled only after it
        // arrives.
        if(documentsLoadedEventhandler == null) {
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

        // Outgoing connections give up after 10 seconds.
        if (this.httpClient == null){
            this.httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
        }

    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        super.destroy();

        // The handler is unregistered before the backup tracker is closed and nulled. Otherwise an
        // event arriving during teardown could open a new tracker.
        if (documentsLoadedEventhandler != null) {
            documentsLoadedEventhandler.unregister();
            documentsLoadedEventhandler = null;
        }

        if(elasticsearchServiceTracker != null){
            elasticsearchServiceTracker.close();
            elasticsearchServiceTracker = null;
        }

        // Closing the tracker runs removedService for the tracked BackupManager, which stops this
        // module's backup job.
        if(backupManagerTracker != null) {
            backupManagerTracker.close();
            backupManagerTracker = null;
        }

        if(eventAdminTracker != null){
            eventAdminTracker.stop();
            eventAdminTracker = null;
        }

        // Only the reference is dropped; nothing is closed here.
        if(httpClient != null){
            httpClient = null;
        }

        instance = null;
    }

    public ModuleConfiguration getDefaultConfiguration() {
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
     * Keeps the elasticsearch field in step with the service: a new Elastic wrapper on arrival,
     * null on removal.
     */
    private class ElasticsearchServiceTracker extends ServiceTracker {
        public ElasticsearchServiceTracker(BundleContext context) {
            super(context, ElasticsearchService.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            ElasticsearchService elasticsearchService = (ElasticsearchService) this.context.getService(reference);
            elasticsearch = new Elastic(elasticsearchService);

            return elasticsearchService;
        }

        @Override
        public void removedService(ServiceReference reference, Object service) {
            elasticsearch = null;
            this.context.ungetService(reference);
        }
    }

    private class BackupManagerTracker extends ServiceTracker {
        public BackupManagerTracker(BundleContext context) {
            super(context, BackupManager.class.getName(), null);
        }

        /**
         * As soon as a BackupManager appears, this module's backup job is scheduled from the
         * indicesBackup setting.
         */
        @Override
        public Object addingService(ServiceReference reference) {
            backupManager = (BackupManager) this.context.getService(reference);

            BackupSetting backupSetting = getBackupSetting(DocumentsModule.this.getConfiguration().getSetting(DocumentsModule.SETTING_INDICES_BACKUP));
            backupManager.scheduleBackupJobWithSettings(getModuleId(), backupSetting);

            return backupManager;
        }

        /**
         * The job is stopped before the service is released, while backupManager is still set.
         */
        @Override
        public void removedService(ServiceReference reference, Object service) {
            backupManager.stopBackupJob(getModuleId());
            backupManager = null;
            this.context.ungetService(reference);
        }
    }

    /**
     * Opens the backup tracker on the first matching event only. Later events do nothing while the
     * tracker exists.
     */
    private class documentsLoadedEventhandler implements EventHandler {
        @Override
        public void handleEvent(Event event) {
            if (backupManagerTracker == null) {
                backupManagerTracker = new BackupManagerTracker(getModuleBundle().getBundleContext());
                backupManagerTracker.open();
            }
        }
    }

    /**
     * These three indices make up this module's backup.
     */
    private BackupSetting getBackupSetting(Setting setting) {
        return BackupSetting.buildFrom(setting, new String[]{
                "documents-data",
                "documents-history",
                "documents-tags"
        });
    }

    /**
     * Valid only between setModuleBundle and destroy; outside that span eventAdminTracker is null.
     */
    public EventAdmin getEventAdmin() throws ServiceNotFoundException {
        return eventAdminTracker.getService();
    }
}
