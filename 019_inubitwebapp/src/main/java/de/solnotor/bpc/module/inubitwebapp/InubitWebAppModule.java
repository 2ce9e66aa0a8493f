/*
 * Plugs the web-app module into the host module framework and keeps per-session state for it. The
 * framework constructs the module, which stores itself in a static field so its event handlers and
 * other code can reach it through getInstance. setModuleBundle must run before any events arrive,
 * because it registers a handler for user-session removal, a handler for the module-deleted topic,
 * and starts an EventManager tracker. Two maps keyed by session id hold web-app data and remote
 * process details. When a session ends, its recorded process URLs are posted to the remote server
 * and both entries are dropped. When one of this module's instances is deleted, that instance's
 * keys are purged from every session's data.
 */
package de.solnotor.bpc.module.inubitwebapp;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.InubitInstanceDetails;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.InubitWebAppEndpointUtil;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.WebAppData;
import de.solnotor.bpc.util.BpcTrustStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.client.WebClient;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class InubitWebAppModule extends AbstractInstantiableModule {
	private static final Logger LOG = Logger.getLogger( InubitWebAppModule.class.getName() );
	
	/**
	 * Bundle resource files read by fetchModuleConfigurationFromFile; the first supplies
	 * module-level defaults, the second per-instance defaults.
	 */
	private static final String moduleSettingsPath = "defaults/default_module_settings.json";
	private static final String instanceSettingsPath = "defaults/default_instance_settings.json";
	
	private EventRegistration eventRegistration;
	private BpcServicesTracker<EventManager> eventManagerTracker;
	
	/**
	 * Keyed by session id and shared with both event handlers; entries are removed when that
	 * session ends.
	 */
	private Map<String, WebAppData> sessionDataMap = new HashMap<String, WebAppData>();
	/**
	 * Per session, the details needed to tell the remote server which process instances to drop at
	 * logout.
	 */
	private Map<String, InubitInstanceDetails> bpcSessionToInubitProcessMap = new HashMap<String, InubitInstanceDetails>();

	/**
	 * Set by the constructor and cleared by destroy, so getInstance returns null before
	 * construction and after destroy.
	 */
	private static InubitWebAppModule instance;
		
	public InubitWebAppModule(ModuleManager moduleManager) {
		super(moduleManager);
		instance = this;
	}
	
	/*
	 * Singleton getter
	 */
	public static InubitWebAppModule getInstance()
	{
		return instance;
	}
	
	public Map<String, InubitInstanceDetails> getBpcSessionToInubitProcessMap() {
		return bpcSessionToInubitProcessMap;
	}
	
	public Map<String, WebAppData> getSessionDataMap(){
		return this.sessionDataMap;
	}

	/**
	 * A null instance id makes the settings module-level rather than instance-level; the file is
	 * read from this module's bundle.
	 */
	private ModuleConfiguration fetchModuleConfigurationFromFile(final String filename ) {
		return ModuleConfigurationBuilder.newInstance()
				.withModuleId( getModuleId() )
				.withInstanceId( null )
				.addSortableGroupedSettingsFromFile( getModuleBundle(), filename )
				.build();
	}
	
	@Override
	public void destroy(){
		LOG.info("destroy");
		// The tracker exists only after setModuleBundle has run, hence the null check.
		if( eventManagerTracker != null ) eventManagerTracker.stop();
		super.destroy();

		// Cleared only after super.destroy so the instance stays reachable while the superclass
		// shuts down.
		instance=null;		
	}	
	
	@Override
	public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        // Handler registration needs the bundle context, which is why this happens here rather
        // than in the constructor.
        final BundleContext bundleContext = moduleBundle.getBundleContext();

        this.eventRegistration = new EventRegistration( bundleContext );
        this.eventRegistration.forUserSessionRemovedEvents( new SessionRemovedEventHandler() );
        this.eventRegistration.forEventTopic( "de/solnotor/bpc/core/Configuration/moduleDeleted", new ModuleDeletedEventHandler() );

				this.eventManagerTracker = new BpcServicesTracker<EventManager>( moduleBundle.getBundleContext(), EventManager.class);
      	this.eventManagerTracker.start();
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		return fetchModuleConfigurationFromFile( moduleSettingsPath );
	}

	@Override
	public String getModuleId() {
		return "inubitwebapp";
	}

	@Override
	public String getModuleName() {
		return "inubit WebApp";
	}
	
	
	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration() {
		return fetchModuleConfigurationFromFile( instanceSettingsPath );
	}
	
	/**
	 * Returns a module-level setting as a raw map without checking its type.
	 */
	public Map getAsMap(final String settingName ) {
		return getConfiguration().getSettingValue(settingName).asMap();
	}
	
	
	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() {
		return InubitWebAppModuleInstance.class;
	}
	
	private class SessionRemovedEventHandler extends AbstractEventHandler {
		/**
		 * Appended to the stored base URL to form the endpoint that receives the URL list.
		 */
		public static final String IBIS_REST_WEBAPP_SESSION_INSTANCES = "/ibis/rest/webapp/session/instances";

		@Override
		protected void processEvent(Event event) {
			LOG.info( getClass().getSimpleName() + ".handleEvent" + " event=Logout" );
			// The removed session is identified by the event's "SessionId" property, the same key
			// used by both maps.
			String sessionId = (String)event.getProperty("SessionId");
			try {
				getSessionDataMap().remove(sessionId);
				
				// Only sessions that recorded process details cause a remote call; other sessions
				// just have their web-app data removed.
				if (getBpcSessionToInubitProcessMap().containsKey(sessionId)) {
	
					InubitInstanceDetails instance = getBpcSessionToInubitProcessMap().get(sessionId);
					
					final Set<String> instanceUrls = instance.getInubitProcessUrls();
					String inubitBaseUrl = instance.getInubitBaseUrl();
					String loginName = instance.getBpcUser();
					
	
					// The call needs at least one URL plus a base URL and a user name; otherwise
					// only the local cleanup in finally runs.
					if(!instanceUrls.isEmpty() && InubitWebAppEndpointUtil.isValueSet(inubitBaseUrl) && InubitWebAppEndpointUtil.isValueSet(loginName)) {
		
						String serviceUrl = inubitBaseUrl + IBIS_REST_WEBAPP_SESSION_INSTANCES;
						final String urlString = instanceUrls.toString();
						// Set.toString yields "[a, b]"; dropping the first and last character
						// leaves "a, b", which is sent as the plain-text body.
						final String urlStringNoBrackets = urlString.substring(1, urlString.length() - 1);
						
						String accessToken = instance.getAccessToken();
						UserSession session = instance.getSession();
						String instanceId = instance.getInstanceId();
						
						final WebClient webClient = getWebClient(serviceUrl, loginName, session, accessToken, instanceId);					
						// Posted asynchronously and the response is not awaited, so the handler
						// continues straight to the cleanup in finally.
						webClient.async().post(Entity.entity(urlStringNoBrackets.getBytes(), MediaType.TEXT_PLAIN));
				
					}
				}
			} catch (Exception e) {
				LOG.severe("Exception occured while removing WebApp instances from inubit on session logout : " + e.getMessage());
			} finally {
				// finally removes both entries even when building or sending the request throws.
				getSessionDataMap().remove(sessionId);
				getBpcSessionToInubitProcessMap().remove(sessionId);
			}
		}

		/**
		 * Builds the client for the remote call from the session cookie, a fixed
		 * userType=processUser query parameter, optional trust settings, an optional X-AUTH-TOKEN
		 * header and a user header.
		 */
		public WebClient getWebClient(String inubitUrl, String loginName, UserSession session, String accessToken, String instanceId) throws URISyntaxException, NoSuchAlgorithmException, KeyStoreException
		{
					// Parsing first makes a malformed URL fail with URISyntaxException before any
					// client is created.
					final URI url = new URI(inubitUrl);

					final Cookie cookie = new Cookie("BPC_K", session.getSessionId());

					LOG.info("Using url: " + url);
					final WebClient webClient = WebClient.create(inubitUrl,true);
					webClient.query(URLEncoder.encode("userType", StandardCharsets.UTF_8), "processUser");
					webClient.cookie(cookie);

					// The stored instance id leads to that instance's configuration, whose proxyId
					// selects the backend connection.
					final InubitWebAppModuleInstance inubitWebAppModuleInstance = (InubitWebAppModuleInstance) InubitWebAppModule.getInstance().getModuleInstance(instanceId);
					final String proxyId = inubitWebAppModuleInstance.getAsString("proxyId");

					if(proxyId != null && !proxyId.isEmpty()){

						final ModuleInstance backendConnectionInstance = InubitWebAppEndpointUtil.getBackendConnectionInstance(session, proxyId);

						if(backendConnectionInstance!=null){
							// Trust handling is changed only when a proxyId is set and its backend
							// connection is found; otherwise the client keeps its default
							// behaviour.
							final Boolean allowUntrustedConnections = (Boolean)backendConnectionInstance.getConfiguration().getSetting("allowUntrustedConnections").getValue();
							BpcTrustStore.getInstance().setTo(webClient, allowUntrustedConnections );
						}
					}

					if(accessToken != null && !accessToken.isEmpty()){
						webClient.header("X-AUTH-TOKEN", accessToken);
					}
					webClient.header("user", loginName);
					return webClient;

		}
	}		
	
	private class ModuleDeletedEventHandler extends AbstractEventHandler {

		@Override
		protected void processEvent(Event event) {
			LOG.info( getClass().getSimpleName() + ".handleEvent" + " event=moduleDeleted" );
			// The deleted module and instance are identified by the event's moduleId and
			// moduleInstanceId properties.
			String moduleName = (String)event.getProperty("moduleId");
			String moduleInstanceId = (String)event.getProperty("moduleInstanceId");

			try {
				// Acts only on deleted instances of this module, and only when some session data
				// exists.
				if("inubitwebapp".equals(moduleName) && InubitWebAppEndpointUtil.isValueSet(moduleInstanceId) && !getSessionDataMap().isEmpty()) {

					getSessionDataMap().forEach((userSpecificMap, sessionDataObj) -> {
						Map<String, Object> customDataMap = sessionDataObj.getWebappData();

						// Keys start with an instance id followed by "@@@"; for example
						// "42@@@field" is removed when instance "42" is deleted, while a key with
						// no separator is compared as a whole.
						customDataMap.entrySet().removeIf((Map.Entry<String, Object> entry) -> {
							String[] tokenArray = entry.getKey().split("@@@");
							return (moduleInstanceId.equals(tokenArray[0]));
						});

					});

				}
			} catch (Exception e) {
				LOG.severe("Exception occured while removing WebApp instances from inubit on session logout : " + e.getMessage());
			}

		}

	}
}
