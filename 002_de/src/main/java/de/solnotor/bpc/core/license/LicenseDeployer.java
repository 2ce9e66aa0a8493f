/*
 * A Felix FileInstall artifact installer, registered as a declarative-services component, that
 * reacts only to a file named exactly license.xml.bpc. Install and update both pass the file to
 * LicenseService.loadAndSetLicense through a short-lived tracker. Uninstall only logs, so the
 * license already loaded stays in effect.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.fileinstall.ArtifactInstaller;
import org.apache.felix.fileinstall.ArtifactListener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;

@Component(
        service = {ArtifactInstaller.class, ArtifactListener.class}
)
public class LicenseDeployer implements ArtifactInstaller {

    private static final Logger LOG = Logger.getLogger(LicenseDeployer.class.getName());

    @Override
    public void install(File file) throws Exception {
        LOG.info("install file=" + file);
        loadLicense(file);
    }

    @Override
    public void update(File file) throws Exception {
        LOG.info("update file=" + file);
        loadLicense(file);
    }

    @Override
    public void uninstall(File file) throws Exception {
        LOG.info("uninstall file=" + file + " (ignored at the moment, the already loaded license is still in use)");
    }

    @Override
    public boolean canHandle(File file) {
        LOG.finest("canHandle file=" + file);

        // This is an exact, case-sensitive name match, so every other file in the deploy folder is
        // left to other installers.
        return "license.xml.bpc".equals(file.getName());
    }

    private void loadLicense(File file) {
        LOG.info("loadLicense file=" + file);

        // The bundle context is taken from FrameworkUtil because this component keeps none of its
        // own.
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        // try-with-resources closes the tracker right after the single call. Any failure is logged
        // rather than rethrown, so install and update return normally.
        try (BpcServicesTracker<LicenseService> licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class)) {
            licenseServiceTracker.getService().loadAndSetLicense(file);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to read/set the BPC license '" + file + "'.", ex);
        }
    }

}
