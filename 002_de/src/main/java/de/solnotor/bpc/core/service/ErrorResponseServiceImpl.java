/*
 * Turns exceptions into JSON JAX-RS error responses and parses such responses back into
 * SystemExceptions. The language comes from the X-BPC-Language header, defaults to "en", and flows
 * through the responseForException overloads to the String variant, which does all the mapping.
 * reconstructSystemException reverses it by reading the body as JSON and rebuilding the exception
 * in createSystemExceptionFromErrorResponse.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.osgi.framework.BundleContext;

/**
 * Service to create proper JAX-RS responses from SystemExceptions.
 */
public class ErrorResponseServiceImpl implements ErrorResponseService, BpcService {
	
	private static final Logger LOG = Logger.getLogger(ErrorResponseServiceImpl.class.getName());
	
	
	private final BundleContext bundleContext;	
	
	
	public ErrorResponseServiceImpl(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	
	
	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}
	

	
	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		
		BpcServicesTracker.stopAll(this);
	}

	
	@Override
	public Response responseForException(Exception ex) {
		// The cast selects the String overload, since a bare null would be ambiguous with the
		// HttpHeaders one; the resulting SystemException gets a null language.
		return responseForException((String)null, ex);
	}
	
	
	
	@Override
	public Response responseForException(HttpHeaders headers, Exception ex) {
		return responseForException(getBpcLanguage(headers), ex);
	}
	
	
	/**
	 * Returns the value of the "X-BPC-Language" header.
	 * <p>
	 * Or "en" if the header was not found.
	 * @param headers
	 * @return
	 */
	public static String getBpcLanguage(HttpHeaders headers) {
		
		String language = headers == null ? null : headers.getHeaderString("X-BPC-Language");
		
		// A null headers object, a missing header and an empty value all fall back to "en".
		if (StringUtil.isNullOrEmpty(language)) {
			language = "en";
		}
		
		return language;
	}
	
	
	@Override
	public Response responseForException(String language, Exception ex) {
		
		if (ex instanceof SystemException) {
			SystemException sex = (SystemException) ex;
			sex.setLanguage(language);
			
			// Copies the cause's localized message into the "error" property only when none was
			// set, so a value set explicitly beforehand wins.
			if (sex.get("error") == null && sex.getCause() != null) {
				sex.set("error", sex.getCause().getLocalizedMessage());
			}
			ErrorCode errorCode = sex.getErrorCode();
			// Only a WebErrorCode supplies its own HTTP status; any other error code is reported
			// as 500 with the same JSON body.
			if (errorCode instanceof WebErrorCode) {
				return Response.status(((WebErrorCode) errorCode).getResponseStatus())
							   .type(MediaType.APPLICATION_JSON).entity(sex.asErrorResponseMap()).build();
			}
			else {
				return Response.status(Status.INTERNAL_SERVER_ERROR)
							   .type(MediaType.APPLICATION_JSON).entity(sex.asErrorResponseMap()).build();				
			}
		}
		else if (ex instanceof UnsupportedOperationException) {
			// Other exceptions are wrapped with a core error code, and the language argument is
			// not applied to them.
			return Response.status(CoreErrorCode.UNSUPPORTED_OPERATION.getResponseStatus())
							   .type(MediaType.APPLICATION_JSON).entity(SystemException.wrap(ex, CoreErrorCode.UNSUPPORTED_OPERATION).asErrorResponseMap()).build();				
		}
		else {
			return Response.status(CoreErrorCode.UNEXPECTED.getResponseStatus())
						   .type(MediaType.APPLICATION_JSON).entity(SystemException.wrap(ex, CoreErrorCode.UNEXPECTED).asErrorResponseMap()).build();		
		}
		
		
	}
	
	
	
	@Override
	public <T extends Enum<T>> SystemException reconstructSystemException(Response r, Class<T> usingErrorCodeEnum) {
		// Any failure while reading or parsing, and a body without an "error" key, yields null
		// instead of an exception.
		try {
			String respString = r.readEntity(String.class);
			Map<String, Object> respMap = JsonUtil.getInstance().convertJsonStringToPojo(respString, Map.class);
			if (respMap == null || !respMap.containsKey("error")) {
				return null;
			}
			return createSystemExceptionFromErrorResponse(respMap, usingErrorCodeEnum);
		} catch (Exception e) {
			return null;
		}
	}
	
	
	
	@SuppressWarnings("unchecked")
	private <T extends Enum<T>> SystemException createSystemExceptionFromErrorResponse(Map<String, Object> errorRespMap, Class<T> usingErrorCodeEnum) {
		if (errorRespMap != null) {
			Map<String, Object> errorMap = (Map<String, Object>) errorRespMap.get("error");
			if (errorMap != null) {
				String name = (String) errorMap.get("name");
				// A missing name makes valueOf throw NullPointerException, an unknown one
				// IllegalArgumentException, and an enum that does not implement ErrorCode leads to
				// a ClassCastException; reconstructSystemException catches each of these and
				// returns null.
				ErrorCode errorCode = (ErrorCode) Enum.valueOf(usingErrorCodeEnum, name);
				String message = (String) errorMap.get("message");
				String messagePrefixKey = (String) errorMap.get("messagePrefixKey");
				String messageKey = (String) errorMap.get("messageKey");
				Map<String, Object> properties = (Map<String, Object>) errorMap.get("properties");
				// messageKey takes precedence: an error map with messageKey "a" and message "b"
				// builds the exception from "a", and message is used only when messageKey is
				// absent.
				if (messageKey != null) {
					return new SystemException(errorCode, messagePrefixKey, messageKey, properties);
				}
				else {
					return new SystemException(errorCode, messagePrefixKey, message, properties);
				}
			}
		}
		return null;
	}
	
}
