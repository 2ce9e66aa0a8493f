package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Provides advanced access to exceptions contained in Response entities:
 *
 * <p><strong>Convert exception to Response:</strong></p>
 * <pre>{@code
 * try {
 *     // The important code...
 * } catch (Exception ex) {
 *     ErrorResponse.forException(ex).redirectBrowsersToIdpLogin(requestUri, httpHeaders).build();
 * }
 * }</pre>
 *
 * <p><strong>Reconstruct SystemException from Response:</strong></p>
 * <pre>{@code
 * try {
 *    // The important code...
 * } catch (Exception ex) {
 *    SystemException systemException = ErrorResponse.reconstructSystemException(errorResponse, errorCodeEnumClasses);
 *    // handle exception...
 * }
 * }</pre>
 */
public class ErrorResponse {

	/**
	 * Builder for creating {@link Response} objects from {@link Exception}s.
	 *
	 * <p>Example usage:</p>
	 * <pre>{@code
	 * try {
	 *     // The important code...
	 * } catch (Exception ex) {
	 *     ErrorResponse.forException(ex).redirectBrowsersToIdpLogin(requestUri, httpHeaders).build();
	 * }
	 * }</pre>
	 *
	 * <p>Features:</p>
	 * <ul>
	 *   <li>Automatic translation of exception messages based on HTTP headers</li>
	 *   <li>Support for service-based translation through {@link BpcServicesTracker}</li>
	 *   <li>Optional redirection of browser requests to the Identity Provider login page</li>
	 *   <li>Cookie handling for response</li>
	 * </ul>
	 *
	 */
	public static class ErrorResponseBuilder {
		/**
		 * Fields left null reach the service as null options.
		 */
		private Exception ex = null;
		private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker = null;
		private HttpHeaders httpHeaders = null;
		private String language = null;
		private String requestUri;
		private NewCookie[] cookies = null;

		/**
		 * Instances come only from the static entry points, and each of them starts a fresh
		 * builder.
		 */
		private ErrorResponseBuilder() {}

		/**
		 * Creates a new ErrorResponseBuilder.
		 *
		 * @return a new ErrorResponseBuilder instance
		 */
		private static ErrorResponseBuilder newInstance() {
			return new ErrorResponseBuilder();
		}

		/**
		 * Sets the exception to convert into a Response.
		 *
		 * @param ex the exception to convert
		 *
		 * @return this builder for method chaining
		 */
		public ErrorResponseBuilder forException(Exception ex) {
			this.ex = ex;
			return this;
		}

		/**
		 * Sets a tracker for the ErrorResponseService to use.
		 *
		 * <p>If not set, a tracker will be created using the bundle context of this class.</p>
		 *
		 * @param errorResponseServiceTracker the tracker for ErrorResponseService
		 *
		 * @return this builder for method chaining
		 */
		public ErrorResponseBuilder usingTracker(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
			this.errorResponseServiceTracker = errorResponseServiceTracker;
			return this;
		}

		/**
		 * Specifies HTTP headers to extract language information from.
		 *
		 * <p>The language is typically used to select the appropriate description version
		 * of the exception for translation.</p>
		 *
		 * @param httpHeaders HTTP headers containing language information
		 *
		 * @return this builder for method chaining
		 */
		public ErrorResponseBuilder languageFrom(HttpHeaders httpHeaders) {
			this.httpHeaders = httpHeaders;
			return this;
		}

		/**
		 * Explicitly sets the language ISO code for exception translation.
		 *
		 * @param language the language ISO code
		 *
		 * @return this builder for method chaining
		 */
		public ErrorResponseBuilder language(final String language) {
			this.language = language;
			return this;
		}

		/**
		 * Configures the response to redirect browser requests to the Identity Provider login page.
		 *
		 * <p>A redirect to the IDP is performed when both of the following conditions are met:
		 * 1. SystemException contains enough information to find the type of the IDP
		 *    (massiveauth_token_invalid_grant exceptions are included, other exceptions are not).
		 * 2. The given httpHeaders were from a browser.</p>
		 *
		 * @param requestUri the originating request URI
		 * @param httpHeaders HTTP headers containing User-Agent information
		 *
		 * @return this builder for method chaining
		 */
		public ErrorResponseBuilder redirectBrowsersToIdpLogin(String requestUri, HttpHeaders httpHeaders) {
			// Only a request whose User-Agent looks like a browser keeps the URI. Otherwise
			// requestUri stays null, and that is what suppresses the redirect. These headers are
			// not stored, so the language still has to come from languageFrom or language.
			if (isAgentAWebBrowser(httpHeaders)) {
				this.requestUri = requestUri;
			}
			return this;
		}

		/**
		 * Sets cookies to include in the response.
		 *
		 * @param cookies array of cookies to include
		 *
		 * @return this builder for method chaining
		 */
		public ErrorResponseBuilder cookies(NewCookie[] cookies) {
			this.cookies = cookies;
			return this;
		}

