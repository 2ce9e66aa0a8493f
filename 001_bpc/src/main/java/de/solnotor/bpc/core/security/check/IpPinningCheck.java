/*
 * Scores whether IP pinning is switched on in the "de.solnotor.bpc.core" configuration and hands
 * the result to the check result storage service. coreReady registers a ConfigurationListener and
 * queues a first evaluation. The listener queues another evaluation on each update of that
 * configuration. Every evaluation runs on a private single-thread executor, so evaluations never
 * overlap and run in the order they were submitted. shutdownService unregisters the listener and
 * stops the executor, and performCheck skips storing once isShutdown reports true.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.util.BoolUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

/**
 * Scores 1 point when the core configuration enables IP pinning and 0 otherwise. The check runs
 * once when the core is ready and again on every update of the "de.solnotor.bpc.core"
 * configuration.
 */
public class IpPinningCheck extends AbstractBpcSecurityCheck implements Check {

	private static final Logger LOGGER = LogManager.getLogger(IpPinningCheck.class);

	public final static String IDENTIFIER = "IpPinningCheck";

	private static final String TAG_CORE_CONFIGURATION = "core-configuration";

	private static final String DETAIL_MESSAGE_ENABLED = "IP pinning is enabled";
	/**
	 * Shown for a score of 0, which also covers a configuration that could not be read.
	 */
	private static final String DETAIL_MESSAGE_DISABLED = "IP pinning is disabled - sessions are not bound to client IP addresses";

	private ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;

	/**
	 * Single-threaded, so queued evaluations run one after another; it is created in the
	 * constructor and stopped in shutdownService.
	 */
	private final ExecutorService checkExecutorService;

	private static final String IP_PINNING_CHECK_RESULT_ID = "ip-pinning-check";

	private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/ip-pinning-check.html";

	public IpPinningCheck(BundleContext bundleContext) {
		super(bundleContext);
		LOGGER.info("IpPinningCheck check activated");
		this.checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-ip-pinning-check"));
	}

	@Override
	protected void coreReady() {

		/*
		Register configuration listener to start the check as soon as the configuration of the core changes.
		 */
		this.coreConfigurationListenerRegistration = bundleContext.registerService(ConfigurationListener.class, new ConfigurationListenerImpl(this), null);

		// Evaluates once right away, because the listener only reacts to updates made after it was
		// registered.
		performCheckAsync();

	}

	@Override
	public void shutdownService() {
		super.shutdownService();
		BpcService.unregister(bundleContext, coreConfigurationListenerRegistration, ConfigurationListener.class);
		// shutdown, unlike shutdownNow, still lets queued evaluations run; whether they store
		// anything depends on the isShutdown guard in performCheck.
		this.checkExecutorService.shutdown();
	}

	@Override
	public String getDescription() {
		return "Checks if IP pinning is enabled for client sessions";
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	private void performCheckAsync() {
		CompletableFuture.runAsync(this::performCheck, this.checkExecutorService)
				.exceptionally(ex -> {
					LOGGER.error("Failed to perform IP pinning security check asynchronously.", ex);
					return null;
				});
	}

	/**
	 * Checks whether IP pinning is enabled in the core configuration and stores the result.
	 */
	void performCheck() {
		boolean ipPinningEnabled = isIpPinningEnabled();
		// Points are 1 or 0, while the maximum comes from getMaximumScore in buildCheckResult.
		int points = ipPinningEnabled ? 1 : 0;
		String detailMessage = ipPinningEnabled ? DETAIL_MESSAGE_ENABLED : DETAIL_MESSAGE_DISABLED;

		LOGGER.debug("IP pinning check result - enabled: {}, points: {}", ipPinningEnabled, points);

		CheckResult checkResult = buildCheckResult(points, detailMessage);

		// A result computed after shutdown is dropped rather than stored.
		if(!isShutdown()) {
			try {
				checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
			} catch (ServiceNotFoundException e) {
				LOGGER.error("CheckResultStorageService not found");
			}
		}
	}

	/**
	 * Checks if IP pinning is enabled in the core configuration.
	 *
	 * @return true if IP pinning is enabled, false otherwise
	 */
	private boolean isIpPinningEnabled() {
		try {
			// Reads key de.solnotor.bpc.core.ipPinningCheck from the processed properties and,
			// through the default argument, treats a missing value as false.
			return BoolUtil.getBoolean(this.configurationAdminTracker.getService()
					.getConfiguration("de.solnotor.bpc.core")
					.getProcessedProperties(null)
					.get("de.solnotor.bpc.core.ipPinningCheck"), false);
		} catch (Exception e) {
			// Any failure yields false, so the check scores 0 instead of failing. This includes a
			// missing ConfigurationAdmin and a configuration without properties, where
			// getProcessedProperties returns null and get then throws.
			LOGGER.error("Failed to read the core configuration.", e);
			return false;
		}
	}

	private CheckResult buildCheckResult(int points, String detailMessage) {
		return new CheckResultBuilder()
				.withCheckId(getIdentifier())
				.withCheckResultId(IP_PINNING_CHECK_RESULT_ID)
				.withMaxPoints(getMaximumScore())
				.withPoints(points)
				.withDetailMessage(detailMessage)
				.withTags(List.of(TAG_CORE_CONFIGURATION))
				.withDocumentationPath(DOCUMENTATION_PATH)
				.build();
	}

	/**
	 * Configuration listener to trigger the check when the core configuration changes.
	 */
	private static class ConfigurationListenerImpl implements ConfigurationListener {

		private final IpPinningCheck check;

		public ConfigurationListenerImpl(IpPinningCheck check) {
			this.check = check;
		}

		@Override
		public void configurationEvent(ConfigurationEvent configurationEvent) {
			LOGGER.debug("configurationEvent: {}", configurationEvent);
			// Deletions, location changes and updates of other PIDs are ignored; only an update of
			// the core PID queues a new evaluation.
			if (configurationEvent.getType() == ConfigurationEvent.CM_UPDATED &&
				"de.solnotor.bpc.core".equals(configurationEvent.getPid())) {
				this.check.performCheckAsync();
			}
		}
	}

}
