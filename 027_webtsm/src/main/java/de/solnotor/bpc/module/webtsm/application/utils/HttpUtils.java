/*
 * Builds a java.net.http.HttpClient for outgoing requests, either with the platform's default TLS
 * settings or with an SSLContext whose trust manager performs no certificate or host checks. The
 * flag passed to buildClient picks the path, and each call returns a new client.
 */
package de.solnotor.bpc.module.webtsm.application.utils;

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
     * The checked exceptions can only arise on the insecure path, where the TLS context is
     * obtained and initialised; passing false builds the plain builder and returns at once.
     */
    public static HttpClient buildClient(boolean allowInsecureConnection) throws KeyManagementException, NoSuchAlgorithmException {
        HttpClient.Builder b = HttpClient.newBuilder();

        if (!allowInsecureConnection) {
            return b.build();
        }

        // The init call below passes null key managers, so no client certificate is offered, and
        // null randomness, so the provider's default source is used.
        SSLContext context = SSLContext.getInstance("TLS");
        // Trust manager that accepts every certificate, used only when insecure connections are allowed
        context.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] a_certificates, String a_auth_type) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] a_certificates, String a_auth_type) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] a_certificates, String a_auth_type, Socket a_socket) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] a_certificates, String a_auth_type, Socket a_socket) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] a_certificates, String a_auth_type, SSLEngine a_engine) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] a_certificates, String a_auth_type, SSLEngine a_engine) {
            }
        }}, null);
        // Both paths start from the same builder, so the only difference between the two clients
        // is the SSL context.
        return b.sslContext(context).build();
    }
}
