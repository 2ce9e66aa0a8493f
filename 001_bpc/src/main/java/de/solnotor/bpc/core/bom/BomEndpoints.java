/*
 * Serves the bundle BOMs gathered by BomCollectorService as REST endpoints under "bom": reloading
 * the cache, listing all BOMs, listing bundle names, fetching one BOM and downloading one as a
 * file. Each handler fetches the service through a tracker that onStartup creates, so onStartup
 * must run before requests arrive. Every handler catches any exception and builds the reply with
 * ErrorResponse, using the request headers for the language and the error-response service
 * tracker. onShutdown hands this resource to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.bom;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * This JAX-RS resource provides REST endpoints to work with BPC bundle BOMs.
 * It uses the {@link BomCollectorService} to get the requested BOMs.
 */
@Path("bom")
@Tag(name = "BOM API", description = "" +
	"These are the BOM endpoints.\n" +
	"BOM stands for Bill-of-Materials and is an aggregation of all software dependencies the BPC modules/bundles have.\n" +
	"To get listed the modules/bundles must place their BOM to the file `/META-INF/bom.json`.\n")
public class BomEndpoints {

	private static final Logger LOGGER = LogManager.getLogger(BomEndpoints.class);

	/**
	 * Kept only so that onStartup can create the trackers; the constructor does no service lookup.
	 */
	private final BundleContext bundleContext;

	/**
	 * Null until onStartup runs; every handler dereferences it inside its try block, so a request
	 * before startup ends in the catch block.
	 */
	private BpcServicesTracker<BomCollectorService> bomCollectorServiceTracker;

	/**
	 * Passed to ErrorResponse in each catch block; like the BOM tracker it is null before
	 * onStartup.
	 */
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public BomEndpoints(final BundleContext bundleContext) {
		LOGGER.info("BomEndpoints bundleContext=...");
		this.bundleContext = bundleContext;
	}

	/**
	 * Start the endpoints by creating the {@link BpcServicesTracker}s.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		// Calling onStartup again replaces both trackers without stopping the previous ones.
		bomCollectorServiceTracker = new BpcServicesTracker<>(bundleContext, BomCollectorService.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	/**
	 * Stop the endpoints by stopping the {@link BpcServicesTracker}s.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		// The tracker fields keep their references after this call; they are not reset to null.
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Forces a reload of the BOMs.
	 */
	@DELETE
	@Path("/")
	@BpcRoleOrRightRequired(role = "BOMS_ADMIN", right = "BOMS_RELOAD", message = "You are not allowed to force a BOMs re-load.")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	@OperationDescription(
		summary = "Forces a re-load of the BOMs.",
		description = "Forces a re-load of the BOMs."
	)
	public Response forceBomsReload(@Context final HttpHeaders hh) {
		LOGGER.info("forceBomsReload");
		try {
			// forceReload only sets the cache to null under the lock, so this returns quickly with
			// an empty 200; the bundles are read again on the next request that needs a BOM.
			bomCollectorServiceTracker.getService().forceReload();
			return Response.ok().build();
		} catch (final Exception ex) {
			// Any failure, including one from the service lookup, is turned into the error
			// response here.
			return ErrorResponse
				.forException(ex)
				.languageFrom(hh)
				.usingTracker(errorResponseServiceTracker)
				.build();
		}
	}

	/**
	 * Get the BOMs of all BPC bundles.
	 */
	@GET
	@Path("/all")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	@OperationDescription(
		summary = "Get the BOMs of all BPC bundles.",
		description = "Get the BOMs of all BPC bundles."
	)
	@ReturnDescription("" +
		"The requested BOMs. Example response:\n\n" +
		"[source,json]\n----\n" +
		"{\n" +
		"   \"SYMBOLIC_NAME_BUNDLE_1\": BOM_FILE_CONTENT_1,\n" +
		"   \"SYMBOLIC_NAME_BUNDLE_2\": BOM_FILE_CONTENT_2,\n" +
		"   \"SYMBOLIC_NAME_BUNDLE_n\": BOM_FILE_CONTENT_n\n" +
		"}\n----\n\n" +
		"- `SYMBOLIC_NAME_BUNDLE_1` etc. is the symbolic name of the BPC bundle\n" +
		"- `BOM_FILE_CONTENT_1` etc. is the content of the `/META-INF/bom.json` file\n" +
		"")
	public Response getAll(@Context final HttpHeaders hh) {
		LOGGER.info("getAll");
		try {
			// getAllBoms fills the cache on first use and returns a new HashMap copy, so later
			// bundle events do not change this response; the BOM maps inside are the cached ones.
			// Keys are lowercase symbolic names.
			return Response.ok(bomCollectorServiceTracker.getService().getAllBoms(), MediaType.APPLICATION_JSON).build();
		} catch (final Exception ex) {
			return ErrorResponse
				.forException(ex)
				.languageFrom(hh)
				.usingTracker(errorResponseServiceTracker)
				.build();
		}
	}

