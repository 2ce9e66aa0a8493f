/*
 * Compares two deployments and reports how they differ. Each deployment is a list of module maps
 * keyed by "moduleId", with optional "settings" and "instances" lists. The constructor first
 * strips fields that should not count: the default instance configuration and any setting flagged
 * "_nonDeployable". getModulesDiff then reports missing, modified and setting-changed modules, and
 * for the modified modules also the missing and changed instances. Attribute comparison ignores
 * settings, instances and the deployment-constraint field, settings go through
 * DeploymentSettingsDiffer, and modules and instances are matched by "moduleId" through linear
 * searches.
 */
package de.solnotor.bpc.core.deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DeploymentDiffer {

    private static final Logger LOGGER;

    static {
        LOGGER = LogManager.getLogger(DeploymentDiffer.class);
    }

    /**
     * Cleaned copy of the first constructor list; getModulesDiff passes it as either side,
     * depending on the direction of each check.
     */
    private final List<Map<String, Object>> sourceModules;

    private final List<Map<String, Object>> targetModules;

    /**
     * Both lists are cleaned here, so the caller's module maps lose the stripped entries. A null
     * list makes cleanup throw NullPointerException, because the ArrayList copy constructor
     * rejects null.
     */
    public DeploymentDiffer(List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules) {
        this.sourceModules = cleanup(sourceModules);
        this.targetModules = cleanup(targetModules);
    }

    public boolean isSourceAndTargetEqual() {
        LOGGER.info("isSourceAndTargetEqual");
        // List.equals is order sensitive: source [A, B] and target [B, A] holding identical
        // modules are unequal here, yet getModulesDiff may then report empty sets under every key.
        return sourceModules.equals(targetModules);
    }

    public Map<String, Object> getModulesDiff() {
        LOGGER.info("getModulesDiff");
        // When the lists are equal the map stays empty, so callers get no keys at all rather than
        // empty sets.
        Map<String, Object> result = new HashMap<>();
        if (!isSourceAndTargetEqual()) {
            // Missing modules are checked in both directions by swapping the arguments; each call
            // returns ids on the first list with no match on the second.
            result.put("missingModulesOnTarget", evalIDsOfMissingModules(sourceModules, targetModules));
            result.put("missingModulesOnSource", evalIDsOfMissingModules(targetModules, sourceModules));
            result.put("modifiedModules", evalIDsOfModifiedModules(sourceModules, targetModules));
            result.put("modifiedModuleSettings", evalIDsOfModulesWithModifiedModuleSettings(sourceModules,
                                                                                            targetModules));
            // The instance checks reuse the modifiedModules set, so only modules present on both
            // sides and found unequal by areModulesEqual have their instances inspected. The cast
            // holds because evalIDsOfModifiedModules returns a Set.
            result.put("missingModuleInstancesOnTarget", evalIDsOfMissingModuleInstances((Set<String>)result.get("modifiedModules"),
                                                                                         sourceModules,
                                                                                         targetModules));
            result.put("missingModuleInstancesOnSource", evalIDsOfMissingModuleInstances((Set<String>)result.get("modifiedModules"),
                                                                                         targetModules,
                                                                                         sourceModules));
            // Here target instances are looked up on source, so the reported ids come from the
            // target's instance lists and cover only instances present on both sides.
            result.put("modifiedModuleInstances", evalIDsOfModifiedModuleInstances((Set<String>)result.get("modifiedModules"),
                                                                                   targetModules,
                                                                                   sourceModules));
        }
        return result;
    }

    /**
     * We have to remove some properties, that are unimportant for the comparison algorithm
     */
    @NotNull
    private List<Map<String, Object>> cleanup(List<Map<String, Object>> givenModules) {
        // Only the list is copied. The module maps, instance maps and settings lists still belong
        // to the caller and are changed in place by the removals below.
        List<Map<String, Object>> modules = new ArrayList<>(givenModules);
        for (Map<String, Object> module : modules) {
            module.remove("instancesDefaultConfiguration");
            // Instances must be a list of maps; any other non-null value throws ClassCastException
            // here, whereas getModuleInstances only logs it.
            List<Map<String, Object>> moduleInstances = (List<Map<String, Object>>) module.get("instances");
            if (moduleInstances != null && !moduleInstances.isEmpty()) {
                for (Map<String, Object> moduleInstance : moduleInstances) {
                    moduleInstance.remove("instancesDefaultConfiguration");
                }
            }
        }
        // we also have to remove technical params, that are not relevant from BPC point of view
        // for example container sizes in docker instances
        // such params are marked with "_nonDeployable: true"
        for (Map<String, Object> module : modules) {
            List<Map<String, Object>> moduleSettings = (List<Map<String, Object>>) module.get("settings");
            if (moduleSettings != null) {
                List<Map<String, Object>> nonDeployableModuleSettings = new ArrayList<>();
                for (Map<String, Object> moduleSetting : moduleSettings) {
                    // Only a Boolean TRUE value flags a setting; the string "true", false or null
                    // leaves it in place.
                    if (moduleSetting.containsKey("_nonDeployable") && Boolean.TRUE.equals(moduleSetting.get(
                            "_nonDeployable"))) {
                        nonDeployableModuleSettings.add(moduleSetting);
                    }
                }
                // Flagged settings are collected first and removed afterwards, because removing
                // them inside the for-each loop would throw ConcurrentModificationException.
                moduleSettings.removeAll(nonDeployableModuleSettings);
            }
            List<Map<String, Object>> moduleInstances = (List<Map<String, Object>>) module.get("instances");
            if (moduleInstances != null && !moduleInstances.isEmpty()) {
                // we also have to remove technical params from a module instance, that are not relevant from BPC point of view
                // for example container sizes in docker instances
                for (Map<String, Object> moduleInstance : moduleInstances) {
                    List<Map<String, Object>> nonDeployableModuleInstanceSettings = new ArrayList<>();
                    List<Map<String, Object>> moduleInstanceSettings = (List<Map<String, Object>>) moduleInstance.get(
                            "settings");
                    // An instance without a settings list is skipped; the module's other instances
                    // are still processed.
                    if (moduleInstanceSettings == null) {
                        continue;
                    }
                    for (Map<String, Object> moduleInstanceSetting : moduleInstanceSettings) {
                        if (moduleInstanceSetting.containsKey("_nonDeployable") && Boolean.TRUE.equals(
                                moduleInstanceSetting.get("_nonDeployable"))) {
                            nonDeployableModuleInstanceSettings.add(moduleInstanceSetting);
                        }
                    }
                    moduleInstanceSettings.removeAll(nonDeployableModuleInstanceSettings);
                }
            }
        }
        // Returns the copied list, which holds the same module maps, now cleaned.
        return modules;
    }

    /**
     * Linear search on "moduleId" that returns the first match, so with duplicate ids the later
     * modules are never found. A null id or list gives null, and reaching a module that lacks
     * "moduleId" throws NullPointerException.
     */
    private Map<String, Object> getModuleById(String moduleId, List<Map<String, Object>> modules) {
        if (moduleId != null && modules != null) {
            for (Map<String, Object> module : modules) {
                if (module.get("moduleId")
                          .equals(moduleId)) {
                    return module;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the module is absent, has no "instances" key, or holds a non-list value;
     * only the last case is logged as an error. An empty list is returned as is.
     */
    private List<Map<String, Object>> getModuleInstances(String moduleId, List<Map<String, Object>> modules) {
        if (moduleId != null && modules != null) {
            Map<String, Object> module = getModuleById(moduleId, modules);
            if (module != null) {
                Object instances = module.get("instances");
                if (instances instanceof List) {
                    return (List<Map<String, Object>>)instances;
                } else if (instances != null) {
                    // This should never happen
                    LOGGER.error("Unexpected Java type found (expected a List) for module: {} ({})", moduleId, module);
                }
            }
        }
        return null;
    }

    /**
     * Finds the module first, then searches its instances; the result is null whenever either the
     * module or the instance is not found.
     */
    private Map<String, Object> getModuleInstanceById(
            String moduleId,
            String moduleInstanceId,
            List<Map<String, Object>> modules
    ) {
        if (moduleId != null && moduleInstanceId != null && modules != null) {
            return getModuleInstanceById(moduleInstanceId, getModuleInstances(moduleId, modules));
        }
        return null;
    }

    /**
     * Instance ids are read from each instance's own "moduleId" key. The first match wins, and
     * reaching an instance without that key throws NullPointerException.
     */
    private Map<String, Object> getModuleInstanceById(String moduleInstanceId, List<Map<String, Object>> instances) {
        if (instances != null && !instances.isEmpty()) {
            for (Map<String, Object> instance : instances) {
                if (instance.get("moduleId")
                            .equals(moduleInstanceId)) {
                    return instance;
                }
            }
        }
        return null;
    }

    @NotNull
    private Set<String> evalIDsOfModuleUsedOnSourceAndTarget(
            List<Map<String, Object>> srcModules, List<Map<String, Object>> destModules
    ) {
        // Builds the intersection of ids: a source module counts when some destination module has
        // the same id. A null id is never added, since getModuleById returns null for it.
        Set<String> result = new HashSet<>();
        for (Map<String, Object> sourceModule : srcModules) {
            String moduleId = (String)sourceModule.get("moduleId");
            if (getModuleById(moduleId, destModules) != null) {
                result.add(moduleId);
            }
        }
        return result;
    }

    @NotNull
    private Set<String> evalIDsOfModifiedModules(
            List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules
    ) {
        Set<String> result = new HashSet<>();
        // Modules present on only one side are not handled here; they belong to
        // evalIDsOfMissingModules.
        for (String moduleId : evalIDsOfModuleUsedOnSourceAndTarget(sourceModules, targetModules)) {
            Map<String, Object> sourceModule = getModuleById(moduleId, sourceModules);
            Map<String, Object> targetModule = getModuleById(moduleId, targetModules);
            if (!areModulesEqual(sourceModule, targetModule)) {
                result.add(moduleId);
            }
        }
        return result;
    }

    private boolean areModulesEqual(Map<String, Object> sourceModule, Map<String, Object> targetModule) {
        // compare module attributes
        Map<String, Object> sourceModuleWithoutSettingsAndInstances = new HashMap<>(sourceModule);
        sourceModuleWithoutSettingsAndInstances.remove("settings");
        sourceModuleWithoutSettingsAndInstances.remove("instances");
        sourceModuleWithoutSettingsAndInstances.remove(DeploymentConstraintsEnricher.DEPLOYMENT_CONSTRAINT_FIELD_NAME);
        Map<String, Object> targetModuleWithoutSettingsAndInstances = new HashMap<>(targetModule);
        targetModuleWithoutSettingsAndInstances.remove("settings");
        targetModuleWithoutSettingsAndInstances.remove("instances");
        targetModuleWithoutSettingsAndInstances.remove(DeploymentConstraintsEnricher.DEPLOYMENT_CONSTRAINT_FIELD_NAME);
        if (!sourceModuleWithoutSettingsAndInstances.equals(targetModuleWithoutSettingsAndInstances)) {
            return false;
        }
        // compare module settings
        List<Map<String, Object>> sourceModuleSettings =
                (List<Map<String, Object>>)sourceModule.get("settings");
        List<Map<String, Object>> targetModuleSettings =
                (List<Map<String, Object>>)targetModule.get("settings");
        // Either list may be null when a module has no "settings" key; how that case is judged is
        // left to DeploymentSettingsDiffer.
        DeploymentSettingsDiffer settingsDiffer =
                new DeploymentSettingsDiffer(sourceModuleSettings, targetModuleSettings);
        if (!settingsDiffer.areSettingsEqual()) {
            return false;
        }
        // compare module instances
        List<Map<String, Object>> sourceModuleInstances =
                (List<Map<String, Object>>)sourceModule.get("instances");
        List<Map<String, Object>> targetModuleInstances =
                (List<Map<String, Object>>)targetModule.get("instances");
        // A module with no instances list matches only another module with none; null against an
        // empty list counts as a difference.
        if (sourceModuleInstances == null && targetModuleInstances == null) {
            return true;
        } else if (sourceModuleInstances != null && targetModuleInstances != null) {
            // Equal sizes, plus every source instance found by id in the target, means instance
            // order is ignored. For example, [i1, i2] against [i2, i1] passes when each pair of
            // matching instances is equal.
            if (sourceModuleInstances.size() != targetModuleInstances.size()) {
                return false;
            }
            for (Map<String, Object> srcModuleInstance : sourceModuleInstances) {
                String srcModuleInstanceId = (String)srcModuleInstance.get("moduleId");
                Map<String, Object> targetModuleInstance = getModuleInstanceById(srcModuleInstanceId,
                                                                                 targetModuleInstances);
                if (targetModuleInstance == null) {
                    return false;
                } else {
                    if (!isModuleInstanceEqual(srcModuleInstance, targetModuleInstance)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    private Set<String> evalIDsOfModulesWithModifiedModuleSettings(
            List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules
    ) {
        // Uses the same matching as evalIDsOfModifiedModules but compares settings only, so a
        // module whose attributes or instances differ while its settings agree is not listed here.
        Set<String> result = new HashSet<>();
        for (String moduleId : evalIDsOfModuleUsedOnSourceAndTarget(sourceModules, targetModules)) {
            Map<String, Object> sourceModule = getModuleById(moduleId, sourceModules);
            Map<String, Object> targetModule = getModuleById(moduleId, targetModules);
            List<Map<String, Object>> sourceModuleSettings =
                    (List<Map<String, Object>>)sourceModule.get("settings");
            List<Map<String, Object>> targetModuleSettings =
                    (List<Map<String, Object>>)targetModule.get("settings");
            DeploymentSettingsDiffer settingsDiffer =
                    new DeploymentSettingsDiffer(sourceModuleSettings, targetModuleSettings);
            if (!settingsDiffer.areSettingsEqual()) {
                result.add(moduleId);
            }
        }

        return result;
    }

    @NotNull
    private Set<String> evalIDsOfMissingModules(
            List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules
    ) {
        // A source module without an id is reported as a null entry, since getModuleById returns
        // null for a null id.
        Set<String> result = new HashSet<>();
        for (Map<String, Object> sourceModule : sourceModules) {
            String moduleId = (String)sourceModule.get("moduleId");
            if (getModuleById(moduleId, targetModules) == null) {
                result.add(moduleId);
            }
        }
        return result;
    }

    @NotNull
    private Map<String, Set<String>> evalIDsOfMissingModuleInstances(
            Set<String> moduleIDsOfModifiedModules,
            List<Map<String, Object>> srcModules,
            List<Map<String, Object>> destModules
    ) {
        // Maps each module id to the instance ids found on the source side but not on the
        // destination. For example, module m with instances a and b on source and only a on
        // destination gives {m=[b]}; modules with nothing missing get no entry.
        Map<String, Set<String>> result = new HashMap<>();
        for (String moduleId : moduleIDsOfModifiedModules) {
            List<Map<String, Object>> srcModuleInstances = getModuleInstances(moduleId, srcModules);
            if (srcModuleInstances != null && !srcModuleInstances.isEmpty()) {
                Set<String> missingModuleInstancesOnDest = new HashSet<>();
                for (Map<String, Object> srcModuleInstance : srcModuleInstances) {
                    String srcModuleInstanceId = (String)srcModuleInstance.get("moduleId");
                    // The three-argument lookup searches for the destination module again for
                    // every instance, so the cost grows with the number of modules times the
                    // number of instances.
                    if (getModuleInstanceById(moduleId, srcModuleInstanceId, destModules) == null) {
                        missingModuleInstancesOnDest.add(srcModuleInstanceId);
                    }
                }
                if (!missingModuleInstancesOnDest.isEmpty()) {
                    result.put(moduleId, missingModuleInstancesOnDest);
                }
            }
        }
        return result;
    }

    @NotNull
    private Map<String, Set<String>> evalIDsOfModifiedModuleInstances(
            Set<String> moduleIDsOfModifiedModules,
            List<Map<String, Object>> srcModules,
            List<Map<String, Object>> destModules
    ) {
        // Only instances present on both sides are compared. Those absent on the destination
        // belong to the missing-instance maps and are skipped by the null check below.
        Map<String, Set<String>> result = new HashMap<>();
        for (String moduleId : moduleIDsOfModifiedModules) {
            List<Map<String, Object>> srcModuleInstances = getModuleInstances(moduleId, srcModules);
            if (srcModuleInstances != null && !srcModuleInstances.isEmpty()) {
                Set<String> modifiedModuleInstances = new HashSet<>();
                for (Map<String, Object> srcModuleInstance : srcModuleInstances) {
                    String srcModuleInstanceId = (String)srcModuleInstance.get("moduleId");
                    Map<String, Object> targetModuleInstance = getModuleInstanceById(moduleId,
                                                                                     srcModuleInstanceId,
                                                                                     destModules);
                    if (targetModuleInstance != null && !isModuleInstanceEqual(srcModuleInstance, targetModuleInstance)) {
                        modifiedModuleInstances.add(srcModuleInstanceId);
                    }
                }
                // Empty sets are dropped, so the map holds only modules with at least one changed
                // instance.
                if (!modifiedModuleInstances.isEmpty()) {
                    result.put(moduleId, modifiedModuleInstances);
                }
            }
        }
        return result;
    }

    private boolean isModuleInstanceEqual(
            Map<String, Object> srcModuleInstance, Map<String, Object> targetModuleInstance
    ) {
        // A null on either side counts as unequal, which also keeps the copy constructors below
        // from throwing.
        if (srcModuleInstance != null && targetModuleInstance != null) {
            // Settings and the deployment-constraint field are stripped from copies, and all other
            // instance attributes must match exactly before the settings are compared.
            Map<String, Object> srcModuleInstanceWithoutSettings = new HashMap<>(srcModuleInstance);
            srcModuleInstanceWithoutSettings.remove("settings");
            srcModuleInstanceWithoutSettings.remove(DeploymentConstraintsEnricher.DEPLOYMENT_CONSTRAINT_FIELD_NAME);
            Map<String, Object> targetModuleInstanceWithoutSettings = new HashMap<>(targetModuleInstance);
            targetModuleInstanceWithoutSettings.remove("settings");
            targetModuleInstanceWithoutSettings.remove(DeploymentConstraintsEnricher.DEPLOYMENT_CONSTRAINT_FIELD_NAME);
            if (!srcModuleInstanceWithoutSettings.equals(targetModuleInstanceWithoutSettings)) {
                return false;
            }
            List<Map<String, Object>> sourceModuleInstanceSettings =
                    (List<Map<String, Object>>)srcModuleInstance.get("settings");
            List<Map<String, Object>> targetModuleInstanceSettings =
                    (List<Map<String, Object>>)targetModuleInstance.get("settings");
            DeploymentSettingsDiffer settingsDiffer =
                    new DeploymentSettingsDiffer(sourceModuleInstanceSettings, targetModuleInstanceSettings);
            return settingsDiffer.areSettingsEqual();
        } else {
            return false;
        }
    }
}
