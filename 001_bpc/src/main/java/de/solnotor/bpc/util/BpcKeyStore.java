package de.solnotor.bpc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class BpcKeyStore {

	private static final Logger LOGGER = LogManager.getLogger(BpcKeyStore.class);
	
	private static BpcKeyStore INSTANCE = null;
	private static final Object KEYSTORE_LOCK = new Object();

	private KeyStore cachedKeyStore = null;
	private long cachedKeyStoreFileLastModified = -1;

	private BpcKeyStore() {
		// Prevent from initialization, Singleton
	}

	/**
	 * Get the singleton instance of {@link BpcKeyStore}
	 * @return
	 */
	public static BpcKeyStore getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BpcKeyStore();
		}
		return INSTANCE;
	}

	/**
	 * Destroy the singleton instance of {@link BpcKeyStore} 
	 */
	public static void destroySingleton() {
		INSTANCE = null;
	}

	/*
	 * Methods to receive standard key store of pax web ssl module
	 */

	/**
	 * Get the key store from the location configured for the pax web ssl module.
	 * 
	 * This key store is cached internally and reloaded whenever the file is modified, which ensures that we are not
	 * loading the key store from file every time a method requests it.
	 * 
	 * @param bundleContext bundle context to be able to retrieve the key store path and the key store password from
	 *                      the pax web ssl config file
	 * @return {@link KeyStore} which is stored in the standard location for the pax web ssl module
	 * @throws IOException error when loading the key store file 
	 * @throws KeyStoreException error when loading the key store file
	 * @throws CertificateException error when loading the key store file
	 * @throws NoSuchAlgorithmException error when loading the key store file
	 */
	public KeyStore getKeyStore(BundleContext bundleContext) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
		LOGGER.info("getKeyStore bundleContext={}", bundleContext);
		synchronized (KEYSTORE_LOCK) {
			final PaxWebKeyStoreData paxWebKeyStoreData = getPaxWebKeyStoreData(bundleContext);
			
			File keyStoreFile = new File(paxWebKeyStoreData.getKeyStoreFilePath());
			long keyStoreFileLastModified = keyStoreFile.lastModified();

			if ((cachedKeyStore == null) || keyStoreFileLastModified != cachedKeyStoreFileLastModified) {
				final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try (InputStream is = new FileInputStream(keyStoreFile)) {
					keyStore.load(is, paxWebKeyStoreData.getKeyStorePassword());
				}
				cachedKeyStore = keyStore;
				cachedKeyStoreFileLastModified = keyStoreFileLastModified;
			}
			
			return cachedKeyStore;
		}
	}

	/**
	 * Create a new key store which only contains the private key entry with the given alias and its certificate
	 * chain, taken from the pax web ssl key store.
	 * 
	 * @param bundleContext bundle context
	 * @param privateKeyAlias the alias used to store the (key,certificate) pair in the KeyStore.
	 * @param privateKeyPassword the password for recovering the key entry
	 * @return the workaround key store of the pax web ssl key store 
	 * @throws CertificateException Error when loading or setting entries
	 * @throws IOException Error when loading or setting entries
	 * @throws KeyStoreException Error when loading or setting entries
	 * @throws NoSuchAlgorithmException Error when loading or setting entries
	 * @throws UnrecoverableKeyException Error when loading or setting entries
	 */
	public KeyStore createWorkaroundKeyStore(BundleContext bundleContext, String privateKeyAlias, char[] privateKeyPassword) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		
		final KeyStore keyStore = this.getKeyStore(bundleContext);

		// Get the decrypted PrivateKey
		Key key = keyStore.getKey(privateKeyAlias, privateKeyPassword);

		Certificate[] certificateChain = keyStore.getCertificateChain(privateKeyAlias);

		KeyStore workaroundKeystore  = KeyStore.getInstance(KeyStore.getDefaultType());
		workaroundKeystore.load(null);
		workaroundKeystore.setKeyEntry(privateKeyAlias, key, privateKeyPassword, certificateChain);
		return workaroundKeystore;
	}

	/**
	 * Get data about the pax web ssl key store. 
	 * 
	 * @param bundleContext {@link BundleContext} context to retrieve the info from
	 * @return {@link PaxWebKeyStoreData} containing key store filepath and password
	 * @throws IOException
	 */
	public PaxWebKeyStoreData getPaxWebKeyStoreData(BundleContext bundleContext) throws IOException {
		final ServiceReference<ConfigurationAdmin> configurationAdminServiceReference = bundleContext.getServiceReference(ConfigurationAdmin.class);
		try {
			final ConfigurationAdmin configurationAdmin = bundleContext.getService(configurationAdminServiceReference);
			final Configuration paxWebConf = configurationAdmin.getConfiguration("org.ops4j.pax.web", null);
			final Object keyStorePath =  paxWebConf.getProcessedProperties(null).get("org.ops4j.pax.web.ssl.keystore");
			final Object keyStorePassword =  paxWebConf.getProcessedProperties(null).get("org.ops4j.pax.web.ssl.keystore.password");
			return new PaxWebKeyStoreData((String)keyStorePath, (String)keyStorePassword);
		} finally {
			if (configurationAdminServiceReference != null) {
				bundleContext.ungetService(configurationAdminServiceReference);
			}
		}
	}

	/**
	 * Represents the filepath and the password of the pax web ssl key store.
	 */
	public static class PaxWebKeyStoreData {
		private final String keyStoreFilePath;
		private final char[] keyStorePassword;

		public PaxWebKeyStoreData(String keyStoreFilePath, String keyStorePassword) {
			super();
			this.keyStoreFilePath = keyStoreFilePath;
			this.keyStorePassword = keyStorePassword!=null ? keyStorePassword.toCharArray() : null;
		}
		
		/**
		 * @return the file path of the pax web ssl key store
		 */
		public String getKeyStoreFilePath() {
			return keyStoreFilePath;
		}
		
		/**
		 * @return the password of the pax web ssl key store
		 */
		public char[] getKeyStorePassword() {
			return keyStorePassword;
		}
	}
}
