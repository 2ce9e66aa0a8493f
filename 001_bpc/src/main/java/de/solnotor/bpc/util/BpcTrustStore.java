package de.solnotor.bpc.util;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class BpcTrustStore {

	private static final Logger LOGGER = LogManager.getLogger(BpcTrustStore.class);
	
	private static BpcTrustStore INSTANCE = null;
	private static final Object TRUSTSTORE_LOCK = new Object();

	private KeyStore cachedTrustStore = null;
	private long cachedTrustStoreFileLastModified = -1;

	private BpcTrustStore() {
		// Prevent from initialization, Singleton
	}

	public static BpcTrustStore getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BpcTrustStore();
		}
		return INSTANCE;
	}

	public static void destroySingleton() {
		INSTANCE = null;
	}

	/*
	 * Methods to receive standard trust store of pax web ssl module
	 */

	/**
	 * Get bpc truststore
	 * 
	 * @param bundleContext bundle context
	 * @return truststore
	 * @throws IOException error when loading the trust store file 
	 * @throws KeyStoreException error when loading the trust store file
	 * @throws CertificateException error when loading the trust store file
	 * @throws NoSuchAlgorithmException error when loading the trust store file
	 */
	public KeyStore getTrustStore(BundleContext bundleContext) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
		LOGGER.info("getTrustStore bundleContext={}", bundleContext);
		synchronized (TRUSTSTORE_LOCK) {
			ServiceReference<ConfigurationAdmin> configurationAdminServiceReference = bundleContext.getServiceReference(ConfigurationAdmin.class);
			try {
				final ConfigurationAdmin configurationAdmin = bundleContext.getService(configurationAdminServiceReference);
				final Configuration paxWebConf = configurationAdmin.getConfiguration("org.ops4j.pax.web", null);
				final Object trustStorePath =  paxWebConf.getProcessedProperties(null).get("org.ops4j.pax.web.ssl.truststore");
				final Object trustStorePassword =  paxWebConf.getProcessedProperties(null).get("org.ops4j.pax.web.ssl.truststore.password");
				
				File trustStoreFile = new File((String) trustStorePath);
				long trustStoreFileLastModified = trustStoreFile.lastModified();

				if ((cachedTrustStore == null) || trustStoreFileLastModified != cachedTrustStoreFileLastModified) {
					final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					try (InputStream is = new FileInputStream(trustStoreFile)) {
						trustStore.load(is, ((String) trustStorePassword).toCharArray());
					}
					cachedTrustStore = trustStore;
					cachedTrustStoreFileLastModified = trustStoreFileLastModified;
				}
				
				return cachedTrustStore;
			} finally {
				if (configurationAdminServiceReference != null) {
					bundleContext.ungetService(configurationAdminServiceReference);
				}
			}
		}
	}

	/**
	 * Get an {@link SSLContext} for the bpc truststore
	 * 
	 * @return ssl context
	 * @throws KeyStoreException error with truststore
	 * @throws NoSuchAlgorithmException error with ssl algorithm
	 * @throws KeyManagementException error with ssl
	 */
	public SSLContext getBpcSslContext() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		X509TrustManager bpcTrustManager = getBpcTrustManager();
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { bpcTrustManager }, new SecureRandom());
		return sslContext;
	}

	/**
	 * Sets the bpc custom trustmanager to a {@link WebClient}. The bpc trust store is used as source to load trusted
	 * certificates. If untrusted connections are allowed, a trust manager accepting all certificates is set instead
	 * and the CN check is disabled.
	 * 
	 * @param webClient
	 * @param allowUntrustedConnections
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public void setTo(WebClient webClient, boolean allowUntrustedConnections) throws NoSuchAlgorithmException, KeyStoreException {
		LOGGER.info("setTo webClient=..., allowUntrustedConnections={}", allowUntrustedConnections);
		if (webClient != null) {
			final HTTPConduit conduit = WebClient.getConfig(webClient).getHttpConduit();
			TLSClientParameters params = conduit.getTlsClientParameters();
			if (params == null) {
				params = new TLSClientParameters();
				conduit.setTlsClientParameters(params);
			}
			if( allowUntrustedConnections ) {
				LOGGER.debug("Skip remote host certificate check on https");
				final X509TrustManager trustAllCertsTrustManager = getExtendedTrustAllCertsTrustManager();
				params.setTrustManagers(new TrustManager[] { trustAllCertsTrustManager });
				params.setDisableCNCheck(true);
			} else {
				LOGGER.debug("Set custom BPC trust manager");
				X509TrustManager bpcTrustManager = getBpcTrustManager();
				params.setTrustManagers(new TrustManager[] { bpcTrustManager });
			}
		}
	}

	/**
	 * Set the bpc trust store to the {@link URLConnection} by creating an {@link SSLSocketFactory} based on the bpc
	 * truststore
	 * 
	 * @param conn url connection
	 * @throws KeyStoreException error with truststore
	 * @throws NoSuchAlgorithmException error with ssl algorithm
	 * @throws KeyManagementException error with ssl
	 */
	public void setTo(URLConnection conn) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		LOGGER.info("setTo conn=...");
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			SSLContext sslContext = getBpcSslContext();
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			httpsConn.setSSLSocketFactory(sslSocketFactory);
		}
	}

	/**
	 * Set the bpc trust store to the {@link HTTPRequest} by creating an {@link SSLSocketFactory} based on the bpc
	 * trustore
	 * 
	 * @param httpRequest
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public void setTo(HTTPRequest httpRequest) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		LOGGER.info("setTo httpRequest=...");
		if (httpRequest != null) {
			SSLContext sslContext = getBpcSslContext();
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			httpRequest.setSSLSocketFactory(sslSocketFactory);
		}
	}

	/**
	 * Gets the bpc custom trust manager which combines a default trust manager with all the trusted cas from the
	 * system trust store and a solnotor trust manager with all the trusted cas from the solnotor trust store.
	 * Server certificates are checked against the solnotor trust manager first; if that fails, the default trust
	 * manager is used, which throws a {@link CertificateException} if it is unable to verify the certificate chain.
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public X509TrustManager getBpcTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		LOGGER.debug("getBpcTrustManager");
		final X509TrustManager defaultTrustManager = getDefaultTrustManager();
		final X509TrustManager solnotorTrustManager = getSolnotorTrustManager();
		return new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return defaultTrustManager.getAcceptedIssuers();
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					solnotorTrustManager.checkServerTrusted(chain, authType);
				} catch (Exception e) {
					defaultTrustManager.checkServerTrusted(chain, authType);
				}
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				defaultTrustManager.checkClientTrusted(chain, authType);
			}
		};
	}

	/**
	 * Gets the default trust manager with all the trusted cas from the system trust store.
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	private X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		LOGGER.debug("getDefaultTrustManager");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		return null;
	}

	/**
	 * Gets a trust manager with all the trusted cas from the solnotor trust store, which is the trust store configured
	 * for the pax web ssl module. The bundle context of this class's bundle is used to look up the configuration.
	 * 
	 * @return null if an error occurs
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	private X509TrustManager getSolnotorTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		LOGGER.debug("getSolnotorTrustManager");
		try {
			Bundle bpcBundle = FrameworkUtil.getBundle(BpcTrustStore.class);
			BundleContext bundleContext = bpcBundle.getBundleContext();
			KeyStore bpcTrustStore = getTrustStore(bundleContext);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(bpcTrustStore);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
			return null;
		} catch (NullPointerException e) {
			LOGGER.warn("Could not find name of trust store, 'org.ops4j.pax.web.ssl.truststore' is not set", e);
			return null;
		} catch (FileNotFoundException e) {
			LOGGER.warn("Could not find solnotor trust store (solnotor_truststore.jks in [karaf]/etc/solnotor/ssl)", e);
			return null;
		} catch (IOException e) {
			LOGGER.warn("Error while loading solnotor trust store. Password might be invalid", e);
			return null;
		} catch (CertificateException e) {
			LOGGER.warn("Solnotor trust store Certificate exception", e);
			return null;
		}
	}

	/**
	 * A trust manager that trusts all certificates without any checks.
	 * 
	 * @return
	 */
	public X509TrustManager getTrustAllCertsTrustManager() {
		LOGGER.debug("getTrustAllCertsTrustManager");
		return new X509TrustManager() {
			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {}

			// Returns an empty array
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[0];
			}
		};
	}

	/**
	 * An extended trust manager that trusts all certificates without any checks.
	 * 
	 * @return
	 */
	public X509ExtendedTrustManager getExtendedTrustAllCertsTrustManager() {
		LOGGER.debug("getExtendedTrustAllCertsTrustManager");
		return new X509ExtendedTrustManager() {
			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
			}

			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) throws CertificateException {
			}

			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted( java.security.cert.X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted( java.security.cert.X509Certificate[] certs, String authType) {
			}
		};
	}
	
}
