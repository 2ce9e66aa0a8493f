/*
 * Serves the demo module's REST endpoints under demoRestPath: a public greeting, a session-bound
 * greeting, two endpoints that call HelloService, and one guarded by a role or right. onStartup
 * must run before say or sayloud are called, because it creates the trackers that supply
 * HelloService and ErrorResponseService from the bundle context, and onShutdown stops them again.
 * Any exception thrown while getting or calling the service is logged and turned into an error
 * response whose language follows the request headers.
 */
package de.solnotor.bpc.module.demo;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("demoRestPath")
@Tag(name = "Demo Module API")
public class DemoRestClass
{
    private static final Logger LOGGER = LogManager.getLogger( DemoRestClass.class );

    /**
     * Used only to create the service trackers in onStartup; the constructor itself does no
     * service lookup.
     */
    private final BundleContext bundleContext;

    /**
     * Null until onStartup runs; supplies the HelloService, such as the HelloServiceImpl
     * registered by DemoActivator.
     */
    private BpcServicesTracker<HelloService> helloServiceTracker;

    /**
     * Tracks the ErrorResponseService used to build readable error responses in the REST endpoints of this class.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public DemoRestClass(BundleContext bundleContext)
    {
        LOGGER.info( "DemoRestClass bundleContext={}", bundleContext );
        this.bundleContext = bundleContext;
    }

    /**
     * Creates the service trackers used by the REST endpoints.
     */
    public void onStartup()
    {
        LOGGER.info( "onStartup" );
        // The error tracker is needed by the catch blocks of say and sayloud, the hello tracker by
        // their try blocks, so both must exist before either endpoint is called.
        errorResponseServiceTracker = new BpcServicesTracker<>( bundleContext, ErrorResponseService.class );

        helloServiceTracker = new BpcServicesTracker<>( bundleContext, HelloService.class );
    }

    /**
     * Stops all service trackers of this instance.
     */
    public void onShutdown()
    {
        LOGGER.info( "onShutdown" );
        BpcServicesTracker.stopAll( this );
    }

    @GET
    @Path( "/" )
    @BpcEndpoint
    @OperationDescription(
            summary = "This is a method which can be called without a BPC session.",
            description = "This is a method which can be called without a BPC session."
    )
    public Response demoGet()
    {
        // Carries no session or role annotation and returns a fixed text regardless of the
        // request.
        return Response.ok( "Hallo Welt!" ).build();
    }

    @GET
    @Path( "/auth" )
    @BpcUserSessionRequired
    @OperationDescription(
            summary =
                    "This is a method which can only be called from user with a BPC Session.\n" +
                            "It is important to add BpcJAXRSInvoker in the context.xml !\n",
            description =
                    "This is a method which can only be called from user with a BPC Session.\n" +
                            "It is important to add BpcJAXRSInvoker in the context.xml !\n"
    )
    @ReturnDescription(
            "A simple text message with the login name from the user session."
    )
    public Response demoAuthGet( @Context UserSession userSession )
    {
        // The UserSession is injected per request; for a session with login name "admin" the body
        // is "admin, you are a BPC user!".
        return Response.ok( userSession.getLoginName() + ", you are a BPC user!" ).build();
    }

    @GET
    @Path( "/say" )
    @BpcEndpoint
    @OperationDescription(
            summary = "This method uses the HelloService.say()",
            description = "This method uses the HelloService.say()"
    )
    @ReturnDescription(
            "The text created by the HelloService method say()."
    )
    public Response demoSay( @Context HttpHeaders hh )
    {
        try
        {
            // With HelloServiceImpl the body is "Hello!"; a failure while fetching or calling the
            // service falls into the catch below.
            return Response.ok( helloServiceTracker.getService().say() ).build();
        }
        catch ( Exception ex )
        {
            LOGGER.error( "Calling HelloService.say() failed.", ex );
            // The exception, the request's language headers and the tracked ErrorResponseService
            // together determine the error body and status.
            return ErrorResponse
                    .forException( ex )
                    .languageFrom( hh )
                    .usingTracker( errorResponseServiceTracker )
                    .build();
        }
    }

    @GET
    @Path( "/sayloud" )
    @BpcEndpoint
    @OperationDescription(
            summary =
                "This method uses the HelloService.sayLoud() to show the error response generation when a custom exception\n" +
                        "has been thrown. This happens when the given 'what' query parameter contains the value 'demo'.\n",
            description =
                "This method uses the HelloService.sayLoud() to show the error response generation when a custom exception\n" +
                        "has been thrown. This happens when the given 'what' query parameter contains the value 'demo'.\n" +
                        "\n" +
                        "Example call without exception:\n" +
                        "http://{{bpc_host}}:{{bpc_port}}/cxf/demo-module/demoRestPath/sayloud?what=solnotor\n" +
                        "\n" +
                        "Example call with exception and error response:\n" +
                        "http://{{bpc_host}}:{{bpc_port}}/cxf/demo-module/demoRestPath/sayloud?what=just_a_demo\n"
    )
    @ReturnDescription(
            "The words sayed loud."
    )
    public Response demoSayLoud(
            @Parameter( description= "the words to say loud" ) @QueryParam( "what" ) String what,
            @Context HttpHeaders hh
    )
    {
        try
        {
            // "solnotor" returns "SOLNOTOR"; "just_a_demo" throws InvalidSayLoudException, which
            // builds an error response with code SAY_LOUD_FAILED. A missing 'what' parameter
            // arrives as null and fails in sayLoud, so it ends in the same catch block.
            return Response.ok( helloServiceTracker.getService().sayLoud( what ) ).build();
        }
        catch ( Exception ex )
        {
            LOGGER.error( "Calling HelloService.sayLoud() failed.", ex );
            // InvalidSayLoudException passes SAY_LOUD_FAILED (HTTP 400) and a map holding 'what'
            // and a timestamp to its superclass, which fills the '${what}' placeholder of its
            // message.
            return ErrorResponse
                    .forException( ex )
                    .languageFrom( hh )
                    .usingTracker( errorResponseServiceTracker )
                    .build();
        }
    }

    @GET
    @Path( "/sayrestricted" )
    @BpcRoleOrRightRequired(
            role = "DEMO_ADMIN",
            right = "SAY_RESTRICTED",
            message = "Not allowed to call this endpoint."
    )
    @OperationDescription(
            summary = "This endpoint can only be called from a user having the required role or right.",
            description = "This endpoint can only be called from a user having the required role or right."
    )
    @ReturnDescription(
            "Just an info message that the user has the required role or right."
    )
    public Response demoSayRestricted( @Context HttpHeaders hh )
    {
        // Access is decided by the BpcRoleOrRightRequired annotation naming DEMO_ADMIN or
        // SAY_RESTRICTED; the body itself checks nothing and does not read the headers.
        return Response.ok( "Great, you have the role or right." ).build();
    }
}