		/**
		 * Builds the Response based on the configured parameters.
		 *
		 * <p>If the ErrorResponseService is not available, a fallback response is returned.</p>
		 *
		 * @return a Response containing information about the exception
		 */
		public Response build() {
			try {
				// An explicitly supplied tracker takes precedence; without one, a short-lived
				// tracker on this bundle is used for every build. A ServiceNotFoundException from
				// either path ends in the fixed fallback response.
				final ErrorResponseService errorResponseService = errorResponseServiceTracker != null ? errorResponseServiceTracker.getService() : getErrorResponseService();
				// Any option may still be null here if its setter was never called. Setters can
				// run in any order, and the last call for a field wins.
				ErrorResponseService.ResponseForExceptionOptions options = new ErrorResponseService.ResponseForExceptionOptions(language, httpHeaders, cookies, requestUri);
				// ex is passed as is, so it is null if forException was never called.
				return errorResponseService.responseForException(ex, options);
			} catch (ServiceNotFoundException snfex) {
				// The fallback ignores language, cookies and redirect: the body is always the same
				// untranslated JSON with status 500, code 1 and name UNEXPECTED.
				return shouldNotHappenWorkaroundResponse();
			}
		}

		/**
		 * Creates a fallback response when the ErrorResponseService is unavailable.
		 *
		 * @return a basic error response
		 */
		private Response shouldNotHappenWorkaroundResponse() {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type("application/json")
					.entity(Map.of("error", Map.of("code", 1, "name", "UNEXPECTED", "message", "Failed to get the mandatory error response service.")))
					.build();
		}
	}

	/**
	 * Creates a builder to convert an exception to a Response.
	 *
	 * <p>Example usage:</p>
	 * <pre>{@code
	 * try {
	 *     // The important code...
	 * } catch (Exception ex) {
	 *     ErrorResponse.forException(ex).redirectBrowsersToIdpLogin(requestUri, httpHeaders).build();
	 * }
	 * }</pre>
	 *
	 * @param ex the exception to convert to a Response
	 * @return a builder for creating the Response
	 */
	public static ErrorResponseBuilder forException(Exception ex) {
		return ErrorResponseBuilder.newInstance().forException(ex);
	}

	/**
	 * Creates a builder to convert an exception to a Response using a specific service tracker.
	 *
	 * <p>Example usage:</p>
	 * <pre>{@code
	 * try {
	 *     // The important code...
	 * } catch (Exception ex) {
	 *     errorResponse = ErrorResponse.usingTracker(errorResponseServiceTracker).forException(ex).build();
	 * }
	 * }</pre>
	 *
	 * @param errorResponseServiceTracker tracker for the ErrorResponseService
	 * @return a builder for creating the Response
	 */
	public static ErrorResponseBuilder usingTracker(final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
		return ErrorResponseBuilder.newInstance().usingTracker(errorResponseServiceTracker);
	}

	/**
	 * Creates a builder for a Response using language information from HTTP headers.
	 *
	 * <p>Example usage:</p>
	 * <pre>{@code
	 * Response response = ErrorResponse
	 *     .languageFrom(httpHeaders)
	 *     .forException(ex)
	 *     .build();
	 * }</pre>
	 *
	 * @param httpHeaders HTTP headers containing language information
	 * @return a builder for creating the Response
	 */
	public static ErrorResponseBuilder languageFrom(HttpHeaders httpHeaders) {
		return ErrorResponseBuilder.newInstance().languageFrom(httpHeaders);
	}

	/**
	 * Creates a builder for a Response with an explicit language setting.
	 *
	 * <p>Example usage:</p>
	 * <pre>{@code
	 * Response response = ErrorResponse
	 *     .language(languageIsoCode)
	 *     .forException(ex)
	 *     .build();
	 * }</pre>
	 *
	 * @param language the language ISO code
	 * @return a builder for creating the Response
	 */
	public static ErrorResponseBuilder language(String language) {
		return ErrorResponseBuilder.newInstance().language(language);
	}

	/**
	 * Creates a builder for a Response that redirects browsers to the IDP login page.
	 *
	 * <p>For non-browser clients, the SystemException is rendered normally in the JSON body.</p>
	 *
	 * <p>A redirect to the IDP is performed when both of the following conditions are met:
	 * <ul>
	 *   <li>The SystemException contains enough information to determine the IDP type</li>
	 *   <li>The request originated from a browser</li>
	 * </ul>
	 * </p>
	 *
	 * <p>Example usage:</p>
	 * <pre>{@code
	 * Response response = ErrorResponse
	 *     .redirectBrowsersToIdpLogin(requestUri, httpHeaders)
	 *     .forException(ex)
	 *     .build();
	 * }</pre>
	 *
	 * @param requestUri the originating request URI
	 * @param httpHeaders HTTP headers containing User-Agent information
	 * @return a builder for creating the Response
	 */
	public static ErrorResponseBuilder redirectBrowsersToIdpLogin(final String requestUri, final HttpHeaders httpHeaders) {
		return ErrorResponseBuilder.newInstance().redirectBrowsersToIdpLogin(requestUri, httpHeaders);
	}

