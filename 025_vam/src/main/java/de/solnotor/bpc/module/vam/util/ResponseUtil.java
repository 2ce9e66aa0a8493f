/*
 * Converts an ApiResponse into a JAX-RS Response. An error always becomes 400 with an ApiError
 * entity. A success becomes 200, 201 or 204, and for 200 and 201 the entity is the body of the
 * single item after passing it through the mapper. Every public method except toNoContentResponse
 * goes through the private three-argument toResponse.
 */
package de.solnotor.bpc.module.vam.util;

import de.solnotor.bpc.module.vam.dto.responses.ApiError;
import de.solnotor.bpc.module.vam.dto.responses.ApiResponse;

import java.util.function.Function;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public final class ResponseUtil {

    private ResponseUtil() {
        super();
    }

    public static <T, U> Response toResponse(final ApiResponse<T> apiResponse, final Function<? super T, ? extends U> mapper) {
        return toResponse(apiResponse, mapper, Status.OK);
    }

    public static <T, U> Response toCreatedResponse(final ApiResponse<T> apiResponse, final Function<? super T, ? extends U> mapper) {
        return toResponse(apiResponse, mapper, Status.CREATED);
    }

    private static <T, U> Response toResponse(final ApiResponse<T> apiResponse, final Function<? super T, ? extends U> mapper, final Status status) {
        // The error check runs first, so on an error the mapper is never called and the requested
        // status is ignored.
        if (apiResponse.isError()) {
            final var error = new ApiError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            return Response.status(Status.BAD_REQUEST).entity(error).build();
        }
        // The body stays null when there is no single item or the item has no body, so the caller
        // still gets the given status, just without an entity.
        U body = null;
        final var item = apiResponse.singleResponse();
        if ((item != null) && (item.body() != null)) {
            body = mapper.apply(item.body());
        }
        return Response.status(status).entity(body).build();
    }

    public static <T> Response toResponse(final ApiResponse<T> apiResponse) {
        // The identity mapper passes the item body through unchanged as the entity.
        return toResponse(apiResponse, Function.identity());
    }

    public static <T> Response toNoContentResponse(final ApiResponse<T> apiResponse) {
        if (apiResponse.isError()) {
            final var error = new ApiError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            return Response.status(Status.BAD_REQUEST).entity(error).build();
        }
        return Response.noContent().build();
    }

}
