package de.solnotor.bpc.api;

import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Build an error response for an exception.
 * <p>
 * The error message can be localized by using {@link #language(String)}
 * or {@link #languageFrom(HttpHeaders)}.
 */
public class ErrorResponse {

	/**
	 * Each static entry point starts a new builder; chain the rest and finish with build().
	 */
	public static ErrorResponseBuilder forException(final Exception ex)
	{
		return ErrorResponseBuilder.newInstance().forException(ex);
	}

	public static ErrorResponseBuilder usingTracker(final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker)
	{
		return ErrorResponseBuilder.newInstance().usingTracker(errorResponseServiceTracker);
	}

	public static ErrorResponseBuilder languageFrom(final HttpHeaders httpHeaders)
	{
		return ErrorResponseBuilder.newInstance().languageFrom(httpHeaders);
	}

	public static ErrorResponseBuilder language(final String language)
	{
		return ErrorResponseBuilder.newInstance().language(language);
	}

	/**
	 * Rebuild {@link SystemException} systemException object from a server
	 * response to a client using the provided error code enumeration (your custom system error code enum).
	 *
	 * @param errorResponseServiceTracker Remember to call {@link BpcServicesTracker#close()}
	 *                                    after reconstructing the exception, e.g.:
	 *                                    <pre>
	 *                                        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
	 *
	 *                                        try (BpcServicesTracker&lt;ErrorResponseService&gt; errorResponseServiceTracker = new BpcServicesTracker&lt;&gt;(bundleContext, ErrorResponseService.class))
	 *                                        {
	 *                                        ...
	 *                                        }
	 *                                    </pre>
	 * @param r                           the server response with the system exception to be re-created
	 * @param usingErrorCodeEnum          the enumeration class
	 */
	public static <T extends Enum<T>> SystemException reconstructSystemException(final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker, final Response r, Class<T> usingErrorCodeEnum)
	{
		// A missing service gives null instead of an exception, so callers must handle null.
		try {
			return errorResponseServiceTracker.getService().reconstructSystemException(r, usingErrorCodeEnum);

		} catch (ServiceNotFoundException snfex) {
			return null;
		}
	}

	/**
	 * Rebuild {@link SystemException} systemException object from a server
	 * response to a client using the provided error code enumeration (your custom system error code enum).
	 *
	 * @param r                    the server response with the system exception to be re-created
	 * @param usingErrorCodeEnum   the enumeration class
	 */
	public static <T extends Enum<T>> SystemException reconstructSystemException(final Response r, Class<T> usingErrorCodeEnum)
	{
		// A missing service gives null instead of an exception, so callers must handle null.
		try {
			return getErrorResponseService().reconstructSystemException(r, usingErrorCodeEnum);

		} catch (ServiceNotFoundException snfex) {
			return null;
		}
	}


	// Builder
	public static class ErrorResponseBuilder
	{
		private Exception ex = null;
		private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker = null;
		private HttpHeaders httpHeaders = null;
		private String language = null;

		private ErrorResponseBuilder() {}

		/**
		 * Builders are created only through the static methods of ErrorResponse.
		 */
		private static ErrorResponseBuilder newInstance() {
			return new ErrorResponseBuilder();
		}

		public ErrorResponseBuilder forException(final Exception ex) {
			this.ex = ex;
			return this;
		}

		public ErrorResponseBuilder usingTracker(final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
			this.errorResponseServiceTracker = errorResponseServiceTracker;
			return this;
		}

		public ErrorResponseBuilder languageFrom(final HttpHeaders httpHeaders)
		{
			this.httpHeaders = httpHeaders;
			return this;
		}

		public ErrorResponseBuilder language(final String language) {
			this.language = language;
			return this;
		}

		public Response build() {
			try {
				// A tracker set with usingTracker is used and left open; without one, a
				// short-lived tracker is opened for this lookup.
				final ErrorResponseService errorResponseService = this.errorResponseServiceTracker != null ? this.errorResponseServiceTracker.getService() : getErrorResponseService();

				// An explicit language wins over headers; with neither, only the exception is
				// passed on.
				if (language != null)
				{
					return errorResponseService.responseForException(language, ex);
				}
				else if (httpHeaders != null)
				{
					return errorResponseService.responseForException(httpHeaders, ex);
				}

				return errorResponseService.responseForException(ex);

			} catch (ServiceNotFoundException snfex) {
				// Even without the service the caller gets a 500 response, not an exception.
				return this.shouldNotHappenWorkaroundResponse();
			}
		}

		/**
		 * Fallback response used when the error response service is not available.
		 */
		private Response shouldNotHappenWorkaroundResponse() {
			// Always status 500 with the body
			// {"error":{"code":1,"name":"UNEXPECTED","message":...}}.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.type("application/json")
					.entity(Map.of("error",
							Map.of("code", 1,
							       "name", "UNEXPECTED",
									"message", "Failed to get the mandatory error response service." )
					)).build();
		}
	}

	/**
	 * Get the error response service from the OSGi container.
	 *
	 * @return the service instance
	 * @throws ServiceNotFoundException when no implementation of this service is registered
	 */
	private static ErrorResponseService getErrorResponseService() throws ServiceNotFoundException
	{
		// FrameworkUtil.getBundle returns null when this class is not loaded from an OSGi bundle,
		// so this needs a running OSGi container.
		final BundleContext bundleContext = FrameworkUtil.getBundle(ErrorResponse.class).getBundleContext();

		// The tracker is closed when this method returns, after the service has been fetched.
		try (BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class)) {
			return errorResponseServiceTracker.getService();
		}
	}
}
