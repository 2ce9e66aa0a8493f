/*
 * Builds JAX-RS clients whose TLS setup takes its trust manager from BpcTrustStore. With
 * allowUntrustedConnections set, the client uses the trust-all-certificates manager and a hostname
 * verifier that accepts every host; otherwise it uses the BPC trust manager and the builder's
 * default hostname checking.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.util.BpcTrustStore;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestWebServiceClientFactory {

    private static final Logger LOGGER = LogManager.getLogger(RestWebServiceClientFactory.class);

    public static Client newClient(final boolean allowUntrustedConnections) throws RestWebServiceClientInitException {
        LOGGER.info("newClient allowUntrustedConnections={}", allowUntrustedConnections);
        try {
            if (allowUntrustedConnections) {
                final X509TrustManager trustAllCertsTrustManager = BpcTrustStore.getInstance().getTrustAllCertsTrustManager();

                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Each call builds its own SSLContext, so clients created by separate calls do not
                // share a TLS context.
                sslContext.init(null, new TrustManager[]{trustAllCertsTrustManager}, new SecureRandom());

                final HostnameVerifier allowAll = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };

                return ClientBuilder.newBuilder().sslContext(sslContext).hostnameVerifier(allowAll).build();
            } else {
                final X509TrustManager bpcTrustManager = BpcTrustStore.getInstance().getBpcTrustManager();

                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{bpcTrustManager}, new SecureRandom());

                return ClientBuilder.newBuilder().sslContext(sslContext).build();
            }
        } catch (final Exception ex) {
            // Any failure, such as an unavailable TLS algorithm or a trust store error, is
            // rethrown wrapped in RestWebServiceClientInitException, so callers deal with a single
            // exception type.
            throw new RestWebServiceClientInitException(ex);
        }
    }

}
