package de.solnotor.bpc.module.webtsm.application.resources;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Outside Karaf the module's and the core's classes come from the class path: FrameworkUtil.getBundle then finds
 * the embedded framework's system bundle for them, whose resources are the class path's.
 */
public class ClasspathBundles implements FrameworkUtilHelper {

    static Bundle systemBundle;

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(systemBundle);
    }
}
