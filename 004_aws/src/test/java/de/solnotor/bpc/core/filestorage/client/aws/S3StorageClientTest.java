/*
 * Tests S3 file storage inside an Apache Felix OSGi framework started for the test. Setup runs the
 * script that starts the local S3 server, then starts the bundle's activator with the framework
 * context, which registers AwsS3StorageClientCreationService there. The tests run the core pool
 * service's connection test against the server and use a client from the registered service for
 * upload, listing, reading, presigned download and deletion. Both tests share the one framework,
 * which teardown stops.
 */
package de.solnotor.bpc.core.filestorage.client.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.filestorage.ByteArrayUploadedFileImpl;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.core.filestorage.FileStorageConfigurationImpl;
import de.solnotor.bpc.core.filestorage.objectstorage.ObjectStorageClientPoolServiceImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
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
 * File storage through S3: the bundle's activator registers the client creation service in an OSGi
 * framework, the core's pool service runs the file_storage connection test with it, and its client stores files
 * in the local S3 server (npm s3rver, started by scripts/start-object-storage.sh).
 */
class S3StorageClientTest {

    /**
     * The port comes from a system property; the bucket is the one the files are stored in.
     */
    private static final String ENDPOINT = "http://localhost:" + System.getProperty("s3.port", "4568");
    private static final String BUCKET = "bpc-files";
    private static Framework framework;
    private static BundleContext context;

    @BeforeAll
    static void startFramework(@TempDir Path frameworkStorage) throws Exception {
        // The script must exit with 0 before the framework starts, so the server is up for every
        // test; its relative path requires the module directory as the working directory.
        assertEquals(0, new ProcessBuilder("bash", "../scripts/start-object-storage.sh").inheritIO().start().waitFor());
        // The framework keeps its storage in a temporary directory that JUnit removes afterwards.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, frameworkStorage.toString()));
        framework.start();
        context = framework.getBundleContext();
        // The activator is started directly with the framework's context, so both the pool service
        // and the test find the creation service through that context.
        new AwsS3StorageClientActivator().start(context);
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
    }

    /**
     * Only the access key differs between the tests; every setting is a text setting of the
     * backendconnection kind.
     */
    private static FileStorageConfigurationImpl configuration(String accessKey) {
        Map<String, Setting> settings = new HashMap<>();
        Map.of("fileStorageType", "s3", "fileStorageAwsEndpointUrl", ENDPOINT, "fileStorageAwsCredentialsKey", accessKey,
                "fileStorageAwsCredentialsSecret", "S3RVER").forEach((name, value) ->
                settings.put(name, new SimpleSettingImpl(value, name, "text", "backendconnection")));
        return new FileStorageConfigurationImpl(settings);
    }

    private static ByteArrayUploadedFileImpl file(String content) {
        return new ByteArrayUploadedFileImpl(content.getBytes(StandardCharsets.UTF_8), "notes.txt", MediaType.TEXT_PLAIN_TYPE);
    }

    @Test
    void filesGoThroughTheClientOfTheRegisteredCreationService() throws Exception {
        // With the known key the connection test must finish without an exception.
        new ObjectStorageClientPoolServiceImpl(context).testObjectStorageConnection(configuration("S3RVER"));

        AwsS3StorageClientCreationService service = context.getService(context.getServiceReference(AwsS3StorageClientCreationService.class));
        ClosableObjectStorageClient client = service.getAwsS3StorageClient("s3-connection", ENDPOINT, "", false, "S3RVER", "S3RVER");
        // The same connection name and arguments answer the same pooled client instance.
        assertSame(client, service.getAwsS3StorageClient("s3-connection", ENDPOINT, "", false, "S3RVER", "S3RVER"));

        String key = UUID.randomUUID().toString();
        client.uploadFile(file("first"), BUCKET, key, "text/plain");
        assertTrue(client.listBucketFiles(BUCKET, null, 1000).contains(key));
        client.uploadFile(file("second version"), BUCKET, key, "text/plain");
        // The second upload replaced the first under the same key: second version has 14 bytes.
        assertEquals(14, client.getFileInformation(BUCKET, key).size());
        assertEquals("text/plain", client.getFileInformation(BUCKET, key).contentType());

        FileStoreItem item = FileStoreItem.withId(key).withFilename("notes.txt").withContentType("text/plain")
                .withObjectStoreReference(new ObjectStoreReference("s3-connection", BUCKET, key))
                .withReadRestriction(ItemRestriction.withUser("tester").build())
                .withWriteRestriction(ItemRestriction.withUser("tester").build()).build();
        try (InputStream in = client.getFileAsStream(item).fileStream()) {
            assertEquals("second version", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The presigned URL is fetched with a plain HTTP connection without credentials. The
        // server answers 200 with an attachment disposition that carries the item's filename.
        HttpURLConnection download = (HttpURLConnection) client.getPresignedDownloadURL(item, false, 5).openConnection();
        assertEquals(200, download.getResponseCode());
        assertEquals("attachment; filename=\"notes.txt\"", download.getHeaderField("Content-Disposition"));
        assertEquals("second version", new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        client.deleteFile(BUCKET, key);
        // After deletion, getFileInformation answers null, while getFileAsStream raises
        // FileStoreItemNotFoundException.
        assertNull(client.getFileInformation(BUCKET, key));
        assertThrows(FileStoreItemNotFoundException.class, () -> client.getFileAsStream(item));

        client.uploadFile(file("a"), BUCKET, key + "-a", "text/plain");
        client.uploadFile(file("b"), BUCKET, key + "-b", "text/plain");
        // One key appears twice in the list, and the call must still answer an empty collection.
        assertTrue(client.deleteFiles(BUCKET, List.of(key + "-a", key + "-b", key + "-a")).isEmpty());
        // Listing with the test key as prefix finds none of the files written here.
        assertTrue(client.listBucketFiles(BUCKET, key, 1000).stream().noneMatch(k -> k.startsWith(key)));
        // Removes the pooled client for this connection name, so later clients are not served from
        // the pool.
        service.closePooledClient("s3-connection");
    }

    @Test
    void connectionTestFailsForAnUnknownAccessKey() {
        // An access key the server does not know makes the connection test raise
        // FileStoreConnectionException.
        assertThrows(FileStoreConnectionException.class,
                () -> new ObjectStorageClientPoolServiceImpl(context).testObjectStorageConnection(configuration("UNKNOWN")));
    }
}
