/*
 * Turns exceptions into JSON JAX-RS responses and rebuilds SystemExceptions from such responses.
 * Every responseForException overload packs its arguments into a ResponseForExceptionOptions and
 * delegates to the options variant. That variant picks the status from the exception's error code.
 * For a 401 on a known request URI, it may instead return a redirect to a user-flow identity
 * provider's login page. The core module, and through it the identity provider, is looked up
 * through a ModuleManager tracker on each use, and shutdownService stops that tracker.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Service for creating error responses.
 */
public class ErrorResponseServiceImpl implements ErrorResponseService, BpcService {
	
	private static final Logger LOGGER = LogManager.getLogger(ErrorResponseServiceImpl.class);

	private final BundleContext bundleContext;
	
	private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
	
	/**
	 * Throws when no ModuleManager is available or no module has the id "_core"; any such failure
	 * is caught by the redirect branch below.
	 */
	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return (CoreModule)moduleManagerTracker.getService().getModuleById("_core");
	}	

	public ErrorResponseServiceImpl(BundleContext bundleContext) {
		
		this.bundleContext = bundleContext;
		
		this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOGGER.info("shutdownService");
		BpcServicesTracker.stopAll(this);
	}
	
	@Override
	public Response responseForException(Exception ex) {			
		return responseForException(ex, ResponseForExceptionOptions.defaultOptions());
	}
	
	@Override
	public Response responseForException(Exception ex, ResponseForExceptionOptions options) {			
		// A null options argument behaves the same as the default options.
		if(options == null) options = ResponseForExceptionOptions.defaultOptions();
		
		if(ex instanceof SystemException) {
			SystemException sex = (SystemException) ex;
			
			// The language is set on the exception before asErrorResponseMap is called further
			// down, so the error map is built for the request's language.
			String language = ErrorResponseService.getBpcLanguage(options);
			sex.setLanguage(language);
			
			// Copies the cause's localized message into the "error" property only when that
			// property is still unset, so a value set by the thrower is kept.
			if(sex.get("error") == null && sex.getCause() != null) 
				sex.set("error", sex.getCause().getLocalizedMessage());
			
			
			ErrorCode errorCode = sex.getErrorCode();
			
			if(errorCode instanceof WebErrorCode) {
				// The redirect is tried only when both a request URI is present and the status is
				// 401; every other web error code goes straight to the JSON response with its own
				// status.
				if(StringUtil.isNullOrEmpty(options.requestUri()) == false 
						&& ((WebErrorCode) errorCode).getResponseStatus() == Response.Status.UNAUTHORIZED) {
					// Any failure while resolving the identity provider or building its login URI
					// is logged and falls through to the ordinary 401 JSON response.
					try {
						IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
						// Identity providers that are not user-flow providers also fall through to
						// the JSON 401 response.
						if(identityProvider instanceof UserFlowIdentityProvider) {
							UserFlowIdentityProvider userFlowIdentityProvider =(UserFlowIdentityProvider)identityProvider;
							URI idpLoginUri = userFlowIdentityProvider.createAuthenticationRequestURIWithRedirect(options.requestUri());
							// For an OIDC identity provider, the auth state cookie ties the login to
							// this browser.
							if(identityProvider instanceof OidcIdentityProvider)
								return Response.fromResponse(buildRedirectResponse(idpLoginUri)).cookie(((OidcIdentityProvider) identityProvider).createAuthStateCookie(idpLoginUri)).build();
							// The redirect carries no entity and none of the cookies from the
							// options.
							return buildRedirectResponse(idpLoginUri);
						}
					} catch (Exception e) {
						LOGGER.warn("Error while building redirect response - producing a regular 401 error instead.", e);
					}
				}
				
				return buildResponse(((WebErrorCode) errorCode).getResponseStatus(), options.cookies(), sex.asErrorResponseMap());
			}
			else {
				// A SystemException whose error code has no HTTP status of its own is reported as
				// 500.
				return buildResponse(Response.Status.INTERNAL_SERVER_ERROR, options.cookies(), sex.asErrorResponseMap());
			}
		}
		else if(ex instanceof UnsupportedOperationException) {
			// Non-SystemExceptions are wrapped so the body has the same error-map shape; for
			// example, an UnsupportedOperationException gets the UNSUPPORTED_OPERATION code and
			// that code's status.
			return buildResponse(CoreErrorCode.UNSUPPORTED_OPERATION.getResponseStatus(), options.cookies(), SystemException.wrap(ex, CoreErrorCode.UNSUPPORTED_OPERATION).asErrorResponseMap());
		}
		else {
			return buildResponse(CoreErrorCode.UNEXPECTED.getResponseStatus(), options.cookies(), SystemException.wrap(ex, CoreErrorCode.UNEXPECTED).asErrorResponseMap());
		}
	}
	
	@Override
	public Response responseForException(Exception ex, NewCookie[] cookies) {
		// Only the language, headers and cookies positions of the options are filled by these
		// overloads; the rest stay null.
		ResponseForExceptionOptions options = new ResponseForExceptionOptions(null, null, cookies, null);
		return responseForException(ex, options);
	}
	
	@Override
	public Response responseForException(HttpHeaders headers, Exception ex) {
		ResponseForExceptionOptions options = new ResponseForExceptionOptions(null, headers, null, null);
		return responseForException(ex, options);
	}
	
	@Override
	public Response responseForException(HttpHeaders headers, Exception ex, NewCookie[] cookies) {		
		ResponseForExceptionOptions options = new ResponseForExceptionOptions(null, headers, cookies, null);
		return responseForException(ex, options);
	}
	
	@Override
	public Response responseForException(String language, Exception ex) {	
		ResponseForExceptionOptions options = new ResponseForExceptionOptions(language, null, null, null);
		return responseForException(ex, options);
	}
	
	@Override
	public Response responseForException(String language, Exception ex, NewCookie[] cookies) {
		ResponseForExceptionOptions options = new ResponseForExceptionOptions(language, null, cookies, null);
		return responseForException(ex, options);
	}
	
	
	/**
	 * Every error body is sent as application/json, and cookies are attached only when the array
	 * is non-null.
	 */
	private Response buildResponse(Response.Status status, NewCookie[] cookies, Object entity) {
		if(cookies != null) {
			return Response.status(status)
					.type("application/json")
					.cookie(cookies)
					.entity(entity)
					.build();
		}
		else {
			return Response.status(status)
					.type("application/json")
					.entity(entity)
					.build();
		}
	}
	
	/**
	 * A 302 Found response whose Location header is the given URI.
	 */
	private Response buildRedirectResponse(URI redirectUri) {
		return Response
				.status(Response.Status.FOUND)
				.location(redirectUri)
				.build();
	}

	@Override
	public SystemException reconstructSystemException(Response response, List<Class<? extends Enum<?>>> errorCodeEnumClasses) {
			
		// Unreadable bodies, bodies without an "error" key and any exception during reconstruction
		// all yield null, so callers cannot tell these cases apart.
		try {
			Map<String, Object> errorResponseMap = asMap(response);
			if(errorResponseMap == null || errorResponseMap.containsKey("error") == false) return null;
			
			return createSystemExceptionFromErrorResponse(errorResponseMap, errorCodeEnumClasses);
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public SystemException createSystemExceptionFromErrorResponse(Map<String, Object> errorResponseMap, List<Class<? extends Enum<?>>> errorCodeEnumClasses) {
		
		if(errorResponseMap != null) {
			
			// Expects the shape written by asErrorResponseMap: an "error" map holding "name",
			// "message", "messagePrefixKey", "messageKey" and "properties". Values of another type
			// raise ClassCastException here.
			Map errorMap = (Map)errorResponseMap.get("error");
			if(errorMap != null) {
				
				String name = (String) errorMap.get("name");
				// A missing "name" makes findErrorCodeByEnumName throw NullPointerException, which
				// reconstructSystemException turns into null.
				ErrorCode errorCode = findErrorCodeByEnumName(name, errorCodeEnumClasses);
				
				String message = (String) errorMap.get("message");
				String messagePrefixKey = (String) errorMap.get("messagePrefixKey");
				String messageKey = (String) errorMap.get("messageKey");
				Map properties = (Map) errorMap.get("properties");
				
				// A message key takes precedence over the literal message; both go into the same
				// constructor position.
				if(messageKey != null) 
					return new SystemException(errorCode, messagePrefixKey, messageKey, properties);
				else
					return new SystemException(errorCode, messagePrefixKey, message, properties);
				
			}
		}
		
		return null;
	}
	
	/**
	 * Searches the given enums in list order and returns the first ErrorCode constant with that
	 * name. For example, if two listed enums both define UNEXPECTED, the first one in the list
	 * wins. It returns null for a null list or when no enum matches.
	 */
	private ErrorCode findErrorCodeByEnumName(String enumName, List<Class<? extends Enum<?>>> enumClasses) {
		Objects.requireNonNull(enumName, "enumName must not be null");
		
		if(enumClasses != null) {
			for (Class<? extends Enum<?>> enumClass : enumClasses) {
				if(isErrorCodeEnumClass(enumClass)) {
					try {
						@SuppressWarnings({ "unchecked", "rawtypes" })
						ErrorCode errorCode = (ErrorCode) Enum.valueOf((Class<Enum>) (Class<?>) enumClass, enumName);
						return errorCode;
					}
					catch(IllegalArgumentException ex) {
						// do nothing - go to the next enumClass
					}
				}
			}
		}
		
		return null;
	}
	
	private boolean isErrorCodeEnumClass(Class<? extends Enum<?>> enumClass) {
		// Enums that do not implement ErrorCode are skipped, so the cast to ErrorCode above cannot
		// fail.
		return enumClass.isEnum() && ErrorCode.class.isAssignableFrom(enumClass);
	}	

	@Override
	public Map<String, Object> asMap(Response response) {
		// The anonymous GenericType subclass keeps the Map<String, Object> type argument at
		// runtime so the JSON body can be read as a map. Reading consumes the response entity.
		return response.readEntity(new GenericType<Map<String, Object>>() {});
	}
	
}
