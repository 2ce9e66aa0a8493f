/*
 * Turns an exception into an HTTP 500 response whose entity is the error map built by
 * Utils.errorResponseMap.
 */
package de.solnotor.bpc.module.flextable.application.utils;

import de.solnotor.bpc.module.flextable.application.Utils;

import javax.ws.rs.core.Response;

public class ResponseUtils {

  private ResponseUtils() {
  }

  public static Response getErrorResponse(Exception e) {
    return Response.serverError().entity(Utils.errorResponseMap(e)).build();
  }
}
