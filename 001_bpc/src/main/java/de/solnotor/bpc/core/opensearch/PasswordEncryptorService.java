/*
 * Contract for encrypting a password into a string and decrypting it back.
 */
package de.solnotor.bpc.core.opensearch;

public interface PasswordEncryptorService {

    public String encrypt(String password);

    public String decrypt(String encryptedPassword);

}
