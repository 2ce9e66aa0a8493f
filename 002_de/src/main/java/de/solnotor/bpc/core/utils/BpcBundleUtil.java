package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.core.BpcActivator;
import de.solnotor.bpc.module.ModuleActivator;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BpcBundleUtil {

	private final static Logger LOG = Logger.getLogger(BpcBundleUtil.class.getName());

	/**
	 * extract the filename of a bundle
	 * 
	 * @param bundle
	 * @return bundle filename or null if the bundle was not installed from a file
	 */
	public static String getBundleFilename(Bundle bundle) {
		LOG.finest("getBundleFilename bundle=" + bundle);

		if (bundle != null) {
			String bundleFileLocation = bundle.getLocation();

			if (bundleFileLocation != null) {
				// note: only bundles installed from a file location have a filename
				if (bundleFileLocation.startsWith("file:")) {
					try {
						// Converting through URI decodes escapes such as %20. A location that is
						// not a valid URI is logged and gives null.
						return Paths.get(new URI(bundleFileLocation)).getFileName().toString();
					} catch (URISyntaxException | IllegalArgumentException ex) {
						LOG.log(Level.SEVERE, "Failed to extract the bundle filename from: " + bundleFileLocation, ex);
					}
				}
			}
		}

		return null;
	}

	/**
	 * @param bundleContext
	 * @param bundleFilename
	 * @return bundle
	 */
	public static Bundle getBundle(BundleContext bundleContext, String bundleFilename) {
		LOG.finest("getBundle bundleContext=..., bundleFilename=" + bundleFilename);

		if (bundleContext != null && bundleFilename != null) {
			for (Bundle bundle : bundleContext.getBundles()) {
				// Only file names are compared, so if two bundles share a file name from different
				// folders, the first one listed wins.
				if (bundleFilename.equals(getBundleFilename(bundle))) {
					return bundle;
				}
			}
		}

		return null;
	}

	/**
	 * check if the bundle activator is an instance of core or backend activator
	 * 
	 * @param bundle
	 */
	public static boolean isBpcBackendBundle(Bundle bundle) {
		LOG.finest("isBpcBackendBundle bundle=" + bundle);

		if (bundle == null) return false;

		String symbolicBundleName = bundle.getSymbolicName();
		// Library and framework bundles are rejected before their activator class is loaded. A
		// null or empty symbolic name is rejected as well.
		if (isWellKnownSymbolicBundleNameToIgnore(symbolicBundleName)) return false;

		String bundleActivatorClass = getBundleActivatorClassName(bundle);
		if (bundleActivatorClass == null) return false;

		try {
			Class<?> bundleActivatorClazz = bundle.loadClass(bundleActivatorClass);
			// BpcActivator must match exactly, while ModuleActivator matches through any
			// superclass or implemented interface.
			if ((bundleActivatorClazz != null && bundleActivatorClazz.equals(BpcActivator.class)) || isSubclassOf(bundleActivatorClazz, ModuleActivator.class)) {
				return true;
			}
		} catch (ClassNotFoundException e) {
			// note: the activator class could not be loaded through this bundle
		}

		return false;
	}

	/**
	 * check if the specified bundle is named bpc-* or is BPC-Bundle entry in the header or it
	 * exists in the already loaded bundles property
	 *
	 * @param bundle          to check
	 * @param loadedBundles   already loaded bundles
	 * @return
	 */
	public static boolean isBpcBundle(Bundle bundle, Set<Bundle> loadedBundles) {
		LOG.finest("isBpcBundle bundle=" + bundle + ", loadedBundles=" + loadedBundles);

		if (bundle != null) {
			Dictionary<String, String> headers = bundle.getHeaders();
			LOG.finest("Bundle: " + bundle.getBundleId() + " - Bundle-Name: " + headers.get("Bundle-Name") + " - BPC-Bundle: " + headers.get("BPC-Bundle"));

			// Any one condition is enough: the bundle is already in loadedBundles, its Bundle-Name
			// starts with "bpc-", or its BPC-Bundle header is exactly "true".
			if (loadedBundles != null && loadedBundles.contains(bundle)) {
				return true;
			}
			if (headers.get("Bundle-Name") != null && headers.get("Bundle-Name").startsWith("bpc-")) {
				return true;
			}
			if (headers.get("BPC-Bundle") != null && headers.get("BPC-Bundle").equals("true")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * returns the class name from the Bundle-Activator header of the bundle
	 */
	public static String getBundleActivatorClassName(Bundle bundle) {
		if (bundle != null) {
			Dictionary<String, String> headers = bundle.getHeaders();

			return headers.get("Bundle-Activator");
		}

		return null;
	}

	/**
	 * Recurses up the superclass chain and through every interface. getSuperclass returns null for
	 * Object and for interfaces, which ends the recursion.
	 */
	private static boolean isSubclassOf (Class<?> clazz, Class<?> possibleSuperClass) {
		if (clazz == null || possibleSuperClass == null) {
			return false;
		}

	    if (clazz.equals(possibleSuperClass)) {
	    	return true;
	    }

	    boolean isSubclass = isSubclassOf(clazz.getSuperclass(), possibleSuperClass);
	    if (!isSubclass && clazz.getInterfaces() != null) {
	    	// note: check the implemented interfaces
	    	for (Class<?> inter : clazz.getInterfaces()) {
	    		if (isSubclassOf(inter, possibleSuperClass)) {
	    			return true;
	    		}
	    	}
	    }

	    return isSubclass;
	}

	public static boolean isWellKnownSymbolicBundleNameToIgnore(String symbolicName) {
		if (StringUtil.isNullOrEmpty(symbolicName)) return true;

		// Each prefix ends with a dot, so "javax." matches "javax.ws.rs" but not "javaxfoo".
		List<String> wellKnownBundleNamesToIgnore = Arrays.asList(
				"com.fasterxml.",
				"com.google.",
				"io.swagger.",
				"javax.",
				"net.sf.",
				"org.apache.",
				"org.eclipse.",
				"org.fusesource.",
				"org.jline.",
				"org.objectweb.",
				"org.ops4j.",
				"org.osgi."
		);

		for (String wellKnownBundleNameToIgnore : wellKnownBundleNamesToIgnore) {
			if (symbolicName.startsWith(wellKnownBundleNameToIgnore)) {
				return true;
			}
		}

		return false;
	}

}
