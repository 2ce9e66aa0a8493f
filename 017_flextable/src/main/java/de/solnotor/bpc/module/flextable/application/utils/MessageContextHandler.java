/*
 * Wraps a JAX-RS message context to read request headers and to build an outgoing Java HTTP
 * request that forwards the caller's CSRF token, cookie and client address. The constructor
 * resolves the header that carries the client address once: a core-configuration header when IP
 * pinning checks are on, else "X-Forwarded-For", with a module custom setting overriding both.
 * getRequestBuilderForContext reads that header through getXForwardedFor, falling back to the
 * servlet remote address, and copies it onto the builder under the same name.
 */
package de.solnotor.bpc.module.flextable.application.utils;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.module.flextable.FTModule;
import de.solnotor.bpc.module.flextable.application.Utils;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cxf.jaxrs.ext.MessageContext;

public class MessageContextHandler {

	private static final Logger LOG = Logger.getLogger(CanAccessHandler.class.getName());
	MessageContext mc;
	/**
	 * Set once in the constructor; both reading and forwarding the client address use this name.
	 */
	String REQUEST_PROXY_HEADER_NAME;

	public MessageContextHandler(MessageContext mc) {
		this.mc = mc;
		applyDefaults();
	}

	private void applyDefaults() {

		// PROXY HEADER NAME
		String proxyHeader = null;
		try {
			CoreBundleConfiguration cbc = FTModule.getInstance().getCoreBundleConfiguration();
			if (cbc.isIpPinningCheckEnabled()) {
				proxyHeader = cbc.getIpPinningCheckHttpHeaderName();
			}
		} catch (Exception e) {
			proxyHeader = null;
		}

		// Example: with IP pinning disabled, proxyHeader stays null and the name becomes
		// "X-Forwarded-For".
		REQUEST_PROXY_HEADER_NAME = (proxyHeader != null && !proxyHeader.isEmpty()) ? proxyHeader : "X-Forwarded-For";
		LOG.log(Level.INFO, "DEFAULT HEADER SET: " + REQUEST_PROXY_HEADER_NAME);

		// CHECK CUSTOM HEADER
		String customProxyHeader = FTModule.getInstance()
				.getAsString(Utils.SETTING_CUSTOM_PROXY_HEADER_NAME);
		// A non-empty custom setting takes priority over both the pinning header and the default.
		if (customProxyHeader != null && !customProxyHeader.isEmpty()) {
			REQUEST_PROXY_HEADER_NAME = customProxyHeader;
		}
		LOG.log(Level.INFO, "AFTER CUSTOM HEADER SET: " + REQUEST_PROXY_HEADER_NAME);
	}

	public String getHeader(String headerName) {
		return mc.getHttpHeaders().getHeaderString(headerName);
	}

	public String getXForwardedFor() {

		String xForwarded;

		// FETCH PROXY HEADER FROM REQUEST
		xForwarded = getHeader(REQUEST_PROXY_HEADER_NAME);

		// A missing header is treated like an empty one, so either case falls back to the
		// servlet's remote address below.
		if (xForwarded == null)
			xForwarded = "";
		LOG.log(Level.INFO, "PROXY HEADER FROM REQUEST: " + xForwarded);

		// SETUP PROXY HEADER FOR USE
		xForwarded = xForwarded.isEmpty() ? mc.getHttpServletRequest().getRemoteAddr() : xForwarded;
		LOG.log(Level.INFO, "PROXY HEADER USED: " + xForwarded);

		return xForwarded;
	}

	public HttpRequest.Builder getRequestBuilderForContext() throws Exception {

		String value = getXForwardedFor();

		String token = getHeader("X-Csrf-Token");

		// Token and cookie are both required; the caller gets an exception instead of a builder
		// without them.
		if (token == null || token.isEmpty()) {
			throw new Exception("TOKEN NULL OR EMPTY");
		}

		String cookie = getHeader("Cookie");

		if (cookie == null || cookie.isEmpty()) {
			throw new Exception("COOKIE NULL OR EMPTY");
		}

		// The builder has no URI or method yet; the caller must set them before building.
		HttpRequest.Builder builder = HttpRequest.newBuilder()
				.timeout(Duration.ofMinutes(HttpUtils.REQUEST_TIMEOUT_MINUTES))
				.header("X-Csrf-Token", getHeader("X-Csrf-Token"))
				.header("Cookie", getHeader("Cookie"))
				.header("Content-Type", "application/json");

		if (value != null) {
			builder.header(REQUEST_PROXY_HEADER_NAME, value);

			LOG.log(Level.INFO, "PROXY HEADER SET TO: " + REQUEST_PROXY_HEADER_NAME + ": " + value);
		}

		return builder;
	}
}
