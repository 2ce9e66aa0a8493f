/*
 * Exposes JSON endpoints to read an instance's structure and rows, write and delete rows, trigger
 * a refresh, read metadata, create and drop tables, and list the host's network interfaces. Most
 * handlers build a Query from path and query parameters, attach a parsed JSON body or filter, and
 * return the Query's own response. Caught exceptions are logged and answered by ResponseUtils as a
 * 500 with an error body. Row writes are gated by canWrite and table changes by isAdmin, and both
 * checks run before any body is parsed. Refresh and table drop announce themselves by posting
 * flextable events through EventUtil.
 */
package de.solnotor.bpc.module.flextable.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.flextable.FTModule;
import de.solnotor.bpc.module.flextable.application.Query;
import de.solnotor.bpc.module.flextable.application.utils.EventUtil;
import de.solnotor.bpc.module.flextable.application.utils.NetworkUtils;
import de.solnotor.bpc.module.flextable.application.utils.ResponseUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.osgi.framework.BundleContext;

@Produces({MediaType.APPLICATION_JSON})
@Path("/")
public class Rest {

  private static final Logger LOG = Logger.getLogger(Rest.class.getName());

  // Every request shares this one mapper through messageStringToMap, and it is never reconfigured
  // after creation.
  private static final ObjectMapper mapper = new ObjectMapper();

  public Rest(BundleContext bc) {
  }

  // Parses a JSON object string into a HashMap; invalid JSON or a JSON array throws, and the
  // calling handlers turn that into the 500 error response.
  public static Map<String, Object> messageStringToMap(String s) throws JsonProcessingException {
    TypeReference<HashMap<String, Object>> typeRef = new TypeReference<>() {
    };
    return mapper.readValue(s, typeRef);
  }

  public void onStartup() {
  }

  public void onShutdown() {
  }