	/**
	 * Get just the symbolic names of BPC bundles with BOMs.
	 */
	@GET
	@Path("/bundles")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	@OperationDescription(
		summary = "Get just the symbolic names of BPC bundles with BOMs.",
		description = "Get just the symbolic names of BPC bundles with BOMs."
	)
	@ReturnDescription("" +
		"The requested list. Example response:\n\n" +
		"[source,json]\n----\n" +
		"[\n" +
		"   \"SYMBOLIC_NAME_BUNDLE_1\",\n" +
		"   \"SYMBOLIC_NAME_BUNDLE_2\",\n" +
		"   \"SYMBOLIC_NAME_BUNDLE_n\"\n" +
		"]\n----\n" +
		"")
	public Response getSymbolicNamesOfBundlesWithBoms(@Context final HttpHeaders hh) {
		LOGGER.info("getSymbolicNamesOfBundlesWithBoms");
		try {
			// The set is a copy of the cache keys, which are lowercased, so a bundle named
			// "De.Foo.Bar" is listed as "de.foo.bar".
			return Response.ok(bomCollectorServiceTracker.getService().getSymbolicNamesOfBundles()).build();
		} catch (final Exception ex) {
			return ErrorResponse
				.forException(ex)
				.languageFrom(hh)
				.usingTracker(errorResponseServiceTracker)
				.build();
		}
	}

	/**
	 * Get the BOM of a specific BPC bundle by its symbolic name.
	 */
	@GET
	@Path("/bundle/{symbolicNameOfBundle}")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	@ApiResponses({
		// The 404 entry documents the unknown-bundle case, where the service throws a BomException
		// with BOM_NOT_FOUND.
		@ApiResponse(responseCode = "200", description = "OK"),
		@ApiResponse(responseCode = "404", description = "Requested BOM not found")
	})
	@OperationDescription(
		summary = "Get the BOM of a specific BPC bundle by its symbolic name.",
		description = "Get the BOM of a specific BPC bundle by its symbolic name."
	)
	@ReturnDescription("The content of the `/META-INF/bom.json` file")
	public Response getBom(
		@Parameter(description = "the symbolic name of the bundle to get the BOM for")
		@PathParam("symbolicNameOfBundle")
		final String symbolicNameOfBundle,
		@Context final HttpHeaders hh
	) {
		LOGGER.info("getBom symbolicNameOfBundle={}", symbolicNameOfBundle);
		try {
			// The service lowercases the name before lookup, so "DE.FOO" and "de.foo" find the
			// same BOM; an empty name raises BOM_MISSING_INPUT and an unknown one BOM_NOT_FOUND,
			// both handled by the catch block.
			return Response.ok(bomCollectorServiceTracker.getService().getBom(symbolicNameOfBundle)).build();
		} catch (final Exception ex) {
			return ErrorResponse
				.forException(ex)
				.languageFrom(hh)
				.usingTracker(errorResponseServiceTracker)
				.build();
		}
	}

	/**
	 * Download the BOM of a specific BPC bundle by its symbolic name.
	 */
	@GET
	@Path("/bundle/download/{symbolicNameOfBundle}")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "OK"),
		@ApiResponse(responseCode = "404", description = "Requested BOM not found")
	})
	@OperationDescription(
		summary = "Download the BOM of a specific BPC bundle by its symbolic name.",
		description = "Download the BOM of a specific BPC bundle by its symbolic name."
	)
	@ReturnDescription("The content of the `/META-INF/bom.json` file")
	public Response downloadBom(
		@Parameter(description = "the symbolic name of the bundle to download the BOM for")
		@PathParam("symbolicNameOfBundle")
		final String symbolicNameOfBundle,
		@Context final HttpHeaders hh
	) {
		LOGGER.info("downloadBom symbolicNameOfBundle={}", symbolicNameOfBundle);
		try {
			// The lookup and the not-found check run now, so a missing BOM still reaches the catch
			// block; the JSON is only serialized, indented and as UTF-8, when JAX-RS writes the
			// stream.
			final StreamingOutput stream = bomCollectorServiceTracker.getService().downloadBom(symbolicNameOfBundle);
			// The file name uses the path parameter as given, not lowercased: a request for
			// "De.Foo" downloads as "De.Foo.json".
			return Response
				.ok(stream, MediaType.APPLICATION_JSON)
				.header("Content-Disposition", "attachment; filename=\"" + symbolicNameOfBundle + ".json\"")
				.build();
		} catch (final Exception ex) {
			return ErrorResponse
				.forException(ex)
				.languageFrom(hh)
				.usingTracker(errorResponseServiceTracker)
				.build();
		}
	}
}
