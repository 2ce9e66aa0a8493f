/*
 * Static helpers that inspect OSGi bundles: they find bundles by file name or symbolic name,
 * classify bundles as BPC or BPC backend from manifest headers and the activator class, report a
 * bundle's lifecycle state as an upper-case string, and collect entry URLs from inside a bundle.
 * Classification builds up in steps: isBpcBundle checks the BPC-Bundle header, then the backend
 * checks load the Bundle-Activator class through the bundle and compare it with BpcActivator or
 * ModuleActivator. State lookup prefers Karaf's BundleService and falls back to the raw OSGi
 * state, and the error-state checks build on that result.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.core.BpcActivator;
import de.solnotor.bpc.module.ModuleActivator;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.karaf.bundle.core.BundleService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BpcBundleUtil {

    private static final Logger LOGGER = LogManager.getLogger(BpcBundleUtil.class);

    /**
     * Only locations with the file: scheme are handled; for a location such as
     * file:/opt/deploy/foo.jar the result is foo.jar, while a null bundle, a null location or any
     * other scheme gives null.
     */
    public static String getBundleFilename(final Bundle bundle) {
        LOGGER.debug("getBundleFilename bundle={}", bundle);
        if (bundle != null) {
            final String bundleFileLocation = bundle.getLocation();
            if (bundleFileLocation != null && bundleFileLocation.startsWith("file:")) {
                try {
                    // Paths.get throws IllegalArgumentException for a URI it can't map to a path,
                    // such as the opaque form file:foo.jar, which is why that exception is caught
                    // alongside URISyntaxException.
                    return Paths.get(new URI(bundleFileLocation)).getFileName().toString();
                } catch (final URISyntaxException | IllegalArgumentException ex) {
                    LOGGER.error("Failed to extract the bundle filename from: {}", bundleFileLocation, ex);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Scans all installed bundles in getBundles order and returns the first whose derived file
     * name equals the argument, so only bundles installed from a file: location can match; null
     * when nothing matches or either argument is null.
     */
    public static Bundle getBundleByFilename(final BundleContext bundleContext, final String bundleFilename) {
        LOGGER.debug("getBundleByFilename bundleContext=..., bundleFilename={}", bundleFilename);
        if (bundleContext != null && bundleFilename != null) {
            for (final Bundle bundle : bundleContext.getBundles()) {
                if (bundleFilename.equals(getBundleFilename(bundle))) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * Same linear scan as getBundleByFilename but compares the raw symbolic name; if several
     * installed versions share the name, the first one returned by getBundles wins.
     */
    public static Bundle getBundleBySymbolicName(final BundleContext bundleContext, final String bundleSymbolicName) {
        LOGGER.debug("getBundleBySymbolicName bundleContext=..., bundleSymbolicName={}", bundleSymbolicName);
        if (bundleContext != null && bundleSymbolicName != null) {
            for (final Bundle bundle : bundleContext.getBundles()) {
                if (bundleSymbolicName.equals(bundle.getSymbolicName())) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * Only reports and never throws or changes the bundle: if StringUtil.explode splits the
     * Bundle-SymbolicName header at ";" into more than one part, the message goes both to standard
     * output and to the error log.
     */
    public static void checkIfBundleWithBadSymbolicName(final Bundle bundle) {
        LOGGER.debug("checkIfBundleWithBadSymbolicName bundle={}", bundle);
        if (bundle != null) {
            final Dictionary<String, String> headers = bundle.getHeaders();
            final String bundleName = headers.get("Bundle-Name");
            final String bundleSymbolicName = headers.get("Bundle-SymbolicName");
            if (!StringUtil.isNullOrEmpty(bundleSymbolicName)) {
                final List<String> exploded = StringUtil.explode(bundleSymbolicName, ";");
                if (exploded.size() > 1) {
                    final String errorMessage = "The bundle '" + bundleName + "' = " + bundle + " uses an problematic symbolic name in the META-INF/MANIFEST.MF file. Please let the developer of the module/bundle know that he should remove everything after the semicolon (including): " + bundleSymbolicName;
                    System.out.println(errorMessage);
                    LOGGER.error(errorMessage);
                }
            }
        }
    }

    /**
     * True only when the bundle carries the BPC-Bundle header, names a Bundle-Activator, that
     * class loads through the bundle, and it is either BpcActivator itself or has ModuleActivator
     * somewhere among its superclasses or interfaces.
     */
    public static boolean isBpcBackendBundle(final Bundle bundle) {
        LOGGER.debug("isBpcBackendBundle bundle={}", bundle);
        if (bundle == null) {
            return false;
        }

        if (!isBpcBundle(bundle)) {
            return false;
        }

        final String bundleActivatorClass = getBundleActivatorClassName(bundle);
        if (bundleActivatorClass == null) {
            return false;
        }

        try {
            // Loading through the bundle resolves the class as the bundle itself sees it, so the
            // comparison with BpcActivator.class below succeeds only when the bundle is wired to
            // the same class object this code uses; Class equality depends on the class loader.
            final Class<?> bundleActivatorClazz = bundle.loadClass(bundleActivatorClass);
            if (bundleActivatorClazz != null && (bundleActivatorClazz.equals(BpcActivator.class) || isSubclassOf(bundleActivatorClazz, ModuleActivator.class))) {
                return true;
            } else {
                return false;
            }
        } catch (final ClassNotFoundException e) {
        }
        return false;
    }

    /**
     * Narrower form of isBpcBackendBundle: the activator must be exactly BpcActivator, so bundles
     * whose activators merely extend or implement ModuleActivator give false.
     */
    public static boolean isBpcBackendCoreBundle(final Bundle bundle) {
        LOGGER.debug("isBpcBackendCoreBundle bundle={}", bundle);
        if (bundle == null) {
            return false;
        }

        if (!isBpcBundle(bundle)) {
            return false;
        }

        final String bundleActivatorClass = getBundleActivatorClassName(bundle);
        if (bundleActivatorClass == null) {
            return false;
        }

        try {
            final Class<?> bundleActivatorClazz = bundle.loadClass(bundleActivatorClass);
            if (bundleActivatorClazz != null && bundleActivatorClazz.equals(BpcActivator.class)) {
                return true;
            } else {
                return false;
            }
        } catch (final ClassNotFoundException e) {
        }
        return false;
    }

    /**
     * Only the presence of the BPC-Bundle manifest header counts; its value, even an empty string,
     * is not inspected.
     */
    public static boolean isBpcBundle(final Bundle bundle) {
        LOGGER.debug("isBpcBundle bundle={}", bundle);
        if (bundle == null) {
            return false;
        }
        final Dictionary<String, String> headers = bundle.getHeaders();
        LOGGER.debug("Bundle: {} - Bundle-Name: {} - BPC-Bundle: {}", bundle.getBundleId(), headers.get("Bundle-Name"), headers.get("BPC-Bundle"));
        return headers.get("BPC-Bundle") != null;
    }

    /**
     * Returns the raw header value, normally a fully qualified class name, or null when the header
     * is absent or the bundle is null.
     */
    public static String getBundleActivatorClassName(final Bundle bundle) {
        if (bundle != null) {
            return bundle.getHeaders().get("Bundle-Activator");
        }
        return null;
    }

    /**
     * Walks the type hierarchy depth-first, trying the superclass chain before each directly
     * implemented interface. Example: X extends Y, and Y implements ModuleActivator; X and Y are
     * not ModuleActivator, Y's superclass chain through Object ends at null with false, then Y's
     * interfaces yield ModuleActivator, and true propagates back up to X.
     */
    private static boolean isSubclassOf(final Class<?> clazz, final Class<?> possibleSuperClass) {
        if (clazz == null || possibleSuperClass == null) {
            return false;
        }
        if (clazz.equals(possibleSuperClass)) {
            return true;
        }
        boolean isSubclass = isSubclassOf(clazz.getSuperclass(), possibleSuperClass);
        if (isSubclass) {
            return true;
        } else if (clazz.getInterfaces() != null) {
            for (final Class<?> inter : clazz.getInterfaces()) {
                if (isSubclassOf(inter, possibleSuperClass)) {
                    return true;
                }
            }
            return false;
        } else {
            return isSubclass;
        }
    }

    /**
     * Opens a fresh service tracker on every call and closes it through try-with-resources; any
     * failure, such as no BundleService being available, yields null so getBundleState falls back
     * to the plain OSGi state.
     */
    private static String getKarafSpecificCombinedBundleState(final BundleContext bundleContext, final Bundle bundle) {
        String result = null;
        try (BpcServicesTracker<BundleService> bundleServiceTracker = new BpcServicesTracker<>(bundleContext, BundleService.class)) {
            final BundleService bundleService = bundleServiceTracker.getService();
            result = bundleService.getInfo(bundle).getState().toString();
        } catch (final Exception e) {
        }
        return result;
    }

    /**
     * The Karaf value is upper-cased so that both paths return upper-case names that callers can
     * compare against fixed strings.
     */
    public static String getBundleState(final BundleContext bundleContext, final Bundle bundle) {
        final String karafSpecificCombinedBundleState = getKarafSpecificCombinedBundleState(bundleContext, bundle);
        if (karafSpecificCombinedBundleState != null) {
            return karafSpecificCombinedBundleState.toUpperCase();
        }

        final String s;
        // Maps each of the six OSGi state constants to its name; any other value gives UNKNOWN.
        switch (bundle.getState()) {
            case Bundle.ACTIVE:
                s = "ACTIVE";
                break;
            case Bundle.INSTALLED:
                s = "INSTALLED";
                break;
            case Bundle.RESOLVED:
                s = "RESOLVED";
                break;
            case Bundle.STARTING:
                s = "STARTING";
                break;
            case Bundle.STOPPING:
                s = "STOPPING";
                break;
            case Bundle.UNINSTALLED:
                s = "UNINSTALLED";
                break;
            default:
                s = "UNKNOWN";
                break;
        }
        return s;
    }

    public static boolean isBundleInSomeKindOfErrorState(final BundleContext bundleContext, final Bundle bundle) {
        final String state = getBundleState(bundleContext, bundle);
        // A RESOLVED bundle, one resolved but not started, is treated as an error here, while
        // INSTALLED, STARTING and the rest are not; FAILURE can only come from the Karaf path,
        // since the switch in getBundleState never returns it.
        return SetUtil.setOf(new String[]{"RESOLVED", "FAILURE"}).contains(state.toUpperCase());
    }

    /**
     * Non-BPC bundles are ignored and the loop stops at the first BPC bundle in RESOLVED or
     * FAILURE state; each checked bundle triggers its own BundleService lookup through
     * getBundleState.
     */
    public static boolean areAllBpcBundlesInWorkingState(final BundleContext bundleContext) {
        for (final Bundle bundle : bundleContext.getBundles()) {
            if (BpcBundleUtil.isBpcBundle(bundle) && BpcBundleUtil.isBundleInSomeKindOfErrorState(bundleContext, bundle)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name is passed on as a findEntries pattern, so wildcards work; because the matches sit
     * in a HashSet, with several matches the one returned is arbitrary, and null means none was
     * found.
     */
    public static URL getFileInBundleAtSpecificFolder(final Bundle bundle, final String folderToLookForFile, final String fileName) {
        LOGGER.info("getFileInBundleAtSpecificFolder bundle={}, folderToLookForFile={}, fileName={}", bundle, folderToLookForFile, fileName);
        final Set<URL> entries = getFilesInBundleAtSpecificFolders(bundle, SetUtil.setOf(new String[]{folderToLookForFile}), fileName);
        return entries.isEmpty() ? null : entries.iterator().next();
    }

    /**
     * Searches each folder without descending into subfolders and unions the matches; a null or
     * empty folder set gives an empty set rather than searching the bundle root.
     */
    public static Set<URL> getFilesInBundleAtSpecificFolders(final Bundle bundle, final Set<String> foldersToLookForFiles, final String filePattern) {
        LOGGER.info("getFilesInBundleAtSpecificFolders bundle={}, foldersToLookForFiles={}, filePattern={}", bundle, foldersToLookForFiles, filePattern);
        final Set<URL> result = new HashSet<>();
        if (foldersToLookForFiles != null && !foldersToLookForFiles.isEmpty()) {
            for (final String folderToLookForFiles : foldersToLookForFiles) {
                result.addAll(findEntries(bundle, folderToLookForFiles, filePattern, false));
            }
        }
        return result;
    }

    /**
     * Searches the whole bundle recursively from the root; a null or empty pattern returns an
     * empty set instead of listing every entry.
     */
    public static Set<URL> getFilesInBundle(final Bundle bundle, final String filePattern) {
        LOGGER.info("getFilesInBundle bundle={}, filePattern={}", bundle, filePattern);
        final Set<URL> result = new HashSet<>();
        if (!StringUtil.isNullOrEmpty(filePattern)) {
            result.addAll(findEntries(bundle, "/", filePattern, true));
        }
        return result;
    }

    /**
     * Bundle.findEntries returns null when nothing matches, so this wrapper turns that into an
     * empty set and callers can always addAll the result.
     */
    private static Set<URL> findEntries(final Bundle bundle, final String path, final String filePattern, final boolean recurse) {
        LOGGER.debug("findEntries bundle={}, path={}, filePattern={}, recurse={}", bundle, path, filePattern, recurse);
        final Set<URL> result = new HashSet<>();
        if (bundle != null) {
            final Enumeration<URL> entries = bundle.findEntries(path, filePattern, recurse);
            if (entries != null) {
                while (entries.hasMoreElements()) {
                    final URL fileUrl = entries.nextElement();
                    result.add(fileUrl);
                }
            }
        }
        return result;
    }

}
