package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.iv.RandomIvGenerator;
import org.osgi.framework.BundleContext;

/**
 * Password encryption backed by one lazily built jasypt encryptor. All access to the encryptor
 * goes through ENCRYPTOR_LOCK.
 */
public class PasswordEncryptorServiceImpl implements PasswordEncryptorService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(PasswordEncryptorServiceImpl.class);

    private final BundleContext bundleContext;

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    /**
     * Built once on first use, so the key is read from configuration only once. Later changes to
     * the key property are not picked up by this instance.
     */
    private StandardPBEStringEncryptor encryptor;

    /**
     * Guards the lazy creation in getEncryptor and every encrypt and decrypt call. It is static,
     * so all instances share it.
     */
    private static final Object ENCRYPTOR_LOCK = new Object();

    /**
     * Create a new instance of PasswordEncryptorServiceImpl.
     *
     * @param bundleContext bundle context
     */
    public PasswordEncryptorServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    /**
     * @inheritDoc
     **/
    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * @inheritDoc
     **/
    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Reads the encryption key from the application configuration.
     *
     * @return system wide encryption key
     */
    private String getEncryptionKey() {
        LOGGER.debug("getEncryptionKey");
        try {
            // The default is used when the property is absent. When the configuration service
            // can't be reached no key is returned, so no encryptor is built and a later call retries.
            return coreBundleConfigurationTracker.getService().getSystemPropertyValueAsString("de.solnotor.bpc.core.encryption.key", "<encryption-key>");
        } catch (Throwable ex) {
            LOGGER.error("Could not get the core configuration to read the encryption key (de.solnotor.bpc.core.encryption.key).", ex);
            throw new IllegalStateException("The encryption key could not be read from the core configuration.", ex);
        }
    }

    /**
     * Gets an encryptor instance. If there is none it creates one.
     *
     * @return current encryptor instance.
     */
    private StandardPBEStringEncryptor getEncryptor() {
        LOGGER.debug("getEncryptor");
        // This null check is not synchronized itself. Callers must hold ENCRYPTOR_LOCK, or two
        // threads could each build an encryptor.
        if (encryptor == null) {
            StandardPBEStringEncryptor newEncryptor = new StandardPBEStringEncryptor();
            newEncryptor.setPassword(getEncryptionKey());
            newEncryptor.setAlgorithm("PBEWithHMACSHA512AndAES_256");
            // With a random IV, encrypting the same password twice gives different ciphertexts.
            // Decryption reads the IV back from the ciphertext.
            newEncryptor.setIvGenerator(new RandomIvGenerator());
            encryptor = newEncryptor;
        }
        return encryptor;
    }

    /**
     * @inheritDoc
     **/
    @Override
    public String encrypt(String password) {
        LOGGER.debug("encrypt password=...");
        synchronized (ENCRYPTOR_LOCK) {
            return getEncryptor().encrypt(password);
        }
    }

    /**
     * @inheritDoc
     **/
    @Override
    public String decrypt(String encryptedPassword) {
        LOGGER.debug("decrypt encryptedPassword=...");
        synchronized (ENCRYPTOR_LOCK) {
            String decryptedPassword;
            try {
                decryptedPassword = getEncryptor().decrypt(encryptedPassword);
            } catch (EncryptionOperationNotPossibleException ex) {
                // Input that can't be decrypted is returned as it is, for example a value stored
                // before encryption was applied. Callers can't tell whether decryption happened.
                decryptedPassword = encryptedPassword;
            }
            return decryptedPassword;
        }
    }

}
