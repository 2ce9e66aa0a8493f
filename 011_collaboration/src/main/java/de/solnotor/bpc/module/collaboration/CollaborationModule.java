/*
 * Collaboration module: keeps a static reference to the current module object and registers the
 * inbox and feed instance types. Once setModuleBundle supplies a bundle, it creates service
 * trackers for OpenSearchService, EventAdmin and VamService, subscribes to settings-updated events
 * from the monitor and vam modules, and sets up OpenSearch storage with its collaboration indices.
 * When either event reports a changed integration reference, the handler calls
 * updateIntegrationReference, which scrolls through the matching artefacts and rewrites, in bulk
 * batches, those whose src_integrationReference differs. destroy unregisters the handlers, stops
 * the trackers and clears the static reference.
 */
package de.solnotor.bpc.module.collaboration;

import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSupport;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.VamService;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.collaboration.application.Opensearch;
import de.solnotor.bpc.module.collaboration.instancetypes.CollaborationInstanceType;
import de.solnotor.bpc.module.collaboration.instancetypes.FeedInstanceType;
import de.solnotor.bpc.module.collaboration.instancetypes.InboxInstanceType;
import de.solnotor.bpc.module.collaboration.utils.OsQueries;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.net.http.HttpClient;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class CollaborationModule
        extends AbstractInstantiableModule
        implements BackupSupport {

    public static final String SETTING_WEBHOOK_CONFIG = "webhooks";
    public static final String DEFAULT_INSTANCE_TYPE = "inbox";

    private static final Logger LOG = Logger.getLogger( CollaborationModule.class.getName() );
    /**
     * Set by the constructor and cleared by destroy, so getInstance returns null before
     * construction and after destroy; a second constructed module replaces the earlier one.
     */
    private static CollaborationModule instance;
    /**
     * Keyed by each type's getName(); filled in the constructor and read by
     * getSupportedInstanceTypes and getDefaultInstanceConfiguration.
     */
    private final Map<String, CollaborationInstanceType> supportedInstanceTypes;
    private final HttpClient httpClient;
    private BpcServicesTracker<EventAdmin> eventAdminTracker;
    private BpcServicesTracker<VamService> vamServiceTracker;
    /**
     * Stays null until connectAndInitFastStorage manages to build it; getOpenSearch throws
     * IllegalStateException while it is null.
     */
    private Opensearch opensearch;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    /**
     * Built with no bundle context; setModuleBundle supplies the context before any handler is
     * registered on it.
     */
    private final EventRegistration eventRegistration;


    public CollaborationModule( ModuleManager moduleManager ) {
        super( moduleManager );

        instance = this;

        supportedInstanceTypes = new HashMap<>();
        setAsSupportedInstanceType(new InboxInstanceType());
        setAsSupportedInstanceType(new FeedInstanceType());

        eventRegistration = new EventRegistration( null );
        // HttpClient with default builder settings, created once per module and handed out by
        // getHttpClient.
        httpClient = HttpClient.newBuilder()
                .build();
    }


    public static CollaborationModule getInstance() {
        return instance;
    }


    /**
     * Reads from the module-level configuration, not from any instance's configuration.
     */
    public boolean getAsBoolean( String settingName ) {
        return getConfiguration().getSettingValue( settingName ).asBoolean();
    }


    public Map getAsMap( String settingName ) {
        return getConfiguration().getSettingValue( settingName ).asMap();
    }


    public List getAsList( String settingName ) {
        return getConfiguration().getSettingValue( settingName ).asList();
    }


    public HttpClient getHttpClient() {
        return httpClient;
    }


    /**
     * Runs the base destroy first, then removes the event handlers, then stops the trackers, and
     * clears the static instance last.
     */
    @Override
    public void destroy() {
        super.destroy();
        eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll( this );
        instance = null;
    }


    /**
     * Order matters here. stopAll runs first, as in destroy, and only then are new trackers
     * created. The bundle context must be set on eventRegistration before the two handlers are
     * registered for instance-updated events of the "monitor" and "vam" modules. Storage setup
     * comes last, once the trackers exist.
     */
    @Override
    public void setModuleBundle( Bundle moduleBundle ) {
        super.setModuleBundle( moduleBundle );
        BundleContext bundleContext = moduleBundle.getBundleContext();
        BpcServicesTracker.stopAll( this );
        openSearchServiceTracker = new BpcServicesTracker<>( bundleContext, OpenSearchService.class );
        eventAdminTracker = new BpcServicesTracker<>( bundleContext, EventAdmin.class );
        vamServiceTracker = new BpcServicesTracker<>( moduleBundle.getBundleContext(), VamService.class );
        eventRegistration.setBundleContext( bundleContext );
        eventRegistration.forModuleInstanceUpdatedEvents( "monitor", "none", new MonitorModuleInstanceUpdatedEventHandler() );
        eventRegistration.forModuleInstanceUpdatedEvents( "vam", "none", new VamModuleInstanceUpdatedEventHandler() );
        connectAndInitFastStorage();
    }


    @Override
    public String[] getSupportedInstanceTypes() {
        // Names come from HashMap keys, so their order is not fixed.
        return supportedInstanceTypes.keySet().toArray( new String[0] );
    }


    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return fetchModuleConfigurationFromFile( "defaults/default_module_settings.json" );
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
        // The untyped variant always throws; callers must pass an instance type.
        throw new IllegalArgumentException( "Please implement the getDefaultInstanceConfiguration(instanceType) method" );
    }


    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration( String instanceType ) {
        CollaborationInstanceType collaborationInstanceType;
        // Null, empty or "none" in any letter case selects the type registered as "inbox"; any
        // other name is looked up exactly as given. For example, "None" falls back to inbox, while
        // "Inbox" is looked up case-sensitively.
        if ( StringUtil.isNullOrEmpty(instanceType) || "none".equalsIgnoreCase(instanceType) ) {
            collaborationInstanceType = supportedInstanceTypes.get( DEFAULT_INSTANCE_TYPE );
        } else {
            collaborationInstanceType = supportedInstanceTypes.get( instanceType );
        }
        return collaborationInstanceType.getDefaultInstanceConfiguration( getModuleId() );
    }


    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return CollaborationModuleInstance.class;
    }


    /**
     * Each step has its own catch, so a failure in either step is only logged at SEVERE and
     * setModuleBundle still completes.
     */
    private void connectAndInitFastStorage() {
        try {
            opensearch = new Opensearch();
        } catch ( Exception e ) {
            LOG.log( Level.SEVERE, "Error fetching OpenSearchService", e );
        }

        try {
            opensearch.createCollabIndices();
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Failed to create the collaboration indices.", ex );
        }
    }


    /**
     * Synchronized lookup through the OpenSearchService tracker; it may throw
     * ServiceNotFoundException, which callers must handle.
     */
    public synchronized OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        return openSearchServiceTracker.getService();
    }


    /**
     * Reads the grouped settings from the given resource inside the module bundle, with a null
     * instance id, so the module bundle must already be set.
     */
    private ModuleConfiguration fetchModuleConfigurationFromFile( String filename ) {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId( this.getModuleId() )
                .withInstanceId( null )
                .addSortableGroupedSettingsFromFile( this.getModuleBundle(), filename )
                .build();
    }


    @Override
    public BackupSetting getBackupSetting() {
        // Daily backups: an interval of 1 day (86400 s), each kept for 90 days (7,776,000 s),
        // covering the six collaboration indices listed.
        return BackupSetting.withEnabled( true )
                .withIntervalInSeconds( TimeUnit.DAYS.toSeconds( 1 ) )
                .withKeepBackupsDurationInSeconds( TimeUnit.DAYS.toSeconds( 90 ) )
                .withIndicesToBackup(
                        new String[]{ "collaboration-artefacts", "collaboration-reference-types", "collaboration-topics", "collaboration-channels", "collaboration-webhooks", "collaboration-activities" }
                )
                .build();
    }

    /**
     * Null is ignored after logging; a second type with the same name replaces the first.
     */
    public void setAsSupportedInstanceType( CollaborationInstanceType instanceType ) {
        LOG.info( "setAsSupportedInstanceType instanceType=" + instanceType );
        if ( instanceType != null ) {
            supportedInstanceTypes.put( instanceType.getName(), instanceType );
        }
    }

    public Opensearch getOpenSearch() {
        if ( opensearch == null ) {
            throw new IllegalStateException( "OpenSearchService service class is not available at the moment." );
        }
        return opensearch;
    }


    public EventAdmin getEventAdmin() throws ServiceNotFoundException {
        return eventAdminTracker.getService();
    }


    public VamService getVamService() throws ServiceNotFoundException {
        return vamServiceTracker.getService();
    }


    /**
     * Selects collaboration-artefacts documents whose src_instanceId and src_moduleId match the
     * given ids, 500 per scroll page, and brings each one's src_integrationReference in line with
     * integrationReference. A null argument removes an existing value, and a non-null one is set
     * when it is missing or different. Equal values, or both absent, leave the document untouched.
     * Changed documents are re-indexed whole from their edited source map.
     */
    private void updateIntegrationReference( String integrationReference, String moduleId, String instanceId ) throws IOException {
        LOG.info( "updateIntegrationReference integrationReference=" + integrationReference + ", moduleId=" + moduleId + ", instanceId=" + instanceId );
        RestHighLevelClient esClient = this.opensearch.getClient();
        BoolQueryBuilder query = QueryBuilders
                .boolQuery()
                .must( OsQueries.existsMatch( "src_instanceId", instanceId ) )
                .must( OsQueries.existsMatch( "src_moduleId", moduleId ) );

        // The first page keeps the scroll context for 60 s (60000 ms); each later scroll call asks
        // for 600000 ms, which is 10 minutes.
        SearchRequest searchRequest = new SearchRequest()
                .indices( "collaboration-artefacts" )
                .scroll( new TimeValue( 60000 ) )
                .source( new SearchSourceBuilder()
                        .size( 500 )
                        .query( query ) );

        SearchResponse searchResponse = esClient.search( searchRequest, RequestOptions.DEFAULT );
        // Reused across pages, so one batch can span a page boundary; each flush replaces it with
        // a fresh request with the same 60 s timeout.
        BulkRequest bulkRequest = new BulkRequest().timeout( TimeValue.timeValueSeconds( 60 ) );
        try {
        // Processes the page in hand, then fetches the next one; the loop ends when a scroll
        // returns no hits, so even an empty first page is followed by one scroll call.
        do {
            for ( SearchHit hit : searchResponse.getHits().getHits() ) {
                String documentId = hit.getId();
                Map<String, Object> sourceMap = hit.getSourceAsMap();
                boolean artefactMustBeUpdated = false;

                // Check if integration reference needs to be updated.
                Object existingValue = sourceMap.get( "src_integrationReference" );
                if ( integrationReference == null && existingValue != null ) {
                    sourceMap.remove( "src_integrationReference" );
                    artefactMustBeUpdated = true;
                } else if ( integrationReference != null && existingValue == null ) {
                    sourceMap.put( "src_integrationReference", integrationReference );
                    artefactMustBeUpdated = true;
                } else if ( integrationReference != null && !integrationReference.equals( existingValue ) ) {
                    sourceMap.put( "src_integrationReference", integrationReference );
                    artefactMustBeUpdated = true;
                }

                if ( artefactMustBeUpdated ) {
                    // An IndexRequest with the same id overwrites the stored document with the
                    // full edited source.
                    bulkRequest.add( new IndexRequest()
                            .index( "collaboration-artefacts" )
                            .id( documentId )
                            .source( sourceMap ) );
                }

                // Send all update requests if more than 250 requests were queued.
                if ( bulkRequest.numberOfActions() > 250 ) {
                    // Fires once 251 actions are queued. For example, 600 changed artefacts flush
                    // at 251 and again at the next 251, leaving 98 for the final send after the
                    // loop. Bulk failures only show up as hasFailures in the log.
                    BulkResponse bulkResponse = esClient.bulk( bulkRequest, RequestOptions.DEFAULT );
                    LOG.info( "indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}" );
                    bulkRequest = new BulkRequest().timeout( TimeValue.timeValueSeconds( 60 ) );
                }
            }

            // Uses the scroll id of the latest response, so each call continues where the previous
            // page ended.
            searchResponse = esClient.scroll( new SearchScrollRequest( searchResponse.getScrollId() )
                    .scroll( new TimeValue( 600000 ) ), RequestOptions.DEFAULT );
        } while ( searchResponse.getHits().getHits().length != 0 );
        } finally {
            // Frees the scroll context after the last, empty page, or when a call fails.
            this.opensearch.getOpenSearchService().releaseScrollId( searchResponse );
        }

        // Send the remaining update requests that did not reach the threshold above.
        if ( bulkRequest.numberOfActions() > 0 ) {
            BulkResponse bulkResponse = esClient.bulk( bulkRequest, RequestOptions.DEFAULT );
            LOG.info( "indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}" );
        }
    }

    /**
     * Reacts to changes of the module_collab_descriptor setting. Only a Map value is handled: a
     * String integrationReference entry is applied, while a missing or non-String entry clears the
     * reference. A non-Map value does nothing.
     */
    private class MonitorModuleInstanceUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        protected boolean canProcessEvent( Event event ) {
            return isModuleUpdatedEventOfSettings( event, Arrays.asList( "module_collab_descriptor" ) );
        }

        @Override
        public void processEvent( Event event ) {
            // The setting's module id and instance id choose which artefacts get updated.
            Setting updatedSetting = getSettingFromModuleUpdatedEvent( "module_collab_descriptor", event );
            String moduleId = updatedSetting.getModuleId();
            String instanceId = updatedSetting.getInstanceId();
            Object value = updatedSetting.getValue();

            if ( value instanceof Map ) {
                Object integrationReferenceObject = ( (Map<?, ?>) value ).get( "integrationReference" );

                // Only IOException is caught and logged; any other exception leaves processEvent.
                try {
                    if ( integrationReferenceObject instanceof String integrationReference ) {
                        updateIntegrationReference( integrationReference, moduleId, instanceId );
                    } else {
                        updateIntegrationReference( null, moduleId, instanceId );
                    }

                } catch ( IOException ex ) {
                    LOG.log( Level.SEVERE, "Failed to update the integration references.", ex );
                }
            }
        }
    }

    /**
     * Reacts to changes of collab_integrationReference: a non-empty String is set on the
     * instance's artefacts, and anything else, including "", clears it there.
     */
    private class VamModuleInstanceUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        protected boolean canProcessEvent( Event event ) {
            return isModuleUpdatedEventOfSettings( event, Arrays.asList( "collab_integrationReference" ) );
        }

        @Override
        public void processEvent( Event event ) {
            Setting updatedSetting = getSettingFromModuleUpdatedEvent( "collab_integrationReference", event );
            String moduleId = updatedSetting.getModuleId();
            String instanceId = updatedSetting.getInstanceId();
            Object value = updatedSetting.getValue();

            try {
                if ( value instanceof String && ( (String) value ).length() > 0 ) {
                    updateIntegrationReference( (String) value, moduleId, instanceId );
                } else {
                    updateIntegrationReference( null, moduleId, instanceId );
                }
            } catch ( IOException ex ) {
                LOG.log( Level.SEVERE, "Failed to update the integration references.", ex );
            }
        }
    }
}
