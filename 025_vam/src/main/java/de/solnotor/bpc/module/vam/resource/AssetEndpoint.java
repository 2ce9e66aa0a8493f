/*
 * Exposes create, get, update, delete and query operations for the assets of one Data Management
 * instance, chosen by the organizationId path segment, as JSON REST calls that are also tagged as
 * MCP tools. Each request method gets the DMService from a tracker and passes the caller's
 * session, headers and input straight through. ResponseUtil then turns the returned ApiResponse
 * into a JAX-RS Response, taking the asset or asset list out of the body. Any exception is logged
 * and becomes an ErrorResponse whose language follows the request headers. The trackers are built
 * in onStartup, so that call must come before any request, and onShutdown releases them.
 */
package de.solnotor.bpc.module.vam.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.mcp.McpRestTool;
import de.solnotor.bpc.api.mcp.McpToolGroup;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.module.vam.DMService;
import de.solnotor.bpc.module.vam.dto.Asset;
import de.solnotor.bpc.module.vam.dto.AssetGetBody;
import de.solnotor.bpc.module.vam.dto.AssetListBody;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetQueryRequest;
import de.solnotor.bpc.module.vam.dto.responses.ApiResponse;
import de.solnotor.bpc.module.vam.util.ResponseUtil;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Asset REST endpoint @Path("/assets")
 */
@Path("/assets")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@McpToolGroup("datamanagement_assets")
public class AssetEndpoint {


	/**
	 * Shared operation description for create and update. It tells clients that links are written
	 * only through version.childTemplates, and that a parent link is made by editing the parent
	 * asset, because parentTemplates on this asset cannot be set.
	 */
	private static final String RELATIONS_DESCRIPTION =
			"Child assets are set in 'version.childTemplates': per child template its 'id' and the 'assets' (by 'id') to link.\n"
					+ "Parent assets ('parentTemplates') cannot be set directly; to link a parent, add this asset as a child\n"
					+ "in the 'childTemplates' of the parent asset instead.\n";

	private static final Logger LOGGER = LogManager.getLogger(AssetEndpoint.class.getName());

	/**
	 * Kept only so onStartup can open the service trackers; the constructor does nothing else with
	 * it.
	 */
	private final BundleContext bundleContext;
	/**
	 * Null until onStartup runs; each request method calls getService on it anew instead of
	 * holding a DMService in a field.
	 */
	private BpcServicesTracker<DMService> dataManagementServiceTracker;
	/**
	 * Handed to the ErrorResponse builder on every failure path; it is also null until onStartup.
	 */
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public AssetEndpoint(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Creates both trackers from the bundle context; a request that arrives before this runs finds
	 * the tracker fields null.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		dataManagementServiceTracker = new BpcServicesTracker(bundleContext, DMService.class);
		errorResponseServiceTracker = new BpcServicesTracker(bundleContext, ErrorResponseService.class);
	}

