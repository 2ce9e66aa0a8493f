/*
 * Lets Felix fileinstall hand license files from the watched folder to the license service.
 * canHandle claims only files whose names XmlFileLicense recognises as license files. Both install
 * and update load the file and set it as the current license. uninstall leaves the already loaded
 * license in place.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.BpcServicesTracker;

import java.io.File;

import org.apache.felix.fileinstall.ArtifactInstaller;
import org.apache.felix.fileinstall.ArtifactListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;

@Component(service = { ArtifactInstaller.class, ArtifactListener.class })
public class LicenseDeployer implements ArtifactInstaller {

    private static final Logger LOGGER = LogManager.getLogger(LicenseDeployer.class);

    @Override
    public void install(File file) throws Exception {
        LOGGER.info("install file={}", file);
        loadLicense(file);
    }

    @Override
    public void update(File file) throws Exception {
        LOGGER.info("update file={}", file);
        loadLicense(file);
    }

    @Override
    public void uninstall(File file) throws Exception {
        LOGGER.info("uninstall file={} (ignored at the moment, the already loaded license is still in use)", file);
        // There is no uninstall functionality at the moment. The already loaded license is still in use.
    }

    @Override
    public boolean canHandle(File file) {
        LOGGER.debug("canHandle file={}", file);
        // The decision rests on the file name alone; the content is not checked here.
        return XmlFileLicense.isWellKnownLicenseFilename(file.getName());
    }


    private void loadLicense(File file) {
        LOGGER.info("loadLicense file={}", file);
        // The bundle context is looked up on each load because this component holds no context of
        // its own.
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        // try-with-resources closes the short-lived tracker after a single call.
        try (BpcServicesTracker<LicenseService> licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class)) {
            licenseServiceTracker.getService().loadAndSetLicense(file);
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so fileinstall never sees an error for the
            // file.
            LOGGER.error("Failed to read/set the BPC license '" + file + "'.", ex);
        }
    }

}
