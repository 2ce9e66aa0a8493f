package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.CheckResultReportService;
import de.solnotor.bpc.api.security.Report;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * REST endpoint for security check reports.
 * <p>
 * This endpoint provides access to security check reports. It allows authorized users to retrieve the latest
 * security scan results with the associated check results. The endpoint enforces role-based access control
 * and properly handles localized error responses.
 * </p>
 */
@Path("security-check")
@Tag(name = "Security Check API", description = "The Security Check API provides information about internal security checks.\n")
public class SecurityCheckEndpoint {
    private static final Logger LOGGER = LogManager.getLogger(SecurityCheckEndpoint.class);
    private final BundleContext bundleContext;
    /**
     * Both trackers stay null until onStartup runs. getReport relies on that ordering.
     */
    private BpcServicesTracker<CheckResultReportService> checkResultReportServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;


    /**
     * Constructor for SecurityCheckEndpoint.
     *
     * @param bundleContext The OSGi bundle context
     *
     * @throws IllegalArgumentException If the bundleContext is null
     */
    public SecurityCheckEndpoint(final BundleContext bundleContext) {
        // Fails fast here because the trackers created in onStartup need the context.
        if (bundleContext == null) {
            throw new IllegalArgumentException("BundleContext cannot be null");
        }
        this.bundleContext = bundleContext;
        LOGGER.info("Security check REST endpoint created");
    }

    /**
     * Method called on startup of the component.
     * Initializes the needed service trackers.
     */
    public void onStartup() {
        LOGGER.info("Starting security check REST endpoint");
        // The error tracker is needed even when the report service is missing, so that a localized
        // error response can still be built.
        this.checkResultReportServiceTracker = new BpcServicesTracker<>(bundleContext, CheckResultReportService.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Method called on shutdown of the component.
     * Stops the service trackers and performs cleanup.
     */
    public void onShutdown() {
        LOGGER.info("Shutting down security check REST endpoint");
        // Trackers are stopped through stopAll for this instance rather than one by one.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * REST endpoint to get the complete security check report.
     * <p>
     * Returns a {@link Report} object containing the current security check report with all
     * associated {@link de.solnotor.bpc.api.security.CheckResult} objects. The report includes only
     * the latest CheckResults which are not excluded by the configuration.
     * </p>
     * <p>
     * The endpoint is protected by role-based access control. Only users with the
     * `SECURITY_CHECK_ADMIN` role or the `SECURITY_CHECK_REPORT_READ` right can access this endpoint.
     * </p>
     *
     * @param headers The HTTP headers
     * @return A {@link Response} object containing the {@link Report} object or an error message
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "SECURITY_CHECK_ADMIN", right = "SECURITY_CHECK_REPORT_READ", message = "Not allowed to get the current report")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK",
                    content = {
                            @Content(mediaType = "application/json", schema = @Schema(implementation = Report.class))
                    }
            )
    )
    @OperationDescription(summary = "Get the security check report",
            description = "Get the security check report. The report includes the latest check results which are not excluded by configuration.")
    @ReturnDescription("The current security check report as JSON.")
    public Response getReport(@Context final HttpHeaders headers) {
        LOGGER.debug("Security check report requested");
        try {
            // Get the report from the service
            Report report = checkResultReportServiceTracker.getService().getReport();

            // The content type is set explicitly so that the Report is serialized as JSON whatever
            // the Accept header negotiates.
            return Response.ok(report)
                    .type(MediaType.APPLICATION_JSON)
                    .build();

        } catch (final ServiceNotFoundException e) {
            // A missing service is caught separately only to log a distinct message. The response
            // is built the same way as in the generic case.
            LOGGER.error("Required services are not available", e);
            // The error text is localized using the language from the request headers.
            return ErrorResponse.forException(e)
                    .languageFrom(headers)
                    .usingTracker(errorResponseServiceTracker)
                    .build();

        } catch (final Exception e) {
            LOGGER.error("Error while generating security check report", e);
            return ErrorResponse.forException(e)
                    .languageFrom(headers)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }
}
