/*
 * Checks the Google Cloud Storage client against a local server launched by the start script. The
 * setup boots an OSGi framework in a temporary directory and starts the bundle's activator, which
 * registers the creation service. It then asks the server, by POST, to issue a service account and
 * keeps the parsed JSON as a map. The tests pass that map through configuration() to the pool
 * service's connection test; the first test also serializes it to JSON text for the creation
 * service. It then drives the client through new and overwriting uploads, listing, metadata,
 * streaming, a signed download and deletes. The framework, context and account are static and
 * shared by both tests.
 */
package de.solnotor.bpc.core.filestorage.client.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.filestorage.ByteArrayUploadedFileImpl;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreFileKeyExistsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.core.filestorage.FileStorageConfigurationImpl;
import de.solnotor.bpc.core.filestorage.objectstorage.ObjectStorageClientPoolServiceImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.JsonUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MediaType;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * File storage through Google Cloud Storage: the bundle's activator registers the client creation service
 * in an OSGi framework, the core's pool service runs the file_storage connection test with it, and its client
 * stores files in the local Google Cloud Storage stand-in (stubs/gcs, started by scripts/start-object-storage.sh),
 * which also issues the service account.
 */
class GoogleCloudStorageClientTest {

    /**
     * The port comes from the system property gcs.port, else 4443; the same base URL is the
     * configured storage host and the root of the route that issues the service account.
     */
    private static final String ENDPOINT = "http://localhost:" + System.getProperty("gcs.port", "4443");
    private static final String BUCKET = "bpc-files";
    private static Framework framework;
    private static BundleContext context;
    /**
     * Filled once in the setup; the failing test copies it before changing a field, so the other
     * test still sees the issued account.
     */
    private static Map<String, Object> serviceAccount;

    @BeforeAll
    static void startFramework(@TempDir Path frameworkStorage) throws Exception {
        // The script must exit with 0, and it must run before the issuing request below, which
        // needs the server up.
        assertEquals(0, new ProcessBuilder("bash", "../scripts/start-object-storage.sh").inheritIO().start().waitFor());
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, frameworkStorage.toString()));
        framework.start();
        context = framework.getBundleContext();
        new GoogleCloudStorageClientActivator().start(context);
        // The project in the query is bpc, the same project id that configuration() and the
        // creation service call use.
        HttpURLConnection issue = (HttpURLConnection) new URL(ENDPOINT + "/stub/service-account?project=bpc").openConnection();
        issue.setRequestMethod("POST");
        // getInputStream throws on an error status, so a failed issue stops the setup instead of
        // leaving serviceAccount empty.
        serviceAccount = JsonUtil.jsonStringAsMap(new String(issue.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
    }

    /**
     * The service account goes in as a map value here, while the creation service call below
     * receives it as JSON text.
     */
    private static FileStorageConfigurationImpl configuration(Map<String, Object> account) {
        Map<String, Setting> settings = new HashMap<>();
        Map.of("fileStorageType", "googleCloudStorage", "fileStorageGoogleCloudProjectId", "bpc",
                "fileStorageGoogleCloudHost", ENDPOINT, "fileStorageGoogleCloudServiceAccountJson", account).forEach((name, value) ->
                settings.put(name, new SimpleSettingImpl(value, name, "text", "backendconnection")));
        return new FileStorageConfigurationImpl(settings);
    }

    private static ByteArrayUploadedFileImpl file(String content) {
        return new ByteArrayUploadedFileImpl(content.getBytes(StandardCharsets.UTF_8), "notes.txt", MediaType.TEXT_PLAIN_TYPE);
    }

    @Test
    void filesGoThroughTheClientOfTheRegisteredCreationService() throws Exception {
        new ObjectStorageClientPoolServiceImpl(context).testObjectStorageConnection(configuration(serviceAccount));

        GoogleCloudStorageClientCreationService service =
                context.getService(context.getServiceReference(GoogleCloudStorageClientCreationService.class));
        // Converts the issued account back to JSON text, the form this method takes, with the same
        // project id and host as the settings.
        ClosableObjectStorageClient client = service.getGoogleCloudStorageClient("gcs-connection", "bpc",
                JsonUtil.convertPojoToJsonString(serviceAccount), ENDPOINT);

        String key = UUID.randomUUID().toString();
        // uploadNewFile refuses a key that exists, as the next line checks with
        // FileStoreFileKeyExistsException; uploadFile below overwrites the same key instead.
        client.uploadNewFile(file("first"), BUCKET, key, "text/plain");
        assertThrows(FileStoreFileKeyExistsException.class, () -> client.uploadNewFile(file("again"), BUCKET, key, "text/plain"));
        assertTrue(client.listBucketFiles(BUCKET, null, 1000).contains(key));
        client.uploadFile(file("second version"), BUCKET, key, "text/plain");
        // 14 is the UTF-8 byte length of "second version", so the size proves the overwrite took
        // effect.
        assertEquals(14, client.getFileInformation(BUCKET, key).size());
        assertEquals("text/plain", client.getFileInformation(BUCKET, key).contentType());

        // Streaming and signing take the item, so its reference repeats the connection name,
        // bucket and key used above.
        FileStoreItem item = FileStoreItem.withId(key).withFilename("notes.txt").withContentType("text/plain")
                .withObjectStoreReference(new ObjectStoreReference("gcs-connection", BUCKET, key))
                .withReadRestriction(ItemRestriction.withUser("tester").build())
                .withWriteRestriction(ItemRestriction.withUser("tester").build()).build();
        try (InputStream in = client.getFileAsStream(item).fileStream()) {
            assertEquals("second version", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Opened without credentials, so the 200 shows the signed URL alone grants access; the
        // item's filename must come back in Content-Disposition as an attachment.
        HttpURLConnection download = (HttpURLConnection) client.getPresignedDownloadURL(item, false, 5).openConnection();
        assertEquals(200, download.getResponseCode());
        assertEquals("attachment; filename=\"notes.txt\"", download.getHeaderField("Content-Disposition"));
        assertEquals("second version", new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        client.deleteFile(BUCKET, key);
        // A deleted key gives null from getFileInformation but an exception from getFileAsStream.
        assertNull(client.getFileInformation(BUCKET, key));
        assertThrows(FileStoreItemNotFoundException.class, () -> client.getFileAsStream(item));

        client.uploadFile(file("a"), BUCKET, key + "-a", "text/plain");
        client.uploadFile(file("b"), BUCKET, key + "-b", "text/plain");
        // key-a appears twice and is deleted only once, yet the returned collection must be empty.
        assertTrue(client.deleteFiles(BUCKET, List.of(key + "-a", key + "-b", key + "-a")).isEmpty());
        assertTrue(client.listBucketFiles(BUCKET, key, 1000).stream().noneMatch(k -> k.startsWith(key)));
        // Closes the client directly rather than through the creation service.
        client.close();
    }

    @Test
    void connectionTestFailsForAnUnknownServiceAccount() {
        // Copies the shared account, then sets client_email to an address the server never issued,
        // so the connection test must throw FileStoreConnectionException.
        Map<String, Object> unknownAccount = new HashMap<>(serviceAccount);
        unknownAccount.put("client_email", "unknown@bpc.iam.gserviceaccount.com");
        assertThrows(FileStoreConnectionException.class,
                () -> new ObjectStorageClientPoolServiceImpl(context).testObjectStorageConnection(configuration(unknownAccount)));
    }
}
