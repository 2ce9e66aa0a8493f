/*
 * Exposes the forms repository as JSON endpoints for listing, reading, creating, updating and
 * deleting forms and their versions. Every handler looks up the manager through
 * Module.getInstance().getManager() on each call and delegates the work to it. It then wraps the
 * returned form, set of forms or config map in a 200 response. Each handler catches its own
 * failures and turns them into responses through ErrorResponse, using the error-response service
 * tracker that all handlers share. That tracker exists only after onStartup, and onShutdown passes
 * this instance to BpcServicesTracker.stopAll, so the lifecycle order is onStartup, then requests,
 * then onShutdown.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * The class-level path is the root, so each method path such as /forms/{formId} is matched
 * directly below the application's base path.
 */
@Path( "/" )
@ApplicationPath( "cxf/bpc-forms" )
@Tag( name = "Forms API" )
public class RestInterface
{

    private static final Logger LOGGER = LogManager.getLogger( RestInterface.class );
    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup runs; every catch block hands it to ErrorResponse, so a failure
     * before startup passes a null tracker.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only stores the bundle context; the tracker that needs it is built later in onStartup.
     */
    public RestInterface( BundleContext bundleContext )
    {
        LOGGER.info( "RestInterface bundleContext={}", bundleContext );
        this.bundleContext = bundleContext;
    }

    public void onStartup()
    {
        LOGGER.info( "onStartup" );
        // Builds the ErrorResponseService tracker from the stored bundle context; a second call
        // replaces the field's reference with a new tracker.
        errorResponseServiceTracker = new BpcServicesTracker<>( bundleContext, ErrorResponseService.class );
    }

    public void onShutdown()
    {
        LOGGER.info( "onShutdown" );
        BpcServicesTracker.stopAll( this );
    }


