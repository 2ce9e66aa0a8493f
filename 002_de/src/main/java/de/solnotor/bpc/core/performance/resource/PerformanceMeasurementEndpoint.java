/*
 * Accepts performance measurements posted for a user session over JAX-RS and passes them to a
 * PerformanceMeasurementManager obtained through a service tracker. Both trackers are created in
 * onStartup, so onStartup must run before any request reaches savePerformanceData; until then the
 * tracker fields are null. A stored measurement list is answered with an empty 204 response, and
 * any exception becomes an error response built through the ErrorResponseService tracker.
 */
package de.solnotor.bpc.core.performance.resource;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.performance.PerformanceMeasurementManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path("/performance")
public class PerformanceMeasurementEndpoint {

    private static final Logger LOG = Logger.getLogger(PerformanceMeasurementEndpoint.class.getName());

    /**
     * Kept only so that onStartup can build the service trackers from it.
     */
    private final BundleContext bundleContext;

    private BpcServicesTracker<PerformanceMeasurementManager> performanceMeasurementManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public PerformanceMeasurementEndpoint(BundleContext bundleContext) {
        LOG.info("PerformanceMeasurementEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");
        performanceMeasurementManagerTracker = new BpcServicesTracker<>(bundleContext, PerformanceMeasurementManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Handles POST /performance/{sessionId}: the session id comes from the path, the client
     * description from the user-agent header, and the request body is the list of measurement
     * maps, passed on unchanged.
     */
    @POST
    @Path("/{sessionId}")
    @BpcUserSessionRequired
    public Response savePerformanceData(@PathParam("sessionId") String sessionId,
            @HeaderParam("user-agent") String userAgent, List<Map<String, Object>> measurements) {
        LOG.log(Level.FINEST, "savePerformanceData");

        try {
            performanceMeasurementManagerTracker.getService().savePerformanceData(sessionId, userAgent, measurements);
            return Response.noContent().build(); // http 204

        } catch (MaintenanceModeEnabledException ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to save measurement", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
