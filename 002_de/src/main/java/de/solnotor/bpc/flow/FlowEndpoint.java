/*
 * Exposes REST paths under flow that forward GET, POST, PUT and DELETE requests for a flow
 * instance to the tracked FlowService. Each handler passes the instance id, the rest of the path,
 * the targetUrl and forceJson query values, request headers, URI info and the user session through
 * unchanged. Any exception is logged and turned into an error response built with the error
 * response service tracker. The trackers are created in onStartup and stopped in onShutdown, so
 * requests rely on onStartup having run first.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.FlowService;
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

@Path("flow")
public class FlowEndpoint {

	private static final Logger LOG = Logger.getLogger(FlowEndpoint.class.getName());

	private final BundleContext bundleContext;

	/**
	 * Null until onStartup runs; every handler calls getService on it for each request.
	 */
	private BpcServicesTracker<FlowService> flowServiceTracker;
	
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public FlowEndpoint(BundleContext bundleContext) {
		LOG.info("FlowEndpoint bundleContext=" + bundleContext);
		this.bundleContext = bundleContext;
	}

	/**
	 * Creates both service trackers from the bundle context; the constructor only stores the
	 * context.
	 */
	public void onStartup() {
		LOG.info("onStartup");
		flowServiceTracker = new BpcServicesTracker<>(bundleContext, FlowService.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	/**
	 * Stops the trackers created in onStartup through BpcServicesTracker.stopAll.
	 */
	public void onShutdown() {
		LOG.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	@GET
	@Path("/{instanceId}{targetPath: (/.*)?}")
	@BpcUserSessionRequired(skipCsrfCheck = "true")
	public Response flowGet(@PathParam("instanceId") String instanceId,
							@PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
							@QueryParam("targetUrl") @DefaultValue("") String targetUrl,
							@QueryParam("forceJson") @DefaultValue("false") boolean forceJson,
							@Context UriInfo uriInfo,
							@Context UserSession userSession,
							@Context HttpHeaders headers) {
		LOG.info("flowGet : instanceId=" + instanceId + ", uriInfo=" + uriInfo);
		Response response = null;
		try {
			response = flowServiceTracker.getService().doGet(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Exception backend connection: ", ex);
			// The exception is not rethrown; the client receives the error response built for it
			// instead.
			response = ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
		return response;
	}

	/**
	 * Same routing as flowGet plus the raw request body; targetUrl has no default here, so it is
	 * null when the query parameter is absent, and the CSRF check is applied.
	 */
	@POST
	@Path("/{instanceId}{targetPath: (/.*)?}")
	@BpcUserSessionRequired(skipCsrfCheck = "false")
	public Response flowPost(@PathParam("instanceId") String instanceId,
			@PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
			@QueryParam("targetUrl") String targetUrl,
			@DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
			@Context HttpHeaders headers,
			@Context UriInfo uriInfo,
			@Context UserSession userSession,
			byte[] body) {
		LOG.info("flowPost : instanceId=" + instanceId + ", uriInfo=" + uriInfo);
		Response response;
		try {
			response = flowServiceTracker.getService().doPost(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Exception on flow post.", ex);
			response = ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
		return response;
	}

	/**
	 * Mirrors flowPost and hands the body to doPut.
	 */
	@PUT
	@Path("/{instanceId}{targetPath: (/.*)?}")
	@BpcUserSessionRequired(skipCsrfCheck = "false")
	public Response flowPut(@PathParam("instanceId") String instanceId,
			@PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
			@QueryParam("targetUrl") String targetUrl,
			@DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
			@Context HttpHeaders headers,
			@Context UriInfo uriInfo,
			@Context UserSession userSession,
			byte[] body) {
		LOG.info("flowPut : instanceId=" + instanceId + ", uriInfo=" + uriInfo);
		Response response;
		try {
			response = flowServiceTracker.getService().doPut(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Exception ony flow put.", ex);
			response = ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
		return response;
	}

	/**
	 * Like flowGet but with the CSRF check applied; targetUrl is null when the query parameter is
	 * absent.
	 */
	@DELETE
	@Path("/{instanceId}{targetPath: (/.*)?}")
	@BpcUserSessionRequired(skipCsrfCheck = "false")
	public Response flowDelete(@PathParam("instanceId") String instanceId,
							   @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
							   @QueryParam("targetUrl") String targetUrl,
							   @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
							   @Context HttpHeaders headers,
							   @Context UriInfo uriInfo,
							   @Context UserSession userSession) {
		LOG.info("flowDelete : instanceId=" + instanceId + ", uriInfo=" + uriInfo);
		Response response;
		try {
			response = flowServiceTracker.getService().doDelete(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Exception on flow delete.", ex);
			response = ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
		return response;
	}

}
