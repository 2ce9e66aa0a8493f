/*
 * Configures the Apache async HTTP client that the OpenSearch RestClientBuilder creates, with
 * optional basic-auth credentials and, when requested, an SSL context. That context is built from
 * the bundle's trust store plus a client key if private key data is given. The constructor only
 * stores its inputs, and all work happens when the builder calls customizeHttpClient. An SSL setup
 * failure is logged and tolerated when no key is configured, but rethrown when one is.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.util.BpcKeyStore;
import de.solnotor.bpc.util.BpcTrustStore;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.RestClientBuilder;
import org.osgi.framework.BundleContext;

/**
 * Sets credentials and the SSL context of the HTTP client used for the connection to OpenSearch.
 */
public class OpenSearchHttpClientConfigCallback implements RestClientBuilder.HttpClientConfigCallback {
    private static final Logger LOGGER = LogManager.getLogger(OpenSearchHttpClientConfigCallback.class);

    private final BundleContext bundleContext;
    /**
     * Null means no credentials provider is set.
     */
    private final OpenSearchBasicAuthData basicAuthData;
    private final boolean mustSetSslContext;
    /**
     * Null means no client key is loaded, and only the trust store goes into the SSL context.
     */
    private final OpenSearchPrivateKeyData privateKeyData;



    public OpenSearchHttpClientConfigCallback(BundleContext bundleContext, OpenSearchBasicAuthData basicAuthData, boolean mustSetSslContext, OpenSearchPrivateKeyData privateKeyData) {
        this.bundleContext = bundleContext;
        this.basicAuthData = basicAuthData;
        this.mustSetSslContext = mustSetSslContext;
        this.privateKeyData = privateKeyData;
    }



    @Override
    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
        // set user name + password
        if (basicAuthData != null) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY sends the same user name and password to every host and realm the
            // client talks to.
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(basicAuthData.getUserName(), basicAuthData.getPassword()));
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }

        // set keystore and/or truststore
        if (mustSetSslContext) {
            // Without a BundleContext neither store can be loaded, so the client keeps its default
            // SSL setup.
            if (bundleContext == null) {
                LOGGER.warn("Failed to set the SSL context to the OpenSearch client due to missing BundleContext. Maybe a unit test?");
            } else {
                try {
                    SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                    if (privateKeyData != null) {
                        char[] privateKeyPwd = privateKeyData.getPassword();
                        if (privateKeyPwd == null) {
                            // A key without its own password falls back to the pax web key store
                            // password, which then also unlocks the key material below.
                            privateKeyPwd = BpcKeyStore.getInstance().getPaxWebKeyStoreData(bundleContext).getKeyStorePassword();
                        }
                        // The same password array protects the created key store and is passed to
                        // loadKeyMaterial, so the two must match.
                        final KeyStore workaroundKeyStore = BpcKeyStore.getInstance().createWorkaroundKeyStore(bundleContext, privateKeyData.getAlias(), privateKeyPwd);
                        sslContextBuilder.loadKeyMaterial(workaroundKeyStore, privateKeyPwd);
                    }
                    // A null trust strategy means server certificates are checked against this
                    // trust store alone, with no extra acceptance rule.
                    sslContextBuilder.loadTrustMaterial(BpcTrustStore.getInstance().getTrustStore(bundleContext), null);
                    SSLContext sslContext = sslContextBuilder.build();
                    httpClientBuilder.setSSLContext(sslContext);
                } catch (Exception ex) {
                    LOGGER.error("Failed to set the pax web related truststore and/or keystore to the OpenSearch client.", ex);
                    // Without a configured client key the default SSL setup is a usable fallback
                    // (e.g. no pax web truststore); a configured key must not be silently left out.
                    if (privateKeyData != null) {
                        // The exception leaves customizeHttpClient, so building the client fails
                        // instead of connecting without the key.
                        throw new IllegalStateException("Failed to set the pax web related truststore and/or keystore to the OpenSearch client.", ex);
                    }
                }
            }
        }

        return httpClientBuilder;
    }
}
