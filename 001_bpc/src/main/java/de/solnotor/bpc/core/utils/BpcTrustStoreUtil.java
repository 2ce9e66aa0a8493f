/*
 * Attaches trust managers obtained from BpcTrustManager to three kinds of HTTP client: a CXF
 * WebClient, a URLConnection and a Nimbus HTTPRequest. The WebClient overload puts the trust
 * manager straight into the conduit's TLS parameters; the other two build a "TLS" SSLContext
 * around it and set that context's socket factory on the connection or request. Only the WebClient
 * overload lets the caller switch to the trust manager from getExtendedTrustAllCertsTrustManager
 * with the CN check turned off. Null or non-HTTPS targets are left unchanged without an error.
 */
package de.solnotor.bpc.core.utils;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import java.io.IOException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;

public class BpcTrustStoreUtil {

    private static final Logger LOG = Logger.getLogger(BpcTrustStoreUtil.class.getName());

    public static void setTo(WebClient webClient, boolean allowUntrustedConnections) throws NoSuchAlgorithmException, KeyStoreException {
        LOG.info("setTo webClient=..., allowUntrustedConnections=" + allowUntrustedConnections);

        // A null WebClient is silently skipped.
        if (webClient != null) {
            HTTPConduit conduit = WebClient.getConfig(webClient).getHttpConduit();
            TLSClientParameters params = conduit.getTlsClientParameters();

            // A conduit may carry no TLS parameters yet; a new set is created and registered so
            // the trust managers set below take effect, while existing parameters are kept and
            // only their trust managers replaced.
            if (params == null) {
                params = new TLSClientParameters();
                conduit.setTlsClientParameters(params);
            }

            if (allowUntrustedConnections) {
                LOG.finest("Skip remote host certificate check on https");

                X509TrustManager trustAllCertsTrustManager = BpcTrustManager.getExtendedTrustAllCertsTrustManager();
                params.setTrustManagers(new TrustManager[]{trustAllCertsTrustManager});
                // The CN check is switched off only in this branch; the other branch leaves
                // whatever CN setting the parameters already had.
                params.setDisableCNCheck(true);
            } else {
                LOG.finest("Set custom BPC trust manager");

                X509TrustManager bpcTrustManager = BpcTrustManager.getBpcTrustManager();
                params.setTrustManagers(new TrustManager[]{bpcTrustManager});
            }
        }
    }

    public static void setTo(URLConnection conn) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        LOG.info("setTo conn=...");

        // instanceof is false for plain HTTP connections and for null, so both pass through
        // untouched.
        if (conn instanceof HttpsURLConnection) {
            X509TrustManager bpcTrustManager = BpcTrustManager.getBpcTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented; only the trust side of
            // the handshake is customised.
            sslContext.init(null, new TrustManager[]{bpcTrustManager}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        }
    }

    public static void setTo(HTTPRequest httpRequest) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        LOG.info("setTo httpRequest=...");

        // A null request is skipped, and a new SSLContext is built on every call.
        if (httpRequest != null) {
            X509TrustManager bpcTrustManager = BpcTrustManager.getBpcTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{bpcTrustManager}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            httpRequest.setSSLSocketFactory(sslSocketFactory);
        }
    }
}
