/*
 * Shared helpers for the documents module: time stamps and base-62 slugs, lookups of module
 * instances and their settings, raw indexing of a document map, MIME guessing from file endings, a
 * before/after diff of document maps, and building JAX-RS clients. encode and decode share one
 * 62-character alphabet, and each character's position in it is its digit value. Settings and
 * services are reached through the DocumentsModule singleton.
 */
package de.solnotor.bpc.module.documents.utils;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

public class Util {


    public static final String TAGS_DATABASE_ID = "X-DOCS-TAGS";

    private static final String allowedString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final char[] allowedCharacters = allowedString.toCharArray();
    /**
     * Radix of the slug encoding, 62: positions 0 to 25 are lowercase, 26 to 51 uppercase, 52 to
     * 61 digits.
     */
    private static final int base = allowedCharacters.length;

    public static final String DATABASE_ADAPTER_ID = "db";

    public static final String FAST_STORAGE_ADAPTER_ID = "fastStorage";

    public static Instant now() {
        return Instant.now();
    }

    public static String nowAsUTCString() {
        return Util.now().toString();
    }

    /**
     * Creates a slug from the current time stamp
     *
     * @return slug
     */
    public static String slugFromNow() {
        // Resolution is one second, so two calls within the same second yield the same slug.
        return encode(Util.now().getEpochSecond());
    }

    public static Map<String, Object> getCustomFields(String instanceId) {
        DocumentsModuleInstance dmi = DocumentsModuleInstance.getDocumentsInstance(instanceId);
        return dmi.getAsMap(dmi.getSetting("customFields"));
    }

    public static Set<String> getCustomFieldNames(String instanceId) {
        Map<String, Object> fields = getCustomFields(instanceId);
        // Returns the key set of that map, or null rather than an empty set when no fields map
        // exists, so callers must handle null.
        if (fields != null) return fields.keySet();
        return null;
    }


    public static DocumentsModuleInstance getModuleInstanceById(String id) {
        // The cast assumes every instance held by this module is a DocumentsModuleInstance.
        return (DocumentsModuleInstance) DocumentsModule.getInstance().getModuleInstance(id);
    }

