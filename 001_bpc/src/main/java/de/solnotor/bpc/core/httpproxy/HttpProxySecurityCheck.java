/*
 * Scores the security of each backend connection configured with type http_proxy and stores one
 * check result per connection. The constructor subscribes to the event that the backendconnection
 * module has loaded and auto-created its instances. That handler then subscribes to
 * instance-created and instance-updated events and runs a full pass over all http_proxy
 * configurations. Each configuration yields three interim results (untrusted connections, basic
 * authentication, TLS), which are merged into a CheckResult and passed to the check-result storage
 * service. Later events re-check only the instance named in the event.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.AbstractCheck.InterimResult;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.security.check.AbstractBpcSecurityCheck;
import de.solnotor.bpc.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class HttpProxySecurityCheck extends AbstractBpcSecurityCheck {

    final private static Logger LOGGER = LogManager.getLogger(HttpProxySecurityCheck.class);

    public final static String IDENTIFIER = "BackendConnectionHttpProxyCheck";

    /**
     * The interim scores add up to the check's total. The untrusted-connection check gives -1 or
     * 0, the basic-authentication check gives -1, 0 or 1, and the TLS check gives 0 or 2.
     */
    public static final InterimResult RESULT_DISABLED_CERTIFICATE_VALIDATION = new InterimResult(-1, "Disabled certificate validation");
    public static final InterimResult RESULT_USED_BASIC_AUTHENTICATION = new InterimResult(1, "Basic Authentication");
    public static final InterimResult RESULT_BASIC_AUTHENTICATION_WITHOUT_TLS = new InterimResult(-1, "Basic Authentication without TLS");
    public static final InterimResult RESULT_TLS_ACTIVATED = new InterimResult(2, "TLS activated");
    public static final InterimResult RESULT_NO_TLS = new InterimResult(0, "No TLS used");

    /**
     * The ModuleManager is fetched from this tracker on every pass. A missing service surfaces as
     * ServiceNotFoundException in checkConfigurations or checkConfiguration(String), where it is
     * only logged.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerServiceTracker;


    public HttpProxySecurityCheck(final BundleContext bundleContext) {
        super(bundleContext);
        this.moduleManagerServiceTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        // Instance events are not subscribed here: the handler passed in subscribes to them and
        // runs the first full pass only after the backendconnection module reports that its
        // instances were auto-created.
        this.eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents("backendconnection", new BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler());
    }

    @Override
    protected void coreReady() {

    }

    @Override
    public void shutdownService() {
        super.shutdownService();
    }

    @Override
    public String getDescription() {
        return "Check the backend connections configuration of type http proxy";
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * This is the best possible sum of the three interim results: 0 when untrusted connections are
     * off, 1 for basic authentication over TLS and 2 for TLS, so 0 + 1 + 2 = 3. Without
     * credentials the best is 0 + 0 + 2 = 2.
     */
    @Override
    public int getMaximumScore() {
        return 3;
    }

    /**
     * Runs checkConfiguration on every http_proxy configuration. A failed module or service lookup
     * is logged and ends the pass before anything is stored. A failure for a single configuration
     * is caught inside checkConfiguration, so the loop goes on with the next one.
     */
    private void checkConfigurations() {
        LOGGER.info("Checking configurations");

        try {
            List<ModuleConfiguration> moduleConfigurationsOfHttpProxy = BackendConnections.getAllModuleConfigurations(moduleManagerServiceTracker.getService(),
                    "http_proxy");

            for (ModuleConfiguration moduleConfiguration : moduleConfigurationsOfHttpProxy) {
                checkConfiguration(moduleConfiguration);
            }
        } catch (ModuleNotFoundException e) {
            LOGGER.error("BackendConnections-Module not found.", e);
        } catch (ServiceNotFoundException e) {
            LOGGER.error("ModuleManager-Service not found.", e);
        }
    }

    private void checkConfiguration(ModuleConfiguration moduleConfigurationOfHttpProxy) {

        try {
            // The instance id comes from the allowUntrustedConnections setting and is used both in
            // the result id and as a tag. For example, instance abc gives the id
            // backend-connection-http-proxy-abc.
            String backendConnectionInstanceId = moduleConfigurationOfHttpProxy
                    .getSetting("allowUntrustedConnections").getInstanceId();
            // Each check returns a result even when it finds nothing, using score 0 and no text,
            // so the list always holds three entries in this order.
            List<InterimResult> interimResults = new ArrayList<>();
            interimResults.add(checkAllowUntrustedConnection(moduleConfigurationOfHttpProxy));

            interimResults.add(checkUsageOfBasicAuthentication(moduleConfigurationOfHttpProxy));

            interimResults.add(checkTls(moduleConfigurationOfHttpProxy));

            // Example: untrusted connections allowed and credentials sent to an http URL give -1,
            // -1 and 0. Credentials sent to an https URL with validation left on give 0, 1 and 2.
            CheckResult checkResult = getCheckResultBuilderFromInterimResults(interimResults).withCheckResultId("backend-connection-http-proxy-" + backendConnectionInstanceId).withTags(List.of("backend-connection", "http-proxy", backendConnectionInstanceId)).build();
            LOGGER.info("HTTP Proxy configuration check result: {}", checkResult);
            checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);

        } catch (Exception e) {
            // Any exception from reading settings, building the result or storing it is only
            // logged, so a caller looping over configurations continues with the next one.
            LOGGER.error("Failed to check configuration", e);
        }
    }

    /**
     * Re-checks the single configuration whose allowUntrustedConnections setting belongs to the
     * given instance id. A null or empty id, or an id with no matching configuration, stores
     * nothing.
     */
    private void checkConfiguration(String httpProxyInstanceId) {
        if (StringUtil.isNullOrEmpty(httpProxyInstanceId)) return;

        try {
            List<ModuleConfiguration> moduleConfigurationsOfHttpProxy = BackendConnections.getAllModuleConfigurations(moduleManagerServiceTracker.getService(),
                    "http_proxy");

            // Only the first configuration with a matching instance id is checked; it is handed to
            // the ModuleConfiguration overload.
            moduleConfigurationsOfHttpProxy.stream()
                    .filter(mc -> mc.getSetting("allowUntrustedConnections")
                            .getInstanceId().equals(httpProxyInstanceId))
                    .findFirst()
                    .ifPresent(this::checkConfiguration);

        } catch (ModuleNotFoundException e) {
            LOGGER.error("BackendConnections-Module not found.", e);
        } catch (ServiceNotFoundException e) {
            LOGGER.error("ModuleManager-Service not found.", e);
        }
    }

    /**
     * Scores -1 when allowUntrustedConnections is true, which disables certificate validation.
     * Otherwise it returns a neutral 0 with no text.
     */
    private InterimResult checkAllowUntrustedConnection(ModuleConfiguration moduleConfiguration) {
        Setting allowUntrustedConnectionSetting = moduleConfiguration
                .getSetting("allowUntrustedConnections");
        if (allowUntrustedConnectionSetting.getSettingValue().asBoolean()) {
            LOGGER.warn("Backend Connection (Type {}, ID {}) is allowed to use untrusted connections", "http_proxy", allowUntrustedConnectionSetting.getInstanceId());
            return RESULT_DISABLED_CERTIFICATE_VALIDATION;
        }

        return new InterimResult(0, null);
    }

    private InterimResult checkUsageOfBasicAuthentication(ModuleConfiguration moduleConfiguration) {
        String username = moduleConfiguration
                .getSettingValue("connectionUsername")
                .asString();
        String password = moduleConfiguration
                .getSettingValue("connectionPassword")
                .asString();

        // Basic authentication counts as used only when both username and password are non-empty,
        // so a username alone scores 0. Credentials score 1 over https and -1 over anything else.
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            // Basic Authentication used.
            if (!useSecureConnection(moduleConfiguration)) {
                LOGGER.warn("Backend Connection (Type {}, ID {}) uses basic authentication without TLS",
                        "http_proxy",
                        moduleConfiguration
                                .getSetting("connectionPassword")
                                .getInstanceId());

                return RESULT_BASIC_AUTHENTICATION_WITHOUT_TLS;
            }

            return RESULT_USED_BASIC_AUTHENTICATION;
        }

        return new InterimResult(0, null);
    }

    /**
     * Scores 2 for an https base URL and 0 otherwise, including when the URL cannot be parsed.
     */
    private InterimResult checkTls(ModuleConfiguration moduleConfiguration) {
        if (useSecureConnection(moduleConfiguration)) {
            // TLS gewählt.
            return RESULT_TLS_ACTIVATED;
        }

        return RESULT_NO_TLS;
    }

    /**
     * Checks if the configured URL of the HTTP proxy uses a secure connection.
     * @param moduleConfiguration Module configuration of the HTTP proxy
     * @return {@code true} if the URL uses a secure protocol, otherwise {@code false}
     */
    private boolean useSecureConnection(ModuleConfiguration moduleConfiguration) {
        // Declared outside the try so the warning can show the raw value that failed to parse.
        String urlString = null;

        try {
            urlString = moduleConfiguration.getSettingValue("connectionBaseUrl").asString();
            URL url = new URL(urlString);

            return "https".equalsIgnoreCase(url.getProtocol());
        } catch (MalformedURLException e) {
            // Builds a display name of the form "name (id)" from the module_name setting and its
            // instance id. The id part is dropped when the id is empty, and the name stays empty
            // when the setting is absent.
            String httpProxyName = "";
            Setting nameSetting = moduleConfiguration.getSetting("module_name");
            if (nameSetting != null) {
                httpProxyName = nameSetting.getSettingValue().asString();
                String instanceId = nameSetting.getInstanceId();
                if (!StringUtil.isNullOrEmpty(instanceId)) {
                    httpProxyName = String.format("%s (%s)", httpProxyName, instanceId);
                }
            }

            LOGGER.warn("Cannot parse protocol from URL ('{}') for HTTP-Proxy {}. (Treat as \"no tls\")", urlString, httpProxyName);
        }

        return false;
    }

    /**
     * Runs once the backendconnection module has created its instances. It subscribes to created
     * and updated http_proxy instance events, then checks all existing configurations.
     */
    private class BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler {

        @Override
        public void processModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            // Hier sollten erst die Module-Instanzen vorhanden sein.

            eventRegistration.forModuleInstanceCreatedEvents("backendconnection",
                    "http_proxy",
                    new ModuleInstanceChangedEventHandler());

            eventRegistration.forModuleInstanceUpdatedEvents("backendconnection",
                    "http_proxy",
                    new ModuleInstanceChangedEventHandler());

            checkConfigurations();
        }
    }

    private class ModuleInstanceChangedEventHandler extends AbstractEventHandler {

        @Override
        protected void processEvent(Event event) {
            LOGGER.debug("{}.processEvent event=...", this.getClass().getSimpleName());

            // The event's moduleInstanceId property is matched against the instance id of each
            // configuration's allowUntrustedConnections setting.
            String moduleInstanceId = event.getProperty("moduleInstanceId").toString();

            checkConfiguration(moduleInstanceId);
        }
    }
}
