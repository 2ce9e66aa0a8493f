package de.solnotor.bpc.core.auditlog.resource;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auditlog.AuditLog;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.logservice.LogServiceException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * REST endpoint for the audit log.
 */
@Path("auditlog")
public class AuditLogEndpoint {

    private static final Logger LOG = Logger.getLogger(AuditLogEndpoint.class.getName());
    private final BundleContext bundleContext;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public AuditLogEndpoint(final BundleContext bundleContext) {
        LOG.info("AuditLogEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Called on startup of the endpoint.
     */
    public void onStartup() {
        LOG.info("onStartup");

        // The tracker is created here rather than in the constructor, so it stays null until
        // onStartup has run.
        this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
    }

    /**
     * Called on shutdown of the endpoint.
     */
    public void onShutdown() {
        LOG.info("onShutdown");

        // Counterpart to onStartup. The tracker field is not reset here.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Creates an audit log entry based on the JSON representation within the
     * given <code>String</code> containing an instance of the {@link AuditLogData}.
     *
     * @param json JSON representation containing an instance of the {@link AuditLogData} to log
     * @return A response containing a JSON structure representing the result of the operation.
     */
    @POST
    @Path("/log")
    @BpcRoleOrRightRequired(role = "AUDIT_LOG_USER", right = "AUDIT_LOG_CREATE_ENTRY")
    public Response log(final String json) {
        // A null or empty body is rejected before parsing with VALIDATION_MISSING_INPUT, so
        // callers can tell it apart from malformed JSON.
        LOG.info("log");

        try {
            if (StringUtil.isNullOrEmpty(json)) {
                throw new LogServiceException(CoreErrorCode.VALIDATION_MISSING_INPUT, "No audit log data given");
            }

            final AuditLogData auditLogData;
            try {
                auditLogData = JsonUtil.getInstance().convertJsonStringToPojo(json, AuditLogData.class);
            } catch (final IOException ex) {
                // Only IOException from the JSON conversion maps to VALIDATION_INVALID_INPUT. The
                // parser error is kept as the cause.
                throw new LogServiceException(CoreErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a AuditLogData object. Invalid JSON structure?", ex);
            }

            // log the audit log data
            AuditLog.log(AuditLogLevel.parse(auditLogData.getLevel()), auditLogData.getOriginator(), auditLogData.getAction(), auditLogData.getDescription(), auditLogData.getOldValues(), auditLogData.getNewValues());

            // On success the response is an empty 200 with no JSON body.
            return Response.ok().build();
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, "Failed to create the audit log entry", ex);

            return ErrorResponse.forException(ex)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

}
