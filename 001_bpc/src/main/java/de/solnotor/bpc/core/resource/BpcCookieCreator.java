package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.NewCookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class can be used to create the BPC specific session cookies including the delete cookie.
 */
public class BpcCookieCreator {

	private static final Logger LOGGER = LogManager.getLogger(BpcCookieCreator.class);

	private static final String COOKIE_COMMENT = "Example Corp - Business Process Center";

	private final String bpcCookieName;
	private final String bpcClientPath;

	public BpcCookieCreator(String bpcCookieName, String bpcClientPath) {
		this.bpcCookieName = bpcCookieName;
		this.bpcClientPath = bpcClientPath;
	}

	/**
	 * Creates the delete cookie for the BPC session cookie.
	 * 
	 * @return The delete cookie.
	 */
	public NewCookie createDeleteCookie() {
		LOGGER.debug("createDeleteCookie");
		// Same name and path as the session cookie so the browser replaces it. Version 1, max age
		// 0 and an expiry at the epoch make it expire at once.
		return new NewCookie(bpcCookieName, "deleted", bpcClientPath, null, 1, COOKIE_COMMENT, 0, new Date(0), false,
				true);
	}

	/**
	 * Creates the BPC specific session cookie for the specified session.
	 * 
	 * @param userSession The user session for which the session cookie should be created.
	 * @param secureCookie If the cookie should be delivered only over a secured channel.
	 */
	public NewCookie createSessionCookie(UserSession userSession, boolean secureCookie) {
		LOGGER.debug("createSessionCookie userSession=..., secureCookie={}", secureCookie);
		// This marker makes BpcNewCookieHeaderProvider append SameSite=Strict and strip the
		// Comment attribute from the header.
		String comment = COOKIE_COMMENT + " (" + BpcNewCookieHeaderProvider.SAME_SITE_STRICT + ")";
		String cookieValue = userSession.getSessionId();
		// Max age is the remaining session lifetime in whole seconds. For example, an expiry 30
		// minutes ahead gives 1,800,000 ms and a max age of 1800.
		long diff = userSession.getExpirationDate().getTime() - new Date().getTime();
		long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
		int maxAge = (int) seconds;
		return new NewCookie(bpcCookieName, cookieValue, bpcClientPath, null, comment, maxAge, secureCookie, true);
	}

}
