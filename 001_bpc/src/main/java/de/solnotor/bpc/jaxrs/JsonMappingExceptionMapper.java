/*
 * Converts any Jackson JsonProcessingException escaping a JAX-RS resource into an error Response.
 * The exception's message is wrapped in a JsonPayloadSerializationException and handed to the
 * ErrorResponse builder together with the ErrorResponseService tracker. onStartup creates that
 * tracker, so it must run before the first toResponse call.
 */
package de.solnotor.bpc.jaxrs;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.JsonPayloadSerializationException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Provider
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonProcessingException> {

    private static final Logger LOGGER = LogManager.getLogger(JsonMappingExceptionMapper.class);
    
    private final BundleContext bundleContext;
    /**
     * Null until onStartup runs.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    @Context
    private ResourceInfo resourceInfo;


    public JsonMappingExceptionMapper(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }


    /**
     * Called on startup of the bundle.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        errorResponseServiceTracker = new BpcServicesTracker<ErrorResponseService>(bundleContext, ErrorResponseService.class);
    }


    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }


    @Override
    public Response toResponse(JsonProcessingException exception) {
        LOGGER.debug("Called toResponse() due to a JsonProcessingException: {}", exception.getMessage());

        // The original exception type and stack trace are not carried over; only the message
        // reaches the response builder.
        return ErrorResponse
            .forException(new JsonPayloadSerializationException(exception.getMessage()))
            .usingTracker(errorResponseServiceTracker)
            .build();
    }
    
}
