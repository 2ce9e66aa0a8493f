/*
 * Marks parts of a modules configuration as critical for deployment by writing the field
 * _deploymentConstraint with the value warning into them. The constructor merges the deployment
 * settings of several modules into one map, whose deploymentConstraints.warning list names a
 * module and, optionally, an instance type and setting names. enrich then walks these warnings
 * and, for each one, tags the matching module, its settings or its instances' settings in the
 * passed map in place.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentConstraintsEnricher {

    private static final Logger LOGGER = LogManager.getLogger(DeploymentConstraintsEnricher.class);
    /**
     * Null when no settings were given, and then enrich does nothing.
     */
    private final Map deploymentSetting;

    /**
     * Key of the marker written into modules, instances and settings; it is public and static, so
     * it is reachable without an instance.
     */
    public static String DEPLOYMENT_CONSTRAINT_FIELD_NAME = "_deploymentConstraint";


    /**
     * The first setting becomes the base via MapUtil.deepCopy and keeps all its keys. From each
     * later setting only the entries of deploymentConstraints.warning are appended to the base's
     * warning list, and anything else in it is ignored. Example: setting A with warnings [w1] and
     * setting B with warnings [w2] give a base of A whose warning list is [w1, w2].
     */
    public DeploymentConstraintsEnricher(List<Map> deploymentSettingsOfModules) throws IOException {
        // Pre-process (aggregation).
        Map mergedDeploymentSetting = null;
        if (deploymentSettingsOfModules != null && !deploymentSettingsOfModules.isEmpty()) {
            for (Map deploymentSettingOfModule : deploymentSettingsOfModules) {
                if (mergedDeploymentSetting == null) {
                    // First module deploymentSetting
                    mergedDeploymentSetting = MapUtil.deepCopy(deploymentSettingOfModule);
                } else {
                    // Collect the deployment settings of all modules below the deployment set.
                    Map<String,Object> mergedDeploymentConstraints = (Map) mergedDeploymentSetting.computeIfAbsent("deploymentConstraints", key -> new HashMap<>());
                    // deploymentConstraints and this warning list are created on the base when
                    // missing, so later warnings always have a list to go into.
                    List<Map<String,Object>> mergedWarnings = (List) mergedDeploymentConstraints.computeIfAbsent("warning", key -> new ArrayList<>());

                    // Extract deployment constraints of the module
                    if (deploymentSettingOfModule.containsKey("deploymentConstraints")) {
                        Map<String,Object> deploymentConstraintsOfModule = (Map) deploymentSettingOfModule.get("deploymentConstraints");
                        if (deploymentConstraintsOfModule.containsKey("warning")) {
                            List<Map<String,Object>> warningsOfModule = (List) deploymentConstraintsOfModule.get("warning");
                            // Combine the warnings of the deployment set with the deployment constraints of the module.
                            mergedWarnings.addAll(warningsOfModule);
                        }
                    }
                }
            }
        }
        deploymentSetting = mergedDeploymentSetting;
    }

    /**
     * Changes modulesConfig in place. Warnings without a module key are skipped; instanceType and
     * settings may be absent, and their presence chooses how deep the marking goes.
     */
    public void enrich(Map<String,Object> modulesConfig) {
        // Process
        if (deploymentSetting != null && deploymentSetting.containsKey("deploymentConstraints")) {
            Map<String,Object> deploymentConstraints = (Map) deploymentSetting.get("deploymentConstraints");
            if (deploymentConstraints.containsKey("warning")) {
                List<Map<String,Object>> warnings = (List) deploymentConstraints.get("warning");
                // Add deployment constraints.
                for (Map<String, Object> warning : warnings) {
                    if (warning.containsKey("module")) {
                        String module = (String)warning.get("module");
                        String instanceType = (String)warning.get("instanceType");
                        List<String> settings = (List)warning.get("settings");
                        enrichModulesConfig(modulesConfig, module, instanceType, settings);
                    }
                }
            }
        }
    }

    /**
     * Every entry of modules whose moduleId equals the warning's module is marked, so duplicate
     * entries are all tagged. With no settings list the whole module is marked; settings without
     * an instance type mark the module and those settings; settings with an instance type mark
     * only matching instances and their settings, leaving the module itself unmarked.
     */
    private void enrichModulesConfig(Map<String,Object> modulesConfig, String moduleId, String instanceType, List<String> namesOfCriticalSettings) {

        LOGGER.info("enrichModulesConfig modulesConfig=..., moduleId={}, instanceType={}, namesOfCriticalSettings={}", moduleId, instanceType, namesOfCriticalSettings);

        if (modulesConfig != null && modulesConfig.containsKey("modules")) {
            List<Map<String, Object>> modules = (List) modulesConfig.get("modules");
            for (Map<String, Object> module : modules) {
                if (moduleId.equals(module.get("moduleId"))) {
                    // ModuleID matches.
                    if (namesOfCriticalSettings == null) {
                        // No settings are named in the warning, so mark the whole module.
                        enrichModule(module);
                    } else if (instanceType == null) {
                        enrichModuleSettings(module, namesOfCriticalSettings);
                    } else {
                        enrichModuleInstanceSettings(module, instanceType, namesOfCriticalSettings);
                    }
                }
            }
        }
    }

    private void enrichModule(Map<String,Object> module) {
        LOGGER.info("enrichModules module=...");
        if (module != null) {
            // Mark the whole module as critical with regard to stability and security of BPC operation.
            module.put(DEPLOYMENT_CONSTRAINT_FIELD_NAME, "warning");
        }
    }

    /**
     * Module settings whose name is in the list get the marker; other settings, and names that
     * match nothing, are left alone. Example: settings [data_index] tag only the setting named
     * data_index.
     */
    private void enrichModuleSettings(Map<String,Object> module, List<String> namesOfCriticalSettings) {

        LOGGER.info("enrichModuleSettings module=..., namesOfCriticalSettings={}", namesOfCriticalSettings);

        if (module != null) {
            // Mark the module itself as critical,
            // because critical settings are found below it.
            module.put(DEPLOYMENT_CONSTRAINT_FIELD_NAME, "warning");
            if (module.containsKey("settings")) {
                List<Map<String, Object>> moduleSettings = (List) module.get("settings");
                for (Map<String, Object> moduleSetting : moduleSettings) {
                    // Mark some (critical) settings
                    if (namesOfCriticalSettings.contains(moduleSetting.get("name"))) {
                        moduleSetting.put(DEPLOYMENT_CONSTRAINT_FIELD_NAME, "warning");
                    }
                }
            }
        }
    }

    /**
     * Instances without an instanceType key, or with a different one, are left untouched. Example:
     * a warning for module monitor, type X and settings [data_index] tags each instance of type X
     * and its data_index setting, but not the module map.
     */
    private void enrichModuleInstanceSettings(Map<String,Object> module, String instanceType, List<String> namesOfCriticalSettings) {

        LOGGER.info("enrichModuleInstanceSettings module=..., instanceType={}, namesOfCriticalSettings={}", instanceType, namesOfCriticalSettings);

        if (module != null && module.containsKey("instances")) {
            // Mark some module instances (if they match the instanceType).
            List<Map<String,Object>> instances = (List)module.get("instances");
            for (Map<String,Object> instance : instances) {
                if (instance.containsKey("instanceType")) {
                    if (instanceType.equals(instance.get("instanceType"))) {
                        // Mark the module instance itself as critical,
                        // because critical settings are found below it.
                        instance.put(DEPLOYMENT_CONSTRAINT_FIELD_NAME, "warning");
                        if (instance.containsKey("settings")) {
                            List<Map<String, Object>> moduleInstanceSettings = (List) instance.get("settings");
                            for (Map<String, Object> moduleInstanceSetting : moduleInstanceSettings) {
                                // Mark some module instance settings of some module instances.
                                if (namesOfCriticalSettings.contains(moduleInstanceSetting.get("name"))) {
                                    moduleInstanceSetting.put(DEPLOYMENT_CONSTRAINT_FIELD_NAME, "warning");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
