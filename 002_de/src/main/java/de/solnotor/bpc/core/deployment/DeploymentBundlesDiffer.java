/*
 * Compares the bundle lists of two deployment status maps, a source and a target, and reports
 * which bundle ids are missing, built differently or not deployable. The constructor reduces each
 * status's "allBpcModules" entries to flat bundle maps once. getBundlesDiff then runs the
 * evaluation helpers over those two fixed lists. Each helper pairs a bundle with its counterpart
 * by filename first and by name second through the two lookup helpers.
 */
package de.solnotor.bpc.core.deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class DeploymentBundlesDiffer {

    // ===============================================================================================================
    // member

    private static final Logger LOG = Logger.getLogger(DeploymentBundlesDiffer.class.getName());

    /**
     * Bundle maps as built by extractBundles, in the order of the status's module list; the
     * getters return these same lists.
     */
    private final List<Map<String, Object>> sourceBundles;
    private final List<Map<String, Object>> targetBundles;

    // ===============================================================================================================
    // constructors

    public DeploymentBundlesDiffer(Map<String, Object> deploymentSourceStatus, Map<String, Object> deploymentTargetStatus) {
        // Both statuses must hold an "allBpcModules" list whose entries each carry a "version"
        // map, otherwise extraction fails with a NullPointerException or ClassCastException.
        this.sourceBundles = extractBundles(deploymentSourceStatus);
        this.targetBundles = extractBundles(deploymentTargetStatus);
    }

    // ===============================================================================================================
    // getter/setter

    public List<Map<String, Object>> getSourceBundles() {
        return sourceBundles;
    }

    public List<Map<String, Object>> getTargetBundles() {
        return targetBundles;
    }

    // ===============================================================================================================
    // methods

    public boolean isSourceAndTargetEqual() {
        LOG.info("isSourceAndTargetEqual");

        // List equality depends on order and compares every key of each bundle map, including id
        // and state, so the same bundles listed in another order count as unequal.
        return sourceBundles.equals(targetBundles);
    }

    public Map<String, Object> getBundlesDiff() {
        LOG.info("getBundlesDiff");

        Map<String, Object> result = new HashMap<>();

        // When the lists are equal the result stays empty rather than holding four empty sets.
        // Otherwise every key holds a set of ids taken from the source list, except
        // "missingBundlesOnSource", whose ids come from the target list because the arguments are
        // swapped.
        if (!isSourceAndTargetEqual()) {
            result.put("missingBundlesOnTarget", evalIDsOfMissingBundles(sourceBundles, targetBundles));
            result.put("missingBundlesOnSource", evalIDsOfMissingBundles(targetBundles, sourceBundles)); // swap source and target
            result.put("differentBundles", evalIDsOfDifferentBundles(sourceBundles, targetBundles));
            result.put("undeployableBundles", evalIDsOfUndeployableBundles(sourceBundles, targetBundles));
        }

        return result;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // helpers

    private List<Map<String, Object>> extractBundles(Map<String, Object> deploymentTargetStatus) {
        LOG.info("extractBundles deploymentTargetStatus=...");

        List<Map<String, Object>> result = new ArrayList<>();

        // Only the selected fields are copied, so later equality and matching ignore any other key
        // of a module; "filename" and "symbolicName" are left out when null, so a get on them
        // returns null either way.
        for (Object moduleObject : (List<Object>) deploymentTargetStatus.get("allBpcModules")) {
            Map<String, Object> module = (Map<String, Object>) moduleObject;

            Map<String, Object> version = new HashMap<>();
            version.put("major", ((Map<String, Object>)module.get("version")).get("major"));
            version.put("minor", ((Map<String, Object>)module.get("version")).get("minor"));
            version.put("micro", ((Map<String, Object>)module.get("version")).get("micro"));
            version.put("qualifier", ((Map<String, Object>)module.get("version")).get("qualifier"));

            Map<String, Object> bundleInfo = new HashMap<>();
            bundleInfo.put("id", module.get("id"));
            bundleInfo.put("name", module.get("name"));
            if (module.get("filename") != null) {
                bundleInfo.put("filename", module.get("filename"));
            }
            if (module.get("symbolicName") != null) {
                String symbolicName = (String) module.get("symbolicName");
                bundleInfo.put("symbolicName", symbolicName);
                // For example "de.solnotor.bpc.core" gives artifactId "core"; a name without a dot
                // stores null.
                bundleInfo.put("artifactId", extractArtifactIdFromSymbolicName(symbolicName));
            }
            bundleInfo.put("state", module.get("state"));
            bundleInfo.put("build", module.get("build"));
            bundleInfo.put("version", version);

            result.add(bundleInfo);
        }

        return result;
    }

    private String extractArtifactIdFromSymbolicName(String symbolicName) {
          // A name ending in a dot yields an empty string, since the substring starts past the
          // last character.
          if ((symbolicName==null) || (symbolicName.lastIndexOf('.')==-1))
            return null;

          return symbolicName.substring(symbolicName.lastIndexOf('.')+1);
    }

    /**
     * Finds out missing bundles between targetBundles and sourceBundles
     *
     * @return set of bundle-ids of missing bundles on target.
     */
    @NotNull
    private Set<Long> evalIDsOfMissingBundles(List<Map<String, Object>> sourceBundles, List<Map<String, Object>> targetBundles) {
        Set<Long> result = new HashSet<>();

        // A bundle counts as present when any target bundle has the same filename or, failing
        // that, the same name; version and build are not compared. Its "id" must be a non-null
        // Number, otherwise adding it throws.
        for (Map<String, Object> sourceBundle : sourceBundles) {
            boolean bundleFoundByFilename = false;
            boolean bundleFoundByName = false;

            String filename = (String) sourceBundle.get("filename");

            if (filename != null) {
                bundleFoundByFilename = getBundleInfoByFilename(filename, targetBundles) != null;
            }
            if (!bundleFoundByFilename) {
                String bundleName = (String) sourceBundle.get("name");

                if (bundleName != null) {
                    bundleFoundByName = getBundleInfoByBundlename(bundleName, targetBundles) != null;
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
     * Reports source bundles with a counterpart on the target, found by filename or else by name,
     * whose "build" strings are both present and differ; a missing build on either side never
     * counts, and bundles without a counterpart go only to the missing sets.
     */
    private Set<Long> evalIDsOfDifferentBundles(List<Map<String, Object>> sourceBundles, List<Map<String, Object>> targetBundles) {
        Set<Long> result = new HashSet<>();

        for (Map<String, Object> sourceBundle : sourceBundles) {
            String filename = (String) sourceBundle.get("filename");
            String bundlename = (String) sourceBundle.get("name");

            Map<String, Object> targetBundle = null;

            if (filename != null) {
                targetBundle = getBundleInfoByFilename(filename, targetBundles);
            }

            if (targetBundle == null) {
                targetBundle = getBundleInfoByBundlename(bundlename, targetBundles);
            }

            if (targetBundle != null) {
                String sourceBuild = (String) sourceBundle.get("build");
                String targetBuild = (String) targetBundle.get("build");

                if (sourceBuild != null && targetBuild != null && !sourceBuild.equals(targetBuild)) {
                    Number bundleId = (Number) sourceBundle.get("id");
                    result.add(bundleId.longValue());
                }
            }
        }

        return result;
    }

    /**
     * Reports source bundles that can't be matched by filename: those with no filename, and those
     * whose filename is absent on the target while a same-named bundle is there. For example
     * source "core" with "core-1.2.jar" against target "core" with "core-1.3.jar" is listed; a
     * bundle found neither way is not.
     */
    private Set<Long> evalIDsOfUndeployableBundles(List<Map<String, Object>> sourceBundles, List<Map<String, Object>> targetBundles) {
        Set<Long> result = new HashSet<>();

        for (Map<String, Object> sourceBundle : sourceBundles) {
            String filename = (String) sourceBundle.get("filename");
            String bundlename = (String) sourceBundle.get("name");

            if (filename == null) {
                Number bundleId = (Number) sourceBundle.get("id");
                result.add(bundleId.longValue());
            } else {
                Map<String, Object> targetBundle = getBundleInfoByFilename(filename, targetBundles);

                if (targetBundle == null) {
                    targetBundle = getBundleInfoByBundlename(bundlename, targetBundles);

                    if (targetBundle != null) {
                        Number bundleId = (Number) sourceBundle.get("id");
                        result.add(bundleId.longValue());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Linear scan returning the first bundle whose "filename" equals the given one, so with
     * duplicates the earliest wins; null input or no match gives null.
     */
    private Map<String, Object> getBundleInfoByFilename(String filename, List<Map<String, Object>> bundles) {
        if (filename != null && bundles != null) {
            for (Map<String, Object> bundle : bundles) {
                if (filename.equals(bundle.get("filename"))) {
                    return bundle;
                }
            }
        }

        return null;
    }

    /**
     * Same first-match scan as getBundleInfoByFilename, on "name".
     */
    private Map<String, Object> getBundleInfoByBundlename(String bundlename, List<Map<String, Object>> bundles) {
        if (bundlename != null && bundles != null) {
            for (Map<String, Object> bundle : bundles) {
                if (bundlename.equals(bundle.get("name"))) {
                    return bundle;
                }
            }
        }

        return null;
    }
}
