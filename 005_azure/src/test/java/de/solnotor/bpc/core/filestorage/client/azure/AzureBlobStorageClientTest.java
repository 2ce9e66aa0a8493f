/*
 * Runs an end-to-end check of the Azure Blob client against a local storage server. The one-time
 * setup runs the start script, boots an OSGi framework in a temporary directory and starts the
 * bundle's activator, which registers the creation service in the framework's context. Each test
 * builds settings through configuration() and passes them to the pool service's connection test.
 * The first test also fetches the registered service and drives its client through uploads,
 * listing, metadata, streaming, a signed download and deletes. Both tests share the static
 * framework and context, which are set up once before any test and stopped once after all.
 */
package de.solnotor.bpc.core.filestorage.client.azure;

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
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;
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
 * File storage through Azure Blob Storage: the bundle's activator registers the client creation service in an
 * OSGi framework, the core's pool service runs the file_storage connection test with it, and its client stores
 * files in the local Azure Blob server (npm azurite, started by scripts/start-object-storage.sh).
 */
class AzureBlobStorageClientTest {

    private static final String ENDPOINT = "http://localhost:" + System.getProperty("azurite.port", "10000") + "/devstoreaccount1";
    /**
     * Key accepted by the local server; connectionTestFailsForAWrongAccountKey replaces its first
     * four characters to get a key the server rejects.
     */
    private static final String ACCOUNT_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    /**
     * Container passed as the bucket argument to every client call; each run writes under fresh
     * random keys, so repeated runs do not touch each other's blobs.
     */
    private static final String BUCKET = "bpc-files";
    private static Framework framework;
    private static BundleContext context;

    @BeforeAll
    static void startFramework(@TempDir Path frameworkStorage) throws Exception {
        // The script must exit with 0 or the whole setup fails; inheritIO puts its output in the
        // test log, and the relative path needs the module directory as working directory.
        assertEquals(0, new ProcessBuilder("bash", "../scripts/start-object-storage.sh").inheritIO().start().waitFor());
        // A JUnit temporary directory as framework storage means no bundle cache survives from an
        // earlier run.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, frameworkStorage.toString()));
        framework.start();
        context = framework.getBundleContext();
        // Starting the activator against the system bundle's context registers the creation
        // service without installing the bundle, which is where the pool service and
        // getServiceReference look it up.
        new AzureBlobStorageClientActivator().start(context);
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
    }

    /**
     * Each value becomes a text setting in the backendconnection group under its own name; only
     * the account key varies, so one helper serves the passing and the failing connection test.
     */
    private static FileStorageConfigurationImpl configuration(String accountKey) {
        Map<String, Setting> settings = new HashMap<>();
        Map.of("fileStorageType", "azureBlobStorage", "fileStorageAzureEndpointUrl", ENDPOINT,
                "fileStorageAzureAccountName", "devstoreaccount1", "fileStorageAzureAccountKey", accountKey).forEach((name, value) ->
                settings.put(name, new SimpleSettingImpl(value, name, "text", "backendconnection")));
        return new FileStorageConfigurationImpl(settings);
    }

    private static ByteArrayUploadedFileImpl file(String content) {
        return new ByteArrayUploadedFileImpl(content.getBytes(StandardCharsets.UTF_8), "notes.txt", MediaType.TEXT_PLAIN_TYPE);
    }

    @Test
    void filesGoThroughTheClientOfTheRegisteredCreationService() throws Exception {
        // The connection test throws on failure, so the client steps below only run against a
        // reachable server with a valid key.
        new ObjectStorageClientPoolServiceImpl(context).testObjectStorageConnection(configuration(ACCOUNT_KEY));

        AzureBlobStorageClientCreationService service =
                context.getService(context.getServiceReference(AzureBlobStorageClientCreationService.class));
        ClosableObjectStorageClient client = service.getAzureBlobStorageClient("azure-connection", ENDPOINT, "devstoreaccount1", ACCOUNT_KEY);
        // A second request under the same connection name must return the identical instance, so
        // the service pools clients by that name.
        assertSame(client, service.getAzureBlobStorageClient("azure-connection", ENDPOINT, "devstoreaccount1", ACCOUNT_KEY));

        String key = UUID.randomUUID().toString();
        client.uploadFile(file("first"), BUCKET, key, "text/plain");
        assertTrue(client.listBucketFiles(BUCKET, null, 1000).contains(key));
        // Uploading again under the same key replaces the content: "second version" is 14 UTF-8
        // bytes, which the size check expects.
        client.uploadFile(file("second version"), BUCKET, key, "text/plain");
        assertEquals(14, client.getFileInformation(BUCKET, key).size());
        assertEquals("text/plain", client.getFileInformation(BUCKET, key).contentType());

        // Reading and signing take an item rather than bucket and key, so the item's
        // ObjectStoreReference carries the same connection name, container and key.
        FileStoreItem item = FileStoreItem.withId(key).withFilename("notes.txt").withContentType("text/plain")
                .withObjectStoreReference(new ObjectStoreReference("azure-connection", BUCKET, key))
                .withReadRestriction(ItemRestriction.withUser("tester").build())
                .withWriteRestriction(ItemRestriction.withUser("tester").build()).build();
        try (InputStream in = client.getFileAsStream(item).fileStream()) {
            assertEquals("second version", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The signed URL is opened with a plain connection that carries no account key, so the 200
        // shows the URL alone grants access; the header check shows the item's filename arrives as
        // an attachment.
        HttpURLConnection download = (HttpURLConnection) client.getPresignedDownloadURL(item, false, 5).openConnection();
        assertEquals(200, download.getResponseCode());
        assertEquals("attachment; filename=\"notes.txt\"", download.getHeaderField("Content-Disposition"));
        assertEquals("second version", new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        client.deleteFile(BUCKET, key);
        // After deleteFile, getFileInformation answers null, while getFileAsStream throws
        // FileStoreItemNotFoundException.
        assertNull(client.getFileInformation(BUCKET, key));
        assertThrows(FileStoreItemNotFoundException.class, () -> client.getFileAsStream(item));

        client.uploadFile(file("a"), BUCKET, key + "-a", "text/plain");
        client.uploadFile(file("b"), BUCKET, key + "-b", "text/plain");
        // The list names key-a twice; deleteFiles still returns an empty collection, so the
        // repeated, already-deleted key is not reported back.
        assertTrue(client.deleteFiles(BUCKET, List.of(key + "-a", key + "-b", key + "-a")).isEmpty());
        // No listed name may start with the key, which shows both extra blobs are gone.
        assertTrue(client.listBucketFiles(BUCKET, key, 1000).stream().noneMatch(k -> k.startsWith(key)));
        // Releases the pooled client registered under the connection name used above.
        service.closePooledClient("azure-connection");
    }

    @Test
    void connectionTestFailsForAWrongAccountKey() {
        assertThrows(FileStoreConnectionException.class,
                () -> new ObjectStorageClientPoolServiceImpl(context).testObjectStorageConnection(configuration(ACCOUNT_KEY.replace("Eby8", "Xby8"))));
    }
}
