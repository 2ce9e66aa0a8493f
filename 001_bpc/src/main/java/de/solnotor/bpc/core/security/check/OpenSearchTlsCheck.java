/*
 * Scores whether every configured OpenSearch host is reached over https and stores the outcome as
 * a check result. The hosts string comes from the CoreBundleConfiguration service or, failing
 * that, from the "de.solnotor.bpc.core" configuration in ConfigurationAdmin. It is parsed with
 * OpenSearchServiceImpl.OpenSearchHosts.create, and each host is sorted into a secure or an
 * insecure list by its scheme. A first evaluation is queued when the core is ready and another on
 * each update of the core configuration, all on one private single-thread executor. A configured
 * OpenSearch username adds a plaintext-credentials warning when insecure hosts are found.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

public class OpenSearchTlsCheck extends AbstractBpcSecurityCheck implements Check {

	private static final Logger LOGGER = LogManager.getLogger(OpenSearchTlsCheck.class);

	public final static String IDENTIFIER = "OpenSearchTlsCheck";

	public final static String CHECK_RESULT_ID = "opensearch-tls-check";

	public final static String CORE_CONFIGURATION_OPENSEARCH_HOSTS = "de.solnotor.bpc.core.opensearch.hosts";
	public final static String CORE_CONFIGURATION_OPENSEARCH_USERNAME = "de.solnotor.bpc.core.opensearch.username";

	public static final String TAG_CORE_CONFIGURATION = "core-configuration";

	public final static String TAG_OPENSEARCH = "opensearch";

	public final static String TAG_TLS = "tls";

	public static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/opensearch-tls-check.html";

	/**
	 * Consulted before ConfigurationAdmin for both the hosts and the username.
	 */
	private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

	/**
	 * Runs evaluations one at a time; shutdownNow in shutdownService interrupts a running
	 * evaluation and drops queued ones.
	 */
	private final ExecutorService checkExecutorService;

	private ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;

	public OpenSearchTlsCheck(BundleContext bundleContext) {
		super(bundleContext);
		LOGGER.info("OpenSearchTlsCheck check activated");
		this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
		this.checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-opensearch-tls-check"));
	}

	@Override
	protected void coreReady() {
		// Registered only once the core is ready; the immediate performCheckAsync below covers the
		// configuration already present, since the listener sees only later updates.
		this.coreConfigurationListenerRegistration = bundleContext.registerService(ConfigurationListener.class, new ConfigurationListenerImpl(this), null);

		performCheckAsync();
	}

	@Override
	public void shutdownService() {
		super.shutdownService();
		// The listener is removed before the executor stops, so a late configuration event does
		// not hand work to an executor that would reject it.
		BpcService.unregister(bundleContext, coreConfigurationListenerRegistration, ConfigurationListener.class);
		BpcServicesTracker.stopAll(this);
		this.checkExecutorService.shutdownNow();
	}

	@Override
	public String getDescription() {
		return "Checks if the connection between OpenSearch and Karaf is using TLS.";
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	/**
	 * Performs the OpenSearch TLS check asynchronously.
	 */
	public void performCheckAsync() {
		CompletableFuture.runAsync(this::performCheck, this.checkExecutorService)
				.exceptionally(ex -> {
					LOGGER.error("Failed to perform OpenSearch TLS security check asynchronously.", ex);
					return null;
				});
	}

	/**
	 * Retrieves the OpenSearch hosts configuration from the core configuration,
	 * parses it to check if all configured hosts are using TLS (https), and
	 * stores the result including the score and details.
	 */
	void performCheck() {

		String hostsString = getOpenSearchHostsString();
		LOGGER.debug("Evaluating OpenSearch hosts for TLS: {}", hostsString);

		List<OpenSearchHost> hosts;
		try {
			// A missing configuration is parsed as an empty string, and an empty or null host list
			// is handled later by the "No OpenSearch hosts configured" branch.
			if (hostsString == null) {
				hostsString = "";
			}
			hosts = OpenSearchServiceImpl.OpenSearchHosts.create(hostsString);
		} catch (Exception e) {
			// A parse failure still stores a result: 0 points, with the raw string quoted in the
			// message.
			LOGGER.error("Failed to parse OpenSearch hosts configuration: {}", hostsString, e);
			int points = 0;
			String detailMessage = "Failed to parse OpenSearch hosts configuration: '" + hostsString + "'";
			CheckResult checkResult = buildCheckResult(points, detailMessage);
			storeResult(checkResult);
			return;
		}

		List<String> insecureHosts = new ArrayList<>();
		List<String> secureHosts = new ArrayList<>();
		if (hosts != null) {
			for (OpenSearchHost host : hosts) {
				String scheme = host.getSchemeName();
				String hostRepresentation = (scheme != null ? scheme + "://" : "") + host.getHostName() + (host.getPort() > 0 ? ":" + host.getPort() : "");
				// The comparison ignores case, so HTTPS counts as secure; a null scheme or http
				// lands in the insecure list.
				if ("https".equalsIgnoreCase(scheme)) {
					secureHosts.add(hostRepresentation);
				} else {
					insecureHosts.add(hostRepresentation);
				}
			}
		}

		// Read on every evaluation but used only in the two branches that have insecure hosts.
		boolean hasBasicAuth = isBasicAuthConfigured();

		int points;
		String detailMessage;
		if (hosts == null || hosts.isEmpty()) {
			points = 0;
			detailMessage = "No OpenSearch hosts configured.";
		} else if (insecureHosts.isEmpty()) {
			points = 1;
			detailMessage = "All OpenSearch hosts are configured to use TLS (HTTPS).";
		} else if (secureHosts.isEmpty()) {
			points = 0;
			detailMessage = "OpenSearch connection is not using TLS. Insecure host(s): " + String.join(", ", insecureHosts) + ". (Configure all hosts in " + CORE_CONFIGURATION_OPENSEARCH_HOSTS + " to use https://)";
			// The warning is appended only when a username is configured, which is what this check
			// takes as the sign of basic authentication.
			if (hasBasicAuth) {
				detailMessage += " WARNING: Basic authentication is configured over an unencrypted connection, exposing credentials in plaintext.";
			}
		} else {
			points = 0;
			detailMessage = "Not all OpenSearch hosts are using TLS. Insecure host(s) found: " + String.join(", ", insecureHosts) + ". (Configure all hosts in " + CORE_CONFIGURATION_OPENSEARCH_HOSTS + " to use https://)";
			if (hasBasicAuth) {
				detailMessage += " WARNING: Basic authentication is configured over an unencrypted connection, exposing credentials in plaintext.";
			}
		}

		LOGGER.debug("OpenSearch TLS check result - points: {}, detail: {}", points, detailMessage);

		CheckResult checkResult = buildCheckResult(points, detailMessage);
		storeResult(checkResult);
	}

	private void storeResult(CheckResult checkResult) {
		// Results computed after shutdown are discarded; if the storage service is missing, the
		// failure is logged and the result is lost.
		if (!isShutdown()) {
			try {
				this.checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
			} catch (ServiceNotFoundException e) {
				LOGGER.error("CheckResultStorageService not found", e);
			}
		}
	}

	/**
	 * Retrieves the OpenSearch hosts configuration from the core configuration.
	 *
	 * @return the OpenSearch hosts string, or null if not configured / available
	 */
	protected String getOpenSearchHostsString() {

		// A non-empty CoreBundleConfiguration value wins. A null or empty value, a null service or
		// a ServiceNotFoundException falls through to ConfigurationAdmin. Only
		// ServiceNotFoundException is caught in this first block.
		try {
			CoreBundleConfiguration coreConfig = this.coreBundleConfigurationTracker.getService();
			if (coreConfig != null) {
				String hosts = coreConfig.getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_HOSTS, null);
				if (!StringUtil.isNullOrEmpty(hosts)) {
					return hosts;
				}
			}
		} catch (ServiceNotFoundException e) {
			LOGGER.debug("CoreBundleConfiguration service not found, falling back to ConfigurationAdmin.");
		}

		// Fallback to the ConfigurationAdmin
		try {
			ConfigurationAdmin configAdmin = this.configurationAdminTracker.getService();
			if (configAdmin == null) {
				return null;
			}
			Configuration configuration = configAdmin.getConfiguration("de.solnotor.bpc.core");
			if (configuration == null) {
				return null;
			}
			Dictionary<String, Object> processedProperties = configuration.getProcessedProperties(null);
			if (processedProperties == null) {
				return null;
			}
			Object hostsObj = processedProperties.get(CORE_CONFIGURATION_OPENSEARCH_HOSTS);
			// An empty value is reported as null, the same as an absent one, so performCheck
			// treats both as no hosts.
			if (hostsObj == null || StringUtil.isNullOrEmpty(hostsObj.toString())) {
				return null;
			}
			return hostsObj.toString();
		} catch (Exception e) {
			LOGGER.error("Failed to read the core configuration for OpenSearch hosts from ConfigurationAdmin.", e);
			return null;
		}
	}

	private boolean isBasicAuthConfigured() {
		// Unlike the hosts lookup, an available CoreBundleConfiguration answers on its own: an
		// empty username returns false without trying ConfigurationAdmin. Only a
		// ServiceNotFoundException leads to the fallback.
		try {
			CoreBundleConfiguration coreConfig = this.coreBundleConfigurationTracker.getService();
			if (coreConfig != null) {
				String username = coreConfig.getSystemPropertyValueAsString(CORE_CONFIGURATION_OPENSEARCH_USERNAME, null);
				return !StringUtil.isNullOrEmpty(username);
			}
		} catch (ServiceNotFoundException e) {
			LOGGER.debug("CoreBundleConfiguration service not found when checking basic auth.");
		}

		try {
			ConfigurationAdmin configAdmin = this.configurationAdminTracker.getService();
			if (configAdmin == null) {
				return false;
			}
			Configuration configuration = configAdmin.getConfiguration("de.solnotor.bpc.core");
			if (configuration == null) {
				return false;
			}
			Dictionary<String, Object> processedProperties = configuration.getProcessedProperties(null);
			if (processedProperties == null) {
				return false;
			}
			Object usernameObj = processedProperties.get(CORE_CONFIGURATION_OPENSEARCH_USERNAME);
			// Any value whose string form is non-empty counts as basic authentication being
			// configured.
			return usernameObj != null && !StringUtil.isNullOrEmpty(usernameObj.toString());
		} catch (Exception e) {
			LOGGER.error("Failed to check OpenSearch username configuration from ConfigurationAdmin.", e);
			return false;
		}
	}

	private CheckResult buildCheckResult(int points, String detailMessage) {
		return new CheckResultBuilder()
				.withCheckId(getIdentifier())
				.withCheckResultId(CHECK_RESULT_ID)
				.withMaxPoints(getMaximumScore())
				.withPoints(points)
				.withDetailMessage(detailMessage)
				.withTags(List.of(TAG_CORE_CONFIGURATION, TAG_OPENSEARCH, TAG_TLS))
				.withDocumentationPath(DOCUMENTATION_PATH)
				.build();
	}

	private static class ConfigurationListenerImpl implements ConfigurationListener {

		private final OpenSearchTlsCheck check;

		public ConfigurationListenerImpl(OpenSearchTlsCheck check) {
			this.check = check;
		}

		@Override
		public void configurationEvent(ConfigurationEvent configurationEvent) {
			LOGGER.debug("configurationEvent: {}", configurationEvent);
			// Only updates of the core PID trigger a new evaluation; deletions and other PIDs are
			// ignored.
			if (configurationEvent.getType() == ConfigurationEvent.CM_UPDATED &&
				"de.solnotor.bpc.core".equals(configurationEvent.getPid())) {
				this.check.performCheckAsync();
			}
		}
	}
}
