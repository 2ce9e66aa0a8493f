/*
 * Exposes one JAX-RS POST endpoint under /performance that passes a session id, the caller's
 * user-agent header and a list of measurement maps to a PerformanceMeasurementManager service. The
 * endpoint looks up that service, and the ErrorResponseService used for failures, through
 * BpcServicesTracker instances opened on the bundle context. onStartup must run before any request
 * is served, because it creates both trackers, and onShutdown hands this instance to
 * BpcServicesTracker.stopAll. A success returns 204 with no body, and any exception is turned into
 * an error response instead of being thrown.
 */
package de.solnotor.bpc.core.performance.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.performance.PerformanceMeasurementManager;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("/performance")
@Tag(name = "Performance Measurement API", description = "These are the performance measurement endpoints.")
public class PerformanceMeasurementEndpoint {

  private static final Logger LOGGER = LogManager.getLogger(PerformanceMeasurementEndpoint.class);

  private final BundleContext bundleContext;

  /**
   * Both trackers stay null until onStartup assigns them, so a request handled before startup
   * cannot reach either service.
   */
  private BpcServicesTracker<PerformanceMeasurementManager> performanceMeasurementManagerTracker;
  private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

  public PerformanceMeasurementEndpoint(BundleContext bundleContext) {
    LOGGER.info("PerformanceMeasurementEndpoint bundleContext={}", bundleContext);
    this.bundleContext = bundleContext;
  }

  public void onStartup() {
    LOGGER.info("onStartup");
    performanceMeasurementManagerTracker = new BpcServicesTracker<>(this.bundleContext, PerformanceMeasurementManager.class);
    errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
  }

  public void onShutdown() {
    LOGGER.info("onShutdown");
    BpcServicesTracker.stopAll(this); // stop all Trackers
  }

  @POST
  @Path("/{sessionId}")
  @BpcUserSessionRequired
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "No content"),
  })
  @OperationDescription(
      summary = "Saves measurements to OpenSearch.",
      description = "Saves the measurements provided in the body to the OpenSearch index `bpc-performance`."
  )
  public Response savePerformanceData(
      @Parameter(description = "the id of the session") @PathParam("sessionId") String sessionId,
      @HeaderParam("user-agent") String userAgent,
      List<Map<String, Object>> measurements) {
    LOGGER.debug("savePerformanceData");
    // Only a normal return from the manager yields the 204 below, and every exception is mapped to
    // a response by one of the two catch blocks.
    try {
      this.performanceMeasurementManagerTracker.getService().savePerformanceData(sessionId, userAgent, measurements);
      return Response.noContent().build();
    } catch (MaintenanceModeEnabledException ex) {
      return ErrorResponse
          .forException(ex)
          .usingTracker(this.errorResponseServiceTracker)
          .build();
    } catch (Exception ex) {
      LOGGER.error("Failed to save measurement", ex);
      return ErrorResponse
          .forException(ex)
          .usingTracker(this.errorResponseServiceTracker)
          .build();
    }
  }

}
