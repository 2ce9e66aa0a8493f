/*
 * Provides HTTP endpoints that list loggers with their levels, list the accepted level names, and
 * set one logger's level through a Karaf LogService reached via a service tracker. onStartup must
 * run before any request, because it creates the trackers that the endpoints read. onShutdown is
 * its counterpart. Every endpoint catches any exception and turns it into an error response, using
 * the request headers for the language.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.java.Log;

import org.apache.karaf.log.core.LogService;
import org.osgi.framework.BundleContext;

@Path("loggers")
@Log
public class LoggersEndpoint {

	private final BundleContext bundleContext;

	/**
	 * Both trackers stay null until onStartup runs, so an endpoint called earlier fails in its try
	 * block.
	 */
	private BpcServicesTracker<LogService> karafLogServiceTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	/**
	 * Built once in the constructor and shared by getValidLogLevels and setLogLevel, so the listed
	 * levels and the accepted levels always match.
	 */
	private final Set<String> validLogLevels;

	public LoggersEndpoint(BundleContext bundleContext) {
		log.info("LoggersEndpoint bundleContext=" + bundleContext);
		this.bundleContext = bundleContext;
		validLogLevels = SetUtil.setOf("OFF", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "DEFAULT");
	}

	public void onStartup() {
		log.info("onStartup");
		karafLogServiceTracker = new BpcServicesTracker<>(bundleContext, LogService.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	public void onShutdown() {
		log.info("onShutdown");
		// Passes this endpoint as the owner of the trackers created in onStartup.
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Get all loggers with their log levels.
	 */
	@GET
	@Path("/all")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "LOGGERS_ADMIN", right = "LOGGERS_LIST_ALL", message = "Not allowed to get a list of all loggers.")
	public Response getAllLoggers(@Context HttpHeaders hh) {
		log.info("getAllLoggers");
		try {
			LogService karafLogService = karafLogServiceTracker.getService();
			// The "ALL" argument asks Karaf for every logger at once, returned as a map from
			// logger name to level.
			Map<String, String> loggers = karafLogService.getLevel("ALL");
			// Loggers array
			List<Map<String, Object>> resp = new ArrayList<Map<String, Object>>();
			for (String logger : loggers.keySet()) {
				// a logger set back to DEFAULT keeps its name without a level
				resp.add(MapUtil.mapOf("name", logger, "level", loggers.get(logger)));
			}
			// The loggers are sent as a JSON array of {name, level} objects.
			return Response.ok(resp).build();
		} catch (Exception ex) {
			// Failures in the lookup or the service call end up here, not as an unhandled server
			// error.
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Get all valid log levels.
	 */
	@GET
	@Path("/levels/valid")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "LOGGERS_ADMIN", right = "LOGGERS_LIST_VALID_LEVELS", message = "Not allowed to get a list of all valid log levels.")
	public Response getValidLogLevels(@Context HttpHeaders hh) {
		log.info("getValidLogLevels");
		try {
			return Response.ok(validLogLevels).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Set the log level for a logger.
	 */
	@POST
	@Path("/level")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "LOGGERS_ADMIN", right = "LOGGERS_SET_LEVEL", message = "Not allowed to set the log level of a logger.")
	public Response setLogLevel(@FormParam("logger") String logger, @FormParam("level") String level, @Context HttpHeaders hh) {
		log.info("setLogLevel");
		try {
			// Validate the input
			if (StringUtil.isNullOrEmpty(level)) {
				throw new IllegalArgumentException("The path parameter 'level' is not set.");
			}
			// Upper-casing makes the check case-insensitive, so "warn" becomes "WARN" and passes,
			// while "verbose" becomes "VERBOSE" and is rejected.
			level = level.toUpperCase();
			if (!validLogLevels.contains(level)) {
				throw new IllegalArgumentException("The path parameter value '" + level + "' of 'level' is invalid. Must be one of: " + validLogLevels);
			}
			// The level is checked first, so a request missing both values reports only the
			// missing level.
			if (StringUtil.isNullOrEmpty(logger)) {
				throw new IllegalArgumentException("The query parameter 'logger' is not set.");
			}
			// Set log level
			LogService karafLogService = karafLogServiceTracker.getService();
			// "DEFAULT" is passed through unchanged, like the other accepted names.
			karafLogService.setLevel(logger, level);
			return Response.ok().build();
		} catch (Exception ex) {
			// The IllegalArgumentExceptions thrown above also reach this handler, so invalid input
			// comes back as an error response with its message.
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

}
