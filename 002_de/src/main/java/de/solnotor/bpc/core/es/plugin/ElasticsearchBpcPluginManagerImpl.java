/*
 * Manages this server's link to a plugin endpoint under "/_bpc" on an Elasticsearch node, reached
 * through the low-level REST client of a tracked ElasticsearchService. Each REST call reads or
 * changes the plugin config, this server's filters or the list of connected servers. Instead of
 * throwing, each call records its outcome in a shared plugin state and a bounded list of recent
 * errors. Each public operation has a form that looks up the Elasticsearch service from the
 * tracker and then delegates to an overload that takes the service explicitly. A single background
 * thread runs a listener built from this manager from construction until shutdownService, and
 * websocket state changes are published as events when an EventManager is found.
 */
package de.solnotor.bpc.core.es.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.es.plugin.response.Config;
import de.solnotor.bpc.core.es.plugin.response.ConnectedServers;
import de.solnotor.bpc.core.es.plugin.response.Filter;
import de.solnotor.bpc.core.es.plugin.response.Filters;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.osgi.framework.BundleContext;

public class ElasticsearchBpcPluginManagerImpl implements ElasticsearchBpcPluginManager, BpcService {

    private static final Logger LOG = Logger.getLogger( ElasticsearchBpcPluginManagerImpl.class.getName() );

    /**
     * Upper bound on lastErrors: addError drops the oldest entry as soon as a new one pushes the
     * size past this value.
     */
    public static final int MAX_ERRORS = 10;

    private final BundleContext bundleContext;
    private final CoreBundleConfiguration coreBundleConfiguration;

    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;

    /**
     * Not final because shutdownService nulls it after shutdownNow, so a second shutdown call
     * skips the executor.
     */
    private ScheduledExecutorService elasticsearchBpcPluginExecutorService;
    private final ElasticsearchBpcPluginListener elasticsearchBpcPluginListener;

    /**
     * Held oldest first and touched only by the synchronized getErrors and addError, so this
     * object's monitor guards it.
     */
    private final List<ElasticsearchBpcPluginError> lastErrors;

    /**
     * Outcome of the most recent REST call to the plugin, UNKNOWN until the first call finishes;
     * every call overwrites it, so it describes only the latest request.
     */
    private PluginState pluginState;
    /**
     * Starts as DISCONNECTED and changes only through setWebsocketState.
     */
    private WebsocketState websocketState;

    /**
     * All state fields are assigned before this manager is handed to the listener, and the first
     * listener run is delayed by 5 s.
     */
    public ElasticsearchBpcPluginManagerImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        this.lastErrors = new ArrayList<ElasticsearchBpcPluginError>();
        this.pluginState = PluginState.UNKNOWN;
        this.websocketState = WebsocketState.DISCONNECTED;

        this.bundleContext = bundleContext;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.elasticsearchServiceTracker = new BpcServicesTracker<>( bundleContext, ElasticsearchService.class );
        this.eventManagerTracker = new BpcServicesTracker<>( bundleContext, EventManager.class );

