/*
 * Implements BpcStatus by reading values from the objects handed to the constructor: the server
 * UUID and name come from the core bundle configuration, and the module lists come from the module
 * manager and the OSGi bundle context. getLoadedModules and getAllBpcModules each build a fresh
 * list of string-keyed maps, one per module or bundle, and the bundle entries are filled by
 * getBundleMap. The static formattedDate overloads render a date as "yyyy-MM-dd HH:mm:ss.SSS". The
 * LocalDate and LocalDateTime forms convert through the system default time zone into the Date
 * form, and any failure yields "---".
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.utils.BpcBundleUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class BpcStatusUserImpl implements  BpcStatus {

    private static final Logger LOGGER = LogManager.getLogger(BpcStatusUserImpl.class);

    /**
     * One instance is shared by all callers, and SimpleDateFormat keeps mutable state while
     * formatting, so formattedDate locks on it around each format call.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

    protected BundleContext bundleContext;
    protected ModuleManager moduleManager;
    protected CoreBundleConfiguration coreBundleConfiguration;
    protected LicenseService licenseService;

    public BpcStatusUserImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration, LicenseService licenseService) {
        this.bundleContext = bundleContext;
        this.moduleManager = moduleManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.licenseService = licenseService;
    }

    @Override
    public String getServerUUID() {
        return coreBundleConfiguration.getServerUUID();
    }

    public String getBpcName() {
        return coreBundleConfiguration.getBpcName();
    }


    /**
     * Returns an empty list when no module manager was given; otherwise each map holds the module
     * id and its bundle's version as text.
     */
    public List getLoadedModules() {
        List<Map<String, Object>> moduleInfos = new ArrayList<>();
        if (moduleManager != null) {
            for(Module module : this.moduleManager.getLoadedModules().values()) {
                Map<String, Object> moduleInfoMap = new HashMap<>();
                moduleInfoMap.put("id", module.getModuleId());
                moduleInfoMap.put("version", module.getModuleBundle().getVersion().toString());
                moduleInfos.add(moduleInfoMap);
            }
        }
        return moduleInfos;
    }

    public List getAllBpcModules() {
        LOGGER.debug("getAllBpcModules");
        List<Map<String, Object>> bpcModules = new ArrayList<>();
        // Scans every bundle installed in the framework and keeps only those
        // BpcBundleUtil.isBpcBundle accepts.
        for(Bundle bundle : bundleContext.getBundles()) {
            if (BpcBundleUtil.isBpcBundle(bundle)) {
                bpcModules.add(getBundleMap(bundle));
            }
        }
        return bpcModules;
    }

    /**
     * Name and build are manifest header values, so they are null when a header is absent; version
     * is the Version object and id the numeric bundle id, not strings.
     */
    protected Map<String, Object> getBundleMap(Bundle bundle) {
        Map<String, Object> bundleMap = new HashMap<>();
        bundleMap.put("name", bundle.getHeaders().get(Constants.BUNDLE_NAME));
        bundleMap.put("version", bundle.getVersion());
        bundleMap.put("id", bundle.getBundleId());
        bundleMap.put("build", bundle.getHeaders().get("BPC-Build"));
        return bundleMap;
    }



    public static String formattedDate(Date date) {
        try {
            // A null date and the epoch instant (time 0) both print as "---", so an unset
            // timestamp stored as 0 looks the same as a missing one.
            if (date == null || date.getTime() == 0) {
                return "---";
            }

            synchronized (dateFormat) {
                return dateFormat.format(date);
            }
        } catch (Exception ex) {
        }
        return "---";
    }

    public static String formattedDate(LocalDate date) {
        try {
            // The date becomes midnight in the system zone, so it prints with the time
            // 00:00:00.000; a null date throws inside the try and gives "---".
            return formattedDate(Date.from(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        } catch (Exception ex) {
        }
        return "---";
    }

    public static String formattedDate(LocalDateTime dateTime) {
        try {
            // The local time is placed in the system default zone before conversion; a null value
            // throws inside the try and gives "---".
            return formattedDate(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
        } catch (Exception ex) {
        }
        return "---";
    }

}
