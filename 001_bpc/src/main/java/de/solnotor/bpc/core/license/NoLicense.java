package de.solnotor.bpc.core.license;

import de.solnotor.bpc.util.MapUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * A special implementation of license for the case that there is no real license.
 */
public class NoLicense extends AbstractLicense {

	public NoLicense() {

		super("NoLicense");

		Map<String, Object> licenseMap = new HashMap<>();
		licenseMap.put(LicenseKey.APPLICATION_LIMIT.name(), LicenseServiceImpl.DEFAULT_APPLICATION_LIMIT);
		licenseMap.put(LicenseKey.CONCURRENT_USER_LIMIT.name(), LicenseServiceImpl.DEFAULT_CONCURRENT_USER_LIMIT);
		// Each "0" is parsed by getInstanceLimit as a limit of zero instances. Only negative
		// values mean unlimited.
		licenseMap.put(LicenseKey.MODULE_INSTANCE_LIMIT.name(), MapUtil.mapOf(
				"backendconnection", "0",
				"dashboard", "0",
				"monitor", "0"));

		this.setLicenseMap(licenseMap);
	}

	/** {@inheritDoc} */
	@Override
	public LocalDate getExpirationDate() {
		return null; // no expiration date
	}
}
