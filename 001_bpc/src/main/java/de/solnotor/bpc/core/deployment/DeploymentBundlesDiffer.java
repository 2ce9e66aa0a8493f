/*
 * Compares the bundles of two deployment systems, a source and a target, given as status maps. The
 * constructor reduces each status's allBpcModules list to simplified bundle maps once, and every
 * later check reads only these two lists. isSourceAndTargetEqual compares them as ordered lists,
 * and getBundlesDiff, only when they differ, groups bundle IDs by the way they differ. A bundle on
 * one side is matched to the other side by filename first and by name second.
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

public class DeploymentBundlesDiffer {

    private static final Logger LOGGER = LogManager.getLogger(DeploymentBundlesDiffer.class);


    private final List<Map<String,Object>> sourceBundles;
    private final List<Map<String,Object>> targetBundles;


    /**
     * Both status maps must contain an allBpcModules list whose entries each have a version map;
     * otherwise the casts or lookups throw during construction.
     */
    public DeploymentBundlesDiffer(Map<String,Object> sourceDeploymentSystemStatus, Map<String,Object> targetDeploymentSystemStatus) {
        sourceBundles = extractBundles(sourceDeploymentSystemStatus);
        targetBundles = extractBundles(targetDeploymentSystemStatus);
    }


    public List<Map<String,Object>> getSourceBundles() {
        return sourceBundles;
    }
    public List<Map<String,Object>> getTargetBundles() {
        return targetBundles;
    }


    /**
     * Equality is per position: the same bundles in another order count as unequal, and a bundle
     * map with a filename key differs from one without it.
     */
    public boolean isSourceAndTargetEqual() {

        LOGGER.info("isSourceAndTargetEqual");

        // There are two Lists tested for equality -> order matters!

        return sourceBundles.equals(targetBundles);

    }


    public Map<String,Object> getBundlesDiff() {

        LOGGER.info("getBundlesDiff");

        Map<String,Object> result = new HashMap<>();

        // When the lists are equal, the result stays an empty map with none of the four keys.
        // Otherwise the missing check runs in both directions by swapping the arguments, so
        // missingBundlesOnSource holds target IDs, while differentBundles and undeployableBundles
        // hold source IDs only.
        if (!isSourceAndTargetEqual()) {

            result.put("missingBundlesOnTarget", evalIDsOfMissingBundles(sourceBundles, targetBundles));
            result.put("missingBundlesOnSource", evalIDsOfMissingBundles(targetBundles, sourceBundles));

            result.put("differentBundles", evalIDsOfDifferentBundles(sourceBundles, targetBundles));

            result.put("undeployableBundles", evalIDsOfUndeployableBundles(sourceBundles, targetBundles));
        }

        return result;
    }


    /**
     * Each copied bundle keeps id, name, state, build and a version map with major, minor, micro
     * and qualifier; filename and symbolicName are added only when present, and artifactId is
     * derived from symbolicName.
     */
    private List<Map<String,Object>> extractBundles(Map<String,Object> deploymentSystemStatus) {

        LOGGER.info("extractBundles deploymentSystemStatus=...");

        List<Map<String,Object>> result = new ArrayList<>();

        for (Object moduleObject : (List)deploymentSystemStatus.get("allBpcModules")) {

            Map<String, Object> module = (Map) moduleObject;

            Map<String,Object> version = new HashMap<>();
            version.put("major", ((Map)module.get("version")).get("major"));
            version.put("minor", ((Map)module.get("version")).get("minor"));
            version.put("micro", ((Map)module.get("version")).get("micro"));
            version.put("qualifier", ((Map)module.get("version")).get("qualifier"));


            Map<String,Object> bundleInfo = new HashMap<>();
            bundleInfo.put("id", module.get("id"));
            bundleInfo.put("name", module.get("name"));
            if (module.get("filename") != null) {
                bundleInfo.put("filename", module.get("filename"));
            }
            if (module.get("symbolicName") != null) {
                String symbolicName = (String)module.get("symbolicName");
                bundleInfo.put("symbolicName", symbolicName);
                bundleInfo.put("artifactId", extractArtifactIdFromSymbolicName(symbolicName));
            }
            // state and build are put even when null, so their keys are always present.
            bundleInfo.put("state", module.get("state"));
            bundleInfo.put("build", module.get("build"));
            bundleInfo.put("version", version);


            result.add(bundleInfo);

        }

        return result;
    }


    /**
     * Returns the part of the symbolic name after its last '.', or null if there is none.
     * */
    private String extractArtifactIdFromSymbolicName(String symbolicName) {
        // Example: "de.solnotor.bpc.core" gives "core", "core" gives null, and a name ending in '.'
        // gives "".
        if (symbolicName == null || symbolicName.lastIndexOf('.') == -1) {
            return null;
        }
        return symbolicName.substring(symbolicName.lastIndexOf('.') + 1);
    }


    /**
     * The parameters shadow the fields, so the caller picks the direction. A bundle counts as
     * missing only if no bundle on the other side shares its filename or, failing that, its name;
     * a bundle with neither field is always reported. Its id must be a Number, else the cast or
     * the longValue call throws.
     */
    @NotNull
    private Set<Long> evalIDsOfMissingBundles(List<Map<String, Object>> sourceBundles, List<Map<String, Object>> targetBundles) {

        Set<Long> result = new HashSet<>();

        for (Map<String, Object> sourceBundle : sourceBundles) {

            // Identify by 2 kriterions:
            // First check that a bundle of the same FILENAME exists on the target.
            // Then check that a bundle of the same NAME exists on the target.

            boolean bundleFoundByFilename = false;
            boolean bundleFoundByName = false;

            String filename = (String)sourceBundle.get("filename");
            if (filename != null) {
                bundleFoundByFilename = (getBundleInfoByFilename(filename, targetBundles) != null);
            }

            if (!bundleFoundByFilename) {
                String bundleName = (String)sourceBundle.get("name");
                if (bundleName != null) {
                    bundleFoundByName = (getBundleInfoByBundlename(bundleName, targetBundles) != null);
                }
            }

            if (!bundleFoundByFilename && !bundleFoundByName) {
                Number bundleId = (Number) sourceBundle.get("id");
                result.add(bundleId.longValue());
            }
        }

        return result;
    }


    /**
     * Reports source bundles whose counterpart, found by filename and then by name, has a
     * different build string; a null build on either side is never reported. Example: source
     * {filename a.jar, name X, build 2} and target {filename b.jar, name X, build 1} match by
     * name, and 2 is not 1, so the source ID is added.
     */
    private Set<Long> evalIDsOfDifferentBundles(List<Map<String, Object>> sourceBundles, List<Map<String, Object>> targetBundles) {

        Set<Long> result = new HashSet<>();

        for (Map<String, Object> sourceBundle : sourceBundles) {

            // Bundles not found on the target are skipped - they will occur as "missing".

            String filename = (String)sourceBundle.get("filename");
            String bundlename = (String)sourceBundle.get("name");
            Map<String, Object> targetBundle = null;
            if (filename != null) {
                targetBundle = getBundleInfoByFilename(filename, targetBundles);
            }
            if (targetBundle == null) {
                targetBundle = getBundleInfoByBundlename(bundlename, targetBundles);
            }
            if (targetBundle != null) {
                // Check if "build" is not the same.
                String sourceBuild = (String)sourceBundle.get("build");
                String targetBuild = (String)targetBundle.get("build");
                if (sourceBuild != null && targetBuild != null && !sourceBuild.equals(targetBuild)) {
                    Number bundleId = (Number) sourceBundle.get("id");
                    result.add(bundleId.longValue());
                }
            }
        }

        return result;
    }


    /**
     * A source bundle is undeployable when it has no filename, or when its filename is not on the
     * target but its name is. In the example above, a.jar is absent on the target while name X
     * exists, so the source ID is added; a bundle found nowhere is left to the missing check.
     */
    private Set<Long> evalIDsOfUndeployableBundles(List<Map<String, Object>> sourceBundles, List<Map<String, Object>> targetBundles) {

        Set<Long> result = new HashSet<>();

        for (Map<String, Object> sourceBundle : sourceBundles) {

            String filename = (String)sourceBundle.get("filename");
            String bundlename = (String)sourceBundle.get("name");
            if (filename == null) {
                // Without a filename the bundle in the target system can't be deployed/updated.
                Number bundleId = (Number) sourceBundle.get("id");
                result.add(bundleId.longValue());
            } else {

                Map<String, Object> targetBundle = getBundleInfoByFilename(filename, targetBundles);
                if (targetBundle == null) {

                    targetBundle = getBundleInfoByBundlename(bundlename, targetBundles);

                    if (targetBundle != null) {

                        // Not found on the target by filename, but by name:
                        // probably the same bundle with another filename.
                        Number bundleId = (Number) sourceBundle.get("id");
                        result.add(bundleId.longValue());
                    }
                }
            }

        }

        return result;
    }


    /**
     * Linear scan returning the first bundle whose filename equals the given one, or null when
     * nothing matches or an argument is null.
     */
    private Map<String,Object> getBundleInfoByFilename(String filename, List<Map<String,Object>> bundles) {

        if (filename != null && bundles != null) {
            for (Map<String,Object> bundle : bundles) {
                if (filename.equals(bundle.get("filename"))) {
                    return bundle;
                }
            }
        }

        return null;
    }

    /**
     * Same as the filename lookup but on the name key; the first match wins when names repeat.
     */
    private Map<String,Object> getBundleInfoByBundlename(String bundlename, List<Map<String,Object>> bundles) {

        if (bundlename != null && bundles != null) {
            for (Map<String,Object> bundle : bundles) {
                if (bundlename.equals(bundle.get("name"))) {
                    return bundle;
                }
            }
        }

        return null;
    }

}
