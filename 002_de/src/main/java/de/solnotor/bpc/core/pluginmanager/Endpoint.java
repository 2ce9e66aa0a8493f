/*
 * Exposes plugin management over JAX-RS under the path "plugin", reaching PluginManagerService
 * through an OSGi service tracker. The tracker is created and started in onStartup and stopped in
 * onShutdown, so onStartup must run before any request handler uses it. Read handlers fetch the
 * service from the tracker on every call and turn any exception into an error response through
 * ResponseUtil. Plugin content that comes back as a URI is answered with a redirect resolved
 * against the request's base URI, while any other content is returned as the response body.
 */
package de.solnotor.bpc.core.pluginmanager;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.plugin.PluginManagerService;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ResponseUtil;
import de.solnotor.bpc.jaxrs.BpcRoleRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

@Path("plugin")
public class Endpoint {

    private final static Logger LOG = Logger.getLogger(Endpoint.class.getName());

    /**
     * Kept only so that onStartup can build the service tracker from it.
     */
    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup runs, and each onStartup call replaces it with a new started
     * tracker.
     */
    private BpcServicesTracker<PluginManagerService> pluginManagerServiceTracker;

    /**
     * Injected by the JAX-RS runtime, and getPlugin uses its base URI to resolve relative plugin
     * URIs.
     */
    @Context
    UriInfo uri;

    /**
     * Only stores the context, because the tracker is not created until onStartup.
     */
    public Endpoint(BundleContext bundleContext) {
        LOG.info("AuthenticationEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    // some hooks

    public void onStartup() {
        LOG.log(Level.FINEST, "onStartup");
        // The tracker is started right after construction so that getService can find
        // PluginManagerService for the request handlers.
        pluginManagerServiceTracker = new BpcServicesTracker<PluginManagerService>(this.bundleContext, PluginManagerService.class);
        pluginManagerServiceTracker.start();
    }

    public void onShutdown() {
        LOG.log(Level.FINEST, "onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    // --- REST Interface

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @BpcUserSessionRequired
    public Response getPlugins() {
        LOG.log(Level.FINEST, "getPlugins");

        try {
            // The service is looked up per request rather than cached, and any failure here is
            // caught below and mapped by ResponseUtil.
            final PluginManagerService pluginManagerService = pluginManagerServiceTracker.getService();
            return Response.ok(pluginManagerService.getPlugins()).build();
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the local server status", ex);
            return ResponseUtil.responseForException(ex);
        }
    }

    // ---------------- Plugin Content


    @Path("/{pluginId}")
    @GET
    @BpcUserSessionRequired
    public Response getPlugin(@PathParam("pluginId") final String pluginId) throws URISyntaxException {
        LOG.log(Level.FINEST, "getPlugin");

        try {
            final PluginManagerService pluginManagerService = pluginManagerServiceTracker.getService();

            // The result is either a URI pointing at the content or the content object itself, and
            // the two are handled differently below.
            Object pluginContent =  pluginManagerService.getPluginContent(pluginId);

            // A missing plugin becomes a SystemException with PLUGIN_CONTENT_NOT_FOUND, which the
            // catch block hands to ResponseUtil like any other failure.
            if(pluginContent == null) throw new SystemException(CoreErrorCode.PLUGIN_CONTENT_NOT_FOUND);

            if(pluginContent instanceof URI) {
                final URI pluginURI = (URI) pluginContent;

                // A relative URI is resolved against the base, so base path /api/ and plugin URI
                // plugins/x/index.html give /api/plugins/x/index.html, while an absolute URI is
                // kept as it is.
                final URI targetUri = uri.getBaseUri().resolve(pluginURI);

                LOG.log(Level.FINEST, "targetUri: "+targetUri.toString());

                // A 307 redirect makes clients repeat the same method on the target instead of
                // caching a permanent move.
                return Response.temporaryRedirect(targetUri).build();
            }


            // getPlugin declares no Produces, so the media type of non-URI content is left to the
            // runtime.
            return Response.ok(pluginContent).build();

        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the local server status", ex);
            return ResponseUtil.responseForException(ex);
        }
    }


    /**
     * The upload uses the same path as getPlugin, but BpcRoleRequired guards it with the bpcadmin
     * role instead of only a user session.
     */
    @Path("/{pluginId}")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleRequired(role = "bpcadmin", message = "You are not allowed to upload a plugin.")
    public Response uploadPlugin(
            @PathParam("pluginId") final String pluginId,
            final List<org.apache.cxf.jaxrs.ext.multipart.Attachment> attachments,
            @Context final UserSession userSession) {
        LOG.log(Level.FINEST, "uploadPlugin");
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }


    /**
     * PUT on the plugin path carries the same bpcadmin role requirement as the upload, with its
     * own denial message.
     */
    @Path("/{pluginId}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleRequired(role = "bpcadmin", message = "You are not allowed to modify a plugin.")
    public Response modifyPlugin(@PathParam("pluginId") final String pluginId) {
        LOG.log(Level.FINEST, "modifyPlugin");
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }

}
