package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.notification.ExpirationNotificationSettings;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Holds the current license and answers limit and permission queries from its entries.
 */
public interface LicenseService {

    boolean isLicenseSet();

    License getLicense();

    /**
     * An expired license is rejected with LicenseException.
     */
    void setLicense(License license) throws LicenseException;

    /**
     * Failures are logged rather than thrown, except for a null file.
     */
    void loadAndSetLicense(File licenseFile);

    boolean isModuleWithInstanceLimit(InstantiableModule instantiableModule);

    /**
     * Get instance limit from license.
     *
     * @param instantiableModule instantiable module to get instance limit for
     * @return the instance limit, or null if the license has no positive limit for the module.
     */
    Integer getInstanceLimit(InstantiableModule instantiableModule);

    Integer getConcurrentUserLimit();

    /**
     * True when the license has no MODULE_ALLOW_LIST entry.
     */
    boolean isOutdatedLicense();

    boolean isAllowedModule(InstantiableModule instantiableModule);

    ExpirationNotificationSettings getLicenseExpirationNotificationSettings() throws ServiceNotFoundException, ModuleNotFoundException;

    Map<String, Object> getLicenseDetails();

    Map<String, Object> getLicenseDetails(License license);


    Set<String> getNonWriteableSettings();

    /**
     * The license entries as text, for the ${license.*} placeholders of proxied HTTP headers.
     */
    Map<String, String> getKeyValueMap();
}