        this.elasticsearchBpcPluginListener = new ElasticsearchBpcPluginListener( bundleContext, this );
        // One named thread runs the listener, and scheduleWithFixedDelay waits the full delay
        // after each run ends, so runs never overlap. The first delay is 5 s and later delays come
        // from the system property, default 5; a value of 30 starts each run 30 s after the
        // previous one finished. If a run throws, the executor suppresses every later run.
        this.elasticsearchBpcPluginExecutorService = Executors.newSingleThreadScheduledExecutor( new ThreadFactoryWithNamePrefix( "bpc-core-es-plugin-listener" ) );
        this.elasticsearchBpcPluginExecutorService.scheduleWithFixedDelay(
                this.elasticsearchBpcPluginListener,
                5,
                coreBundleConfiguration.getSystemPropertyValueAsInt( "de.solnotor.bpc.core.es-bpc-plugin.retryInterval", 5 ),
                TimeUnit.SECONDS
        );
    }


    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info( "shutdownService" );
        // shutdownNow interrupts a listener run in progress before the listener is destroyed.
        if ( this.elasticsearchBpcPluginExecutorService != null ) {
            this.elasticsearchBpcPluginExecutorService.shutdownNow();
            this.elasticsearchBpcPluginExecutorService = null;
        }

        if ( this.elasticsearchBpcPluginListener != null ) {
            this.elasticsearchBpcPluginListener.destroy();
        }

        BpcServicesTracker.stopAll( this );
    }

    @Override
    public String getElasticsearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException {
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();
        Config config = getElasticsearchBpcPluginConfig( es );
        if ( config == null ) {
            throw new SettingException( CoreErrorCode.UNEXPECTED, "Failed to fetch the config from the 'es-bpc-plugin'." );
        }
        Config.Websocket websocket = config.getWebsocket();
        if ( websocket == null ) {
            throw new SettingException( CoreErrorCode.UNEXPECTED, "Did not find the websocket property in the 'es-bpc-plugin' config: " + config );
        }

        Integer websocketPort = websocket.getPort();
        if ( websocketPort == null ) {
            throw new SettingException( CoreErrorCode.UNEXPECTED, "Did not find the websocket port in the 'es-bpc-plugin' config: " + config );
        }
        return "ws://" + es.getEsHost() + ":" + websocketPort + "/ws/_bpc";
    }

    @Override
    public PluginState getPluginState() {
        return this.pluginState;
    }

    private void setPluginState( PluginState pluginState ) {
        this.pluginState = pluginState;
    }

    @Override
    public WebsocketState getWebsocketState() {
        return this.websocketState;
    }

    /**
     * Only a real change is stored and announced, so repeated reports of the same state fire no
     * events. The field is written before the event is fired, so a missing EventManager is only
     * logged and the new state is still kept.
     */
    @Override
    public void setWebsocketState( WebsocketState websocketState ) {
        if ( this.websocketState != websocketState ) {
            this.websocketState = websocketState;
            try {
                this.eventManagerTracker.getService().fireEvent( "de/solnotor/es-bpc-plugin", "WebsocketState", websocketState );
            } catch( ServiceNotFoundException ex ) {
                LOG.log( Level.SEVERE, "Failed to fire the websocket state change: " + websocketState, ex );
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate it while addError keeps changing the list.
     */
    @Override
    public synchronized List<ElasticsearchBpcPluginError> getErrors() {
        return new ArrayList<>( lastErrors );
    }

    /**
     * Keeps at most MAX_ERRORS entries, oldest first, and collapses a run of equal errors: if the
     * newest stored error equals the new one, the new one replaces it. With 10 stored, a new
     * distinct error makes 11 and the oldest is dropped; an error equal to the last one keeps the
     * size at 10. Only the message is logged; the throwable is kept in the entry.
     */
    @Override
    public synchronized void addError( String message, Throwable t ) {
        LOG.log( Level.SEVERE, message );

        ElasticsearchBpcPluginError previousError = null;
        if ( !lastErrors.isEmpty() ) {
            previousError = lastErrors.get( lastErrors.size() - 1 );
        }

        ElasticsearchBpcPluginError currentError = new ElasticsearchBpcPluginError( message, t );
        if ( previousError != null && previousError.equals( currentError ) ) {
            lastErrors.remove( lastErrors.size() - 1 );
        }

        lastErrors.add( currentError );

        if ( lastErrors.size() > MAX_ERRORS ) {
            lastErrors.remove( 0 );
        }
    }

    /**
     * Only the tracker lookup can throw here, so a missing Elasticsearch service is the one
     * failure that reaches the caller rather than the error list.
     */
    @Override
    public synchronized Config getElasticsearchBpcPluginConfig() throws ServiceNotFoundException {
        LOG.info( "getElasticsearchBpcPluginConfig" );
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();
        return getElasticsearchBpcPluginConfig( es );
    }

    /**
     * GETs /_bpc/config and maps the JSON body to Config with a new ObjectMapper. On failure it
     * records an error, sets the plugin state and returns null. An IOException sets
     * NOT_ACCESSIBLE; in the low-level client this includes error responses, and in Jackson it
     * includes parse failures. Any other Throwable sets ERRORS. The IOException branch stores no
     * throwable, only the request in the message.
     */
    @Override
    public synchronized Config getElasticsearchBpcPluginConfig( ElasticsearchService es ) {
        LOG.info( "getElasticsearchBpcPluginConfig es=..." );
        Config result = null;
        Request req = new Request( "GET", "/_bpc/config" );
        InputStream inputStream = null;
        try {
            Response resp = es.getClient().getLowLevelClient().performRequest( req );
            inputStream = resp.getEntity().getContent();
            ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue( inputStream, Config.class );
            setPluginState( PluginState.ACCESSIBLE );
        } catch ( IOException ex ) {
            addError( "Please be sure that the 'es-bpc-plugin' is installed and that the following endpoint is accessible: " + req, null );
            setPluginState( PluginState.NOT_ACCESSIBLE );
        } catch ( Throwable t ) {
            addError( "Failed to get the 'es-bpc-plugin' configuration using the endpoint: " + req, t );
            setPluginState( PluginState.ERRORS );
        } finally {
            if ( inputStream != null ) {
                try {
                    inputStream.close();
                } catch ( IOException ex ) {}
            }
        }
        return result;
    }

    @Override
    public synchronized Filters getRegisteredFilters() throws ServiceNotFoundException {
        LOG.info( "getRegisteredFilters" );
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();
        return getRegisteredFilters( es );
    }

    /**
     * Same flow as the config fetch, against /_bpc/filters, with this server's UUID passed as the
     * serverUUID parameter. It returns null on failure, and registerFilters relies on that to stop
     * early.
     */
    @Override
    public synchronized Filters getRegisteredFilters( ElasticsearchService es ) {
        LOG.info( "getRegisteredFilters es=..." );
        Filters result = null;
        Request req = new Request( "GET", "/_bpc/filters" );
        req.addParameter( "serverUUID", this.coreBundleConfiguration.getServerUUID() );
        InputStream inputStream = null;
        try {
            Response resp = es.getClient().getLowLevelClient().performRequest( req );
            inputStream = resp.getEntity().getContent();
            ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue( inputStream, Filters.class );
            setPluginState( PluginState.ACCESSIBLE );
        } catch ( IOException ex ) {
            addError( "Please be sure that the 'es-bpc-plugin' is installed and that the following endpoint is accessible: " + req, null );
            setPluginState( PluginState.NOT_ACCESSIBLE );
        } catch ( Throwable t ) {
            addError( "Failed to get the registered 'es-bpc-plugin' filters using the endpoint: " + req, t );
            setPluginState( PluginState.ERRORS );
        } finally {
            if ( inputStream != null ) {
                try {
                    inputStream.close();
                } catch ( IOException ex ) {}
            }
        }
        return result;
    }

    @Override
    public synchronized int registerFilter( Filter filter ) throws ServiceNotFoundException {
        LOG.info( "registerFilter filter=" + filter );
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();
        return registerFilter( es, filter );
    }

    /**
     * PUTs one filter for this server, passing the index and the modified-sources flag as "true"
     * or "false" query parameters, and returns the HTTP status. Any failure returns 500 after
     * recording the error. The low-level client by default raises error statuses as exceptions, so
     * callers see 500 rather than the plugin's own error status.
     */
    @Override
    public synchronized int registerFilter( ElasticsearchService es, Filter filter ) {
        LOG.info( "registerFilter es=..., filter=" + filter );
        Request req = new Request( "PUT", "/_bpc/filters" );
        req.addParameter( "serverUUID", this.coreBundleConfiguration.getServerUUID() );
        req.addParameter( "index", filter.getIndex() );
        req.addParameter( "sendIndexEventsOnlyForModifiedSources", filter.isSendIndexEventsOnlyForModifiedSources() ? "true" : "false" );
        int result;
        try {
            Response resp = es.getClient().getLowLevelClient().performRequest( req );
            result = resp.getStatusLine().getStatusCode();
            setPluginState( PluginState.ACCESSIBLE );
        } catch ( IOException ex ) {
            addError( "Please be sure that the 'es-bpc-plugin' is installed and that the following endpoint is accessible: " + req, null );
            setPluginState( PluginState.NOT_ACCESSIBLE );
            result = 500;
        } catch ( Throwable t ) {
            addError( "Failed to register the 'es-bpc-plugin' filter (" + filter + ") using the endpoint: " + req, t );
            setPluginState( PluginState.ERRORS );
            result = 500;
        }
        return result;
    }

    @Override
    public synchronized int unregisterFilter( Filter filter ) throws ServiceNotFoundException {
        LOG.info( "unregisterFilter filter=" + filter );
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();
        return unregisterFilter( es, filter );
    }

    /**
     * The DELETE identifies the filter only by server UUID and index, so the modified-sources flag
     * plays no part in removal. Status handling and the 500 on failure match registerFilter.
     */
    @Override
    public synchronized int unregisterFilter( ElasticsearchService es, Filter filter ) {
        LOG.info( "unregisterFilter es=..., filter=" + filter );
        Request req = new Request( "DELETE", "/_bpc/filters" );
        req.addParameter( "serverUUID", this.coreBundleConfiguration.getServerUUID() );
        req.addParameter( "index", filter.getIndex() );
        int result;
        try {
            Response resp = es.getClient().getLowLevelClient().performRequest( req );
            result = resp.getStatusLine().getStatusCode();
            setPluginState( PluginState.ACCESSIBLE );
        } catch ( IOException ex ) {
            addError( "Please be sure that the 'es-bpc-plugin' is installed and that the following endpoint is accessible: " + req, null );
            setPluginState( PluginState.NOT_ACCESSIBLE );
            result = 500;
        } catch ( Throwable t ) {
            addError( "Failed to unregister the 'es-bpc-plugin' filter (" + filter + ") using the endpoint: " + req, t );
            setPluginState( PluginState.ERRORS );
            result = 500;
        }
        return result;
    }

    @Override
    public synchronized int unregisterAllFilters() throws ServiceNotFoundException {
        LOG.info( "unregisterAllFilters" );
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();
        return unregisterAllFilters( es );
    }

    /**
     * Same DELETE as unregisterFilter but with all=true and no index, asking the plugin in one
     * request to drop every filter for this server UUID.
     */
    @Override
    public synchronized int unregisterAllFilters( ElasticsearchService es ) {
        LOG.info( "unregisterAllFilters es=..." );
        Request req = new Request( "DELETE", "/_bpc/filters" );
        req.addParameter( "serverUUID", this.coreBundleConfiguration.getServerUUID() );
        req.addParameter( "all", "true" );
        int result;
        try {
            Response resp = es.getClient().getLowLevelClient().performRequest( req );
            result = resp.getStatusLine().getStatusCode();
            setPluginState( PluginState.ACCESSIBLE );
        } catch ( IOException ex ) {
            addError( "Please be sure that the 'es-bpc-plugin' is installed and that the following endpoint is accessible: " + req, null );
            setPluginState( PluginState.NOT_ACCESSIBLE );
            result = 500;
        } catch ( Throwable t ) {
            addError( "Failed to unregister all 'es-bpc-plugin' filters using the endpoint " + req, t );
            setPluginState( PluginState.ERRORS );
            result = 500;
        }
        return result;
    }

    @Override
    public synchronized void registerFilters( Filters filtersToRegister ) throws ServiceNotFoundException {
        LOG.info( "registerFilters es=... filtersToRegister=" + filtersToRegister );
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();

        registerFilters( es, filtersToRegister );
    }

    /**
     * Brings the plugin's filters for this server in line with the given set by difference:
     * current {a, b} and requested {b, c} unregister a, register c and leave b alone. A null
     * request unregisters every current filter one by one. The status codes of the individual
     * calls are ignored, so failures show only in the error list and plugin state. The lock is
     * held throughout, so no other call on this manager runs between the fetch and the changes.
     */
    @Override
    public synchronized void registerFilters( ElasticsearchService es, Filters filtersToRegister ) {
        LOG.info( "registerFilters es=... filtersToRegister=" + filtersToRegister );
        Filters currentRegisteredFilters = getRegisteredFilters( es );
        LOG.info( "Current registered filters: " + currentRegisteredFilters );
        if ( currentRegisteredFilters == null ) {
            // The failure has already been recorded by getRegisteredFilters.
            return;
        }

        for ( Filter currentRegisteredFilter: currentRegisteredFilters.getFilters() ) {
            // Matching uses Filters.containsFilter, so that method decides what counts as the same
            // filter, in this loop and the registration loop below.
            boolean toRegister = filtersToRegister != null && filtersToRegister.containsFilter( currentRegisteredFilter );
            if ( toRegister == false ) {
                unregisterFilter( es, currentRegisteredFilter );
            }
        }

        if ( filtersToRegister != null ) {
            for ( Filter filterToRegister: filtersToRegister.getFilters() ) {
                boolean alreadyRegistered = currentRegisteredFilters.containsFilter( filterToRegister );
                if ( alreadyRegistered == false ) {
                    registerFilter( es, filterToRegister );
                }
            }
        }
    }

    @Override
    public synchronized ConnectedServers getConnectedServers() throws ServiceNotFoundException {
        LOG.info( "getConnectedServers" );
        ElasticsearchService es = this.elasticsearchServiceTracker.getService();
        return getConnectedServers( es );
    }

    /**
     * GETs /_bpc/servers without a server UUID, so the answer is whatever server list the plugin
     * reports. Failure handling matches the config fetch and returns null. Unlike the other
     * overloads, it logs the service object itself.
     */
    @Override
    public synchronized ConnectedServers getConnectedServers( ElasticsearchService es ) {
        LOG.info( "getConnectedServers es=" + es );
        ConnectedServers result = null;
        Request req = new Request( "GET", "/_bpc/servers" );
        InputStream inputStream = null;
        try {
            Response resp = es.getClient().getLowLevelClient().performRequest( req );
            inputStream = resp.getEntity().getContent();
            ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue( inputStream, ConnectedServers.class );
            setPluginState( PluginState.ACCESSIBLE );
        } catch ( IOException ex ) {
            addError( "Please be sure that the 'es-bpc-plugin' is installed and that the following endpoint is accessible: " + req, null );
            setPluginState( PluginState.NOT_ACCESSIBLE );
        } catch ( Throwable t ) {
            addError( "Failed to get the connected 'es-bpc-plugin' servers using the endpoint: " + req,  t);
            setPluginState( PluginState.ERRORS );
        } finally {
            if ( inputStream != null ) {
                try {
                    inputStream.close();
                } catch ( IOException ex ) {}
            }
        }
        return result;
    }

}
