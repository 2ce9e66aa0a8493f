/*
 * Converts exceptions into JSON REST responses and rebuilds them from such responses. The header
 * overload picks the language from the X-BPC-Language header, falling back to "en", then delegates
 * to the language overload, which maps a SystemException to its web status or 500 and wraps any
 * other exception in a core error code. reconstructSystemException parses a response body as a
 * JSON map and rebuilds a SystemException when the map has an "error" key.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class ResponseUtil {

    @Deprecated
    public static Response responseForException(Exception ex) {
        // The cast selects the String overload, since a bare null would match both the HttpHeaders
        // and the String overloads; no "en" fallback applies here.
        return responseForException((String) null, ex);
    }

    public static Response responseForException(HttpHeaders headers, Exception ex) {
        String language = (headers == null) ? null : headers.getHeaderString("X-BPC-Language");
        if (StringUtil.isNullOrEmpty(language)) {
            language = "en";
        }
        return responseForException(language, ex);
    }

    public static Response responseForException(String language, Exception ex) {
        if (ex instanceof SystemException) {
            SystemException sex = (SystemException) ex;
            sex.setLanguage(language);
            // An existing "error" entry is kept; only when it is absent is the cause's localized
            // message copied in.
            if ((sex.get("error") == null) && (sex.getCause() != null)) {
                sex.set("error", sex.getCause().getLocalizedMessage());
            }

            ErrorCode errorCode = sex.getErrorCode();
            if (errorCode instanceof WebErrorCode) {
                return Response.status(((WebErrorCode) errorCode).getResponseStatus()).type("application/json").entity(sex.asErrorResponseMap()).build();
            } else {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type("application/json").entity(sex.asErrorResponseMap()).build();
            }
        } else {
            if (ex instanceof UnsupportedOperationException) {
                return Response.status(CoreErrorCode.UNSUPPORTED_OPERATION.getResponseStatus()).type("application/json").entity(SystemException.wrap(ex, CoreErrorCode.UNSUPPORTED_OPERATION).asErrorResponseMap()).build();
            } else {
                return Response.status(CoreErrorCode.UNEXPECTED.getResponseStatus()).type("application/json").entity(SystemException.wrap(ex, CoreErrorCode.UNEXPECTED).asErrorResponseMap()).build();
            }
        }
    }

    public static SystemException reconstructSystemException(Response r) {
        try {
            String respString = r.readEntity(String.class);
            Map respMap = JsonUtil.getInstance().convertJsonStringToPojo(respString, Map.class);
            if ((respMap != null) && (respMap.containsKey("error"))) {
                return SystemException.createFromErrorResponseMap(respMap);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

}
