/*
 * Polls the deploy folder every few seconds and turns each exported index zip found there into a
 * new index, whose settings and mappings come from the zip and whose documents are loaded by bulk
 * request. startChecker must run before any polling happens, and stopChecker cancels the schedule
 * and releases the executor. A poll does nothing until the core module reports a master/slave
 * server and the OpenSearch service is available. Every file ends up renamed with a suffix that
 * marks the result (processed, error or index already exists). Because the renamed file no longer
 * ends in the export extension, no file is imported twice. If creating or filling the index fails,
 * the new index is deleted again.
 */
package de.solnotor.bpc.core.indeximporter;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.BpcIndexStateException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.indeximporter.resource.IndexImportMetadata;
import de.solnotor.bpc.core.service.OpenSearchSettingsCleaner;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class IndexImporter implements Checker {

    private static final Logger LOGGER = LogManager.getLogger(IndexImporter.class);

    /**
     * Delay in seconds between the end of one poll and the start of the next.
     */
    private static final int DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS = 3;

    /**
     * Only files whose names end in this extension are picked up. Appending any of the suffixes
     * below takes a file out of that set.
     */
    private static final String INDEX_IMPORT_FILE_EXTENSION = ".bpc-index-export";
    private static final String INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_ERROR = ".error";
    private static final String INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_INDEX_ALREADY_EXISTS = ".index_already_exists";
    private static final String INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED = ".processed";
    /**
     * Number of documents per bulk request. For example, 1203 documents are sent as 500, 500 and
     * 203.
     */
    private static final int BULK_SIZE_LIMIT = 500;

    private ScheduledExecutorService executorService;

    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;

    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    /**
     * Set while a poll is processing files, so a poll that starts during that time returns at
     * once.
     */
    private boolean importIsAlreadyRunning = false;

    public IndexImporter(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Calling it a second time only logs a warning while a schedule is active. The trackers are
     * rebuilt before scheduling, so the first poll already finds them set.
     */
    @Override
    public void startChecker() {
        LOGGER.info("startChecker");

        if (checkerHandle != null) {
            LOGGER.warn("Index importer is already running");
            return;
        }

        BpcServicesTracker.stopAll(this);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);

        try {
            this.executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-index-importer"));
            // Starts after no delay and uses a single thread, so polls run one after another and
            // never in parallel.
            this.checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), 0, DEPLOYMENT_FOLDER_CHECK_RUNS_EVERY_SECONDS, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOGGER.error("Failed to start the index importer.", ex);
        }
    }

    @Override
    public void stopChecker() {
        LOGGER.info("stopChecker");

        if (checkerHandle != null) {
            if (checkerHandle.cancel(true)) {
                LOGGER.info("Running index importer cancelled");
            } else {
                LOGGER.warn("Could not cancel the running index importer");
            }
            this.checkerHandle = null;
        }

        if (executorService != null) {
            this.executorService.shutdownNow();
            this.executorService = null;
        }

        BpcServicesTracker.stopAll(this);
    }

    private Runnable createCheckerRunnable() {
        LOGGER.info("createCheckerRunnable");
        return new Runnable() {

            @Override
            public void run() {
                // Skips the whole poll, including the folder listing, until the core module
                // reports that master and slave are defined. A missing service or module counts as
                // not defined.
                if (!isThisServerAlreadyDefinedAsMasterOrSlave()) {
                    LOGGER.info("Skipping ... no master/slave server defined yet. A master server is necessary for the index import process.");
                    return;
                }
                if (importIsAlreadyRunning) {
                    LOGGER.info("Skipping ... an index importer is already running.");
                    return;
                }

                importIsAlreadyRunning = true;
                try {
                    // Returns without touching OpenSearch when there are no files to import.
                    File[] indexExportFiles = getIndexExportFilesFromKarafDeployFolder();
                    if (indexExportFiles == null || indexExportFiles.length <= 0) {
                        return;
                    }

                    OpenSearchService oss;
                    try {
                        oss = openSearchServiceTracker.getService();
                    } catch (ServiceNotFoundException ex) {
                        LOGGER.info("OpenSearch Service not ready yet. Skip index import.");
                        return;
                    }

                    // Files are handled one at a time. An exception from one file marks only that
                    // file as .error, and the loop goes on with the next file.
                    for (File indexExportFile : indexExportFiles) {
                        try {
                            importFile(oss, indexExportFile);
                        } catch (Exception ex) {
                            LOGGER.error("Index import of file '{}' failed.", indexExportFile, ex);
                            renameFile(indexExportFile, INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable here keeps the scheduled task alive, because an exception
                    // escaping a scheduleWithFixedDelay task would cancel every later run.
                    LOGGER.error("Failed to perform the index importer.", t);
                } finally {
                    // Reset in finally so that an early return or a failure does not block all
                    // later polls.
                    importIsAlreadyRunning = false;
                }
            }

        };
    }

    private boolean isThisServerAlreadyDefinedAsMasterOrSlave() {
        LOGGER.info("isThisServerAlreadyDefinedAsMasterOrSlave");
        try {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMasterAndSlaveServerAlreadyDefined();
        } catch (ServiceNotFoundException e) {
            return false;
        } catch (ModuleNotFoundException ex) {
            return false;
        }
    }

    private File[] getIndexExportFilesFromKarafDeployFolder() throws ServiceNotFoundException, InvalidSyntaxException, IOException {
        LOGGER.info("getIndexExportFilesFromKarafDeployFolder");

        File deployFolder = FelixFileinstallUtil.getDeployFolder(bundleContext);
        // all index export files that have yet to be imported
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File f, String name)
            {
                // Only the extension is matched, so the renamed files (.processed, .error,
                // .index_already_exists) are never listed again.
                return name.endsWith(INDEX_IMPORT_FILE_EXTENSION);
            }
        };

        return deployFolder.listFiles(filter);
    }

    /**
     * Appends the suffix to the full path, for example orders.bpc-index-export becomes
     * orders.bpc-index-export.processed.
     */
    private boolean renameFile(File indexExportFile, String fileExtensionPostfix) {
        LOGGER.info("renameFile indexExportFile={}, fileExtensionPostfix={}", indexExportFile, fileExtensionPostfix);

        File processedDeploymentExportFile = new File(indexExportFile.getAbsolutePath() + fileExtensionPostfix);
        return indexExportFile.renameTo(processedDeploymentExportFile);
    }

    /**
     * Every exit path renames the file. Read or validation failures give .error, an index that
     * already exists gives .index_already_exists, and a full import gives .processed. A failure
     * while creating or filling the index gives .error and then deletes the index.
     */
    private void importFile(OpenSearchService oss, File indexExportFile) throws SystemException {
        LOGGER.info("importFile indexExportFile={}", indexExportFile);
        try (ZipFile zipFile = new ZipFile(indexExportFile)) {
            IndexImportMetadata indexImportMetadata;
            try {
                indexImportMetadata = readZipFileIndexMetaData(zipFile, indexExportFile.getName());
            } catch (Exception ex) {
                LOGGER.error("Failed to read index metadata (settings, mapping) of the file '{}'. Renaming the file so that it does not get processed again.", indexExportFile, ex);
                // The zip is closed before each rename so the file is not held open while it is
                // renamed.
                zipFile.close();
                renameFile(indexExportFile, INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
                return;
            }
            if (indexImportMetadata ==null || !indexImportMetadata.isValid()) {
                LOGGER.error("The file '{}' is invalid. Renaming the file so that it does not get processed again.", indexExportFile);
                zipFile.close();
                renameFile(indexExportFile, INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
                return;
            }
            // An index that already exists is never overwritten or filled, and the file is set
            // aside under its own suffix.
            if (oss.existsIndex(indexImportMetadata.indexAlias())) {
                LOGGER.error("Index '{}' already exists. Skipping import. Renaming the file so that it does not get processed again.", indexImportMetadata.indexAlias());
                zipFile.close();
                renameFile(indexExportFile, INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_INDEX_ALREADY_EXISTS);
                return;
            }

            try {
                // The index is created first so that the bulk requests in insertIndexData go into
                // an index that has the imported settings and mappings.
                createIndex(oss, indexImportMetadata);
                insertIndexData(oss, zipFile, indexImportMetadata.indexAlias());
                zipFile.close();
                renameFile(indexExportFile, INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_PROCESSED);
            } catch(Exception e) {
                LOGGER.error("An error occurred while creating or filling the index '{}'. Renaming the file so that it does not get processed again.", indexExportFile, e);
                zipFile.close();
                renameFile(indexExportFile, INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
                try {
                    // Deletes the index that was just created, so a partial import does not leave
                    // an index behind that would block a retry with .index_already_exists. A
                    // failure of this cleanup is only logged.
                    cleanupIndexOnFailure(oss, indexImportMetadata);
                } catch(OpenSearchRelatedException cleanupException) {
                    LOGGER.error("Failed to delete index {} after an error occurred.", indexImportMetadata.indexAlias(), cleanupException);
                }
            }

        } catch (IOException e) {
            // Reached when the file cannot be opened as a zip at all.
            LOGGER.error("Failed to read file '{}' as a zip file. Renaming the file so that it does not get processed again.", indexExportFile, e);
            renameFile(indexExportFile, INDEX_IMPORT_FILE_EXTENSION_POSTFIX_WHEN_ERROR);
        }
    }

    /**
     * Returns null, and does not throw, for content that is missing or malformed, and importFile
     * treats that as an invalid file. The first constructor argument is the file name without its
     * last extension. The index names inside the JSON files are only compared with each other and
     * are not passed on.
     */
    private IndexImportMetadata readZipFileIndexMetaData(ZipFile zipFile, String filename) throws IOException {
        LOGGER.info("readZipFileIndexMetaData zipFile=..., filename={}", filename);
        // For example, orders.bpc-index-export gives orders.
        String indexName = filename.substring(0, filename.lastIndexOf('.'));

        // Check if the data.ndjson entry is present
        if (zipFile.getEntry("data.ndjson") == null) {
            LOGGER.error("Index import zip is missing the file 'data.ndjson'.");
            return null;
        }

        ZipEntry settingsEntry = zipFile.getEntry("settings.json");
        String indexNameInSettings;
        Map<String, Object> settings;
        try (InputStream settingsStream = zipFile.getInputStream(settingsEntry)) {
            Map<String, Object> settingsJsonMap = JsonUtil.jsonInputStreamAsMap(settingsStream);
            indexNameInSettings = checkMapAndGetIndexName(settingsJsonMap, "settings.json");
            if (indexNameInSettings == null) {
                return null;
            }
            // Expects the layout {name: {settings: {index: {...}}}}, which is what the exporter
            // writes.
            settings = getNestedMap(settingsJsonMap, indexNameInSettings, "settings", "index");
            if (settings == null) {
                return null;
            }
        }

        ZipEntry mappingEntry = zipFile.getEntry("mapping.json");
        String indexNameInMapping;
        Map<String, Object> mapping;
        try (InputStream mappingStream = zipFile.getInputStream(mappingEntry)) {
            Map<String, Object> mappingJsonMap = JsonUtil.jsonInputStreamAsMap(mappingStream);
            indexNameInMapping = checkMapAndGetIndexName(mappingJsonMap, "mapping.json");
            if (indexNameInMapping == null) {
                return null;
            }
            // Expects the layout {name: {mappings: {...}}}.
            mapping = getNestedMap(mappingJsonMap, indexNameInMapping, "mappings");
            if (mapping == null) {
                return null;
            }
        }

        // Both files must name the same index, or the file is rejected.
        if(!Objects.equals(indexNameInSettings, indexNameInMapping)) {
            LOGGER.error("The index names in settings.json and mapping.json do not match.");
            return null;
        }

        return new IndexImportMetadata(indexName, settings, mapping);
    }

    /**
     * Accepts only a map with exactly one top-level key and returns that key. Zero keys or more
     * than one key give null.
     */
    private String checkMapAndGetIndexName(Map<String, Object> jsonMap, String jsonFileName) {
        if(jsonMap.size() > 1) {
            LOGGER.error("The file {} contains settings of more than one index.", jsonFileName);
            return null;
        }
        if(jsonMap.isEmpty()) {
            LOGGER.error("The file {} does not contain any settings.", jsonFileName);
            return null;
        }
        return jsonMap.keySet().iterator().next();
    }

    /**
     * Walks down the given keys in order and returns null as soon as a value is missing or is not
     * a map. For example, with the keys orders, settings, index it returns the map stored at
     * orders.settings.index.
     */
    private Map<String, Object> getNestedMap(Map<String, Object> map, String... entries) {
        Map<String, Object> curMap = map;
        for(String entry : entries) {
            Object elem = curMap.get(entry);
            if(!(elem instanceof Map)) {
                LOGGER.error("The map does not have the entry '{}'.", StringUtil.implode(".", entries));
                return null;
            }
            curMap = (Map<String, Object>) elem;
        }
        if(curMap == null) {
            LOGGER.error("The maps entry '{}' is not a JSON object.", StringUtil.implode(".", entries));
            return null;
        }
        return curMap;
    }

    private void createIndex(OpenSearchService oss, IndexImportMetadata indexImportMetadata) throws LogServiceException, ModuleNotFoundException, ServiceNotFoundException, OpenSearchRelatedException, BpcIndexStateException {
        LOGGER.info("createIndex oss=.., indexImportMetadata=.. aliasName={}", indexImportMetadata.indexAlias());
        BpcIndexState parentIndexState = oss.getIndexState(indexImportMetadata.indexAlias());
        // Hands the creation to the index state of the target name as a callback. Settings are
        // passed through the private-settings cleaner before the index is created.
        parentIndexState.prepareUsing(new BpcIndexCreateCallable() {
            @Override
            public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException {
                return oss.createIndex(indexImportMetadata.indexAlias(), OpenSearchSettingsCleaner.clearSettingsMapFromKnownPrivateSettings(indexImportMetadata.settings()), indexImportMetadata.mappings());
            }
        });
    }

    /**
     * Reads data.ndjson line by line as UTF-8 and sends documents in batches of BULK_SIZE_LIMIT,
     * each with a 60-second timeout. Lines that are blank, cannot be parsed, have no _id or have a
     * _source that is not an object are skipped with a warning and do not stop the import.
     */
    private void insertIndexData(OpenSearchService oss, ZipFile zipFile, String indexName) throws Exception {
        LOGGER.info("insertIndexData zipFile=..., oss=.., indexImportMetadata=.. indexName={}", indexName);

        int bulkRequestSize = 0;
        BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
        ZipEntry dataEntry = zipFile.getEntry("data.ndjson");
        try (InputStream inputStream = zipFile.getInputStream(dataEntry)) {
            InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(isr);

            // Process each line in data.ndjson
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtil.isNullOrEmpty(line)) {
                    continue;
                }

                Map<String, Object> documentMap = JsonUtil.jsonStringAsMap(line);
                if (documentMap == null) {
                    LOGGER.warn("Could not parse line in file 'data.ndjson' - skipping data entry: {}", line);
                    continue;
                }

                Object docId = documentMap.get("_id");
                Object docData = documentMap.get("_source");

                if (docId == null || !(docData instanceof Map)) {
                    LOGGER.warn("Could not parse line in file 'data.ndjson' - Valid '_id' and '_source' entries need to be present.");
                    continue;
                }

                IndexRequest indexRequest = new IndexRequest()
                        .index(indexName)
                        .id(docId.toString())
                        .source((Map<String, Object>) docData, XContentType.JSON);
                bulkRequest.add(indexRequest);

                // The counter is incremented before the comparison, so the 500th document sends
                // the batch, and a fresh request and counter start the next one.
                if (++bulkRequestSize == BULK_SIZE_LIMIT) {
                    bulkData(oss, bulkRequest);
                    bulkRequestSize = 0;
                    bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                }
            }

            // Sends the last partial batch, for example the final 203 documents out of 1203.
            if (bulkRequestSize > 0) {
                bulkData(oss, bulkRequest);
            }

            // The refresh makes the imported documents visible to searches once the import
            // returns.
            oss.refreshIndices(indexName);

            LOGGER.debug("OpenSearch call done");
        }
    }

    /**
     * Throws if any single item in the batch failed, which in importFile leads to the .error
     * rename and the deletion of the index.
     */
    private void bulkData(OpenSearchService oss, BulkRequest bulkRequest) throws Exception {
        BulkResponse bulkResponse = oss.bulk(bulkRequest, RequestOptions.DEFAULT);
        if (bulkResponse.hasFailures()) {
            throw new Exception("Bulk request of the given data failed. OpenSearch error: " + bulkResponse.buildFailureMessage());
        }
    }

    private void cleanupIndexOnFailure(OpenSearchService oss, IndexImportMetadata indexImportMetadata) throws OpenSearchRelatedException {
        LOGGER.info("cleanupIndexOnFailure oss=.., indexImportMetadata=.. aliasName={}", indexImportMetadata.indexAlias());
        oss.deleteIndex(indexImportMetadata.indexAlias());
    }
}
