/*
 * Offers REST operations that refresh lookup-join data and clear lookup-join caches. The work is
 * delegated to the replication module, which also receives the caller's session, and to the log
 * service module. Each call resolves its module afresh through the ModuleManager tracker created
 * in onStartup, so the endpoint must be started before it serves requests. Refresh-all and
 * clear-caches call both modules in a fixed order, while each single-target refresh calls only
 * one. Every failure, including a missing service or module, is logged and returned as an error
 * response instead of being thrown.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.logservice.LogServiceModule;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("configuration")
@Tag(name = "Lookup Joins API", description = "These are the lookup joins endpoints.")
public class ConfigurationLookupJoinsEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(ConfigurationLookupJoinsEndpoint.class);

    private final BundleContext bundleContext;

    /**
     * Both stay null until onStartup assigns them.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;

    public ConfigurationLookupJoinsEndpoint(BundleContext bundleContext) {
        LOGGER.info("ConfigurationLookupJoinsEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates the trackers that both module helpers and the error responses depend on; a request
     * handled before this would dereference null fields.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Releases the trackers through BpcServicesTracker.stopAll.
        BpcServicesTracker.stopAll(this);
    }


    /**
     * Resolved on every call rather than cached. It declares ServiceNotFoundException and
     * ModuleNotFoundException, which the endpoint methods catch and turn into error responses.
     */
    private ReplicationModule getReplicationModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);
    }

    private LogServiceModule getLogServiceModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
    }

    /**
     * Replication jobs are refreshed first and log services second. If the replication step
     * throws, the log services are not refreshed. If the log service step throws afterwards, the
     * caller gets an error although the replication refresh was already sent.
     */
    @POST
    @Path("/lookupjoins/refresh")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(
            role = "LOOKUP_JOINS_ADMIN",
            right = "LOOKUP_JOINS_REFRESH_ALL",
            message = "Not allowed to refresh all lookup joins")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Refresh the lookup joins data of all replication jobs and log services related indices.",
            description = "Refresh the lookup joins data of all replication jobs and log services related indices.")
    public Response refreshAllLookupJoins(@Context HttpHeaders hh,
                                          @Context UserSession userSession) {
        LOGGER.info("refreshAllLookupJoins");

        try {
            getReplicationModule().sendRefreshLookupJoinsOfAllReplicationJobsActionToPlugin(userSession);
            getLogServiceModule().refreshAllLookupJoins();
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Could not refresh the lookup joins of all replication jobs.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Refreshes only the named replication job; this method passes the ID on as given, without
     * checking it.
     */
    @POST
    @Path("/lookupjoins/refresh/replicationjob/{replicationJobId}")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(
            role = "LOOKUP_JOINS_ADMIN",
            right = "LOOKUP_JOINS_REFRESH",
            message = "Not allowed to refresh lookup joins")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Refresh the lookup joins data of a replication job related index.",
            description = "Refresh the lookup joins data of a replication job related index.")
    public Response refreshLookupJoinsOfReplicationJob(@Parameter(description = "the ID of the replication job")
                                                       @PathParam("replicationJobId") String replicationJobId,
                                                       @Context HttpHeaders hh,
                                                       @Context UserSession userSession) {
        LOGGER.info("refreshLookupJoinsOfReplicationJob replicationJobId={}", replicationJobId);

        try {
            getReplicationModule().sendRefreshLookupJoinsOfReplicationJobActionToPlugin(replicationJobId, userSession);
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Could not refresh the lookup joins of the replication job with the id: {}", replicationJobId, ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Unlike the replication variant, this takes no user session, because the log service module
     * is called with the ID alone.
     */
    @POST
    @Path("/lookupjoins/refresh/logservice/{logServiceId}")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(
            role = "LOOKUP_JOINS_ADMIN",
            right = "LOOKUP_JOINS_REFRESH",
            message = "Not allowed to refresh lookup joins")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Refresh the lookup joins data of a log service related index.",
            description = "Refresh the lookup joins data of a log service related index.")
    public Response refreshLookupJoinsOfLogService(@Parameter(description = "the ID of the log service")
                                                   @PathParam("logServiceId") String logServiceId) {
        LOGGER.info("refreshLookupJoinsOfLogService logServiceId={}", logServiceId);

        try {
            getLogServiceModule().refreshLookupJoins(logServiceId);
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Could not refresh the lookup joins of the log service with the id: {}", logServiceId, ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Clears the replication-side caches before the log service caches. If the first step throws,
     * the second is not run and the caller gets an error response.
     */
    @GET
    @Path("/lookupjoins/clearcaches")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(
            role = "LOOKUP_JOINS_ADMIN",
            right = "LOOKUP_JOINS_CLEAR_CACHE",
            message = "Not allowed to clear the lookup join caches")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Clears the internally used lookup joins caches.",
            description = "Clears the internally used lookup joins caches.")
    public Response clearLookupJoinsCache(@Context HttpHeaders hh,
                                          @Context UserSession userSession) {
        LOGGER.info("clearLookupJoinsCache");

        try {
            getReplicationModule().sendClearLookupJoinCachesActionToPlugin(userSession);
            getLogServiceModule().clearLookupJoinCaches();
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Could not clear the lookup join caches.", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

}
