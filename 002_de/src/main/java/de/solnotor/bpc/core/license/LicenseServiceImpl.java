/*
 * Holds the one current License for the server and answers limit and detail queries from it. The
 * license starts as the NoLicense placeholder. setLicense replaces it, rejects expired licenses,
 * and then fires a licenseChanged event. loadAndSetLicense reads a file, by default
 * license.xml.bpc in the FileInstall deploy folder, checks it with a Validator built from the
 * bundle's public.key resource, and sets it if valid. The constructor registers an asynchronous
 * event handler filtered to backendModuleLoaded events for moduleId _core, so the default license
 * file is loaded once the core module reports loaded. shutdownService passes this instance to the
 * static stopAll and unregisterAllEventHandler helpers.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.LicenseKey;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.license.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class LicenseServiceImpl implements LicenseService, BpcService {

    private static final Logger LOG = Logger.getLogger(LicenseServiceImpl.class.getName());

    /**
     * Used as the placeholder's application limit in NoLicense.
     */
    public static final Integer DEFAULT_APPLICATION_LIMIT = 0;
    /**
     * Stored in NoLicense and also returned by getConcurrentUserLimit whenever the license yields
     * no usable value.
     */
    public static final Integer DEFAULT_CONCURRENT_USER_LIMIT = 5;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final ServiceRegistration<EventHandler> coreModuleLoadedEventHandler;
    /**
     * Never null after construction, because the constructor sets NoLicense and setLicense
     * substitutes NoLicense for null.
     */
    private License license;

    public LicenseServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.license = new NoLicense();
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        // The topic array and the LDAP filter on moduleId restrict delivery to the core module's
        // loaded event. The registration is kept in a field.
        this.coreModuleLoadedEventHandler = bundleContext.registerService(EventHandler.class,
                new CoreModuleLoadedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/backendModuleLoaded"},
                        EventConstants.EVENT_FILTER, "(moduleId=_core)"));
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");

        BpcServicesTracker.stopAll(this);
        EventManager.unregisterAllEventHandler(this);
    }

    @Override
    public boolean isLicenseSet() {
        return license != null && !(license instanceof NoLicense);
    }

    @Override
    public License getLicense() {
        return license;
    }

    private class CoreModuleLoadedEventHandler extends AsyncEventHandler {

        public CoreModuleLoadedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info(CoreModuleLoadedEventHandler.class.getSimpleName() + ".processEvent event=...");

            // A null argument makes loadAndSetLicense fall back to license.xml.bpc in the deploy
            // folder.
            loadAndSetLicense(null);
        }
    }

    @Override
    public void setLicense(License license) throws LicenseException, ServiceNotFoundException {
        LOG.info("setLicense license=" + license);

        // Passing null installs the placeholder, which still goes through the same expiry check
        // and event.
        if (license == null) {
            license = new NoLicense();
        }

        // An expired license is rejected before assignment, so the current license stays in
        // effect. The ${expirationDate} placeholder in the message is filled from the map that
        // follows.
        if (license.isExpired()) {
            throw new LicenseException(CoreErrorCode.LICENSE_EXPIRED, "License expired on ${expirationDate}",
                    MapUtil.mapOf("expirationDate", license.getValue(LicenseKey.LICENSE_EXPIRATION_DATE)));
        }

        this.license = license;

        // The event is fired after the assignment, so handlers that call getLicense already see
        // the new license.
        eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/licenseChanged",
                DictionaryUtil.dictionaryOf("license", license));
    }

    /**
     * Loads the given license file, or the one in Karaf's deploy folder if null, and sets it if valid.
     */
    @Override
    public void loadAndSetLicense(File licenseFile) {
        LOG.info("loadAndSetLicense licenseFile=" + licenseFile);

        try {
            // Read license.xml.bpc from Karaf's deploy folder
            if (licenseFile == null) {
                File deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);
                licenseFile = new File(deployFolder, "license.xml.bpc");
            }

            License license = loadAndValidateLicense(licenseFile);
            // A null result means the file was missing, invalid or unreadable, which
            // loadAndValidateLicense has already logged. The current license is then kept
            // unchanged.
            if (license != null) {
                setLicense(license);
            }
        } catch (Exception e) {
            // Every exception is swallowed here, including the LicenseException for an expired
            // license, so callers cannot tell whether the license changed.
            LOG.log(Level.SEVERE, "Failed to set the BPC license", e);
        }
    }

    private License loadAndValidateLicense(File licenseFile) {
        LOG.info("loadAndValidateLicense licenseFile=" + licenseFile);

        try {
            // The key used for validation comes from inside this bundle, not from the deploy
            // folder.
            URL publicKeyResourcesURL = bundleContext.getBundle().getResource("defaults/core/public.key");
            Validator validator = new Validator(publicKeyResourcesURL);
            if (validator.isValid(licenseFile)) {
                return new XmlFileLicense(licenseFile);
            } else {
                LOG.log(Level.SEVERE, "The BPC license 'license.xml.bpc' loaded from the Karaf deploy folder is invalid.");
            }
        } catch (FileNotFoundException ex) {
            LOG.log(Level.WARNING, "The BPC license 'license.xml.bpc' is missing in the Karaf deploy folder.");
        } catch (Throwable ex) {
            // Any other error, including Errors, also ends in a null return, so loadAndSetLicense
            // keeps the old license.
            LOG.log(Level.SEVERE, "Failed to load the BPC license 'license.xml.bpc' from the Karaf deploy folder.", ex);
        }
        return null;
    }

    @Override
    public Integer getInstanceLimit(InstantiableModule instantiableModule) {
        LOG.info("getInstanceLimit module=" + instantiableModule);

        if (instantiableModule != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> moduleInstanceLimitMap = (Map) getLicense().getValue(LicenseKey.MODULE_INSTANCE_LIMIT.name());
            // The method returns null when no module is given, when no limit map exists, or when
            // the module id has no entry. It returns a number, possibly 0, only for listed ids.
            // With NoLicense, for example, "dashboard" gives 0 and an unlisted id gives null.
            if (moduleInstanceLimitMap != null) {
                if (moduleInstanceLimitMap.containsKey(instantiableModule.getModuleId())) {
                    int currentLimit = 0;
                    Object limitValue = moduleInstanceLimitMap.get(instantiableModule.getModuleId());
                    // An Integer or a numeric String is accepted, so "3" gives 3. Any other type
                    // gives 0. A non-numeric String throws NumberFormatException, which is not
                    // caught here.
                    if (limitValue instanceof Integer) {
                        currentLimit = (int) limitValue;
                    } else if (limitValue instanceof String) {
                        currentLimit = Integer.parseInt((String) limitValue);
                    }
                    return currentLimit;
                }
            }
        }
        return null;
    }

    @Override
    public Integer getConcurrentUserLimit() {
        LOG.info("getConcurrentUserLimit");

        try {
            Object concurrentUserLimitObject = getLicense().getValue(LicenseKey.CONCURRENT_USER_LIMIT.name());
            // A Long 25 or the String "25" both give 25. A missing key or any other type falls
            // through to the default of 5, and so does a parse failure, through the catch.
            if (concurrentUserLimitObject instanceof Number) {
                return ((Number) concurrentUserLimitObject).intValue();
            } else if (concurrentUserLimitObject instanceof String) {
                return Integer.parseInt((String) concurrentUserLimitObject);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the concurrent user limit from the license.", ex);
        }
        return DEFAULT_CONCURRENT_USER_LIMIT;
    }

    @Override
    public Map getLicenseNotificationSettings() throws ServiceNotFoundException, ModuleNotFoundException {
        LOG.info("getLicenseNotificationSettings");

        // The tracker is closed after a single lookup. NotificationEvaluator expects the returned
        // map to hold a "frontend" map with "at_time" and "days_before_expiration".
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            return (Map) coreModule.getConfiguration().getSetting("licenseNotifications").getValue();
        }
    }

    @Override
    public Map<String, Object> getLicenseDetails() {
        LOG.info("getLicenseDetails");

        return getLicenseDetails(license);
    }

    @Override
    public Map<String, Object> getLicenseDetails(License license) {
        LOG.info("getLicenseDetails license=...");

        Map<String, Object> licenceApplicationKeyMap = new HashMap<>();
        Map<String, Object> licenceModuleKeyMap = new HashMap<>();
        Map<String, Object> licenceOtherKeyMap = new HashMap<>();
        // Grouping is by case-sensitive prefix. For example, APPLICATION_LIMIT goes to
        // "application", MODULE_INSTANCE_LIMIT to "module", and CONCURRENT_USER_LIMIT to "other".
        for (String lk : license.getLicenseKeys()) {
            if (lk.startsWith("APPLICATION_")) {
                licenceApplicationKeyMap.put(lk, license.getValue(lk));
            } else if (lk.startsWith("MODULE_")) {
                licenceModuleKeyMap.put(lk, license.getValue(lk));
            } else {
                licenceOtherKeyMap.put(lk, license.getValue(lk));
            }
        }

        // The result always holds all three keys, with an empty map for any group that has no
        // keys.
        Map<String, Object> result = new HashMap<>();
        result.put("application", licenceApplicationKeyMap);
        result.put("module", licenceModuleKeyMap);
        result.put("other", licenceOtherKeyMap);

        return result;
    }

}
