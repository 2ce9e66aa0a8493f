/*
 * Holds the current license for the server and exposes typed reads of its entries. The license
 * starts as a NoLicense placeholder. The constructor then tries a license file from the deploy
 * folder, and setLicense is the only way to replace it. setLicense rejects expired licenses and
 * fires a license-changed event. When the "_core" backend module is loaded, a handler re-sends
 * that event for a set license or retries the deploy-folder load. The query methods convert raw
 * entries, given as numbers, strings, lists or maps, into limits, flags and grouped details, with
 * defaults where entries are absent.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.notification.ExpirationNotificationSettings;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.license.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class LicenseServiceImpl implements LicenseService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(LicenseServiceImpl.class);

    public static final Integer DEFAULT_APPLICATION_LIMIT = 0;
    /**
     * Returned by getConcurrentUserLimit when the entry is absent, of another type, or cannot be
     * parsed.
     */
    public static final Integer DEFAULT_CONCURRENT_USER_LIMIT = 5;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final EventRegistration eventRegistration;

    /**
     * Never null after construction, because the constructor starts with NoLicense and setLicense
     * replaces null with NoLicense.
     */
    private License license;


    public LicenseServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // The placeholder lets the getters run before any file is loaded; isLicenseSet tells it
        // apart from a real license.
        this.license = new NoLicense();
        eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        eventRegistration = new EventRegistration(bundleContext);
        // Registered before the first load attempt, so that a license which could not be read now
        // gets another attempt once "_core" is loaded.
        eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());
        // If this fails or no file exists, the license stays NoLicense until the handler, the
        // deployer or a caller sets one.
        loadAndSetLicenseFromKarafDeployFolder();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
        eventRegistration.unregisterAllEventHandler();
    }

    @Override
    public boolean isLicenseSet() {
        return this.license != null && !(this.license instanceof NoLicense);
    }

    @Override
    public License getLicense() {
        return license;
    }

    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            if (isLicenseSet()) {
                // Re-fires the changed event for the license already held, so handlers of that
                // event receive the current license once the core module is loaded.
                sendLicenseChangedEvent(license);
            } else {
                loadAndSetLicenseFromKarafDeployFolder();
            }
        }
    }


    private void loadAndSetLicenseFromKarafDeployFolder() {
        LOGGER.info("loadAndSetLicenseFromKarafDeployFolder");
        File licenseFile = getLicenseFileFromKarafDeployFolder();
        if (licenseFile != null) {
            loadAndSetLicense(licenseFile);
        }
    }

    private File getLicenseFileFromKarafDeployFolder() {
        LOGGER.info("getLicenseFileFromKarafDeployFolder");
        try {
            File deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);
            // "license.xml.bpc" is preferred; "license.xml.solnotor" is used only when the first
            // file is absent. Null results when neither exists or the deploy folder lookup throws.
            File licenseFile = new File(deployFolder, "license.xml.bpc");
            if (licenseFile.exists()) {
                return licenseFile;
            }
            licenseFile = new File(deployFolder, "license.xml.solnotor");
            return licenseFile.exists() ? licenseFile : null;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the BPC license file from the Karaf deploy folder.", ex);
            return null;
        }
    }

    @Override
    public void setLicense(License license) throws LicenseException {
        LOGGER.info("setLicense license={}", license);
        // A null argument is turned into NoLicense before the expiry check runs.
        if (license == null) {
            license = new NoLicense();
        }
        // The check runs before assignment, so an expired license leaves the current one and fires
        // no event. The message shows the raw date string from the license.
        if (license.isExpired()) {
            throw new LicenseException(CoreErrorCode.LICENSE_EXPIRED, "License expired on ${expirationDate}", MapUtil.mapOf("expirationDate", license.getValue(LicenseKey.LICENSE_EXPIRATION_DATE)));
        }
        this.license = license;
        // The event is fired only after the field has been updated.
        sendLicenseChangedEvent(license);
    }

    private void sendLicenseChangedEvent(License license) {
        LOGGER.info("sendLicenseChangedEvent license=...");
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/licenseChanged", "license", license);
        } catch (ServiceNotFoundException ex) {
            // A missing event manager is only logged; the new license stays set.
            LOGGER.error("Failed to get the event manager service to send the license changed event.", ex);
        }
    }

    @Override
    public void loadAndSetLicense(File licenseFile) {
        LOGGER.info("loadAndSetLicense licenseFile={}", licenseFile);
        Objects.requireNonNull(licenseFile, "License file cannot be null");
        try {
            // The file is turned into an XmlFileLicense only when Validator accepts it against the
            // public key bundled with this bundle. Otherwise the error is logged and the current
            // license is kept.
            URL publicKeyResourcesURL = bundleContext.getBundle().getResource("defaults/core/public.key");
            Validator validator = new Validator(publicKeyResourcesURL);
            if (validator.isValid(licenseFile)) {
                License license = new XmlFileLicense(licenseFile);
                setLicense(license);
            } else {
                LOGGER.error("The BPC license '" + licenseFile.getName() + "' loaded from the Karaf deploy folder is invalid.");
            }
        } catch (FileNotFoundException ex) {
            LOGGER.warn("The BPC license '" + licenseFile.getName() + "' is missing in the Karaf deploy folder.");
        } catch (Throwable ex) {
            LOGGER.error("Failed to load the BPC license '" + licenseFile.getName() + "' from the Karaf deploy folder.", ex);
        }
    }

    @Override
    public boolean isModuleWithInstanceLimit(InstantiableModule instantiableModule) {
        LOGGER.info("isModuleWithInstanceLimit instantiableModule=" + instantiableModule);
        // True only when getInstanceLimit finds a positive limit for the module.
        return getInstanceLimit(instantiableModule) != null;
    }

    /**
     * Get instance limit from license.
     *
     * Note: If the license has no entry or no positive limit for the module, null is returned.
     *
     * @param instantiableModule instantiable module to get instance limit for
     * @return the instance limit, or null if there is no limit.
     */
    @Override
    public Integer getInstanceLimit(InstantiableModule instantiableModule) {
        LOGGER.info("getInstanceLimit instantiableModule={}", instantiableModule);
        if (instantiableModule != null) {
            // The entry is expected to be a map from module id to limit. Modules without a key in
            // that map have no limit.
            Map<String, Object> moduleInstanceLimitMap = (Map<String, Object>) getLicense().getValue(LicenseKey.MODULE_INSTANCE_LIMIT);
            if (moduleInstanceLimitMap != null && moduleInstanceLimitMap.containsKey(instantiableModule.getModuleId())) {
                int currentLimit = 0;
                Object limitValue = moduleInstanceLimitMap.get(instantiableModule.getModuleId());
                // An Integer or a numeric string is accepted: 3 or "3" gives 3. Zero, negative
                // values and other types fall through as 0 and yield null. A non-numeric string
                // throws NumberFormatException to the caller.
                if            (limitValue instanceof Integer) {
                    currentLimit = (Integer) limitValue;
                } else if (limitValue instanceof String) {
                    currentLimit = Integer.parseInt((String) limitValue);
                }
                return currentLimit <= 0 ? null : currentLimit;
            }
        }
        return null;
    }

    @Override
    public Integer getConcurrentUserLimit() {
        LOGGER.info("getConcurrentUserLimit");
        try {
            Object concurrentUserLimitObject = getLicense().getValue(LicenseKey.CONCURRENT_USER_LIMIT);
            // Any Number is narrowed by intValue, so 7.9 becomes 7, and strings are parsed. A
            // missing entry or another type gives the default 5, as does an unparsable string,
            // which is also logged.
            if (concurrentUserLimitObject instanceof Number) {
                return ((Number)concurrentUserLimitObject).intValue();
            } else if (concurrentUserLimitObject instanceof String) {
                return Integer.parseInt((String) concurrentUserLimitObject);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to get the concurrent user limit from the license.", ex);
        }
        return DEFAULT_CONCURRENT_USER_LIMIT;
    }

    @Override
    public boolean isOutdatedLicense() {
        // Outdated means the allow-list entry is absent altogether; an empty list still counts as
        // current.
        return getLicense().getValue(LicenseKey.MODULE_ALLOW_LIST) == null;
    }

    /**
     * Note: Outdated licenses do not have a module allow list. In this case false is returned.
     *
     * @param instantiableModule instantiable module to check
     * @return true if the module is in the module allow list of the license
     */
    @Override
    public boolean isAllowedModule(InstantiableModule instantiableModule) {
        LOGGER.info("isAllowedModule instantiableModule={}", instantiableModule);
        if (instantiableModule != null) {
            // The entry must be a List of module ids. Membership is tested with the module's id,
            // so a null module or a missing list gives false.
            List<String> allowedModulesList = (List<String>) getLicense().getValue(LicenseKey.MODULE_ALLOW_LIST);
            return allowedModulesList != null && allowedModulesList.contains(instantiableModule.getModuleId());
        } else {
            return false;
        }
    }

    @Override
    public ExpirationNotificationSettings getLicenseExpirationNotificationSettings() throws ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.info("getLicenseExpirationNotificationSettings");
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)){
            // The settings come from the "licenseNotifications" setting of the core module's
            // configuration. Lookup exceptions propagate to the caller, and the tracker is closed
            // on every exit.
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            return ExpirationNotificationSettings.of(coreModule.getConfiguration().getSetting("licenseNotifications"));
        }
    }

    @Override
    public Map<String,Object> getLicenseDetails() {
        LOGGER.info("getLicenseDetails");
        // Reads the field directly, so the result reflects whichever license is current at call
        // time.
        return getLicenseDetails(license);
    }

    @Override
    public Map<String,Object> getLicenseDetails(License license) {
        LOGGER.info("getLicenseDetails license=...");

        Map<String,Object> licenceApplicationKeyMap = new HashMap<>();
        Map<String,Object> licenceModuleKeyMap = new HashMap<>();
        Map<String,Object> licenceOtherKeyMap = new HashMap<>();
        // Keys are grouped by prefix. For example, APPLICATION_LIMIT goes to "application",
        // MODULE_ALLOW_LIST goes to "module", and LICENSE_EXPIRATION_DATE goes to "other". All
        // three groups are present in the result even when empty.
        for (String lk : license.getLicenseKeys()) {
            if (lk.startsWith("APPLICATION_")) {
                licenceApplicationKeyMap.put(lk, license.getValue(lk));
            } else if (lk.startsWith("MODULE_")) {
                licenceModuleKeyMap.put(lk, license.getValue(lk));
            } else {
                licenceOtherKeyMap.put(lk, license.getValue(lk));
            }
        }

        Map<String,Object> result = new HashMap<>();
        result.put("application",licenceApplicationKeyMap);
        result.put("module",licenceModuleKeyMap);
        result.put("other",licenceOtherKeyMap);
        return result;
    }

    @Override
    public Set<String> getNonWriteableSettings() {
        LOGGER.info("getNonWriteableSettings");
        List<String> nonWriteableSettingsList = (List<String>) getLicense().getValue(LicenseKey.NON_WRITEABLE_SETTINGS);
        // Null when the entry is absent, which callers can tell apart from an empty set. Copying
        // into a HashSet drops duplicate names.
        return nonWriteableSettingsList == null ? null : new HashSet<>(nonWriteableSettingsList);
    }

    @Override
    public Map<String, String> getKeyValueMap() {
        Map<String, String> result = new HashMap<>();
        if (license != null) {
            for (String licenseKey : license.getLicenseKeys()) {
                // The null default keeps a missing value as null instead of the text "null".
                result.put(licenseKey, Objects.toString(license.getValue(licenseKey), null));
            }
        }
        return result;
    }

}