	/**
	 * Stops the trackers through BpcServicesTracker.stopAll, which is given this endpoint instance
	 * rather than each tracker field.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Creates a new asset
	 *
	 * @param userSession      Session
	 * @param organizationId   The organization ID
	 * @param assetCreateData The asset to create
	 * @return asset as given by the remote service
	 */
	@POST
	@Path("/{organizationId}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_CREATE_ASSET")
	@OperationDescription(description = RELATIONS_DESCRIPTION, summary = "Create asset")
	@McpRestTool(name = "create", isCriticalTool = true)
	public Response createAsset(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			Asset assetCreateData
	) {
		// The service lookup sits inside the try as well. A failed lookup, or a null service that
		// reaches the next statement, therefore ends in the same logged ErrorResponse as a failed
		// remote call.
		try {
			DMService dmService = dataManagementServiceTracker.getService();
			ApiResponse<AssetGetBody> assetResp = dmService.createAsset(userSession, hh, organizationId,
					assetCreateData);
			// Unlike get and update, this uses the created-response form of ResponseUtil;
			// AssetGetBody::asset tells it how to pull the asset out of the response body.
			return ResponseUtil.toCreatedResponse(assetResp, AssetGetBody::asset);
		} catch (Exception ex) {
			LOGGER.error("Failed to create asset", ex);
			// The language of the error body is taken from the request headers, and the error
			// response service tracker is passed to the builder.
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Gets a asset
	 *
	 * @param userSession    Session
	 * @param organizationId The organization ID
	 * @param id             Id of the asset
	 * @return asset as given by the remote service
	 */
	@GET
	@Path("/{organizationId}/{id}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_READ_ASSET")
	@OperationDescription(summary = "Get asset")
	@McpRestTool(name = "get")
	public Response getAsset(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			@Parameter(description = "The asset ID") @PathParam("id") String id
	) {
		try {
			DMService dmService = dataManagementServiceTracker.getService();
			ApiResponse<AssetGetBody> assetResp =
					dmService.getAsset(userSession, hh, organizationId, id);
			return ResponseUtil.toResponse(assetResp, AssetGetBody::asset);
		} catch (Exception ex) {
			// The asset id goes into the log message to show which lookup failed; because the
			// exception is the last argument after the placeholders, Log4j records its stack
			// trace.
			LOGGER.error("Failed to get asset with id '{}'", id, ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Updates a asset
	 *
	 * @param userSession     Session
	 * @param organizationId  The organization ID
	 * @param id              Id of the asset
	 * @param assetUpdateData asset update data
	 * @return asset as given by the remote service
	 */
	@PUT
	@Path("/{organizationId}/{id}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_CREATE_ASSET")
	@OperationDescription(description = RELATIONS_DESCRIPTION, summary = "Update asset")
	@McpRestTool(name = "update", isCriticalTool = true)
	public Response updateAsset(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			@Parameter(description = "The asset ID") @PathParam("id") String id,
			Asset assetUpdateData
	) {
		try {
			DMService dmService = dataManagementServiceTracker.getService();
			// The whole update payload is forwarded together with the path id; this method does
			// not compare the path id with any id inside assetUpdateData.
			ApiResponse<AssetGetBody> assetResp = dmService.updateAsset(userSession, hh, organizationId, id,
					assetUpdateData);
			return ResponseUtil.toResponse(assetResp, AssetGetBody::asset);
		} catch (Exception ex) {
			LOGGER.error("Failed to update asset with id '{}'", id, ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Deletes a asset
	 *
	 * @param userSession    Session
	 * @param organizationId The organization ID
	 * @param id             Id of the asset
	 */
	@DELETE
	@Path("/{organizationId}/{id}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_DELETE_ASSET")
	@OperationDescription(summary = "Delete asset")
	@McpRestTool(name = "delete", isCriticalTool = true)
	public Response deleteAsset(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			@Parameter(description = "The asset ID") @PathParam("id") String id
	) {
		try {
			DMService dmService = dataManagementServiceTracker.getService();
			// A delete returns no asset, so the result is typed ApiResponse<Object> and goes
			// through the no-content conversion without an extractor.
			ApiResponse<Object> response = dmService.deleteAsset(userSession, hh, organizationId, id);
			return ResponseUtil.toNoContentResponse(response);
		} catch (Exception ex) {
			LOGGER.error("Failed to delete asset with id '{}'", id, ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Gets a list of assets
	 *
	 * @param userSession    Session
	 * @param organizationId The organization ID
	 * @return list of asset as given by the remote service
	 */
	@POST
	@Path("/{organizationId}/query")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_READ_ASSET")
	@OperationDescription(summary = "Query assets")
	@McpRestTool(name = "query")
	public Response queryAssets(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			AssetQueryRequest request
	) {
		try {
			DMService dmService = dataManagementServiceTracker.getService();
			// The query request body is forwarded as received; AssetListBody::assets then pulls
			// the list out for the response.
			ApiResponse<AssetListBody> apiResponse =
					dmService.queryAssets(userSession, hh, organizationId, request);
			return ResponseUtil.toResponse(apiResponse, AssetListBody::assets);
		} catch (Exception ex) {
			// No id is logged here, since a query has none in its path.
			LOGGER.error("Failed to query assets", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}
}
