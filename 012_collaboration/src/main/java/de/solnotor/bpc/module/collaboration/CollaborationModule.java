/*
 * Implements the collaboration backend module: it supplies default module and instance
 * configurations read from JSON files in the bundle, and it names the class used for instances.
 * When the bundle is set, it starts trackers for EventAdmin, VamService and ElasticsearchService
 * and registers four event handlers. The ElasticsearchService tracker builds the Elasticsearch
 * wrapper and creates the collaboration indices. The handlers open a BackupManager tracker once
 * the module has loaded, reschedule backups when the backup setting changes, and rewrite the
 * integration reference on artefact documents when monitor or vam instances change. The tracker
 * callbacks write the elasticsearch and backupManager fields, and the handlers and accessors read
 * them.
 */
package de.solnotor.bpc.module.collaboration;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.VamService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.collaboration.application.Elasticsearch;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Covers the unchecked casts of the event property "setting" to List<Setting> in the handlers.
 */
@SuppressWarnings("unchecked")
public class CollaborationModule extends AbstractInstantiableModule {

    private static final Logger LOG = Logger.getLogger(CollaborationModule.class.getName());
    public static final String SETTING_WEBHOOK_CONFIG = "webhooks";
    /**
     * Name of the module setting that is turned into a BackupSetting, both when a BackupManager
     * appears and whenever this setting is updated.
     */
    public static final String SETTING_INDICES_BACKUP = "indicesBackup";

    /**
     * Set to the most recently constructed module and reset to null by destroy, so getInstance
     * returns null before construction and after destroy.
     */
    private static CollaborationModule INSTANCE;

    /**
     * Registrations of the four event handlers; each is created once in setModuleBundle and is
     * unregistered and nulled in destroy.
     */
    private ServiceRegistration collaborationModuleLoadedEventHandler;
    private ServiceRegistration collaborationModuleUpdatedEventHandler;
    private ServiceRegistration monitorModuleInstanceUpdatedEventHandler;
    private ServiceRegistration vamModuleInstanceUpdatedEventHandler;

    private BpcServicesTracker<EventAdmin> eventAdminTracker;
    private BpcServicesTracker<VamService> vamServiceTracker;

    /**
     * Opened by the module-loaded handler rather than in setModuleBundle, so backup scheduling
     * waits until the core reports this module as loaded.
     */
    private ServiceTracker backupManagerTracker;
    /**
     * Set when a BackupManager service is added and cleared when it is removed; the
     * settings-updated handler skips rescheduling while it is null.
     */
    private BackupManager backupManager;

    private ServiceTracker elasticsearchServiceTracker;
    /**
     * Replaced on each added ElasticsearchService and nulled on removal; getElasticsearch and
     * updateIntegrationReference both depend on it.
     */
    private Elasticsearch elasticsearch;

    public CollaborationModule(ModuleManager mm) {
        super(mm);
        LOG.info("********** CollaborationModule **********");
        INSTANCE = this;
    }

    public static CollaborationModule getInstance() {
        return INSTANCE;
    }

