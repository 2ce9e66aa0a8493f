/*
 * Creates one file_storage connection per storage type against local S3, Azure Blob and Google
 * Cloud Storage servers. Each connection's id is the type in lower case plus SUFFIX, and cleanUp
 * removes them by the same scheme. The parameterized test drives a full upload, list, download,
 * replace, describe and delete cycle through each connection. The other tests use only the S3
 * connection, covering an upload without bucket, a read and a forbidden delete by a second user,
 * and a connection without endpoint and region. Downloads go through a 307 redirect that download
 * follows by hand.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The file_storage backend connections to the local object storage
 * servers of scripts/start-object-storage.sh (S3 on 4568, Azure Blob on 10000, GCS stand-in on 4443, bucket bpc-files).
 */
class FileStorageJobsTest {

    private static final String CONNECTIONS = "/cxf/bpc-core/configuration/backendconnection/";
    private static final String FILES = "/cxf/bpc-core/file-storage/";
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void connections() throws Exception {
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        // The Google Cloud Storage server hands out the service account JSON, which is parsed and
        // stored as a json setting below.
        String serviceAccount = ADMIN.send("POST", "http://localhost:4443/stub/service-account?project=bpc", null, null).body();
        create("s3", setting("fileStorageAwsEndpointUrl", "text", "http://localhost:4568"),
                setting("fileStorageAwsCloudRegion", "text", "us-east-1"),
                setting("fileStorageAwsCredentialsKey", "text", "S3RVER"),
                setting("fileStorageAwsCredentialsSecret", "password", "S3RVER"));
        // Account name and key of the local Azure Blob server.
        create("azureBlobStorage", setting("fileStorageAzureEndpointUrl", "text", "http://localhost:10000/devstoreaccount1"),
                setting("fileStorageAzureAccountName", "text", "devstoreaccount1"),
                setting("fileStorageAzureAccountKey", "password",
                        "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="));
        create("googleCloudStorage", setting("fileStorageGoogleCloudProjectId", "text", "bpc"),
                setting("fileStorageGoogleCloudHost", "text", "http://localhost:4443"),
                setting("fileStorageGoogleCloudServiceAccountJson", "json", Bpc.JSON.readValue(serviceAccount, Map.class)));
    }

    /**
     * Appends the fileStorageType setting to the given ones and posts them under the id
     * type.toLowerCase() + "-" + SUFFIX, for example "azureblobstorage-3f2a9c1b". Any status but
     * 200 fails.
     */
    @SafeVarargs
    private static void create(String type, Map<String, Object>... settings) throws Exception {
        // Copied into an ArrayList because List.of gives an unmodifiable list and the type setting
        // still has to be added.
        List<Map<String, Object>> all = new ArrayList<>(List.of(settings));
        all.add(setting("fileStorageType", "text", type));
        Bpc.Answer created = ADMIN.postJson(CONNECTIONS + type.toLowerCase() + "-" + SUFFIX + "?instanceType=file_storage", all);
        assertEquals(200, created.status(), created.body());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String type : List.of("s3", "azureBlobStorage", "googleCloudStorage")) {
            ADMIN.delete(CONNECTIONS + type.toLowerCase() + "-" + SUFFIX);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "azureBlobStorage", "googleCloudStorage"})
    void storesAFileThroughEachKindOfConnection(String type) throws Exception {
        String connection = type.toLowerCase() + "-" + SUFFIX;
        // The connection test route must answer 200 before anything is uploaded through it.
        assertEquals(200, ADMIN.postJson("/cxf/bpc-core/configuration/test/backendconnection/" + connection, Map.of()).status());

        // The file first.txt is readable by the role bpcuser and writable only by the user
        // bpcadmin.
        Bpc.Answer upload = ADMIN.multipart("POST", FILES + "upload", Map.of("bucket", "bpc-files",
                "backendConnectionId", connection, "readRestriction", "{\"roles\":[\"bpcuser\"]}",
                "writeRestriction", "{\"user\":\"bpcadmin\"}"), "first.txt", "first content");
        assertEquals(200, upload.status(), upload.body());
        String id = ((Map<?, ?>) upload.map().get("item")).get("id").toString();

        // The listing shows the upload only after a delay, so it is polled up to the limit of 10.
        Bpc.await(10, () -> ADMIN.get(FILES + "files?backendConnectionId=" + connection).body().contains(id));
        assertEquals("first content", download(ADMIN, id));

        // A PUT on the same id replaces the content, so the id stays valid for the later checks.
        assertEquals(200, ADMIN.multipart("PUT", FILES + "upload/" + id, Map.of(), "second.txt", "second content!").status());
        assertEquals("second content!", download(ADMIN, id));
        Map<String, Object> described = ADMIN.get(FILES + "file/" + id).map();
        // 15 is the length of "second content!", the replaced content.
        assertEquals(15, ((Number) described.get("filesize")).intValue());
        assertEquals("bpcadmin", described.get("creator"));

        // Deletion answers 204, and afterwards the description answers 404.
        assertEquals(204, ADMIN.delete(FILES + "file/" + id).status());
        assertEquals(404, ADMIN.get(FILES + "file/" + id).status());
    }

    @Test
    void refusesIncompleteUploadsAndWritesOutsideTheRestriction() throws Exception {
        String connection = "s3-" + SUFFIX;
        Bpc.Answer noBucket = ADMIN.multipart("POST", FILES + "upload", Map.of("backendConnectionId", connection,
                "readRestriction", "{}", "writeRestriction", "{}"), "a.txt", "a");
        // Without a bucket the upload is refused with 400, and the message names the missing
        // field.
        assertEquals(400, noBucket.status());
        assertTrue(noBucket.body().contains("bucket"), noBucket.body());

        String id = ((Map<?, ?>) ADMIN.multipart("POST", FILES + "upload", Map.of("bucket", "bpc-files",
                "backendConnectionId", connection, "readRestriction", "{\"roles\":[\"bpcuser\"]}",
                "writeRestriction", "{\"user\":\"bpcadmin\"}"), "b.txt", "b").map().get("item")).get("id").toString();
        try {
            // A separate client logs in as bpcuser, so ADMIN keeps its own session for the
            // cleanup.
            Bpc user = new Bpc();
            assertEquals(200, user.login("bpcuser", "bpcuser").status());
            // The role bpcuser may read, but the write restriction names only bpcadmin, hence the
            // 403 on delete.
            assertEquals("b", download(user, id));
            assertEquals(403, user.delete(FILES + "file/" + id).status());
        } finally {
            ADMIN.delete(FILES + "file/" + id);
        }
    }

    @Test
    void refusesAnS3ConnectionWithoutEndpointAndRegionNamingBoth() throws Exception {
        // Only the type is given, so neither endpoint nor region is set.
        Bpc.Answer refused = ADMIN.postJson(CONNECTIONS + "s3-incomplete-" + SUFFIX + "?instanceType=file_storage",
                List.of(setting("fileStorageType", "text", "s3")));
        assertEquals(400, refused.status(), refused.body());
        assertTrue(refused.body().contains("provided: fileStorageAwsEndpointUrl or fileStorageAwsCloudRegion"), refused.body());
    }

    /** The download answers with a redirect to a presigned URL of the object storage. */
    private static String download(Bpc bpc, String id) throws Exception {
        // The status must be exactly 307. The Location header is then fetched with the same client
        // and its body returned.
        Bpc.Answer redirect = bpc.get(FILES + "download/" + id);
        assertEquals(307, redirect.status(), redirect.body());
        return bpc.get(redirect.response().headers().firstValue("Location").orElseThrow()).body();
    }
}