	/**
	 * Reconstructs a SystemException from a Response entity.
	 *
	 * <p>Example usage:</p>
	 * <pre>{@code
	 * try {
	 *    // The important code...
	 * } catch (Exception ex) {
	 *    SystemException systemException = ErrorResponse.reconstructSystemException(errorResponse, errorCodeEnumClasses);
	 *    // handle exception...
	 * }
	 * }</pre>
	 *
	 * @param errorResponseServiceTracker tracker for the ErrorResponseService
	 * @param response Response containing error information
	 * @param errorCodeEnumClasses list of enum classes for error codes
	 * @return the reconstructed SystemException, or null if the service is not available
	 *
	 * @throws NullPointerException if errorResponseServiceTracker or response is null
	 */
	public static SystemException reconstructSystemException(final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker, final Response response, final List<Class<? extends Enum<?>>> errorCodeEnumClasses) {
		// Both checks run before the lookup, so null arguments fail with NullPointerException
		// instead of turning into a null result. errorCodeEnumClasses is passed on unchecked.
		Objects.requireNonNull(errorResponseServiceTracker, "errorResponseServiceTracker must not be null");
		Objects.requireNonNull(response, "response must not be null");

		try {
			return errorResponseServiceTracker.getService().reconstructSystemException(response, errorCodeEnumClasses);
		} catch (ServiceNotFoundException snfex) {
			// Null here means only that the service could not be found.
			return null;
		}
	}

	/**
	 * Reconstructs a SystemException from a Response entity using the default service.
	 *
	 * @param response Response containing error information
	 * @param errorCodeEnumClasses list of enum classes for error codes
	 * @return the reconstructed SystemException, or null if the service is not available
	 *
	 * @see #reconstructSystemException(BpcServicesTracker, Response, List)
	 */
	public static SystemException reconstructSystemException(final Response response, final List<Class<? extends Enum<?>>> errorCodeEnumClasses) {
		Objects.requireNonNull(response, "response must not be null");

		try {
			// Same contract as the tracker overload, but the service is looked up through a
			// per-call tracker.
			return getErrorResponseService().reconstructSystemException(response, errorCodeEnumClasses);
		} catch (ServiceNotFoundException snfex) {
			return null;
		}
	}

	/**
	 * Gets the ErrorResponseService from the bundle context.
	 *
	 * @return the ErrorResponseService
	 *
	 * @throws ServiceNotFoundException if the service cannot be found
	 */
	private static ErrorResponseService getErrorResponseService() throws ServiceNotFoundException {
		BundleContext bundleContext = FrameworkUtil.getBundle(ErrorResponse.class).getBundleContext();
        // try-with-resources closes the tracker as soon as getService returns, so each call opens
        // and closes its own tracker. Outside an OSGi framework FrameworkUtil.getBundle yields
        // null and this throws NullPointerException, which build only lets through because it
        // catches just ServiceNotFoundException.
        try (BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class)) {
            return errorResponseServiceTracker.getService();
        }
	}

	/**
	 * Determines if the request originated from a web browser based on the User-Agent header.
	 *
	 * <p>The lower-cased User-Agent string is checked against a list of browser signatures
	 * (chrome, firefox, safari, edge, trident, msie, opera, gecko, mozilla). If at least two
	 * of them are contained, the request is considered to come from a browser.</p>
	 *
	 * @param httpHeaders HTTP headers of the request, may be null
	 *
	 * @return true if the request originated from a browser, false otherwise
	 */
	private static boolean isAgentAWebBrowser(final HttpHeaders httpHeaders) {
		// Null headers count as a non-browser.
		if (httpHeaders == null) {
			return false;
		}

		String userAgent = httpHeaders.getHeaderString(HttpHeaders.USER_AGENT);
		// A missing or empty User-Agent counts as a non-browser, so no redirect is prepared.
		if (StringUtil.isNullOrEmpty(userAgent)) {
			return false;
		}

		String userAgentLowerCase = userAgent.toLowerCase();
		// Matching is by substring on the lower-cased value, and at least two hits are needed. For
		// example, "Mozilla Firefox" hits mozilla and firefox (2) and counts as a browser. "curl"
		// hits none, and a value containing only "Mozilla" hits one, so neither counts as a
		// browser.
		String[] browserSignatures = {"chrome", "firefox", "safari", "edge", "trident", "msie", "opera", "gecko", "mozilla"};

		// Heuristic. The more signatures match, the more likely it is a browser.
		return Arrays.stream(browserSignatures).filter(userAgentLowerCase::contains).count() >= 2;
	}
}
