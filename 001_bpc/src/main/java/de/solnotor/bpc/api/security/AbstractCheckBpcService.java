/*
 * Base for checks that run as services. The constructor registers a ConfigurationListener and
 * creates trackers for result storage and ConfigurationAdmin. The listener calls
 * modified(getProperties()) whenever the configuration under CONFIGURATION_PID is updated.
 * getProperties reads that configuration through the ConfigurationAdmin tracker. shutdownService
 * undoes the constructor's registrations and should be called once the check is no longer used.
 */
package de.solnotor.bpc.api.security;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.util.DictionaryUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

/**
 * Abstract base class for all checks that are turned into services.
 *
 * @see AbstractCheck
 */
public abstract class AbstractCheckBpcService extends AbstractCheck implements BpcService {

    protected final BpcServicesTracker<CheckResultStorageService> checkResultStorageServiceTracker;
    protected final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    /**
     * Kept so that shutdownService can unregister the listener this constructor registered.
     */
    private final ServiceRegistration<ConfigurationListener> securityCheckConfigurationListenerRegistration;
    protected final EventRegistration eventRegistration;
    protected BundleContext bundleContext;

    public AbstractCheckBpcService(BundleContext bundleContext) {

        this.bundleContext = bundleContext;

        // Registered with null properties, so the listener receives configuration events for all
        // PIDs; ConfigurationListenerImpl filters them down to this check's PID.
        this.securityCheckConfigurationListenerRegistration = bundleContext.registerService(
                ConfigurationListener.class,
                new ConfigurationListenerImpl(this),
                null
        );

        this.checkResultStorageServiceTracker = new BpcServicesTracker<>(bundleContext, CheckResultStorageService.class);
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);

        this.eventRegistration = new EventRegistration(bundleContext);

    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        BpcServicesTracker.stopAll(this);
        BpcService.unregister(this.bundleContext, securityCheckConfigurationListenerRegistration, ConfigurationListener.class);
        eventRegistration.unregisterAllEventHandler();
    }

    /**
     * Hook called with fresh properties after each update of the check configuration. Here it only
     * logs; subclasses override it to apply the new values.
     */
    public void modified(Map<String, Object> properties) {
        LOGGER.debug("Configuration modified");
    }

    /**
     * If getProcessedProperties returns null, for example when the configuration has no
     * properties, Optional falls through to an empty map. Any exception, from the tracker or from
     * ConfigurationAdmin, is logged and also yields an empty map. Callers therefore never receive
     * null.
     */
    public Map<String, Object> getProperties() {
        try {
            return Optional.ofNullable(configurationAdminTracker.getService()
                            .getConfiguration(CONFIGURATION_PID))
                    .map(c -> c.getProcessedProperties(null))
                    .map(DictionaryUtil::convertToMap)
                    .orElse(Collections.emptyMap());
        } catch (Exception e) {
            LOGGER.error("Error while reading Check config properties", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Bridges configuration events to the owning check; it holds only a reference back to that
     * check.
     */
    public static class ConfigurationListenerImpl implements ConfigurationListener {

        private final AbstractCheckBpcService check;

        public ConfigurationListenerImpl(AbstractCheckBpcService check) {
            this.check = check;
        }

        @Override
        public void configurationEvent(ConfigurationEvent configurationEvent) {
            BpcService.LOGGER.debug("configurationEvent: {}", configurationEvent);

            // Only updates of CONFIGURATION_PID are forwarded; other event types, such as
            // deletion, and other PIDs are ignored.
            if (configurationEvent.getType() == ConfigurationEvent.CM_UPDATED && CONFIGURATION_PID.equals(configurationEvent.getPid())) {
                check.modified(check.getProperties());
            }
        }
    }
}
