/*
 * Serves REST and MCP-tagged operations on the templates of one Data Management instance: create,
 * read, update, delete, and a query that returns a list. Every request method gets the DMService
 * from a tracker and forwards the user session, headers, organizationId and payload unchanged.
 * ResponseUtil builds the JAX-RS Response, with TemplateGetBody::template or
 * TemplateListBody::templates choosing what to return from the body. Any failure is logged, with
 * the template id where there is one, and becomes an ErrorResponse whose language follows the
 * request headers. The trackers exist only after onStartup, so it must be called before the first
 * request.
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
import de.solnotor.bpc.module.vam.dto.Template;
import de.solnotor.bpc.module.vam.dto.TemplateGetBody;
import de.solnotor.bpc.module.vam.dto.TemplateListBody;
import de.solnotor.bpc.module.vam.dto.requests.templates.TemplateQueryRequest;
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
 * Template REST endpoint @Path("/templates")
 */
@Path("/templates")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@McpToolGroup("datamanagement_templates")
public class TemplateEndpoint {

	private static final Logger LOGGER = LogManager.getLogger(TemplateEndpoint.class.getName());

	/**
	 * Stored for onStartup, which needs it to build the trackers.
	 */
	private final BundleContext bundleContext;
	/**
	 * Stays null until onStartup; every request method fetches the DMService from it afresh
	 * instead of keeping one in a field.
	 */
	private BpcServicesTracker<DMService> dataManagementServiceTracker;
	/**
	 * Used only on error paths, where it is passed to the ErrorResponse builder; null before
	 * onStartup.
	 */
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public TemplateEndpoint(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Builds both trackers; the request methods depend on this having run.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		dataManagementServiceTracker = new BpcServicesTracker(bundleContext, DMService.class);
		errorResponseServiceTracker = new BpcServicesTracker(bundleContext, ErrorResponseService.class);
	}

	/**
	 * Hands the stopping to BpcServicesTracker.stopAll with this endpoint as the argument, not the
	 * individual tracker fields.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Creates a new template
	 *
	 * @param userSession      Session
	 * @param organizationId   The organization ID
	 * @param templateCreateData The template to create
	 * @return template as given by the remote service
	 */
	@POST
	@Path("/{organizationId}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_CREATE_TEMPLATE")
	@OperationDescription(summary = "Create template")
	@McpRestTool(name = "create", isCriticalTool = true)
	public Response createTemplate(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			Template templateCreateData
	) {
		// The lookup and the remote call share one try block. An exception from either, including
		// a null service reaching the next statement, produces the logged ErrorResponse.
		try {
			DMService dmservice = dataManagementServiceTracker.getService();
			ApiResponse<TemplateGetBody> templateResp =
					dmservice.createTemplate(userSession, hh, organizationId, templateCreateData);
			// Creating a template converts through the created-response helper;
			// TemplateGetBody::template selects the template from the returned body.
			return ResponseUtil.toCreatedResponse(templateResp, TemplateGetBody::template);
		} catch (Exception ex) {
			LOGGER.error("Failed to create template", ex);
			// The language comes from hh, and the error service tracker is passed so the builder
			// can use that service.
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Gets a template
	 *
	 * @param userSession    Session
	 * @param organizationId The organization ID
	 * @param id             Id of the template
	 * @return template as given by the remote service
	 */
	@GET
	@Path("/{organizationId}/{id}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_READ_TEMPLATE")
	@OperationDescription(summary = "Get template")
	@McpRestTool(name = "get")
	public Response getTemplate(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			@Parameter(description = "The template ID") @PathParam("id") String id

	) {
		try {
			DMService dmservice = dataManagementServiceTracker.getService();
			ApiResponse<TemplateGetBody> templateResp =
					dmservice.getTemplate(userSession, hh, organizationId, id);
			// A read uses the plain toResponse conversion, with the same extractor as create.
			return ResponseUtil.toResponse(templateResp, TemplateGetBody::template);
		} catch (Exception ex) {
			// The id fills the placeholder in the message, and Log4j logs the trailing exception
			// with its stack trace.
			LOGGER.error("Failed to get template with id '{}'", id, ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Updates a template
	 *
	 * @param userSession     Session
	 * @param organizationId  The organization ID
	 * @param id              Id of the Template
	 * @param templateUpdateData Template update data
	 * @return Template as given by the remote service
	 */
	@PUT
	@Path("/{organizationId}/{id}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_CREATE_TEMPLATE")
	@OperationDescription(summary = "Update template")
	@McpRestTool(name = "update", isCriticalTool = true)
	public Response updateTemplate(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			@Parameter(description = "The template ID") @PathParam("id") String id,
			Template templateUpdateData) {
		try {
			DMService dmservice = dataManagementServiceTracker.getService();
			// The path id and the whole request body go to the service together; nothing here
			// checks one against the other.
			ApiResponse<TemplateGetBody> templateResp =
					dmservice.updateTemplate(userSession, hh, organizationId, id, templateUpdateData);
			return ResponseUtil.toResponse(templateResp, TemplateGetBody::template);
		} catch (Exception ex) {
			LOGGER.error("Failed to update template with id '{}'", id, ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Deletes a Template
	 *
	 * @param userSession    Session
	 * @param organizationId The organization ID
	 * @param id             Id of the Template
	 */
	@DELETE
	@Path("/{organizationId}/{id}")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_DELETE_TEMPLATE")
	@OperationDescription(summary = "Delete template")
	@McpRestTool(name = "delete", isCriticalTool = true)
	public Response deleteTemplate(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			@Parameter(description = "The template ID") @PathParam("id") String id
	) {
		try {
			DMService dmservice = dataManagementServiceTracker.getService();
			// The delete result carries no template, so it is typed ApiResponse<Object> and turned
			// into a no-content response without an extractor.
			ApiResponse<Object> response = dmservice.deleteTemplate(userSession, hh, organizationId, id);
			return ResponseUtil.toNoContentResponse(response);
		} catch (Exception ex) {
			LOGGER.error("Failed to delete template with id '{}'", id, ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Gets a list of template
	 *
	 * @param userSession    Session
	 * @param organizationId The organization ID
	 * @return list of template as given by the remote service
	 */
	@POST
	@Path("/{organizationId}/query")
	@BpcEndpoint
	@BpcRoleOrRightRequired(role = "DM_ADMIN", right = "DM_READ_TEMPLATE")
	@OperationDescription(summary = "Query templates")
	@McpRestTool(name = "query")
	public Response queryTemplates(
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			@Parameter(description = "The organization ID, identifies the Data Management instance") @PathParam("organizationId") String organizationId,
			TemplateQueryRequest request
	) {
		try {
			DMService dmservice = dataManagementServiceTracker.getService();
			// The query body is passed on as received; TemplateListBody::templates then picks out
			// the list for the response.
			ApiResponse<TemplateListBody> apiResponse =
					dmservice.queryTemplates(userSession, hh, organizationId, request);
			return ResponseUtil.toResponse(apiResponse, TemplateListBody::templates);
		} catch (Exception ex) {
			// Query failures log no id, because none is in the path.
			LOGGER.error("Failed to query templates", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(errorResponseServiceTracker)
					.build();
		}
	}
}
