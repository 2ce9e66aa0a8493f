/*
 * Gathers helpers used across the documents module; the only fields are constants. The time and
 * slug helpers share one base-62 alphabet, and decode reverses encode. Helpers that index
 * documents, send events or look up modules reach other services through
 * DocumentsModule.getInstance(), so that module must be running. getDifferenceMap turns two
 * versions of a document into old and new value maps, and getClient builds JAX-RS clients with
 * either default or accept-all TLS checks.
 */
package de.solnotor.bpc.module.documents;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.support.WriteRequest;

public class Util {

    public static final String TAGS_DATABASE_ID = "X-DOCS-TAGS";
    /**
     * The 62 symbols act as digits 0 to 61 in this order, so a is 0, z is 25, A is 26 and 9 is 61;
     * base is therefore 62.
     */
    private static final String allowedString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final char[] allowedCharacters = allowedString.toCharArray();
    private static final int base = allowedCharacters.length;


    public static Instant now() {
        return Instant.now();
    }

    public static String nowAsUTCString() {
        return now().toString();
    }

    /**
     * Encodes the current epoch second, so two calls within the same second return the same slug.
     */
    public static String slugFromNow() {
        return encode(now().getEpochSecond());
    }


    /**
     * Any failure while building or sending the event is swallowed, so callers never fail because
     * of event delivery; no websocket recipients are attached.
     */
    public static void sendEvent(String eventName, String instanceId, String loginName) {
        try {
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("user", loginName);
            eventData.put("instanceId", instanceId);
            Event e = new Event(eventName, eventData, null);
            e.send();
        } catch (Exception ignore) {
        }
    }

    /**
     * The cast throws ClassCastException if the id resolves to an instance of another type.
     */
    public static DocumentsModuleInstance getModuleInstanceById(String id) {
        return (DocumentsModuleInstance) DocumentsModule.getInstance().getModuleInstance(id);
    }

