/*
 * Exposes the JAX-RS resource httpProxy, which forwards GET, POST, PUT and DELETE requests for a
 * proxy instance to the tracked HttpProxyService. Each method passes the instance id, the
 * remaining target path, the targetUrl and forceJson query values, the request headers, the URI
 * info and the user session unchanged to the matching service call. Any exception is turned into
 * an error response built with the tracked ErrorResponseService. The service trackers exist only
 * after onStartup, so it must run before requests are served, and onShutdown stops them.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

/**
 * HttpProxy Endpunkt
 *
 */
@Path("httpProxy")
public class HttpProxyEndpoint {

    private final static Logger LOG = Logger.getLogger(HttpProxyEndpoint.class.getName());

    private final BundleContext bundleContext;
    /**
     * Both trackers stay null until onStartup creates them.
     */
    private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only stores the bundle context; no service is looked up here.
     */
    public HttpProxyEndpoint(final BundleContext bundleContext) {
        LOG.info("HttpProxyEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");
        httpProxyServiceTracker = new BpcServicesTracker<>(this.bundleContext, HttpProxyService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    @GET
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    public Response proxyGet(@PathParam("instanceId") String instanceId,
                             @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                             @QueryParam("targetUrl") @DefaultValue("") String targetUrl,
                             @QueryParam("forceJson") @DefaultValue("false") boolean forceJson,
                             @Context UriInfo uriInfo,
                             @Context UserSession userSession,
                             @Context HttpHeaders headers
    ) {
        // Index {1} takes the instance id and index {0} the URI info from the argument array.
        LOG.log(Level.FINEST, "proxyGet : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});
        try {
            // Here a missing targetUrl arrives as an empty string, while the other three methods
            // set no default and so pass null.
            return httpProxyServiceTracker.getService().doGet(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Exception backend connection: ", ex);
            // Any failure, including one in the service lookup, is logged as a warning and
            // answered with an error response instead of propagating to the JAX-RS runtime.
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Reads the request body as raw bytes and passes it on unchanged, together with the same
     * parameters as proxyGet.
     */
    @POST
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "false")
    public Response proxyPost(@PathParam("instanceId") String instanceId,
                              @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                              @QueryParam("targetUrl") String targetUrl,
                              @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
                              @Context HttpHeaders headers,
                              @Context UriInfo uriInfo,
                              @Context UserSession userSession,
                              byte[] body
    ) {
        LOG.log(Level.FINEST, "proxyPost : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});
        try {
            return httpProxyServiceTracker.getService().doPost(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Same flow as proxyPost, but forwarded to doPut.
     */
    @PUT
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "false")
    public Response proxyPut(@PathParam("instanceId") String instanceId,
                             @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                             @QueryParam("targetUrl") String targetUrl,
                             @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
                             @Context HttpHeaders headers,
                             @Context UriInfo uriInfo,
                             @Context UserSession userSession,
                             byte[] body
    ) {

        LOG.log(Level.FINEST, "proxyPut : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});

        try {
            return httpProxyServiceTracker.getService().doPut(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Same flow as proxyGet without a body, but with skipCsrfCheck "false" like the other writing
     * methods.
     */
    @DELETE
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "false")
    public Response proxyDelete(@PathParam("instanceId") String instanceId,
                                @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                                @QueryParam("targetUrl") String targetUrl,
                                @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
                                @Context HttpHeaders headers,
                                @Context UriInfo uriInfo,
                                @Context UserSession userSession
    ) {
        LOG.log(Level.FINEST, "proxyDelete : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});
        try {
            return httpProxyServiceTracker.getService().doDelete(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

}