    @Override
    public void setModuleBundle(final Bundle moduleBundle) {
        // The base call runs first so that getModuleBundle already returns this bundle when the
        // handlers later use it.
        super.setModuleBundle(moduleBundle);
        // Every resource below is created only while its field is null, so a repeated call keeps
        // the trackers and registrations made from the first bundle context.
        if (this.eventAdminTracker == null) {
            this.eventAdminTracker = new BpcServicesTracker<EventAdmin>(moduleBundle.getBundleContext(), EventAdmin.class);
            this.eventAdminTracker.start();
        }
        if (this.elasticsearchServiceTracker == null) {
            this.elasticsearchServiceTracker = new ElasticsearchServiceTracker(moduleBundle.getBundleContext());
            this.elasticsearchServiceTracker.open();
        }
        // Receives the core's backendModuleLoaded event only when the event's moduleId property
        // equals this module's id.
        if (this.collaborationModuleLoadedEventHandler == null) {
            this.collaborationModuleLoadedEventHandler = 
                moduleBundle.getBundleContext().registerService(EventHandler.class.getName(), new CollaborationModuleLoadedEventHandler(), 
                    DictionaryUtil.dictionaryOf(new Object[]{"event.topics", new String[]{"de/solnotor/bpc/core/backendModuleLoaded"}, 
                        "event.filter", "(moduleId=" + getModuleId() + ")"}));   
        }
        // Matches module-level updates of this module only; the moduleInstanceId property must be
        // the literal noinstance.
        if (this.collaborationModuleUpdatedEventHandler == null) {
            this.collaborationModuleUpdatedEventHandler = 
                moduleBundle.getBundleContext().registerService(EventHandler.class.getName(), new CollaborationModuleUpdatedEventHandler(), 
                    DictionaryUtil.dictionaryOf(new Object[]{"event.topics", new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"}, 
                        "event.filter", "(&(moduleId=" + getModuleId() + ")(moduleInstanceId=noinstance))"}));   
        }
        // Matches updates of any monitor instance and excludes monitor's module-level noinstance
        // update.
        if (this.monitorModuleInstanceUpdatedEventHandler == null) {
            this.monitorModuleInstanceUpdatedEventHandler = 
                moduleBundle.getBundleContext().registerService(EventHandler.class.getName(), new MonitorModuleInstanceUpdatedEventHandler(), 
                    DictionaryUtil.dictionaryOf(new Object[]{"event.topics", new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"}, 
                        "event.filter", "(&(moduleId=monitor)(!(moduleInstanceId=noinstance)))"}));   
        }
        // Same as the monitor filter but for vam instances.
        if (this.vamModuleInstanceUpdatedEventHandler == null) {
            this.vamModuleInstanceUpdatedEventHandler = 
                moduleBundle.getBundleContext().registerService(EventHandler.class.getName(), new VamModuleInstanceUpdatedEventHandler(), 
                    DictionaryUtil.dictionaryOf(new Object[]{"event.topics", new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"}, 
                        "event.filter", "(&(moduleId=vam)(!(moduleInstanceId=noinstance)))"}));   
        }
        if (this.vamServiceTracker == null) {
            this.vamServiceTracker = new BpcServicesTracker<VamService>(moduleBundle.getBundleContext(), VamService.class);
            this.vamServiceTracker.start();
        }
    }

