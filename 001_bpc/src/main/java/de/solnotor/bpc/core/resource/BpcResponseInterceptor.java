/*
 * Adds an "X-BPC-Server-UUID" header to every outgoing CXF message in the MARSHAL phase.
 * handleMessage takes the message's protocol header map, creating and storing one if there is
 * none, and then addServerUUID reads the UUID from the CoreBundleConfiguration service. That
 * service is reached through a tracker which onStartup creates, so onStartup has to run before the
 * header can be added.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.interceptor.AbstractOutDatabindingInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class BpcResponseInterceptor extends AbstractOutDatabindingInterceptor {

	private static final Logger LOGGER = LogManager.getLogger(BpcResponseInterceptor.class);

	private final BundleContext bundleContext;
	/**
	 * Stays null until onStartup runs; the null dereference in addServerUUID is caught there, so
	 * the message still goes out, just without the header.
	 */
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

	public BpcResponseInterceptor(BundleContext bundleContext) {
		super(Phase.MARSHAL);
		this.bundleContext = bundleContext;
	}

	/**
	 * Called when all BPC services are available.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
	}

	/**
	 * Called before all BPC services are shutting down.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	private void addServerUUID(Map<String, List<String>> headers) {
		if (headers != null) {
			try {
				String bpcServerUUID = coreBundleConfigurationTracker.getService().getServerUUID();
				// put replaces any earlier value of this header with a one-element immutable list,
				// so the header never carries more than one UUID.
				headers.put("X-BPC-Server-UUID", List.of(bpcServerUUID));
			} catch (Exception ex) {
				LOGGER.warn("Failed to add the BPC server UUID to the response header.", ex);
			}
		}
	}

	@Override
	public void handleMessage(Message outMessage) {
		if (outMessage != null) {
			@SuppressWarnings("unchecked")
			// in CXF HTTP headers are normal properties
			Map<String, List<String>> headers = (Map<String, List<String>>) outMessage.get(Message.PROTOCOL_HEADERS);
			// A new map uses case-insensitive key order, which matches how HTTP header names
			// compare, and it is stored back on the message so the header added next stays
			// attached to it.
			if (headers == null) {
				headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
				outMessage.put(Message.PROTOCOL_HEADERS, headers);
			}
			addServerUUID(headers);
		}
	}

}
