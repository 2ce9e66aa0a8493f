/*
 * Guards OSGi HTTP service registrations with HTTP Basic authentication against one fixed username
 * and password given to the constructor. handleSecurity answers a request without an Authorization
 * header with a "BPC" realm challenge and a 401, and lets a request through when its credentials
 * match. Any other header gets a plain 401 with no challenge. On success, the authentication type
 * and remote user are stored as request attributes for the servlet container.
 */
package de.solnotor.bpc.core;

import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class BasicAuthHttpContext implements HttpContext {

	private final String basicAuthUsername;
	private final String basicAuthPassword;

	public BasicAuthHttpContext(String basicAuthUsername, String basicAuthPassword) {
		this.basicAuthUsername = basicAuthUsername;
		this.basicAuthPassword = basicAuthPassword;
	}

	@Override
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (req.getHeader("Authorization") == null) {
			res.setHeader("WWW-Authenticate", "Basic realm=\"BPC\"");
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return false;

		} else if (authenticated(req)) {
			return true;

		} else {
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
	}

	private boolean authenticated(HttpServletRequest request) {
		boolean success = false;
		String authHeader = request.getHeader("Authorization");
		// The scheme check is case-insensitive, so "basic dXNlcjpwdw==" is accepted like "Basic
		// …"; the auth type attribute is set here, before the credentials are checked.
		if (authHeader != null && authHeader.toUpperCase().startsWith("BASIC ")) {
			request.setAttribute(AUTHENTICATION_TYPE, HttpServletRequest.BASIC_AUTH);
			// Drops the six characters of "Basic " to leave the Base64 payload.
			String basicAuthValue = authHeader.substring(6).trim();
			String usernameAndPassword;
			try {
				usernameAndPassword = new String(Base64.getDecoder().decode(basicAuthValue.getBytes()));
			} catch (IllegalArgumentException e) {
				return false;
			}
			// Splits at the first colon, so a password may contain colons: "admin:a:b" gives user
			// "admin" and password "a:b".
			int userNameIndex = usernameAndPassword.indexOf(":");
			// Credentials without a separator cannot be valid
			if (userNameIndex < 0) {
				return false;
			}
			String username = usernameAndPassword.substring(0, userNameIndex);
			String password = usernameAndPassword.substring(userNameIndex + 1);
			success = username.equals(this.basicAuthUsername) && password.equals(this.basicAuthPassword);
			if (success) {
				request.setAttribute(REMOTE_USER, username);
			}
		}
		return success;
	}

	/**
	 * Returning null from both methods leaves resource lookup and MIME type detection to the HTTP
	 * service's defaults.
	 */
	@Override
	public URL getResource(String name) {
		return null;
	}

	@Override
	public String getMimeType(String name) {
		return null;
	}
}
