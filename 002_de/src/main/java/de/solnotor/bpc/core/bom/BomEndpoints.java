package de.solnotor.bpc.core.bom;

import de.solnotor.bpc.api.BomCollectorService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ResponseUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * This class represents the JAX-RS interface class for the BOMs.
 *
 */
@Path("bom")
public class BomEndpoints {

    /**
     * Each endpoint looks up the BOM collector through the tracker on every call and turns any
     * exception into a response via ResponseUtil.
     */
    private static final Logger LOG = Logger.getLogger(BomEndpoints.class.getName());
    private final BundleContext bundleContext;
    private BpcServicesTracker<BomCollectorService> bomCollectorServiceTracker;

    /**
     * Only stores the context; the tracker is opened later, in onStartup.
     */
    public BomEndpoints(BundleContext bundleContext) {
        LOG.info("BomEndpoints bundleContext=...");
        this.bundleContext = bundleContext;
    }

    /**
     * Starts the service tracker for the JAX-RS endpoints.
     */
    public void onStartup() {
        LOG.info("onStartup");
        // This is the only assignment of the tracker, so the endpoints need onStartup to have run
        // before they serve requests.
        bomCollectorServiceTracker = new BpcServicesTracker<>(bundleContext, BomCollectorService.class);
    }

    /**
     * Stops the service trackers for the JAX-RS endpoints.
     */
    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Calls the {@link BomCollectorService#forceReload} method.
     * @param hh The HTTP headers of the request.
     * @return A Response object without content if successful.
     */
    @DELETE
    @Path("/")
    @BpcRoleOrRightRequired(role = "BOMS_ADMIN", right = "BOMS_RELOAD", message = "You are not allowed to force a BOMs re-load.")
    public Response forceBomsReload(@Context HttpHeaders hh) {
        LOG.info("forceBomsReload");
        try {
            // On success the response has no body.
            bomCollectorServiceTracker.getService().forceReload();
            return Response.ok().build();
        } catch (Exception ex) {
            return ResponseUtil.responseForException(hh, ex);
        }
    }

    /**
     * Calls the {@link BomCollectorService#getAllBoms} method.
     * @param hh The HTTP headers of the request.
     * @return The requested BOMs, or a Response object in case of exception.
     */
    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response getAll(@Context HttpHeaders hh) {
        LOG.info("getAll");
        try {
            // Here the media type is set on the response explicitly, in addition to @Produces.
            return Response.ok(bomCollectorServiceTracker.getService().getAllBoms(), MediaType.APPLICATION_JSON).build();
        } catch (Exception ex) {
            return ResponseUtil.responseForException(hh, ex);
        }
    }

    /**
     * Calls the {@link BomCollectorService#getSymbolicNamesOfBundles} method.
     * @param hh The HTTP headers of the request.
     * @return The requested symbolic names of bundles, or a Response object in case of exception.
     */
    @GET
    @Path("/bundles")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response getSymbolicNamesOfBundlesWithBoms(@Context HttpHeaders hh) {
        LOG.info("getSymbolicNamesOfBundlesWithBoms");
        try {
            return Response.ok(bomCollectorServiceTracker.getService().getSymbolicNamesOfBundles()).build();
        } catch (Exception ex) {
            return ResponseUtil.responseForException(hh, ex);
        }
    }

    /**
     * Calls the {@link BomCollectorService#getBom} method.
     * @param symbolicNameOfBundle The symbolic name of the BOMs bundle
     * @param hh The HTTP headers of the request.
     * @return The requested BOM, or a Response object in case of exception.
     */
    @GET
    @Path("/bundle/{symbolicNameOfBundle}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response getBom(@PathParam("symbolicNameOfBundle") String symbolicNameOfBundle, @Context HttpHeaders hh) {
        // The path parameter is logged and passed on unchanged; how an unknown bundle name is
        // handled is left to getBom and the exception mapping.
        LOG.info("getBom symbolicNameOfBundle=" + symbolicNameOfBundle);
        try {
            return Response.ok(bomCollectorServiceTracker.getService().getBom(symbolicNameOfBundle)).build();
        } catch (Exception ex) {
            return ResponseUtil.responseForException(hh, ex);
        }
    }
}
