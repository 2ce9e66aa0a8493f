/*
 * Builds java.net.http clients and holds header names and a default value for outgoing requests.
 * buildClient returns a plainly configured client unless its flag is set. When the flag is set, it
 * first installs a TLS context whose trust manager returns from every check without raising an
 * exception, so the client accepts any server certificate chain.
 */
package de.solnotor.bpc.module.flextable.application.utils;

import java.net.Socket;
import java.net.http.HttpClient;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class HttpUtils {

	/**
	 * Header names, followed by the default value for Content-Type.
	 */
	public static final String HEADER_CONTENT_TYPE_NAME = "Content-Type";
	public static final String HEADER_TOKEN_NAME = "X-Csrf-Token";
	public static final String HEADER_COOKIE_NAME = "Cookie";
	public static final String HEADER_PROXY_NAME = "X-Forwarded-For";
	public static final String HEADER_CONTENT_TYPE_DEFAULT_VALUE = "application/json";
	/**
	 * Unlike the constants above, this is not final and can be reassigned at run time; the unit is
	 * minutes.
	 */
	public static int REQUEST_TIMEOUT_MINUTES = 1;

	public static HttpClient buildClient(boolean allowInsecureConnection)
			throws KeyManagementException, NoSuchAlgorithmException {
		var builder = HttpClient.newBuilder();
		// With the flag false, the client keeps the JDK's default SSL context.
		if (!allowInsecureConnection)
			return builder.build();

		// Insecure mode: the trust manager accepts every certificate without checking it.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers and a null random source let the installed providers and the default
		// SecureRandom supply them, so only the trust side is replaced.
		sslContext.init(null, new TrustManager[] { new X509ExtendedTrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String authType, Socket socket) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String authType, Socket socket) {
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String authType, SSLEngine engine) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String authType, SSLEngine engine) {

			}
		} }, null);
		// Every HTTPS request sent by this client uses the replaced trust manager.
		return builder.sslContext(sslContext).build();
	}

}
