/*
 * Exposes monitoring logs over REST as GET /logs/{logName} for callers with a user session. The
 * method rejects a request with no instanceId and puts the query values into a parameter map. It
 * hands the map and log name to a new RequestHandler, which fetches the log from the backend tied
 * to that instance. Any exception on that path is logged and turned into a 500 JSON error by
 * ExceptionUtils. The constructor and lifecycle hooks hold no state and do nothing.
 */
package de.solnotor.bpc.module.ismonitoring;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path("/logs")
public class Endpoints {
    private static final Logger LOG = Logger.getLogger(Endpoints.class.getName());

    /**
     * The bundle context is accepted but not kept, so nothing here depends on it.
     */
    public Endpoints(BundleContext bc) {
    }

    public void onStartup() {
    }

    public void onShutdown() {
    }

    /**
     * Paging values stay strings and are forwarded unparsed, so a non-numeric limit is passed on
     * as is; absent start and limit become "0" and "10".
     */
    @GET
    @Path("/{logName}")
    @BpcUserSessionRequired
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getMonitorLogs(
            @Context UserSession session,
            @PathParam("logName") String logName,
            @QueryParam("instanceId") @DefaultValue("") String instanceId,
            @QueryParam("start") @DefaultValue("0") String startIndex,
            @QueryParam("limit") @DefaultValue("10") String noOfItems,
            @QueryParam("Filtering") String filter,
            @QueryParam("Sorting") String sortOrder,
            @QueryParam("lang") String lang,
            @QueryParam("columnOption") String columnOption,
            @QueryParam("columnName") String columnName,
            @QueryParam("databaseName") String databaseName,
            @QueryParam("LogTable") String logTable) {

        try {
            // A missing instanceId arrives as "" because of its default, and the thrown exception
            // becomes a 500 response through the catch below.
            if (instanceId.isEmpty()) {
                throw new MonitoringException("instanceId can not be null");
            }
            // Building the handler already resolves the backend URL and checks the session's right
            // to use the backend, so those failures also land in the catch.
            RequestHandler reqHandler = new RequestHandler(session, instanceId);

            Map<String, Object> filterParams = new HashMap<>();

            // These two values are fixed and cannot be set by the caller.
            filterParams.put("format", "xml");
            filterParams.put("userType", "processUser");
            filterParams.put("startIndex", startIndex);
            filterParams.put("noOfItems", noOfItems);
            // Absent optional parameters are stored as null; RequestHandler skips null entries
            // when building the query string.
            filterParams.put("lang", lang);
            filterParams.put("logTable", logTable);
            filterParams.put("databaseName", databaseName);
            filterParams.put("sorting", sortOrder);
            filterParams.put("filtering", filter);
            filterParams.put("columnOption", columnOption);
            filterParams.put("columnName", columnName);

            return reqHandler.handle(logName, filterParams);
        } catch (Exception e) {
            // A log name rejected by RequestHandler also ends here and yields a 500, not a 400.
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return ExceptionUtils.getErrorResponse(e);
        }
    }

}
