/*
 * The placeholder license that LicenseServiceImpl holds while no valid license is set. It grants
 * the default application limit of 0, the default concurrent user limit of 5, and an instance
 * limit of 0 for three module ids. Its getExpirationDate returns null.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.AbstractLicense;
import de.solnotor.bpc.api.LicenseKey;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class NoLicense extends AbstractLicense {

    public NoLicense() {
        super("NoLicense");

        Map<String, Object> licenseKeyObjectMap = new HashMap<>();

        // APPLICATION_LIMIT
        licenseKeyObjectMap.put(LicenseKey.APPLICATION_LIMIT.name(), LicenseServiceImpl.DEFAULT_APPLICATION_LIMIT);

        // CONCURRENT_USER_LIMIT
        licenseKeyObjectMap.put(LicenseKey.CONCURRENT_USER_LIMIT.name(), LicenseServiceImpl.DEFAULT_CONCURRENT_USER_LIMIT);

        // MODULE_INSTANCE_LIMIT
        Map<String, Integer> instanceLimitMap = new HashMap<>();
        // Explicit zero entries make getInstanceLimit return 0 rather than null for these three
        // module ids.
        instanceLimitMap.put("backendconnection", 0);
        instanceLimitMap.put("dashboard", 0);
        instanceLimitMap.put("monitor", 0);
        licenseKeyObjectMap.put(LicenseKey.MODULE_INSTANCE_LIMIT.name(), instanceLimitMap);

        setLicenseMap(licenseKeyObjectMap);
    }

    @Override
    public LocalDate getExpirationDate() {
        return null;
    }

}