    /**
     * Returns null both when no instance with that id exists and when the session lacks the right
     * to use it, so callers cannot tell the two cases apart.
     */
    public static ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId) throws ModuleNotFoundException {
        ModuleInstance backendConnectionInstance = ((InstantiableModule) DocumentsModule.getInstance().getModuleManager().getModuleById("backendconnection")).getModuleInstance(instanceId);
        return backendConnectionInstance != null && session.hasUseModuleInstanceRight(backendConnectionInstance) ? backendConnectionInstance : null;
    }

    /**
     * An explicit documentId takes precedence over the map's id entry; when both are null or
     * blank, the cluster assigns an id. The whole map, id entry included, is stored as the source,
     * and immediate refresh makes it searchable at once. Returns the id actually used.
     */
    public static String createDocumentFromMapRaw(Map<String, Object> map, String documentId) throws Exception {

        IndexRequest request = new IndexRequest().index(Opensearch.DOCUMENTS_INDEX_NAME).source(map).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        String docIdInRequest = documentId != null ? documentId : (String) map.get("id");
        if (!empty(docIdInRequest)) {
            request.id(docIdInRequest);
        }
        IndexResponse response = DocumentsModule.getInstance().getInternalOsService().getIndexResponse(request);
        return response.getId();

    }

    /**
     * Returns the media type of the first mapping entry, in the map's iteration order, whose key
     * ends the file name, or null when nothing matches or the name is null. Example: with a key
     * .pdf, "report.pdf" matches. The setting value is cast to HashMap, and a malformed type
     * string makes MediaType.valueOf throw IllegalArgumentException.
     */
    public static MediaType guessMimeFromFileEnding(String fileName) {

        if (fileName != null) {
            DocumentsModule d = DocumentsModule.getInstance();
            final Map<String, Object> m = (HashMap<String, Object>) d.getConfiguration().getSetting("mime_ending_mapping").getValue();
            MediaType mt = null;

            for (Map.Entry<String, Object> entry : m.entrySet()) {

                if (fileName.endsWith(entry.getKey())) {
                    mt = MediaType.valueOf((String) entry.getValue());
                    break;
                }
            }

            return mt;
        } else {
            return null;
        }
    }

    public static Map<String, Object> messageStringToMap(String s) throws JsonProcessingException {
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
        };
        return Opensearch.mapper.readValue(s, typeRef);
    }

    /**
     * Whitespace-only strings count as empty because of the trim.
     */
    public static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }


    /**
     * Writes base-62 digits least significant first, then reverses. Example: 62 gives digit 0 then
     * 1, written a then b, reversed to ba. Zero returns a directly because the loop would produce
     * an empty string; negative input leaves the loop at once and returns an empty string.
     */
    public static String encode(long input) {


        StringBuilder encodedString = new StringBuilder();
        if (input == 0) return String.valueOf(allowedCharacters[0]);
        while (input > 0) {
            encodedString.append(allowedCharacters[(int) (input % base)]);
            input = input / base;
        }
        return encodedString.reverse().toString();
    }

    /**
     * Sums each symbol's digit value times 62 to the power of its position from the right; ba
     * gives 1 times 62 plus 0, which is 62. A symbol outside the alphabet has index -1 and lowers
     * the sum. Math.pow works in double, and the compound += converts each step back to long.
     */
    public static long decode(String input) {

        char[] characters = input.toCharArray();
        long result = 0;
        int length = characters.length;
        int counter = 1;
        for (char character : characters) {
            result += allowedString.indexOf(character) * Math.pow(base, length - counter);
            counter++;
        }


        return result;
    }


    /**
     * Maps.difference compares values with equals, so nested maps or lists count as changed only
     * when their contents differ.
     */
    public static Map<String, Object> getDifferenceMap(Map<String, Object> before, Map<String, Object> after) {
        MapDifference<String, Object> diff = Maps.difference(before, after);
        return getChangedMap(diff);
    }


    /**
     * Keys only in after get old value "-1", keys only in before get new value "-1", and keys with
     * changed values keep both sides; base64string and modified are never reported. Example:
     * before {a=1, b=2} and after {b=3, c=4} give newValues {a=-1, b=3, c=4} and oldValues {a=1,
     * b=2, c=-1}.
     */
    private static HashMap<String, Object> getChangedMap(MapDifference<String, Object> diff) {

        Map<String, Object> newValues = new HashMap<>();
        Map<String, Object> oldValues = new HashMap<>();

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

        for (Map.Entry<String, MapDifference.ValueDifference<Object>> entry : diff.entriesDiffering().entrySet()) {
            String key = entry.getKey();
            if (!key.equals("base64string") && !key.equals("modified")) {
                newValues.put(key, entry.getValue().rightValue());
                oldValues.put(key, entry.getValue().leftValue());
            }
        }
        // Map.of is immutable, so the result is copied into a HashMap that callers can modify.
        return new HashMap<>(Map.of("newValues", newValues, "oldValues", oldValues));
    }

    public static Map<String, Object> getMapFromEx(Exception e) {

        String message = e.getMessage();
        // Map.of rejects null values, so a missing message is replaced with placeholder text.
        if (message == null) {
            message = "no message";
        }

        return Map.of("message", message, "type", e.getClass().getCanonicalName());
    }


    /**
     * With allowUntrustedConnections, TLS uses a trust manager that accepts every certificate
     * chain and a verifier that accepts every host name; otherwise the default client with
     * platform trust settings is built. KeyManagementException and NoSuchAlgorithmException can
     * arise only from building the custom SSL context.
     */
    public static Client getClient(boolean allowUntrustedConnections) throws KeyManagementException, NoSuchAlgorithmException {

        if (allowUntrustedConnections) {

            SSLContext sslcontext = SSLContext.getInstance("TLS");

            sslcontext.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                    // accepts every client certificate
                }

                @Override
                public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                    // accepts every server certificate
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array names no preferred issuers; trust decisions rest on the two
                    // check methods, which never throw.
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());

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
