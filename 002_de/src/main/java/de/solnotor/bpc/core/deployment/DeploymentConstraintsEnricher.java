/*
 * Merges the deployment settings of several modules into one and uses its warning constraints to
 * mark parts of a modules configuration map. The constructor builds the merged setting once.
 * enrich then walks its "deploymentConstraints" "warning" entries, and for each warning naming a
 * module, enrichModulesConfig picks which of three helpers sets "_deploymentConstraint" to
 * "warning" on the module, its settings or its instances. The configuration map passed to enrich
 * is changed in place and nothing is returned.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.core.utils.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DeploymentConstraintsEnricher {

    // ===============================================================================================================
    // member

    private static final Logger LOG = Logger.getLogger(DeploymentConstraintsEnricher.class.getName());

    /**
     * Merged setting, or null when the constructor got a null or empty list, in which case enrich
     * does nothing.
     */
    private final Map deploymentSetting;

    // ===============================================================================================================
    // constructors

    public DeploymentConstraintsEnricher(List<Map> deploymentSettingsOfModules) throws IOException {
        Map mergedDeploymentSetting = null;

        if (deploymentSettingsOfModules!=null && !deploymentSettingsOfModules.isEmpty()) {
            for (Map deploymentSettingOfModule : deploymentSettingsOfModules) {
                if (mergedDeploymentSetting == null) {
                    // The first setting, passed through MapUtil.deepCopy, becomes the base and
                    // keeps all its keys; from each later setting only the entries of its
                    // "deploymentConstraints" "warning" list are taken, and any other key is
                    // ignored.
                    mergedDeploymentSetting = MapUtil.deepCopy(deploymentSettingOfModule);
                }
                else {
                    // With more than one setting, a missing "deploymentConstraints" or "warning" list
                    // in the base is created empty before the later warnings are appended.
                    Map<String, Object> mergedDeploymentConstraints = (Map<String, Object>) mergedDeploymentSetting.get("deploymentConstraints");
                    if (mergedDeploymentConstraints == null) {
                        mergedDeploymentConstraints = new HashMap<>();
                        mergedDeploymentSetting.put("deploymentConstraints", mergedDeploymentConstraints);
                    }
                    List<Map<String, Object>> mergedWarnings = (List<Map<String, Object>>) mergedDeploymentConstraints.get("warning");
                    if (mergedWarnings == null) {
                        mergedWarnings = new ArrayList<>();
                        mergedDeploymentConstraints.put("warning", mergedWarnings);
                    }

                    if (deploymentSettingOfModule.containsKey("deploymentConstraints")) {
                        Map<String, Object> deploymentConstraintsOfModule = (Map<String, Object>) deploymentSettingOfModule.get("deploymentConstraints");

                        if (deploymentConstraintsOfModule.containsKey("warning")) {
                            List<Map<String, Object>> warningsOfModule = (List<Map<String, Object>>) deploymentConstraintsOfModule.get("warning");

                            // The warning maps are appended in the order of the settings list, so
                            // warnings of later modules are applied after those of earlier ones.
                            mergedWarnings.addAll(warningsOfModule);
                        }
                    }
                }
            }
        }

        deploymentSetting = mergedDeploymentSetting;
    }

    // ===============================================================================================================
    // methods

    public void enrich(Map<String, Object> modulesConfig) {
        // Without a merged setting, or without constraints or warnings in it, the configuration is
        // left unchanged.
        if (this.deploymentSetting != null && this.deploymentSetting.containsKey("deploymentConstraints")) {
            Map<String, Object> deploymentConstraints = (Map<String, Object>) this.deploymentSetting.get("deploymentConstraints");

            if (deploymentConstraints.containsKey("warning")) {
                List<Map<String, Object>> warnings = (List<Map<String, Object>>) deploymentConstraints.get("warning");

                for (Map<String, Object> warning : warnings) {
                    // Warnings without a "module" key are skipped; "instanceType" and "settings"
                    // may be absent and then arrive as null, which selects how much gets marked.
                    if (warning.containsKey("module")) {
                        String module = (String) warning.get("module");
                        String instanceType = (String) warning.get("instanceType");
                        List<String> settings = (List<String>) warning.get("settings");

                        enrichModulesConfig(modulesConfig, module, instanceType, settings);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // helpers

    private void enrichModulesConfig(Map<String, Object> modulesConfig, String moduleId, String instanceType, List<String> namesOfCriticalSettings) {
        LOG.info("enrichModulesConfig modulesConfig=..., moduleId=" + moduleId + ", instanceType=" + instanceType + ", namesOfCriticalSettings=" + namesOfCriticalSettings);

        // A null configuration, or one without a "modules" list, leaves the call without effect.
        if (modulesConfig != null) {
            if (modulesConfig.containsKey("modules")) {
                List<Map<String, Object>> modules = (List<Map<String, Object>>) modulesConfig.get("modules");

                for (Map<String, Object> module : modules) {
                    // Every module with a matching "moduleId" is marked, not just the first. With
                    // no settings list the whole module is marked; with settings but no instance
                    // type, the module and its named settings; with both, only matching instances
                    // and their named settings, leaving the module entry itself unmarked.
                    if (moduleId.equals(module.get("moduleId"))) {
                        if (namesOfCriticalSettings == null) {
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
    }

    private void enrichModule(Map<String, Object> module) {
        LOG.info("enrichModules module=...");

        if (module != null) {
            module.put("_deploymentConstraint", "warning");
        }
    }

    private void enrichModuleSettings(Map<String, Object> module, List<String> namesOfCriticalSettings) {
        LOG.info("enrichModuleSettings module=..., namesOfCriticalSettings=" + namesOfCriticalSettings);

        if (module != null) {
            module.put("_deploymentConstraint", "warning");

            if (module.containsKey("settings")) {
                List<Map<String, Object>> moduleSettings = (List<Map<String, Object>>) module.get("settings");

                for (Map<String, Object> moduleSetting : moduleSettings) {
                    // Names are matched exactly against the warning's list, so settings ["url"]
                    // marks only the setting named "url" and leaves all others untouched.
                    if (namesOfCriticalSettings.contains(moduleSetting.get("name"))) {
                        moduleSetting.put("_deploymentConstraint", "warning");
                    }
                }
            }
        }
    }

    private void enrichModuleInstanceSettings(Map<String, Object> module, String instanceType, List<String> namesOfCriticalSettings) {
        LOG.info("enrichModuleInstanceSettings module=..., instanceType=" + instanceType + ", namesOfCriticalSettings=" + namesOfCriticalSettings);

        if (module != null) {
            if (module.containsKey("instances")) {
                List<Map<String, Object>> instances = (List<Map<String, Object>>) module.get("instances");

                for (Map<String, Object> instance : instances) {
                    // For example a warning with module "m1", instanceType "worker" and settings
                    // ["url"] marks each "worker" instance of m1 and the setting named "url"
                    // inside it; instances of other types stay untouched.
                    if (instance.containsKey("instanceType") && instanceType.equals(instance.get("instanceType"))) {
                        instance.put("_deploymentConstraint", "warning");

                        if (instance.containsKey("settings")) {
                            List<Map<String, Object>> moduleInstanceSettings = (List<Map<String, Object>>) instance.get("settings");

                            for (Map<String, Object> moduleInstanceSetting : moduleInstanceSettings) {
                                if (namesOfCriticalSettings.contains(moduleInstanceSetting.get("name"))) {
                                    moduleInstanceSetting.put("_deploymentConstraint", "warning");
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
