/*
 * Builds the parts of a status response for a user from the injected collaborators. Server
 * identity comes from CoreBundleConfiguration, module and bundle lists from ModuleManager and the
 * OSGi BundleContext, and license state from LicenseService. Each getter builds new lists or maps
 * of plain values on every call, so nothing is cached between requests. getLoadedModules and the
 * license methods check their collaborator for null and then return an empty or null result. The
 * static formattedDate overloads turn dates into one shared text format and fall back to "---".
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.NoLicense;
import de.solnotor.bpc.core.utils.BpcBundleUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * BPC status get by user.
 */
public class BpcStatusUserImpl implements BpcStatus {

    private static final Logger LOG = Logger.getLogger(BpcStatusUserImpl.class.getName());
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance goes through a
     * synchronized block in formattedDate(Date).
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

    protected BundleContext bundleContext;
    protected ModuleManager moduleManager;
    protected CoreBundleConfiguration coreBundleConfiguration;
    protected LicenseService licenseService;

    public BpcStatusUserImpl(BundleContext bundleContext, 
    		ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration, 
    		LicenseService licenseService) 
    {
        this.bundleContext = bundleContext;
        this.moduleManager = moduleManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.licenseService = licenseService;
    }
    
    @Override
    public String getServerUUID() {
        return this.coreBundleConfiguration.getServerUUID();
    }

	public String getBpcName() {
		return this.coreBundleConfiguration.getBpcName();
	}
	
	/**
     * Get loaded modules from manager.
     *
     * @return List of maps with keys id and version
     */
    public List getLoadedModules() {
        // Returns an empty list, not null, when no module manager is set; each entry holds the
        // module id and the bundle version converted to a string.
        List<Map<String, Object>> moduleInfos = new ArrayList<>();
        if (this.moduleManager != null) {
            for (de.solnotor.bpc.api.Module m : this.moduleManager.getLoadedModules().values()) {
                Map<String, Object> moduleInfoMap = new HashMap<>();
                moduleInfoMap.put("id", m.getModuleId());
                moduleInfoMap.put("version", m.getModuleBundle().getVersion().toString());
                moduleInfos.add(moduleInfoMap);

            }
        }
        return moduleInfos;

    }
    
    /**
     * Get all BPC bundles.
     *
     * @return List of maps with keys name, version, id and build
     */
    public List getAllBpcModules() {
        LOG.finest("getAllBpcModules");
        // The bundles that loaded the classes of the loaded modules are collected first, so
        // BpcBundleUtil.isBpcBundle can judge each installed bundle against that set.
        Set<Bundle> loadedBundles = new HashSet<>();
        for (de.solnotor.bpc.api.Module m : this.moduleManager.getLoadedModules().values()) {
            loadedBundles.add(FrameworkUtil.getBundle(m.getClass()));
        }
        
        List<Map<String, Object>> bpcModules = new ArrayList<>();
        // Every installed bundle in the framework is passed to the check, not only the bundles of
        // loaded modules.
        for (Bundle bundle : this.bundleContext.getBundles()) {
            if(BpcBundleUtil.isBpcBundle(bundle, loadedBundles)){
                bpcModules.add(getBundleMap( bundle ));
            }            
        }

        return bpcModules;

    }
    
    protected Map<String, Object> getBundleMap( Bundle bundle ){
        Map<String, Object> bundleMap = new HashMap<>();
        // A missing manifest header gives a null value, so "name" or "build" can be null;
        // "version" is the Version object and "id" the numeric bundle id, unlike getLoadedModules,
        // which stores the version as a string.
        bundleMap.put("name", bundle.getHeaders().get("Bundle-Name"));
        bundleMap.put("version", bundle.getVersion());
        bundleMap.put("id", bundle.getBundleId());
        bundleMap.put("build", bundle.getHeaders().get("BPC-Build"));
        return bundleMap;
    }

    /**
     * Get information about license period length.
     */
    public Map getLicenseInfo() {
    	// Key layout: no service or no license gives an empty map; a NoLicense gives only
    	// expired=true; an expired license adds expirationDate; a valid one also adds
    	// expiresInDays and, when a period is known, expiresIn.
    	Map<String, Object> result = new HashMap<>();
    	if (this.licenseService != null) {
	    	License license = this.licenseService.getLicense();
	    	if (license != null) {
	    		if (license instanceof NoLicense) {
	    			result.put("expired", true);
	    		} else {
	    			result.put("expired", license.isExpired());
	    			result.put("expirationDate", formattedDate(license.getExpirationDate()));
	    			if (!license.isExpired()) {
	    				result.put("expiresInDays", license.getExpiresInDays());
	    				Period expiresInPeriod = license.getExpiresInPeriod();
	    				if (expiresInPeriod != null) {
	    					Map<String, Object> expiresInMap = new HashMap<>();
	    					// A period of 1 year, 2 months and 3 days becomes
	    					// {"years":1,"months":2,"days":3}; the parts are taken as stored,
	    					// without normalising.
	    					expiresInMap.put("years", expiresInPeriod.getYears());
	    					expiresInMap.put("months", expiresInPeriod.getMonths());
	    					expiresInMap.put("days", expiresInPeriod.getDays());
			    			result.put("expiresIn", expiresInMap);
	    				}
	    			}
	    		}
	    	}
    	}
    	return result;
    }
    
    public Map getLicenseDetails() {
    	if (this.licenseService != null) {
    		return this.licenseService.getLicenseDetails();
    	}
    	// Callers must handle null here, unlike getLicenseInfo, which returns an empty map.
    	return null;
    }
    
	/**
	 * Converts date to string.
	 * 
	 * @param date
	 * @return formatted date or "---" in case of an exception.
	 */
	public static String formattedDate(Date date) {
		try {
			// A zero timestamp, the epoch itself, is treated like a missing date and shown as
			// "---".
			if (date == null || date.getTime() == 0) {
				return "---";
			}
			synchronized (dateFormat) {
				return dateFormat.format(date);
			}
		} catch (Exception ex) {
			return "---";
		}
	}
	
	/**
	 * Converts date to string.
	 * 
	 * @param date
	 * @return formatted date or "---" in case of an exception.
	 */
	public static String formattedDate(LocalDate date) {
		try {
			// The date is taken at midnight in the JVM default time zone and then formatted
			// through the Date overload; a null date throws inside the try and ends as "---".
			return formattedDate(Date.from(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
		} catch (Exception ex) {
			return "---";
		}
	}
	
	/**
	 * Converts date to string.
	 * 
	 * @param dateTime
	 * @return formatted date or "---" in case of an exception.
	 */
	public static String formattedDate(LocalDateTime dateTime) {
		try {
			// The local date-time is read in the JVM default time zone, so one value can map to
			// different instants on servers in different zones; null again yields "---".
			return formattedDate(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
		} catch (Exception ex) {
			return "---";
		}
	}

}
