/*
 * Encrypts and decrypts authentication-request state as compact JWE strings, using direct
 * AES-256-GCM encryption with keys that exist only in this instance's memory. Each key gets a
 * random UUID as its key ID. On encrypt the key ID is written into the JWE header, and on decrypt
 * it selects the key. generateNewKey rotates keys but keeps the previous one, so tokens made just
 * before a rotation still decrypt, while older tokens fail with an unknown-key error.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;

import de.solnotor.bpc.util.JsonUtil;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AuthStateCrypto {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
    private volatile String currentKid;
    private String previousKid;

    public AuthStateCrypto()  throws NoSuchAlgorithmException {
        generateNewKey();
    }

    /**
     * Trace: the first call stores k1 as current; the second stores k2 with k1 as previous; the
     * third removes k1 and stores k3 with k2 as previous, so at most two keys remain.
     */
    public void generateNewKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen;
        keyGen = KeyGenerator.getInstance("AES");
        // The direct JWE algorithm combined with A256GCM requires a 256-bit key.
        keyGen.init(256);
        SecretKey key = keyGen.generateKey();
        String kid = UUID.randomUUID().toString();

        if (previousKid != null) {
            keys.remove(previousKid); // keep only the current and the previous key
        }
        keys.put(kid, key);
        previousKid = currentKid;
        currentKid = kid;
    }

    public String encrypt(AuthenticationRequestData authState) throws Exception {
        // Read the key ID once so that the key used and the key ID in the header match, even if a
        // rotation happens meanwhile.
        String kid = currentKid;
        SecretKey key = keys.get(kid);

        JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256GCM)
                .keyID(kid)
                .contentType("auth-request")
                .build();

        JWEObject jwe = new JWEObject(header,
                new Payload(JsonUtil.convertPojoToJsonString(AuthenticationRequestPayload.from(authState))));
        jwe.encrypt(new DirectEncrypter(key));
        return jwe.serialize();
    }

    public AuthenticationRequestData decrypt(String token) throws Exception {
        JWEObject jwe = JWEObject.parse(token);
        String kid = jwe.getHeader().getKeyID();
        SecretKey key = keys.get(kid);

        if (key == null) {
            throw new IllegalArgumentException("Unknown key ID: " + kid);
        }

        jwe.decrypt(new DirectDecrypter(key));
        Map<String, Object> obj = jwe.getPayload().toJSONObject();

        AuthenticationRequestPayload reqPayload =
                JsonUtil.convertJavaContainerToPojo(obj, AuthenticationRequestPayload.class);
        return reqPayload.toData();
    }
}