    /**
     * Access needs a user session plus either the FORMS_READ_ALL right or the FORMS_ADMIN role.
     * The manager's set is returned unchanged, so which versions appear, and in what order,
     * depends on the manager.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/forms" )
    @BpcRoleOrRightRequired( right = "FORMS_READ_ALL", role = "FORMS_ADMIN" )
    @BpcUserSessionRequired
    @OperationDescription( summary = "Get all forms listed in the forms repository.", description = "Get all forms listed in the forms repository.\n" +
            "Only the latest version of each form is returned.\n" )
    @ReturnDescription( "List of all forms in forms repository as JSON. Each object has form configuration in config entry and other meta data.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 401 : Unauthorized\n" )
    public Response getFormsList()
    {
        try {
            Set<Form> forms = Module.getInstance().getManager().getForms();
            return Response.ok( forms ).build();
        } catch (Exception ex) {
            // Any exception from the manager, checked or runtime, becomes a response built by
            // ErrorResponse instead of escaping to the JAX-RS runtime.
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }


    /**
     * Access needs a session plus the FORMS_ADD right or the FORMS_ADMIN role; formId comes from
     * the path, and name and config come from the JSON body.
     */
    @OperationDescription( summary = "Add a new form to the forms repository with specified id.", description = "Add a new form to the forms repository with specified id.\n" +
            "If a form with the specified id already exists, the form is updated.\n" +
            "Example:\n" +
            "[source,json]\n" +
            "----\n" +
            "{\n" +
            "     \"name\": \"Name of Form\",\n" +
            "     \"config\": {\n" +
            "         \"metaData\": {\n" +
            "             \"id\": \"form_id\",\n" +
            "             \"version\": 1\n" +
            "         },\n" +
            "         \"configuration\": {},\n" +
            "         \"components\": [\n" +
            "             {\n" +
            "                 \"type\": \"textfield\",\n" +
            "                 \"label\": \"Textfeld\"\n" +
            "             }\n" +
            "         ]\n" +
            "     }\n" +
            "}\n" +
            "----\n" )
    @ReturnDescription( "Created form as JSON. Object has form configuration in config entry and other meta data.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 400 : Form validation failed or structure of provided form is wrong\n- 401 : Unauthorized\n" )
    @Produces( MediaType.APPLICATION_JSON )
    @POST
    @Path( "/forms/{formId}" )
    @BpcRoleOrRightRequired( right = "FORMS_ADD", role = "FORMS_ADMIN" )
    @BpcUserSessionRequired
    public Response addForm( @Parameter( description = "id of the new form." ) @PathParam( "formId" ) String formId,
                             Map<String, Object> formInput )
    {
        try {
            // The body must be a JSON object: a non-string name or non-object config throws
            // ClassCastException, and a null body throws NullPointerException, both ending in the
            // catch below. Missing keys reach addForm as null. For example, posting
            // {"name":"N","config":{...}} to /forms/f1 calls addForm("f1", "N", {...}).
            Form form = Module.getInstance().getManager().addForm( formId, (String) formInput.get( "name" ), (Map<String, Object>) formInput.get( "config" ) );
            return Response.ok( form ).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @OperationDescription( summary = "Update a form in the forms repository.", description = "Update a form in the forms repository.\n" +
            "The version is automatically incremented.\n" +
            "If no form with specified id exists, the form is created with version 1.\n" +
            "Example:\n" +
            "[source,json]\n" +
            "----\n" +
            "{\n" +
            "     \"name\": \"Name of Form\",\n" +
            "     \"config\": {\n" +
            "         \"metaData\": {\n" +
            "             \"id\": \"form_id\",\n" +
            "             \"version\": 2\n" +
            "         },\n" +
            "         \"configuration\": {},\n" +
            "         \"components\": [\n" +
            "             {\n" +
            "                 \"type\": \"textfield\",\n" +
            "                 \"label\": \"Textfeld\"\n" +
            "             }\n" +
            "         ]\n" +
            "     }\n" +
            "}\n" +
            "----\n" )
    @ReturnDescription( "Created form as JSON. Object has form configuration in config entry and other meta data.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 400 : Form validation failed or structure of provided form is wrong\n- 401 : Unauthorized\n" )
    @Produces( MediaType.APPLICATION_JSON )
    @PUT
    @Path( "/forms/{formId}/{version}" )
    @BpcRoleOrRightRequired( right = "FORMS_UPDATE", role = "FORMS_ADMIN" )
    @BpcUserSessionRequired
    public Response updateForm( @Parameter( description = "id of the form. The old and new form have the same id." ) @PathParam( "formId" ) String formId,
                                @Parameter( description = "version of the new form." ) @PathParam( "version" ) String version,
                                Map<String, Object> formInput )
    {
        try {
            // Makes the same manager call with the same body fields as addForm; only formId is
            // taken from the path, and the version of the stored result comes from the manager.
            Form form = Module.getInstance().getManager().addForm( formId, (String) formInput.get( "name" ), (Map<String, Object>) formInput.get( "config" ) );
            return Response.ok( form ).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/forms/{formId}" )
    @BpcUserSessionRequired
    @OperationDescription( summary = "Get a specific form with latest version of the forms repository.", description = "Get a specific form with latest version of the forms repository." )
    @ReturnDescription( "Specified form as JSON. Object has form configuration in config entry and other meta data.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 401 : Unauthorized\n" )
    public Response getForm( @Parameter( description = "id of the form." ) @PathParam( "formId" ) String formId )
    {
        try {
            // Only a session is required here, with no role or right. The manager's result is
            // returned as is, so how an unknown id is handled is decided by getForm.
            Form form = Module.getInstance().getManager().getForm( formId );
            return Response.ok( form ).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/forms/{formId}/{version}" )
    @BpcUserSessionRequired
    @OperationDescription( summary = "Get a specific form with specific version of the forms repository.",
            description = "Get a specific form with specific version of the forms repository.\n" +
                    "If the version does not exist, the latest version is returned.\n" )
    @ReturnDescription( "Specified form as JSON. Object has form configuration in config entry and other meta data.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 401 : Unauthorized\n" )
    public Response getFormVersion( @Parameter( description = "id of the form." ) @PathParam( "formId" ) String formId,
                                    @Parameter( description = "version of the form." ) @PathParam( "version" ) String version )
    {
        try {
            // Integer.parseInt rejects text such as "v2" or "3000000000" with
            // NumberFormatException, which lands in the general catch below; "+2" parses to 2.
            Form form = Module.getInstance().getManager().getForm( formId, Integer.parseInt( version ) );
            return Response.ok( form ).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/history/{formId}" )
    @BpcRoleOrRightRequired( right = "FORMS_READ_HISTORY", role = "FORMS_ADMIN" )
    @BpcUserSessionRequired
    @OperationDescription( summary = "Get all versions of a form in the forms repository.", description = "Get all versions of a form in the forms repository." )
    @ReturnDescription( "List of all form versions with specified id in forms repository as JSON. Each object has form configuration in config entry and other meta data.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 401 : Unauthorized\n" )
    public Response getFormHistory( @Parameter( description = "id of the form." ) @PathParam( "formId" ) String formId )
    {
        try {
            // Needs FORMS_READ_HISTORY or FORMS_ADMIN in addition to a session; returns whatever
            // set of versions the manager holds for the id.
            Set<Form> forms = Module.getInstance().getManager().getFormHistory( formId );
            return Response.ok( forms ).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/config/{formId}" )
    @BpcUserSessionRequired
    @OperationDescription( summary = "Get the configuration of a specific form with latest version of the forms repository.", description = "Get the configuration of a specific form with latest version of the forms repository." )
    @ReturnDescription( "Configuration of specified form as JSON.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 401 : Unauthorized\n" )
    public Response getFormConfig( @Parameter( description = "id of the form." ) @PathParam( "formId" ) String formId )
    {
        try {
            Form form = Module.getInstance().getManager().getForm( formId );
            // Only the config map is serialized, so the body omits the other Form properties such
            // as name, version and timestamp at the top level.
            return Response.ok( form.getConfig() ).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/config/{formId}/{version}" )
    @BpcUserSessionRequired
    @OperationDescription( summary = "Get the configuration of a specific form with specified version of the forms repository.",
            description = "Get the configuration of a specific form with specified version of the forms repository.\n" +
                    "If the version does not exist, the configuration of the latest version is returned.\n" )
    @ReturnDescription( "Configuration of specified form as JSON.\n\n" +
            "HTTP Status Code\n\n- 200 : OK\n- 401 : Unauthorized\n" )
    public Response getFormVersionConfig( @Parameter( description = "id of the form." ) @PathParam( "formId" ) String formId,
                                          @Parameter( description = "version of the form." ) @PathParam( "version" ) String version )
    {
        try {
            // Parses the version the same way as getFormVersion, so the same NumberFormatException
            // path applies, then returns only the config map.
            Form form = Module.getInstance().getManager().getForm( formId, Integer.parseInt( version ) );
            return Response.ok( form.getConfig() ).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }


/**
 * Access needs a session plus the FORMS_DELETE right or the FORMS_ADMIN role.
 */
@Produces(MediaType.APPLICATION_JSON)
@DELETE
@Path("/forms/{formId}/{version}")
@BpcRoleOrRightRequired(right = "FORMS_DELETE", role = "FORMS_ADMIN")
@BpcUserSessionRequired
@OperationDescription(summary = "Delete a specific version of a form from the forms repository.",
        description = "Delete a specific version of a form from the forms repository.\n" +
                "Only the specified version is removed.\n")
@ReturnDescription("HTTP Status Code\n\n- 200 : OK (deleted)\n- 400 : Invalid version\n- 401 : Unauthorized\n- 404 : Form/version not found\n")
public Response deleteFormVersion(@Parameter(description = "id of the form.") @PathParam("formId") String formId,
                                  @Parameter(description = "version of the form to delete.") @PathParam("version") String version)
{
    try {
        // The version is parsed in its own try, so a malformed value yields a bare 400 before the
        // manager is touched. For example, /forms/f1/x returns 400, while /forms/f1/2 calls
        // deleteFormVersion("f1", 2).
        int v;
        try {
            v = Integer.parseInt(version);
        } catch (NumberFormatException nfe) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // Exceptions from the manager, whatever their type, go to the general catch, where
        // ErrorResponse decides the status.
        Module.getInstance().getManager().deleteFormVersion(formId, v);
        // Success is a 200 with an empty body.
        return Response.ok().build();
    } catch (Exception ex) {
        return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
}


@Produces(MediaType.APPLICATION_JSON)
@DELETE
@Path("/forms/{formId}")
@BpcRoleOrRightRequired(right = "FORMS_DELETE", role = "FORMS_ADMIN")
@BpcUserSessionRequired
@OperationDescription(summary = "Delete a form (all versions) from the forms repository.",
        description = "Deletes the form with the given id including all persisted versions.\n")
@ReturnDescription("HTTP Status Code\n\n- 200 : OK (deleted)\n- 401 : Unauthorized\n- 404 : Form not found\n")
public Response deleteForm(@Parameter(description = "id of the form.") @PathParam("formId") String formId)
{
    try {
        Module.getInstance().getManager().deleteForm(formId);
        return Response.ok().build();
    } catch (NoFormFoundException nf) {
        // NoFormFoundException is caught ahead of the general handler, so a missing form gives a
        // bare 404 instead of an ErrorResponse body.
        return Response.status(Response.Status.NOT_FOUND).build();
    } catch (Exception ex) {
        return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
}

}
