/*
 * Declares a two-way transform: encrypt a password, decrypt it back.
 */
package de.solnotor.bpc.core.es;

public interface PasswordEncryptorService {

    String encrypt(String password);

    String decrypt(String encryptedPassword);

}
