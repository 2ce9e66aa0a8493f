package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.BpcServicesTracker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The AuditLog static class provides methods to perform an audit logging by calling
 * the {@link AuditLogService#log(AuditLogLevel, String, String, String, Object, Object)} method
 * on a service of the type {@link AuditLogService}.
 *
 */
public class AuditLog {

    private static final Logger LOGGER = LogManager.getLogger(AuditLog.class);

    /**
     * Performs an audit logging by calling the {@link AuditLogService#log(AuditLogLevel, String, String, String, Object, Object)}
     * method on a service of the type {@link AuditLogService}.
     *
     * @param level
     * @param originator
     * @param action
     * @param description
     * @param oldValues
     * @param newValues
     */
    public static synchronized void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues) {
        // Only the scalar fields reach the application log; oldValues and newValues appear only as
        // "..." placeholders. The method is synchronized, so calls from all threads run one at a
        // time.
        LOGGER.info("log level={}, originator={}, action={}, description={}, oldValues=..., newValues=...", level, originator, action, description);

        BundleContext bundleContext = FrameworkUtil.getBundle(AuditLog.class).getBundleContext();
        // A tracker is opened and closed on every call. Any exception while getting or calling the
        // service is logged and not rethrown, so callers never see audit logging fail.
        try (BpcServicesTracker<AuditLogService> auditLogServiceTracker = new BpcServicesTracker<>(bundleContext, AuditLogService.class)) {
            AuditLogService auditLogService = auditLogServiceTracker.getService();
            auditLogService.log(level, originator, action, description, oldValues, newValues);

        } catch (Exception ex) {
            LOGGER.error("Could not perform the audit logging.", ex);
        }
    }
}
