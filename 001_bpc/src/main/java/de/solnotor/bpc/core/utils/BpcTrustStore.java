/*
 * Loads the Java trust store named in the pax web configuration and keeps it cached against the
 * file's modification time. get looks up ConfigurationAdmin through a tracker that the
 * try-with-resources block closes at the end of every call. It then reads the truststore path and
 * password properties and reloads the KeyStore only when nothing is cached yet or the file's
 * lastModified value has changed. One static lock serializes all calls, so the staleness check and
 * the cache update never interleave.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class BpcTrustStore {

    private static final Logger LOG = Logger.getLogger(BpcTrustStore.class.getName());

    /**
     * Not final: destroySingleton sets it to null, and getInstance then returns null.
     */
    private static BpcTrustStore INSTANCE = new BpcTrustStore();

    private static final Object TRUSTSTORE_LOCK = new Object();

    private KeyStore cachedTrustStore = null;
    /**
     * lastModified of the file when cachedTrustStore was loaded; -1 until the first load.
     */
    private long cachedTrustStoreFileLastModified = -1;

    private BpcTrustStore() {
    }

    public static BpcTrustStore getInstance() {
        return INSTANCE;
    }

    public static void destroySingleton() {
        INSTANCE = null;
    }

    public KeyStore get(final BundleContext bundleContext) throws ServiceNotFoundException, IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        LOG.info("getTrustStore bundleContext=...");
        synchronized (TRUSTSTORE_LOCK) {
            try (final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {

                Configuration paxWebConf = configurationAdminTracker.getService().getConfiguration("org.ops4j.pax.web", null);
                // Both properties are cast to String below, so a value of another type fails with
                // ClassCastException.
                Object trustStorePath = paxWebConf.getProperties().get("org.ops4j.pax.web.ssl.truststore");
                Object trustStorePassword = paxWebConf.getProperties().get("org.ops4j.pax.web.ssl.truststore.password");
                File trustStoreFile = new File((String) trustStorePath);

                long trustStoreFileLastModified = trustStoreFile.lastModified();
                if (cachedTrustStore == null || trustStoreFileLastModified != cachedTrustStoreFileLastModified) {
                    // File has changed --> read out again!
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    try (InputStream is = new FileInputStream(trustStoreFile)) {
                        trustStore.load(is, ((String) trustStorePassword).toCharArray());
                    }
                    // The cache fields change only after load succeeds. Example: mtime 1000 is
                    // cached and the file is rewritten to 2000, but load throws; the cache stays
                    // at 1000, so the next call sees 2000 again and retries.
                    cachedTrustStore = trustStore;
                    cachedTrustStoreFileLastModified = trustStoreFileLastModified;
                }
                return cachedTrustStore;
            }
        }
    }
}
