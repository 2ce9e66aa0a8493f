package de.solnotor.bpc.core.es;

import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.iv.RandomIvGenerator;
import org.osgi.framework.BundleContext;

/**
 * encrypts and decrypts passwords
 * by using jasypt to encrypt them symmetrically
 * and a configurable secret which is set in the core bundle configuration
 *
 */
public class PasswordEncryptorServiceImpl implements PasswordEncryptorService, BpcService {
    private static final Logger LOG = Logger.getLogger(PasswordEncryptorServiceImpl.class.getName());

    private final BundleContext bundleContext;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    /**
     * Built lazily on first use and then reused, so the key is read only once for the life of this
     * service. It is accessed only while ENCRYPTOR_LOCK is held.
     */
    private StandardPBEStringEncryptor encryptor;
    /** serializes all access to the shared encryptor */
    private static final Object ENCRYPTOR_LOCK = new Object();

    public PasswordEncryptorServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // Stops the trackers this service opened, including the one for the core configuration.
        BpcServicesTracker.stopAll(this);
    }

    private String getEncryptionKey() {
        LOG.finest("getEncryptionKey");
        try {
            // A fixed fallback key is used when the property is unset. When the configuration cannot
            // be reached no key is returned, so no encryptor is built and a later call retries.
            // Text encrypted under one key decrypts only under that same key.
            return coreBundleConfigurationTracker.getService().getSystemPropertyValueAsString("de.solnotor.bpc.core.encryption.key", "DEFAULT_ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Could not get the core configuration to read the encryption key (de.solnotor.bpc.core.encryption.key).", ex);
            throw new IllegalStateException("The encryption key could not be read from the core configuration.", ex);
        }
    }

    private StandardPBEStringEncryptor getEncryptor() {
        LOG.finest("getEncryptor");
        // This check-then-assign is not guarded by itself; it relies on callers holding
        // ENCRYPTOR_LOCK.
        if (encryptor == null) {
            StandardPBEStringEncryptor localEncryptor = new StandardPBEStringEncryptor();
            localEncryptor.setPassword(getEncryptionKey());
            localEncryptor.setAlgorithm("PBEWithHMACSHA512AndAES_256");
            // The random IV makes two encryptions of the same password differ, so stored values
            // must be compared after decrypting, never as ciphertext.
            localEncryptor.setIvGenerator(new RandomIvGenerator());
            encryptor = localEncryptor;
        }
        return encryptor;
    }

    @Override
    public String encrypt(String password) {
        LOG.finest("encrypt password=...");
        synchronized (ENCRYPTOR_LOCK) {
            return getEncryptor().encrypt(password);
        }
    }

    @Override
    public String decrypt(String encryptedPassword) {
        LOG.finest("decrypt encryptedPassword=...");
        synchronized (ENCRYPTOR_LOCK) {
            try {
                // Any input jasypt rejects, including text encrypted under a different key, is
                // returned exactly as given.
                return getEncryptor().decrypt(encryptedPassword);
            } catch (EncryptionOperationNotPossibleException ex) {
                // in case the password is here not encrypted
                return encryptedPassword;
            }
        }
    }

}
