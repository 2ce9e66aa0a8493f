/*
 * Offers administrative operations that hand work to LookupJoinsManager: refreshing lookup joins
 * for everything, for one replication job or for one log service, and clearing the lookup join
 * caches. Refreshes are reached with POST and cache clearing with GET. Each operation is guarded
 * by a role or right through @BpcRoleOrRightRequired. The LookupJoinsManager tracker and the error
 * response tracker are created in onStartup and stopped in onShutdown, so requests depend on
 * onStartup having run. Failures are logged and converted with ErrorResponse, without taking a
 * language from the request headers.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path("configuration")
public class ConfigurationLookupJoinsEndpoint {

	private static final Logger LOG = Logger.getLogger(ConfigurationLookupJoinsEndpoint.class.getName());

	//
	// module variables
	//
	private final BundleContext bundleContext;

	//
	// services
	//
	private BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;
	/**
	 * Both tracker fields stay null until onStartup, and the handlers use them without null
	 * checks.
	 */
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	//
	// constructor
	//
	public ConfigurationLookupJoinsEndpoint(BundleContext bundleContext) {
		LOG.info("ConfigurationLookupJoinsEndpoint bundleContext="+bundleContext);
		this.bundleContext = bundleContext;
	}

	//
	// module listener
	//
	public void onStartup() {
		LOG.info("onStartup");

		// Created here rather than in the constructor, so each service is looked up through the
		// tracker at request time.
		lookupJoinsManagerTracker = new BpcServicesTracker<LookupJoinsManager>(bundleContext, LookupJoinsManager.class);
		errorResponseServiceTracker = new BpcServicesTracker<ErrorResponseService>(bundleContext, ErrorResponseService.class);
	}

	public void onShutdown() {
		LOG.info("onShutdown");

		BpcServicesTracker.stopAll(this);
	}

	/****************************************************************
	 * 
	 * lookup joins
	 * 
	 ***************************************************************/

	@POST
	@Path("/lookupjoins/refresh")
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOOKUP_JOINS_ADMIN", right = "LOOKUP_JOINS_REFRESH_ALL", message = "Not allowed to refresh all lookup joins")
	public Response refreshLookupJoinsOfAllReplicationJobs() {
		// Needs role LOOKUP_JOINS_ADMIN or the broader right LOOKUP_JOINS_REFRESH_ALL, unlike the
		// targeted refreshes below, which accept LOOKUP_JOINS_REFRESH.
		LOG.info("refreshLookupJoinsOfAllReplicationJobs");

		try {
			LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
			lookupJoinsManager.refreshAllLookupJoins();

			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not refresh the lookup joins of all replication jobs.", ex);

			return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * The path id is passed to the manager as given, with no check here. The manager decides what
	 * an unknown or empty id means, and any exception it throws becomes an error response.
	 */
	@POST
	@Path("/lookupjoins/refresh/replicationjob/{replicationJobId}")
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOOKUP_JOINS_ADMIN", right = "LOOKUP_JOINS_REFRESH", message = "Not allowed to refresh lookup joins")
	public Response refreshLookupJoinsOfReplicationJob(@PathParam("replicationJobId") String replicationJobId) {
		// Only the error log below includes the replication job id.
		LOG.info("refreshLookupJoinsOfReplicationJob");

		try {
			LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
			lookupJoinsManager.refreshLookupJoinsOfReplicationJob(replicationJobId);

			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not refresh the lookup joins of the replication job with the id: "+replicationJobId, ex);

			return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Follows the same pattern as the replication job refresh, but with a log service id taken
	 * from the path.
	 */
	@POST
	@Path("/lookupjoins/refresh/logservice/{logServiceId}")
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOOKUP_JOINS_ADMIN", right = "LOOKUP_JOINS_REFRESH", message = "Not allowed to refresh lookup joins")
	public Response refreshLookupJoinsOfLogService(@PathParam("logServiceId") String logServiceId) {
		LOG.info("refreshLookupJoinsOfLogService");

		try {
			LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
			lookupJoinsManager.refreshLookupJoinsOfLogService(logServiceId);

			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not refresh the lookup joins of the log service with the id: "+logServiceId, ex);

			return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns an empty 200 response on success. Any exception from the manager is logged and
	 * mapped to an error response instead.
	 */
	@GET
	@Path("/lookupjoins/clearcaches")
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOOKUP_JOINS_ADMIN", right = "LOOKUP_JOINS_CLEAR_CACHE", message = "Not allowed to clear the lookup join caches")
	public Response clearLookupJoinsCache() {
		LOG.info("clearLookupJoinsCache");

		try {
			LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
			lookupJoinsManager.clearLookupJoinCaches();

			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not clear the lookup join caches.", ex);

			return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
		}
	}
}
