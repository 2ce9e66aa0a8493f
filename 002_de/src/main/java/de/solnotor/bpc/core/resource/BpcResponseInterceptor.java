/*
 * Adds an X-BPC-Server-UUID header to each outgoing CXF message during the marshal phase, taking
 * the value from the tracked CoreBundleConfiguration service. onStartup creates the tracker that
 * handleMessage relies on, and onShutdown passes this instance to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cxf.interceptor.AbstractOutDatabindingInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.osgi.framework.BundleContext;

public class BpcResponseInterceptor extends AbstractOutDatabindingInterceptor  {

	private final static Logger LOG = Logger.getLogger(BpcResponseInterceptor.class.getName());

	private final BundleContext bundleContext;
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

	public BpcResponseInterceptor(BundleContext bundleContext) {
		// Runs in CXF's MARSHAL phase of the outbound interceptor chain.
		super(Phase.MARSHAL);
		this.bundleContext = bundleContext;
	}

	public void onStartup() {
		LOG.info("onStartup");
		this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
	}

	public void onShutdown() {
		LOG.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	
	private void addServerUUID(Map<String, List<String>> headers) {
		if (headers != null) {
			try {
				// Any failure here is caught and only logged, so the response goes out without the
				// header; this includes a null tracker before onStartup and a null UUID rejected
				// by List.of.
				String bpcServerUUID = coreBundleConfigurationTracker.getService().getServerUUID();
				headers.put("X-BPC-Server-UUID", List.of(bpcServerUUID));
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Failed to add the BPC server UUID to the response header.", ex);
			}
		}
	}

	@Override
	public void handleMessage(Message outMessage) {
		if (outMessage != null) {
			Map<String, List<String>> headers = (Map<String, List<String>>) outMessage.get(Message.PROTOCOL_HEADERS);
			if (headers == null) {
				// Case-insensitive ordering follows HTTP header name rules, so a later lookup of
				// x-bpc-server-uuid finds the same entry.
				headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
				outMessage.put(Message.PROTOCOL_HEADERS, headers);
			}
			addServerUUID(headers);
		}
	}

}
