package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Pax Web Util for BPC.
 * <p>
 * This class provides useful methods to retrieve informations about the Pax Web
 * configuration.
 */
public class PaxWebUtil
{

    /**
     * Retrieve the configured {@link KeyStore} of the Pax Web configuration.
     *
     * @param bundleContext the bundle context to access the Pax Web configuration
     *
     * @return the configured {@link KeyStore}.
     *
     * @throws ServiceNotFoundException
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     */
    public static KeyStore getTrustStore(BundleContext bundleContext) throws ServiceNotFoundException, IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException
    {
        // try-with-resources closes the tracker once the trust store has loaded or loading has
        // failed.
        try (BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class))
        {

            // Path and password come from the org.ops4j.pax.web configuration. Both must be
            // Strings, or the casts below throw ClassCastException.
            Configuration paxWebConf = configurationAdminTracker.getService().getConfiguration("org.ops4j.pax.web", null);
            Object trustStorePath = paxWebConf.getProperties().get("org.ops4j.pax.web.ssl.truststore");
            Object trustStorePassword = paxWebConf.getProperties().get("org.ops4j.pax.web.ssl.truststore.password");

            //load truststore
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // The file must be in the JVM default keystore type, and the stream is closed right
            // after loading.
            try (InputStream is = new FileInputStream((String)trustStorePath))
            {
                trustStore.load(is, ((String)trustStorePassword).toCharArray());
            }
            return trustStore;
        }
    }
}
