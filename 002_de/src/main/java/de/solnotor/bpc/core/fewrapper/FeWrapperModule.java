/*
 * Wraps an OSGi bundle marked with the header BPC-Bundle-Type=fe-only as an instantiable module.
 * The constructor checks that marker, then takes the module id, the display name and the allowed
 * instance types from bundle headers, falling back to bundle data where a header is missing.
 * Default module and instance configurations are loaded on each request from JSON files inside the
 * bundle through ModuleConfigurationBuilder, and instances are created as FeWrapperModuleInstance.
 */
package de.solnotor.bpc.core.fewrapper;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

public class FeWrapperModule extends AbstractInstantiableModule {

    private final static Logger LOG = Logger.getLogger(FeWrapperModule.class.getName());

    private Bundle frontendBundle;
    private String[] supportedInstanceTypes;

    private String id;
    private String name;

    public FeWrapperModule(final ModuleManager moduleManager, Bundle frontendBundle) {
        super(moduleManager);
        LOG.log(Level.FINEST, "FeWrapperModule");

        // A null bundle also fails this check, so the exception message then shows null instead of
        // a symbolic name.
        if (!isFeOnlyBundle(frontendBundle)) {
            LOG.log(Level.SEVERE, "Missing Bundle header BPC-Bundle-Type=fe-only");
            throw new IllegalArgumentException("Bundle is no BPC Frontend only bundle: "
                    + (frontendBundle == null ? null : frontendBundle.getSymbolicName()));
        }

        //get id
        if (frontendBundle.getHeaders().get("BPC-Bundle-Id") != null) {
            id = (String) frontendBundle.getHeaders().get("BPC-Bundle-Id");
        } else {
            // Without a BPC-Bundle-Id header the numeric OSGi bundle id is used; for example,
            // bundle 42 gets the id "42".
            id = String.valueOf(frontendBundle.getBundleId());
        }
        LOG.log(Level.FINEST, "ID: " + id);

        // get name
        if (frontendBundle.getHeaders().get("Bundle-Name") != null) {
            name = String.valueOf(frontendBundle.getHeaders().get("Bundle-Name"));
        } else {
            name = frontendBundle.getSymbolicName();
        }
        LOG.log(Level.FINEST, "Name: " + name);

        //get instance types
        if (frontendBundle.getHeaders().get("BPC-Instance-Types") != null) {
            // The header is split on commas without trimming, so "chart,table" gives two types,
            // while "chart, table" keeps the leading space in " table". Without the header the
            // array stays null.
            supportedInstanceTypes = String.valueOf(frontendBundle.getHeaders().get("BPC-Instance-Types")).split(",");
            LOG.log(Level.FINEST, "Found some instance types:" + Arrays.toString(supportedInstanceTypes));
        }

        this.frontendBundle = frontendBundle;
        // The bundle is also handed to the superclass, and the configuration methods read their
        // settings files from getModuleBundle().
        this.setModuleBundle(frontendBundle);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        LOG.log(Level.FINEST, "getDefaultConfiguration");
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(this.getModuleId(), null);
        mcb.addGroupedSettingsFromFile(this.getModuleBundle(), "resources/defaults/default_module_settings.json");
        return mcb.getModuleConfiguration();
    }

    @Override
    public String getModuleId() {
        LOG.log(Level.FINEST, "getModuleId");
        return id;
    }

    @Override
    public String getModuleName() {
        LOG.log(Level.FINEST, "getModuleName");
        return name;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        LOG.log(Level.FINEST, "getDefaultInstanceConfiguration");
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(this.getModuleId(), null);
        mcb.addGroupedSettingsFromFile(this.getModuleBundle(), "resources/defaults/default_instance_settings.json");
        return mcb.getModuleConfiguration();
    }

    /**
     * Picks the file by suffix: type "chart" reads default_instance_settings_chart.json, while
     * "none" in any letter case reads the plain default_instance_settings.json. Unlike the other
     * two default methods, this one logs read errors and returns the builder's configuration
     * anyway.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        LOG.log(Level.FINEST, "getDefaultInstanceConfiguration");
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(this.getModuleId(), null);

        try {
            String instanceTypeName = "_" + instanceType;
            if ("none".equalsIgnoreCase(instanceType)) {
                instanceTypeName = "";
            }
            mcb.addGroupedSettingsFromFile(this.getModuleBundle(), "resources/defaults/default_instance_settings" + instanceTypeName + ".json");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error during reading configuration file", e);
        }

        return mcb.getModuleConfiguration();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        LOG.log(Level.FINEST, "getModuleInstanceClass");
        return FeWrapperModuleInstance.class;
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        LOG.log(Level.FINEST, "getSupportedInstanceTypes");
        return supportedInstanceTypes;
    }

    /**
     * Compares the BPC-Bundle-Type header with "fe-only", ignoring case; a missing header becomes
     * the string "null" through String.valueOf and so yields false.
     */
    public static Boolean isFeOnlyBundle(Bundle bundle) {
        LOG.log(Level.FINEST, "isFeOnlyBundle");
        if (bundle == null) {
            return false;
        }
        return "fe-only".equalsIgnoreCase(String.valueOf(bundle.getHeaders().get("BPC-Bundle-Type")));
    }
}
