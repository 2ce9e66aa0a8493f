/*
 * Compares two lists of module descriptions, each a map with a moduleId and optional settings and
 * instances lists, and reports how they differ. The constructor first strips the
 * instancesDefaultConfiguration field and any setting flagged _nonDeployable from both sides.
 * getModulesDiff then sorts modules into those missing on one side and those modified, and for
 * modified ones goes down to module settings and single instances. Every lookup is a linear scan
 * by moduleId. Setting lists, at both module and instance level, are compared through
 * DeploymentSettingsDiffer.
 */
package de.solnotor.bpc.core.deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class DeploymentDiffer {

    private static final Logger LOG = Logger.getLogger(DeploymentDiffer.class.getName());

    /**
     * Hold the lists returned by cleanup: the list objects are new, but the module maps inside are
     * the caller's, and cleanup has already changed them in place.
     */
    private final List<Map<String, Object>> sourceModules;
    private final List<Map<String, Object>> targetModules;

    public DeploymentDiffer(List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules) {
        // Both sides are cleaned before any comparison, so every later equals check ignores the
        // removed fields and the flagged settings.
        this.sourceModules = cleanup(sourceModules);
        this.targetModules = cleanup(targetModules);
    }

    public boolean isSourceAndTargetEqual() {
        LOG.info("isSourceAndTargetEqual");
        // List.equals compares element by element in order, so the same modules listed in a
        // different order count as unequal here, and getModulesDiff then computes the full diff.
        return sourceModules.equals(targetModules);
    }

    /**
     * Differences between the source and target modules.</br>
     *
     * @return Key/value/map:</br>
     * - "missingModulesOnTarget" -> Set<String> (moduleId's).</br>
     * - "missingModulesOnSource" -> Set<String> (moduleId's).</br>
     * - "modifiedModules" -> Set<String> (moduleId's).</br>
     * - "modifiedModuleSettings" -> Set<String> (moduleId's).</br>
     * - "missingModuleInstancesOnTarget" -> Map<String, Set<String>> (key: source moduleId, value: instanceIds).</br>
     * - "missingModuleInstancesOnSource" -> Map<String, Set<String>> (key: target moduleId, value: instanceIds).</br>
     * - "modifiedModuleInstances" -> Map<String, Set<String>> (key: moduleId, value: instanceIds).</br>
     */
    public Map<String, Object> getModulesDiff() {
        LOG.info("getModulesDiff");

        // When both sides are equal the map stays empty and none of the documented keys is
        // present, so a caller reading any key gets null.
        Map<String, Object> result = new HashMap<>();

        if (!isSourceAndTargetEqual()) {
            // The two calls swap their arguments: the first collects ids present only on source,
            // the second ids present only on target.
            Set<String> missingModulesDeepOnTarget = evalIDsOfMissingModules(sourceModules, targetModules);
            result.put("missingModulesOnTarget", missingModulesDeepOnTarget);

            Set<String> missingModulesDeepOnSource = evalIDsOfMissingModules(targetModules, sourceModules);
            result.put("missingModulesOnSource", missingModulesDeepOnSource);

            Set<String> modifiedModules = evalIDsOfModifiedModules(sourceModules, targetModules);
            result.put("modifiedModules", modifiedModules);

            result.put("modifiedModuleSettings", evalIDsOfModulesWithModifiedModuleSettings(sourceModules, targetModules));

            // Instance-level diffs cover only ids in modifiedModules, so a module that exists on
            // just one side shows up only in the missing-module sets.
            result.put("missingModuleInstancesOnTarget", evalIDsOfMissingModuleInstances((Set<String>) result.get("modifiedModules"), sourceModules, targetModules));
            result.put("missingModuleInstancesOnSource", evalIDsOfMissingModuleInstances((Set<String>) result.get("modifiedModules"), targetModules, sourceModules));

            // Here the target list is passed as the side whose instances are walked, so the ids
            // collected are target instances that also exist under the same module on source but
            // differ from it.
            result.put("modifiedModuleInstances", evalIDsOfModifiedModuleInstances((Set<String>) result.get("modifiedModules"), targetModules, sourceModules));
        }

        return result;
    }



    /* private methods */

    @NotNull
    private List<Map<String, Object>> cleanup(List<Map<String, Object>> givenModules) {
        // Only the list is copied; the maps in it are the caller's objects, and the removals below
        // change them directly.
        List<Map<String, Object>> modules = new ArrayList<>(givenModules);

        for (Map<String, Object> module : modules) {

            // Cleanup module
            module.remove("instancesDefaultConfiguration");

            // Cleanup moduleInstances
            List<Map<String, Object>> moduleInstances = (List<Map<String, Object>>) module.get("instances");
            if (moduleInstances != null && !moduleInstances.isEmpty()) {
                for (Map<String, Object> moduleInstance : moduleInstances) {
                    moduleInstance.remove("instancesDefaultConfiguration");
                }
            }
        }

        // Remove non-deployable module and module instance settings
        for (Map<String, Object> module : modules) {
            List<Map<String, Object>> moduleSettings = (List<Map<String, Object>>) module.get("settings");
            if (moduleSettings != null) {
                List<Map<String, Object>> nonDeployableModuleSettings = new ArrayList<>();
                for (Map<String, Object> moduleSetting : moduleSettings) {
                    // A setting is dropped only when _nonDeployable holds Boolean true; a missing
                    // key, false or the string "true" keeps it.
                    if (moduleSetting.containsKey("_nonDeployable") && Boolean.TRUE.equals( moduleSetting.get("_nonDeployable") )) {
                        nonDeployableModuleSettings.add(moduleSetting);
                    }
                }
                // Matches are gathered first and removed afterwards, because removing from the
                // list while the for-each loop walks it would throw
                // ConcurrentModificationException.
                moduleSettings.removeAll(nonDeployableModuleSettings);
            }

            List<Map<String, Object>> moduleInstances = (List<Map<String, Object>>) module.get("instances");
            if (moduleInstances != null && !moduleInstances.isEmpty()) {
                for (Map<String, Object> moduleInstance : moduleInstances) {
                    List<Map<String, Object>> nonDeployableModuleInstanceSettings = new ArrayList<>();
                    List<Map<String, Object>> moduleInstanceSettings = (List<Map<String, Object>>) moduleInstance.get("settings");
                    // Unlike the module-level branch there is no null check here, so every
                    // instance must carry a settings list or a NullPointerException is thrown.
                    for (Map<String, Object> moduleInstanceSetting : moduleInstanceSettings) {
                        if (moduleInstanceSetting.containsKey("_nonDeployable") && Boolean.TRUE.equals(moduleInstanceSetting.get("_nonDeployable"))) {
                            nonDeployableModuleInstanceSettings.add(moduleInstanceSetting);
                        }
                    }
                    moduleInstanceSettings.removeAll(nonDeployableModuleInstanceSettings);
                }
            }
        }

        return modules;
    }

    /**
     * Returns the first module whose moduleId equals the argument, or null when none matches or an
     * argument is null; every scanned module needs a moduleId entry, since a missing one makes the
     * equals call throw NullPointerException.
     */
    private Map<String, Object> getModuleById(String moduleId, List<Map<String, Object>> modules) {
        if (moduleId != null && modules != null) {
            for (Map<String, Object> module : modules) {
                if (module.get("moduleId").equals(moduleId)) {
                    return module;
                }
            }
        }
        return null;
    }

    private List<Map<String, Object>> getModuleInstances(String moduleId, List<Map<String, Object>> modules) {
        if (moduleId != null && modules != null) {
            Map<String, Object> module = getModuleById(moduleId, modules);
            if (module != null) {
                Object instances = module.get("instances");
                // A non-list instances value is logged as SEVERE and yields null, so callers treat
                // it like a module without instances instead of failing.
                if (instances instanceof List) {
                    return (List<Map<String, Object>>) instances;
                } else if (instances != null) {
                    LOG.log(Level.SEVERE, "Unexpected Java type found (expected a List) for module: " + moduleId + " (" + module + ")");
                }
            }
        }
        return null;
    }

    private Map<String, Object> getModuleInstanceById(String moduleId, String moduleInstanceId, List<Map<String, Object>> modules) {
        if (moduleId != null && moduleInstanceId != null && modules != null) {
            // Two-step lookup: find the module by id, then its instance, so an instance id is
            // matched only within that one module.
            return getModuleInstanceById(moduleInstanceId, getModuleInstances(moduleId, modules));
        }
        return null;
    }

    private Map<String, Object> getModuleInstanceById(String moduleInstanceId, List<Map<String, Object>> instances) {
        if (instances != null && !instances.isEmpty()) {
            for (Map<String, Object> instance : instances) {
                // Instances are identified by their own moduleId entry, so the instance id is
                // compared against that key.
                if (instance.get("moduleId").equals(moduleInstanceId)) {
                    return instance;
                }
            }
        }
        return null;
    }

    @NotNull
    private Set<String> evalIDsOfModuleUsedOnSourceAndTarget(List<Map<String, Object>> srcModules, List<Map<String, Object>> destModules) {
        // Get module which are used on src and dest. If in one of the environments (source or target) the module
        // is not used, it get's marked as "missing" but we don't need to do additional diff's for this module.
        Set<String> result = new HashSet<>();
        // Only srcModules is walked, so the result is the set of ids found in both lists; the
        // HashSet removes duplicate ids.
        for (Map<String, Object> sourceModule : srcModules) {
            String moduleId = (String) sourceModule.get("moduleId");
            if (getModuleById(moduleId, destModules) != null) {
                result.add(moduleId);
            }
        }
        return result;
    }

    @NotNull
    private Set<String> evalIDsOfModifiedModules(List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules) {
        Set<String> result = new HashSet<>();
        // Example: source has modules a and b, target has b and c; only b is compared, while a and
        // c are left to the missing-module sets.
        for (String moduleId : evalIDsOfModuleUsedOnSourceAndTarget(sourceModules, targetModules)) {
            // Compare modules
            Map<String, Object> sourceModule = getModuleById(moduleId, sourceModules);
            Map<String, Object> targetModule = getModuleById(moduleId, targetModules);
            if (!areModulesEqual(sourceModule, targetModule)) {
                result.add(moduleId);
            }
        }
        return result;
    }

    /**
     * Returns true only if the plain fields, the module settings and every instance match; the
     * checks run from cheapest to most detailed and stop at the first difference.
     */
    private boolean areModulesEqual(Map<String, Object> sourceModule, Map<String, Object> targetModule) {

        // Compare the module excluding module settings and module instances
        Map<String, Object> sourceModuleWithoutSettingsAndInstances = new HashMap<>(sourceModule);
        sourceModuleWithoutSettingsAndInstances.remove("settings");
        sourceModuleWithoutSettingsAndInstances.remove("instances");

        Map<String, Object> targetModuleWithoutSettingsAndInstances = new HashMap<>(targetModule);
        targetModuleWithoutSettingsAndInstances.remove("settings");
        targetModuleWithoutSettingsAndInstances.remove("instances");

        if (!sourceModuleWithoutSettingsAndInstances.equals(targetModuleWithoutSettingsAndInstances)) {
            return false;
        }

        // Compare the module settings only
        List<Map<String, Object>> sourceModuleSettings = (List<Map<String, Object>>) sourceModule.get("settings");
        List<Map<String, Object>> targetModuleSettings = (List<Map<String, Object>>) targetModule.get("settings");
        DeploymentSettingsDiffer settingsDiffer = new DeploymentSettingsDiffer(sourceModuleSettings, targetModuleSettings);
        if (!settingsDiffer.areSettingsEqual()) {
            return false;
        }

        // Compare module instances
        List<Map<String, Object>> sourceModuleInstances = (List<Map<String, Object>>) sourceModule.get("instances");
        List<Map<String, Object>> targetModuleInstances = (List<Map<String, Object>>) targetModule.get("instances");

        // Instance lists are compared by hand, not with equals, so that instance settings also go
        // through DeploymentSettingsDiffer.
        if (sourceModuleInstances == null && targetModuleInstances == null) {
            return true; // Both had no instances configured
        }

        if (sourceModuleInstances == null || targetModuleInstances == null) {
            return false; // One of them has no instances while the other has
        }

        // With equal counts, finding each source instance on target by id shows the id sets match.
        // Example: source A,B and target A,C both have size 2, but B is not found, so false is
        // returned.
        if (sourceModuleInstances.size() != targetModuleInstances.size()) {
            return false; // Different amount of instances
        }

        for (Map<String, Object> srcModuleInstance : sourceModuleInstances) {
            String srcModuleInstanceId = (String) srcModuleInstance.get("moduleId");
            Map<String, Object> targetModuleInstance = getModuleInstanceById(srcModuleInstanceId, targetModuleInstances);
            if (targetModuleInstance == null) {
                return false; // MiSrc doesn't exist on target
            }

            // Compare MiSrc
            if (!isModuleInstanceEqual(srcModuleInstance, targetModuleInstance)) {
                return false; // MiSrc has differences to MiTarget
            }
        }

        return true; // Looks like all ModuleInstances are equal
    }

    /**
     * @return A set containing moduleId's which are having a different module setting defined, if a setting is missing
     * on dest this will also be marked with return set member.
     */
    @NotNull
    private Set<String> evalIDsOfModulesWithModifiedModuleSettings(List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules) {
        // Repeats only the settings step of areModulesEqual, so a module can be listed both here
        // and in modifiedModules, while one that differs only in plain fields or instances appears
        // only in modifiedModules.
        Set<String> result = new HashSet<>();

        for (String moduleId : evalIDsOfModuleUsedOnSourceAndTarget(sourceModules, targetModules)) {
            // Compare module settings
            Map<String, Object> sourceModule = getModuleById(moduleId, sourceModules);
            Map<String, Object> targetModule = getModuleById(moduleId, targetModules);

            List<Map<String, Object>> sourceModuleSettings = (List<Map<String, Object>>) sourceModule.get("settings");
            List<Map<String, Object>> targetModuleSettings = (List<Map<String, Object>>) targetModule.get("settings");

            DeploymentSettingsDiffer settingsDiffer = new DeploymentSettingsDiffer(sourceModuleSettings, targetModuleSettings);

            if (!settingsDiffer.areSettingsEqual()) {
                result.add(moduleId);
            }
        }

        return result;
    }

    /**
     * Collects ids from the first list that have no module with the same id in the second list;
     * swapping the arguments gives the other direction.
     */
    private @NotNull Set<String> evalIDsOfMissingModules(List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules) {
        Set<String> result = new HashSet<>();
        for (Map<String, Object> sourceModule : sourceModules) {
            String moduleId = (String) sourceModule.get("moduleId");
            if (getModuleById(moduleId, targetModules) == null) {
                result.add(moduleId);
            }
        }
        return result;
    }

    @NotNull
    private Map<String, Set<String>> evalIDsOfMissingModuleInstances(Set<String> moduleIDsOfModifiedModules, List<Map<String, Object>> srcModules, List<Map<String, Object>> destModules) {
        // Example: for a modified module m with source instances x and y and destination instance
        // x only, the result is m -> {y}; a module with nothing missing gets no entry at all.
        Map<String, Set<String>> result = new HashMap<>();

        for (String moduleId : moduleIDsOfModifiedModules) {
            List<Map<String, Object>> srcModuleInstances = getModuleInstances(moduleId, srcModules);
            // Without instances on the source side nothing can be missing on the destination, so
            // the module is skipped.
            if (srcModuleInstances != null && !srcModuleInstances.isEmpty()) {

                Set<String> missingModuleInstancesOnDest = new HashSet<>();
                for (Map<String, Object> srcModuleInstance : srcModuleInstances) {
                    String srcModuleInstanceId = (String) srcModuleInstance.get("moduleId");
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
    private Map<String, Set<String>> evalIDsOfModifiedModuleInstances(Set<String> moduleIDsOfModifiedModules, List<Map<String, Object>> srcModules, List<Map<String, Object>> destModules) {
        // Only instances present on both sides are compared; one missing on the destination is
        // left to evalIDsOfMissingModuleInstances, which is why the null check comes before the
        // equality test.
        Map<String, Set<String>> result = new HashMap<>();

        for (String moduleId : moduleIDsOfModifiedModules) {
            List<Map<String, Object>> srcModuleInstances = getModuleInstances(moduleId, srcModules);
            if (srcModuleInstances != null && !srcModuleInstances.isEmpty()) {

                Set<String> modifiedModuleInstances = new HashSet<>();
                for (Map<String, Object> srcModuleInstance : srcModuleInstances) {
                    String srcModuleInstanceId = (String) srcModuleInstance.get("moduleId");
                    Map<String, Object> targetModuleInstance = getModuleInstanceById(moduleId, srcModuleInstanceId, destModules);
                    if (targetModuleInstance != null && !isModuleInstanceEqual(srcModuleInstance, targetModuleInstance)) {
                        modifiedModuleInstances.add(srcModuleInstanceId);
                    }
                }

                if (!modifiedModuleInstances.isEmpty()) {
                    result.put(moduleId, modifiedModuleInstances);
                }
            }
        }

        return result;
    }

    /**
     * Same approach as areModulesEqual one level down: plain fields first, then settings through
     * DeploymentSettingsDiffer; a null on either side counts as different.
     */
    private boolean isModuleInstanceEqual(Map<String, Object> srcModuleInstance, Map<String, Object> targetModuleInstance) {
        if (srcModuleInstance != null && targetModuleInstance != null) {

            // Compare without module instance settings
            Map<String, Object> srcModuleInstanceWithoutSettings = new HashMap<>(srcModuleInstance);
            srcModuleInstanceWithoutSettings.remove("settings");
            Map<String, Object> targetModuleInstanceWithoutSettings = new HashMap<>(targetModuleInstance);
            targetModuleInstanceWithoutSettings.remove("settings");

            if (!srcModuleInstanceWithoutSettings.equals(targetModuleInstanceWithoutSettings)) {
                return false;
            }

            // Compare only module instance settings
            List<Map<String, Object>> sourceModuleInstanceSettings = (List<Map<String, Object>>) srcModuleInstance.get("settings");
            List<Map<String, Object>> targetModuleInstanceSettings = (List<Map<String, Object>>) targetModuleInstance.get("settings");
            DeploymentSettingsDiffer settingsDiffer = new DeploymentSettingsDiffer(sourceModuleInstanceSettings, targetModuleInstanceSettings);

            // Reached only when the plain fields match, so the settings comparison decides the
            // result.
            return settingsDiffer.areSettingsEqual();
        } else {
            return false; // One of the module instance's are missing => module instance is different
        }
    }

}
