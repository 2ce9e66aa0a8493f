/*
 * Converts exceptions into HTTP responses and converts error responses back into SystemException,
 * either from a Response or from its map form, using a caller-supplied list of enum classes. The
 * static helpers choose the response language from explicit options or request headers and fall
 * back to en.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

public interface ErrorResponseService {

    Response responseForException(Exception e);

    /**
     * The options record bundles language, headers, cookies and request URI, and it replaces the
     * deprecated overloads that take these separately.
     */
    Response responseForException(Exception e, ResponseForExceptionOptions options);

    @Deprecated(since = "5.0.0", forRemoval = true)
    Response responseForException(Exception e, NewCookie[] cookies);

    @Deprecated(since = "5.0.0", forRemoval = true)
    Response responseForException(HttpHeaders httpHeaders, Exception e);

    @Deprecated(since = "5.0.0", forRemoval = true)
    Response responseForException(HttpHeaders httpHeaders, Exception e, NewCookie[] cookies);

    @Deprecated(since = "5.0.0", forRemoval = true)
    Response responseForException(String language, Exception e);

    @Deprecated(since = "5.0.0", forRemoval = true)
    Response responseForException(String language, Exception e, NewCookie[] cookies);

    SystemException reconstructSystemException(Response response, List<Class<? extends Enum<?>>> registeredEnums);

    SystemException createSystemExceptionFromErrorResponse(Map<String, Object> response, List<Class<? extends Enum<?>>> registeredEnums);

    Map<String, Object> asMap(Response response);

    /**
     * Reads the X-BPC-Language header. A null headers object or a null or empty value yields en,
     * so a missing header gives en and a header of de gives de.
     */
    static String getBpcLanguage(HttpHeaders httpHeaders) {
        var language = httpHeaders == null ? null : httpHeaders.getHeaderString("X-BPC-Language");

        if (StringUtil.isNullOrEmpty(language))
            language = "en";

        return language;
    }

    /**
     * Precedence: null options give en; otherwise a non-empty explicit language wins; otherwise
     * the headers decide, and null headers also end in en.
     */
    static String getBpcLanguage(ResponseForExceptionOptions options) {
        if (options == null)
            return "en";
        else if (!StringUtil.isNullOrEmpty(options.language()))
            return options.language();
        else
            return getBpcLanguage(options.httpHeaders());
    }

    record ResponseForExceptionOptions(String language, HttpHeaders httpHeaders, NewCookie[] cookies, String requestUri) {

        /**
         * All four components are null, so getBpcLanguage resolves the language to en.
         */
        public static ResponseForExceptionOptions defaultOptions() {
            return new ResponseForExceptionOptions(null, null, null, null);
        }
    }
}
