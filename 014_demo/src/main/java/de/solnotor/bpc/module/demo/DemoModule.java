/*
 * Defines the module with id "demo" and hands out its instance class and its default module and
 * instance settings, both read from JSON files in the module's bundle. When the bundle is set, its
 * bundle context is bound to the shared event registration and a chat handler is registered for
 * client events. destroy undoes this after the superclass teardown by unregistering every handler
 * and stopping trackers. The default configurations call getModuleBundle, so they read from the
 * bundle set in setModuleBundle.
 */
package de.solnotor.bpc.module.demo;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class DemoModule extends AbstractInstantiableModule {
	
	private static final Logger LOG = LogManager.getLogger(DemoModule.class);

	/**
	 * Created without a bundle context; the context is supplied in setModuleBundle before any
	 * handler is added.
	 */
	private final EventRegistration eventRegistration = new EventRegistration(null);

	public DemoModule(ModuleManager moduleManager) {
		super(moduleManager);
	}
	
	@Override
	public void setModuleBundle(Bundle moduleBundle) {
		super.setModuleBundle(moduleBundle);
		
		// Register an event handler which is called from client events, using the topic named 'demoChat'.
		// As the topic has to start with the client prefix 'de/solnotor/bpc/client/', its name is resolved to
		// 'de/solnotor/bpc/client/demoChat'
		BundleContext bundleContext = moduleBundle.getBundleContext();

		// Must come before forClientEvents, since the registration was built with a null context.
		eventRegistration.setBundleContext(bundleContext);
		
		eventRegistration.forClientEvents(new ChatEventHandler(bundleContext), "demoChat");
	}

	@Override
	public void destroy() {
		LOG.info("destroy");
		super.destroy();

		// Removes the handlers added in setModuleBundle, including the chat handler.
		eventRegistration.unregisterAllEventHandler();

		BpcServicesTracker.stopAll(this);
	}

	@Override
	public String getModuleId() {
		LOG.debug("getModuleId");
		return "demo";
	}

	@Override
	public String getModuleName() {
		LOG.debug("getModuleName");
		return "Demo Anwendung";
	}

	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() {
		LOG.debug("getModuleInstanceClass");
		return DemoModuleInstance.class;
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		LOG.debug("getDefaultConfiguration");
		return ModuleConfigurationBuilder.newInstance()
				.withModuleId(getModuleId())
				.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json")
				.build();
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration() {
		LOG.debug("getDefaultInstanceConfiguration");
		// Instance defaults carry the module id but a null instance id, so they are not bound to
		// any one instance.
		return ModuleConfigurationBuilder.newInstance()
				.withModuleId(getModuleId())
				.withInstanceId(null)
				.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json")
				.build();
	}

	private class ChatEventHandler extends AbstractEventHandler {

		BundleContext bundleContext;

		public ChatEventHandler(BundleContext bundleContext) {
			this.bundleContext = bundleContext;
		}

		@Override
		protected void processEvent(Event event) {
			String eventTopic = event.getTopic();
			// Only the fully prefixed client topic is handled; any other topic reaching this
			// handler is ignored.
			if (eventTopic.equals("de/solnotor/bpc/client/demoChat")) {
				// Expects the 'data' property to be a HashMap with a 'text' entry, whose value is
				// logged at warn level.
				Map<String, Object> data = (HashMap<String, Object>) event.getProperty("data");
				LOG.warn("A client send a message hihi: " + data.get("text"));
			}
		}
	}
}