    public static ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId) throws ModuleNotFoundException {
        ModuleInstance backendConnectionInstance = ((InstantiableModule) DocumentsModule.getInstance().getModuleManager().getModuleById("backendconnection")).getModuleInstance(instanceId);


        // Yields null both when no backend connection instance has this id and when the session
        // lacks the use right, so callers cannot tell the two cases apart.
        return backendConnectionInstance != null && session.hasUseModuleInstanceRight(backendConnectionInstance) ?
                backendConnectionInstance : null;
    }


    /**
     * Creates a document from a HashMap without any processing
     *
     * @param map
     * @param documentId
     * @throws Exception
     */
    public static void createDocumentFromMapRaw(Map<String, Object> map, String documentId) throws Exception {
        // An explicit documentId wins over the map's "id" entry; the map is indexed into
        // "documents-data" as is.
        String docIdInRequest = (documentId != null) ? documentId : (String) map.get("id");
        DocumentsModule.getInstance().getInternalOsService().doIndexDocumentFromMap("documents-data", map, docIdInRequest);
    }

    public static MediaType guessMimeFromFileEnding(String fileName) {
        if (fileName != null) {
            DocumentsModule documentsModule = DocumentsModule.getInstance();
            // The mapping from file ending to MIME type string is read from module configuration
            // on every call.
            Map<String, Object> m = (HashMap) documentsModule.getConfiguration().getSetting("mime_ending_mapping").getValue();
            MediaType mt = null;
            // Matching is by suffix and the first hit wins; since HashMap order is unspecified,
            // overlapping endings such as ".gz" and ".tar.gz" may resolve either way. A malformed
            // type string makes MediaType.valueOf throw IllegalArgumentException; no match returns
            // null.
            for (Map.Entry<String, Object> entry : m.entrySet()) {
                if (fileName.endsWith(entry.getKey())) {
                    mt = MediaType.valueOf((String) entry.getValue());
                    break; // exit loop after first match
                }
            }
            return mt;
        }

        return null;
    }


    /**
     * Encodes a decimal number to a string using base 62 numeric system
     *
     * @param input decimal number that should get converted
     * @return encoded string representation of the inputted decimal number
     */
    public static String encode(long input) {
        StringBuilder encodedString = new StringBuilder();

        // Zero is special-cased because the loop below would emit nothing; it maps to the first
        // alphabet character.
        if (input == 0)
            return String.valueOf(allowedCharacters[0]);

        // Digits come out least significant first and are reversed at the end: 63 gives 63 % 62 =
        // 1, so "b", then 1 gives "b", making "bb"; 62 gives "ba". A negative input skips the loop
        // and returns an empty string.
        while (input > 0) {
            encodedString.append(allowedCharacters[(int) (input % base)]);
            input /= base;

        }
        return encodedString.reverse().toString();

    }

    /**
     * Decodes a string in base 62 number system to decimal number
     *
     * @param input base 62 encoded string
     * @return decoded decimal number
     */
    public static long decode(String input) {
        char[] characters = input.toCharArray();
        int length = characters.length;
        long decoded = 0;
        int counter = 1;
        for (int i = 0; i < length; ++i) {
            // Each character's alphabet position is weighted by 62 raised to its distance from the
            // right end: "ba" gives 1*62 + 0 = 62, the inverse of encode.
            decoded += allowedString.indexOf(characters[i]) * Math.pow(base, length - counter); // allowedString is the pattern which is used for encoding
            ++counter;
        }


        return decoded;
    }


    public static Map<String, Object> getDifferenceMap(Map<String, Object> before, Map<String, Object> after) {
        // Guava compares values with equals, so nested maps or lists count as changed only when
        // their contents differ.
        return getChangedMap(Maps.difference(before, after));
    }

    /**
     * Loops over the result of the map difference and refactors the output
     *
     * @param diff the Result of Maps.difference(before, after)
     * @return Returns a Map with the keys 'newValues' and 'oldValues';
     * newValues holds the changed keys with their new value, or -1 if the key was removed;
     * oldValues holds the changed keys with their old value, or -1 if the key was added
     */
    private static HashMap<String, Object> getChangedMap(MapDifference<String, Object> diff) {
        Map<String, Object> newValues = new HashMap<>();
        Map<String, Object> oldValues = new HashMap<>();

        // Keys found only in after are additions: the new value is kept and the string "-1" stands
        // in for the absent old value. "base64string" and "modified" are skipped in all three
        // loops, so those two keys never appear in the result.
        for (Map.Entry<String, Object> entry : diff.entriesOnlyOnRight().entrySet()) {
            String key = entry.getKey();

            if (!key.equals("base64string") && !key.equals("modified")) {
                newValues.put(key, entry.getValue());
                oldValues.put(key, "-1");
            }
        }
        for (Map.Entry<String, Object> entry : diff.entriesOnlyOnLeft().entrySet()) {
            String key = entry.getKey();

            if (!key.equals("base64string") && !key.equals("modified")) {
                oldValues.put(key, entry.getValue());
                newValues.put(key, "-1");
            }
        }
        // Keys present in both maps with unequal values keep both sides: before {a=1, b=2} and
        // after {b=3, c=4} give newValues {a="-1", b=3, c=4} and oldValues {a=1, b=2, c="-1"}.
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> entry : diff.entriesDiffering().entrySet()) {
            String key = entry.getKey();

            if (!key.equals("base64string") && !key.equals("modified")) {
                newValues.put(key, entry.getValue().rightValue());
                oldValues.put(key, entry.getValue().leftValue());
            }
        }


        // Copied into a HashMap so callers get a mutable outer map instead of the immutable Map.of
        // result.
        return new HashMap<>(Map.of("newValues", newValues, "oldValues", oldValues));
    }

    public static Map<String, Object> getMapFromEx(Exception e) {
        String message = e.getMessage();
        // Map.of rejects null values, so a missing message gets placeholder text.
        if (message == null) message = "no message";

        return Map.of(
                "message", message,
                "type", e.getClass().getCanonicalName()
        );
    }


    /**
     * With allowUntrustedConnections false, a default JAX-RS client is returned that keeps the
     * platform's usual certificate and hostname checks.
     */
    public static Client getClient(boolean allowUntrustedConnections) throws KeyManagementException, NoSuchAlgorithmException {
        if (allowUntrustedConnections) {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Both check methods return without throwing, so any certificate chain is accepted,
            // and no accepted issuers are advertised.
            sslcontext.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());


            // The hostname verifier returns true for every host, so a certificate issued for
            // another name is accepted as well.
            HostnameVerifier allowAll = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };


            return ClientBuilder.newBuilder().sslContext(sslcontext).hostnameVerifier(allowAll).build();
        } else {
            return ClientBuilder.newClient();
        }

    }



}