    @Override
    public void destroy () {
        LOG.info("destroy");
        // Handler registrations are withdrawn before the trackers close; closing a ServiceTracker
        // runs removedService for each tracked service, which stops the backup job and clears
        // elasticsearch and backupManager.
        super.destroy();
        if (this.collaborationModuleLoadedEventHandler != null) {
            this.collaborationModuleLoadedEventHandler.unregister();
            this.collaborationModuleLoadedEventHandler = null;
        }
        if (this.collaborationModuleUpdatedEventHandler != null) {
            this.collaborationModuleUpdatedEventHandler.unregister();
            this.collaborationModuleUpdatedEventHandler = null;
        }
        if (this.monitorModuleInstanceUpdatedEventHandler != null) {
            this.monitorModuleInstanceUpdatedEventHandler.unregister();
            this.monitorModuleInstanceUpdatedEventHandler = null;
        }
        if (this.vamModuleInstanceUpdatedEventHandler != null) {
            this.vamModuleInstanceUpdatedEventHandler.unregister();
            this.vamModuleInstanceUpdatedEventHandler = null;
        }
        if (this.elasticsearchServiceTracker != null) {
            this.elasticsearchServiceTracker.close();
            this.elasticsearchServiceTracker = null;
        }
        if (this.backupManagerTracker != null) {
            this.backupManagerTracker.close();
            this.backupManagerTracker = null;
        }
        if (this.eventAdminTracker != null) {
            this.eventAdminTracker.stop();
            this.eventAdminTracker = null;
        }
        if (this.vamServiceTracker != null) {
            this.vamServiceTracker.stop();
            this.vamServiceTracker = null;
        }
        INSTANCE = null;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Builds module-level defaults from the grouped settings in the bundle resource
        // defaults/default_module_settings.json.
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId(), null);
        mcb.addGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json");
        return mcb.getModuleConfiguration();
    }

    @Override
    public String getModuleId() {
        return "collaboration";
    }

    @Override
    public String getModuleName() {
        return "Process Collaboration";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Same builder as the module defaults, but reading the per-instance settings file.
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId(), null);
        mcb.addGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json");
        return mcb.getModuleConfiguration();
    }
    
    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return CollaborationModuleInstance.class;
    }

    private class CollaborationModuleLoadedEventHandler implements EventHandler {
        @Override
        public void handleEvent(final Event event) {
            // Only the first loaded event opens the tracker; later events find the field set and
            // do nothing.
            if (CollaborationModule.this.backupManagerTracker == null) {
                CollaborationModule.this.backupManagerTracker = new BackupManagerTracker(getModuleBundle().getBundleContext());
                CollaborationModule.this.backupManagerTracker.open();
            }
        }
    }

    private class CollaborationModuleUpdatedEventHandler implements EventHandler {
        @Override
        public void handleEvent(final Event event) {
            // The "setting" property carries the changed settings, and any value that is not a
            // List is ignored.
            Object settingsListObject = event.getProperty("setting");
            if (settingsListObject instanceof List) {
                for (Setting updatedSetting : (List<Setting>) settingsListObject) {
                    // If no BackupManager is tracked yet, nothing is scheduled here;
                    // BackupManagerTracker later schedules from the stored configuration when a
                    // manager appears.
                    if (SETTING_INDICES_BACKUP.equals(updatedSetting.getName())) {
                        if (CollaborationModule.this.backupManager != null) {
                            CollaborationModule.this.backupManager.scheduleBackupJobWithSettings(getModuleId(), getBackupSetting(updatedSetting));
                        }
                    }
                }
            }
        }
    }

    private class MonitorModuleInstanceUpdatedEventHandler implements EventHandler {
        @Override
        public void handleEvent(final Event event) {
            Object settingsListObject = event.getProperty("setting");
            if (settingsListObject instanceof List) {
                for (Setting updatedSetting : (List<Setting>) settingsListObject) {
                    // For a monitor instance, the reference is the integrationReference entry of
                    // the map held by module_collab_descriptor. A missing or non-string entry
                    // clears the reference on the artefacts, and a non-map value leaves them
                    // untouched.
                    if ("module_collab_descriptor".equals(updatedSetting.getName())) {
                        String moduleId = updatedSetting.getModuleId();
                        String instanceId = updatedSetting.getInstanceId();
                        Object value = updatedSetting.getValue();
                        if (value instanceof Map) {
                            Object integrationReferenceObject = ((Map<?, ?>) value).get("integrationReference");
                            // Each IOException, including the one raised while Elasticsearch is
                            // absent, is logged, so the remaining settings in the list are still
                            // processed.
                            try {
                                if (integrationReferenceObject instanceof String) {
                                    String integrationReference = (String) integrationReferenceObject;
                                    updateIntegrationReference(integrationReference, moduleId, instanceId);
                                } else {
                                    updateIntegrationReference(null, moduleId, instanceId);
                                }
                            } catch(IOException ex) {
                                LOG.log(Level.SEVERE, "Failed to update the integration references.", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    private class VamModuleInstanceUpdatedEventHandler implements EventHandler {
        @Override
        public void handleEvent(final Event event) {
            Object settingsListObject = event.getProperty("setting");
            if (settingsListObject instanceof List) {
                for (Setting updatedSetting : (List<Setting>) settingsListObject) {
                    // For a vam instance, the setting value itself is the reference.
                    if ("collab_integrationReference".equals(updatedSetting.getName())) {
                        String moduleId = updatedSetting.getModuleId();
                        String instanceId = updatedSetting.getInstanceId();
                        Object value = updatedSetting.getValue();
                        try {
                            // A null, non-string or empty value clears the reference. For example,
                            // a value of "" takes the else branch and removes
                            // src_integrationReference from the matching artefacts.
                            if (value != null && value instanceof String && ((String) value).length() > 0) {
                                updateIntegrationReference((String) value, moduleId, instanceId);
                            } else {
                                updateIntegrationReference(null, moduleId, instanceId);
                            }
                        } catch(IOException ex) {
                            LOG.log(Level.SEVERE, "Failed to update the integration references.", ex);
                        }
                    }
                }
            }
        }
    }

    private class BackupManagerTracker extends ServiceTracker {

        public BackupManagerTracker(BundleContext context) {
            super(context, BackupManager.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            // Stores the manager and schedules the job from the current configuration right away,
            // so a manager that appears after the module has loaded still gets a backup job.
            CollaborationModule.this.backupManager = (BackupManager) this.context.getService(reference);
            BackupSetting backupSetting = getBackupSetting(getConfiguration().getSetting(SETTING_INDICES_BACKUP));
            CollaborationModule.this.backupManager.scheduleBackupJobWithSettings(getModuleId(), backupSetting);
            return CollaborationModule.this.backupManager;
        }
        
        @Override
        public void removedService(ServiceReference reference, Object service) {
            // Stops this module's job before dropping the reference and releasing the service.
            CollaborationModule.this.backupManager.stopBackupJob(getModuleId());
            CollaborationModule.this.backupManager = null;
            this.context.ungetService(reference);
        }
    }

    /**
     * Wraps a setting into a BackupSetting that covers the six collaboration indices.
     */
    private BackupSetting getBackupSetting(Setting setting) {
        return BackupSetting.buildFrom(setting, new String[]{
            "collaboration-artefacts",
            "collaboration-reference-types",
            "collaboration-topics",
            "collaboration-channels",
            "collaboration-webhooks",
            "collaboration-activities"
        });
    }

    private class ElasticsearchServiceTracker extends ServiceTracker {

        public ElasticsearchServiceTracker(BundleContext context) {
            super(context, ElasticsearchService.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            // For each added service, a new wrapper replaces the field and index creation is
            // attempted. A creation failure is only logged, and the wrapper stays in use.
            ElasticsearchService elasticsearchService = (ElasticsearchService) this.context.getService(reference);
            CollaborationModule.this.elasticsearch = new Elasticsearch(elasticsearchService);
            try {
                CollaborationModule.this.elasticsearch.createCollabIndices();
            } catch(ElasticsearchRelatedException ex) {
                LOG.log(Level.SEVERE, "Failed to create the collaboration indices.", ex);
            }
            return elasticsearchService;
        }
        
        @Override
        public void removedService(ServiceReference reference, Object service) {
            // From here until a service is added again, getElasticsearch throws and
            // updateIntegrationReference fails with an IOException.
            CollaborationModule.this.elasticsearch = null;
            this.context.ungetService(reference);
        }
    }

    /**
     * Throws IllegalStateException instead of returning null while no ElasticsearchService is
     * tracked.
     */
    public Elasticsearch getElasticsearch() {
        LOG.info("getElasticsearch");
        if (this.elasticsearch == null) {
            throw new IllegalStateException("Elasticsearch service is not available at the moment.");
        }
        return this.elasticsearch;
    }

    /**
     * Valid only between setModuleBundle and destroy, since the tracker field is null outside that
     * span.
     */
    public EventAdmin getEventAdmin() throws ServiceNotFoundException {
        return (EventAdmin) this.eventAdminTracker.getService();
    }

    public VamService getVamService() throws ServiceNotFoundException {
        return (VamService) this.vamServiceTracker.getService();
    }

    /**
     * Adds, replaces or removes src_integrationReference on each collaboration-artefacts document
     * whose src_instanceId and src_moduleId match the given ids. A null reference means remove,
     * and each changed document is reindexed in bulk batches.
     */
    private void updateIntegrationReference(String integrationReference, String moduleId, String instanceId) throws IOException {
        LOG.info("updateIntegrationReference integrationReference=" + integrationReference + ", moduleId=" + moduleId + ", instanceId=" + instanceId);
        // Copying the field into a local keeps one wrapper for the whole scroll and for the final
        // release, even if the tracker clears the field meanwhile.
        Elasticsearch elasticsearch = this.elasticsearch;
        if (elasticsearch == null) {
            throw new IOException("Elasticsearch service is not available at the moment.");
        }
        RestHighLevelClient esClient = elasticsearch.getClient();
        // Both id fields must be present on the document and match the given values.
        BoolQueryBuilder query = QueryBuilders.boolQuery()
            .must(QueryBuilders.existsQuery("src_instanceId"))
            .must(QueryBuilders.matchQuery("src_instanceId", instanceId))
            .must(QueryBuilders.existsQuery("src_moduleId"))
            .must(QueryBuilders.matchQuery("src_moduleId", moduleId));
        // Pages through the hits 500 at a time, with a keep-alive of 60 seconds for the first
        // page.
        SearchRequest searchRequest = new SearchRequest().indices("collaboration-artefacts")
                .scroll(new TimeValue(60000))
                .source(new SearchSourceBuilder().size(500).query(query));
        SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
        // Changed documents are collected here, and each batch carries a 60 second timeout.
        BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
        try {
        do {
            for (SearchHit hit : searchResponse.getHits().getHits()) {
                String documentId = hit.getId();
                Map<String, Object> sourceMap = hit.getSourceAsMap();
                boolean artefactMustBeUpdated = false;
                Object existingValue = sourceMap.get("src_integrationReference");
                // Three cases change a document: a null reference with a stored field removes it,
                // a reference with no stored field adds it, and a reference that differs from the
                // stored value replaces it. For example, reference "A" with stored "A", or a null
                // reference with no field, matches no branch and is skipped.
                if (integrationReference == null && existingValue != null) {
                    sourceMap.remove("src_integrationReference");
                    artefactMustBeUpdated = true;
                } else if (integrationReference != null && existingValue == null) {
                    sourceMap.put("src_integrationReference", integrationReference);
                    artefactMustBeUpdated = true;
                } else if (integrationReference != null && !integrationReference.equals(existingValue)) {
                    sourceMap.put("src_integrationReference", integrationReference);
                    artefactMustBeUpdated = true;
                }
                if (artefactMustBeUpdated) {
                    // Indexes the whole modified source under the same id, which overwrites the
                    // stored document.
                    bulkRequest.add(new IndexRequest().index("collaboration-artefacts").id(documentId).source(sourceMap));
                }
                // A batch is sent as soon as it reaches 251 actions. Failures are only logged
                // through hasFailures and are not raised.
                if (bulkRequest.numberOfActions() > 250) {
                    BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    LOG.info("indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}");
                    bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                }
            }
            // Fetches the next page with a 600 second keep-alive, and the loop ends on an empty
            // page. The finally block releases the scroll id of the latest response, even when a
            // search or bulk call throws.
            searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
        } while(searchResponse.getHits().getHits().length != 0);
        } finally {
            elasticsearch.getElasticsearchService().releaseScrollId(searchResponse);
        }
        // Sends the leftover batch, which holds at most 250 actions because larger batches were
        // already sent inside the loop.
        if (bulkRequest.numberOfActions() > 0) {
            BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            LOG.info("indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}");
        }
    }
    
}