  @GET
  @BpcUserSessionRequired
  @Path("/{instanceId}/structure")
  public Response instanceInfo(@PathParam("instanceId") String instanceId,
      @Context UserSession session) {
    try {
      return new Query(instanceId, session, null, "instanceInfo", true).returnAsResponse();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "FETCH DATA ERROR", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  // Paging values default to start 0, limit 10 and page 0, and details defaults to true; all of
  // them go straight into the Query.
  @GET
  @BpcUserSessionRequired
  @Path("/{instanceId}/data")
  public Response fetchData(
      @PathParam("instanceId") String instanceId,
      @Context UserSession session,
      @QueryParam("id") String id,
      @QueryParam("pluginParentInstanceId") String pluginParentInstanceId,
      @QueryParam("page") @DefaultValue("0") int page,
      @QueryParam("start") @DefaultValue("0") int start,
      @QueryParam("limit") @DefaultValue("10") int limit,
      @QueryParam("filters") @DefaultValue("") String filterJsonStr,
      @QueryParam("details") @DefaultValue("true") boolean details) {
    try {
      Query q = new Query(instanceId, id, start, limit, session, details, pluginParentInstanceId, false,
          page);
      // The filter step runs only when a non-empty value is sent, e.g. filters={"name":"x"} gives
      // a one-entry map. reAddSetQuery is called only after that filter is set, and invalid JSON
      // yields the error response instead of unfiltered rows.
      if (filterJsonStr != null && !filterJsonStr.isEmpty()) {
        q.setFilter(messageStringToMap(filterJsonStr));
        q.reAddSetQuery();
      }
      return q.returnAsResponse();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "FETCH DATA ERROR", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  @POST
  @BpcUserSessionRequired
  @Path("/{instanceId}/data")
  public Response createRow(
      @Context UserSession session,
      String body,
      @PathParam("instanceId") String instanceId,
      @QueryParam("id") String id) {
    try {
      // The write check comes first, so a forbidden caller gets 403 before any Query is built or
      // the body is read.
      if (!canWrite(session, instanceId)) {
        return Response.status(Status.FORBIDDEN).build();
      }

      Query q = new Query(instanceId, session, id, "createRow", true);
      // The raw request body must be a JSON object; anything else throws and is answered through
      // the catch block.
      q.setDataMap(messageStringToMap(body));
      return q.returnAsResponse();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "ERROR UPDATING ROW", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  @PUT
  @BpcUserSessionRequired
  @Path("/{instanceId}/data")
  public Response updateRow(
      @Context UserSession session,
      String body,
      @PathParam("instanceId") String instanceId,
      @QueryParam("id") String id) {
    try {
      if (!canWrite(session, instanceId)) {
        return Response.status(Status.FORBIDDEN).build();
      }

      Query q = new Query(instanceId, session, id, "updateRow", true);
      q.setDataMap(messageStringToMap(body));
      return q.returnAsResponse();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "ERROR UPDATING ROW", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  // Deleting needs the same writer or admin role as create and update; no body is read, and the id
  // query parameter chooses the row.
  @DELETE
  @BpcUserSessionRequired
  @Path("/{instanceId}/data")
  public Response deleteRow(
      @Context UserSession session,
      @PathParam("instanceId") String instanceId,
      @QueryParam("id") String id,
      @QueryParam("details") @DefaultValue("false") boolean details) {
    try {
      if (!canWrite(session, instanceId)) {
        return Response.status(Status.FORBIDDEN).build();
      }

      return new Query(instanceId, session, id, "deleteRow", true).returnAsResponse();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "ERROR DELETING ROW", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  @PUT
  @BpcUserSessionRequired
  @Path("/{instanceId}/refresh")
  @BpcRoleOrRightRequired
  public Response refreshData(
      @PathParam("instanceId") String instanceId,
      @Context UserSession session) {
    try {
      // sendEvent catches and logs its own failures, so this answers 201 even when no event was
      // posted.
      EventUtil.sendEvent("tableRefresh", instanceId, session);
      return Response.status(201).build();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "ERROR SENDING REFRESH EVENT", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  @GET
  @BpcUserSessionRequired
  @Path("/{instanceId}/info")
  @BpcRoleOrRightRequired
  public Response getInfo(
      @PathParam("instanceId") String instanceId,
      @Context UserSession session,
      @QueryParam("mode") @DefaultValue("driver") String mode,
      @QueryParam("types") @DefaultValue("") String types,
      @QueryParam("schemaName") @DefaultValue("") String schemaName,
      @QueryParam("table") @DefaultValue("") String tableName) {
    try {
      Query q = new Query(instanceId, session, tableName, mode,
          schemaName.isEmpty() ? null : schemaName);
      // Types are split on commas and upper-cased without trimming, so "table,view" becomes
      // [TABLE, VIEW], while "table, view" keeps a leading space in " VIEW".
      if (types != null && !types.isEmpty()) {
        String[] typeList = types.split(",");
        List<String> selectedTypes = Arrays.stream(typeList).map(String::toUpperCase).toList();
        q.setDatabaseTypes(selectedTypes);
      }

      return q.returnAsResponse();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "FETCH META DATA ERROR", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  @POST
  @BpcUserSessionRequired
  @Path("/{instanceId}/admin/table/{tableName}")
  public Response createTable(
      @PathParam("instanceId") String instanceId,
      @PathParam("tableName") String tableName,
      @Context UserSession session,
      String body) {
    try {
      // Only holders of the configured admin role may create tables, and the check runs before the
      // body is read.
      if (!isAdmin(session)) {
        return Response.status(Status.FORBIDDEN).build();
      }

      Query q = new Query(instanceId, session, tableName, "create");
      Map<String, Object> data = messageStringToMap(body);

      // A body without a columns key gets a bare 500 status with no error body, unlike the
      // exceptions handled below.
      if (!data.containsKey("columns")) {
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
      }

      q.setDataMap(data);
      return q.returnAsResponse();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Table not created properly", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  @DELETE
  @BpcUserSessionRequired
  @Path("/{instanceId}/admin/table/{tableName}")
  public Response deleteTable(
      @PathParam("instanceId") String instanceId,
      @PathParam("tableName") String tableName,
      @Context UserSession session) {
    try {
      if (!isAdmin(session)) {
        return Response.status(Status.FORBIDDEN).build();
      }
      Query q = new Query(instanceId, session, tableName, "drop");
      // The drop runs through run rather than returnAsResponse, and the tableDropped event is
      // posted only if run returns without throwing.
      q.run();
      EventUtil.sendEvent("tableDropped", instanceId, session);
      return Response.status(Status.NO_CONTENT).build();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Table not deleted properly", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }

  boolean isAdmin(UserSession session) {
    // The admin role name is read from the module setting db_admin_role, so changing that setting
    // changes who counts as admin.
    return session.hasRole(FTModule.getInstance().getAsString("db_admin_role"));
  }

  boolean canWrite(UserSession session, String instanceId) {
    boolean isAdmin = isAdmin(session);

    if (isAdmin) {
      return true;
    }

    if (instanceId == null) {
      return false;
    }

    // For instanceId "orders" the required role is flextable_orders_writer; admins never reach
    // this check.
    String roleName = "flextable_" + instanceId + "_writer";
    return session.hasRole(roleName);
  }

  @GET
  @BpcUserSessionRequired
  @Path("/info/net")
  @BpcRoleOrRightRequired
  public Response networkDetails() {
    try {
      // Returns each network interface of the server host with its flags and addresses as JSON.
      // Only IOException is caught here, so other runtime errors are left to the JAX-RS layer.
      return Response.status(200).entity(new NetworkUtils().getInterfaces()).build();
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Error retrieving network details", e);
      return ResponseUtils.getErrorResponse(e);
    }
  }
}
