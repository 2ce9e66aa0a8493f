/*
 * Writes one audit entry: logs a short summary through java.util.logging, then forwards every
 * argument to the AuditLogService found in the OSGi registry. The method is synchronized, so
 * concurrent audit calls run one at a time.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class AuditLog {

    private static final Logger LOG = Logger.getLogger(AuditLog.class.getName());

    public static synchronized void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues) {
        // Old and new values are elided in this line; only the service receives them.
        LOG.info("log level=" + level + ", originator=" + originator + ", action=" + action + ", description=" + description + ", oldValues=..., newValues=...");

        final BundleContext bundleContext = FrameworkUtil.getBundle(AuditLog.class).getBundleContext();
        // A new tracker is opened for each call and closed by try-with-resources when the call
        // ends.
        try (BpcServicesTracker<AuditLogService> auditLogServiceTracker = new BpcServicesTracker<>(bundleContext, AuditLogService.class)) {
            final AuditLogService auditLogService = auditLogServiceTracker.getService();
            auditLogService.log(level, originator, action, description, oldValues, newValues);
        } catch (Exception ex) {
            // Failures inside the try are logged and swallowed, not rethrown to the caller.
            LOG.log(Level.SEVERE, "Could not perform the audit logging.", ex);
        }
    }

}
