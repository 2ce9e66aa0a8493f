package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.io.File;
import java.util.Map;

/**
 * Holds the active license, which is the NoLicense placeholder until a valid one is set.
 */
public interface LicenseService {

    /**
     * True only if a real license (not the NoLicense placeholder) is set.
     */
    boolean isLicenseSet();

    License getLicense();

    void setLicense(License license) throws LicenseException, ServiceNotFoundException;

    /**
     * Loads the given license file, or the one in Karaf's deploy folder if null, and sets it if valid.
     *
     * @param licenseFile
     */
    void loadAndSetLicense(File licenseFile);

    /**
     * Returns null when no limit is recorded for the module.
     */
    Integer getInstanceLimit(InstantiableModule instantiableModule);

    /**
     * Falls back to a default when the license holds no usable value.
     */
    Integer getConcurrentUserLimit();

    /**
     * The notification settings come from the core module's licenseNotifications setting.
     */
    Map getLicenseNotificationSettings() throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * Groups the keys of the currently active license into application, module and other keys.
     */
    Map<String, Object> getLicenseDetails();

    /**
     * Groups the keys of the given license into application, module and other keys.
     *
     * @param license
     */
    Map<String, Object> getLicenseDetails(License license);

}
