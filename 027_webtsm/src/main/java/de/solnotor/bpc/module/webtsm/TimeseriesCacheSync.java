/*
 * Keeps a local cache of timeseries data in step with a remote timeseries API, with one
 * configuration per API id. restartTimeseriesJobs tears everything down and then, only on a master
 * node outside maintenance mode, starts a Quartz scheduler for cron-driven full refresh jobs and a
 * thread pool that runs one periodic incremental refresh per API. Each run goes through
 * updateLocalTimeseriesCache. It loads types, intervals and attributes, picks the full, paginated
 * full or incremental mode, and streams the responses into the cache through the callback's
 * Opensearch object. It stores the refresh start time only when the run succeeds. The executor,
 * the map of job handles and the Quartz scheduler are shared state that is rebuilt under this
 * object's lock, and setCallback must be called before any restart.
 */
package de.solnotor.bpc.module.webtsm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.oauth2.sdk.ParseException;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class TimeseriesCacheSync {

    private static final Logger LOGGER = LogManager.getLogger(TimeseriesCacheSync.class);

    /**
     * Supplies the core service, API configurations, settings and the Opensearch cache; it is
     * dereferenced without a null check, so it must be set before restartTimeseriesJobs runs.
     */
    private TimeseriesCacheSyncCallback timeseriesCacheSyncCallback;
    /**
     * Null until restartTimeseriesJobs creates it and again after stopUpdateTimeseriesJobs;
     * scheduleUpdateTimeseriesJob uses it directly, so calling that method while it is null only
     * logs the resulting exception.
     */
    private ScheduledExecutorService updateTimeseriesCacheScheduler;
    /**
     * Holds at most one handle per API id, because every scheduling call first cancels and removes
     * the existing handle for that id.
     */
    private Map<String, ScheduledFuture<?>> updateTimeseriesCacheJobHandles;
    /**
     * Created lazily by startFullCacheRefreshJobsScheduler and reset to null on stop, so each
     * restart starts from a fresh scheduler reference.
     */
    private Scheduler fullCacheRefreshJobsScheduler;

    /**
     * Sets the callback
     */
    public void setCallback(TimeseriesCacheSyncCallback timeseriesCacheSyncCallback) {
        this.timeseriesCacheSyncCallback = timeseriesCacheSyncCallback;
    }

    // init section

    private void startFullCacheRefreshJobsScheduler() {
        LOGGER.debug("initializeScheduler");
        // A scheduler that already exists is reused; if startup fails the field may stay null, and
        // scheduling the cron jobs then throws for each API, which restartTimeseriesJobs logs per
        // API.
        if (fullCacheRefreshJobsScheduler == null) {
            try {
                fullCacheRefreshJobsScheduler = StdSchedulerFactory.getDefaultScheduler();
                fullCacheRefreshJobsScheduler.start();
            } catch (SchedulerException ex) {
                LOGGER.error("Failed to initialize the quartz scheduler.", ex);
            }
        }
    }

    private void stopFullCacheRefreshJobsScheduler() {
        LOGGER.debug("stopFullCacheRefreshJobsScheduler");
        if (fullCacheRefreshJobsScheduler != null) {
            try {
                if (!fullCacheRefreshJobsScheduler.isShutdown()) {
                    // Shutting down without waiting lets a restart proceed even while a full
                    // refresh job is still running.
                    fullCacheRefreshJobsScheduler.shutdown(false); // false parameter is for "waitForJobsToComplete"
                }
            } catch (SchedulerException ex) {
                LOGGER.error("Failed to stop/shutdown the quartz scheduler.", ex);
            } finally {
                // Clearing the reference in finally ensures the next start obtains a scheduler
                // again, even when shutdown threw.
                fullCacheRefreshJobsScheduler = null;
            }
        }
    }

    private void scheduleFullCacheRefreshCronJobs(String apiID, ApiConfig apiConfig) throws SchedulerException {
        String cronExpression = apiConfig.getFullCacheRefreshCronExpression();
        // APIs without a cron expression get no full refresh job and rely on the incremental job
        // alone, plus the automatic escalation to a full mode when the index is missing.
        if (cronExpression == null || cronExpression.isBlank()) {
            LOGGER.debug("{}: No cron expression found for full cache refresh. Skipping.", apiID);
            return;
        }
        LOGGER.debug("{}: Scheduling full cache refresh job with cron expression: {}", apiID, cronExpression);


        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        // The job receives the API id only through its data map, so the id is the single link
        // between the Quartz job and the configuration it refreshes.
        jobDataMap.put("apiID", apiID);

        // The job and its trigger are both keyed by the API id within their groups, so there is
        // one cron job per API on a given scheduler.
        JobDetail fullCacheRefreshJob = JobBuilder.newJob(FullCacheRefreshJob.class)
                .withIdentity(apiID, "full_cache_refresh_group")
                .usingJobData(jobDataMap)
                .build();

        CronTrigger fullCacheRefreshJobTrigger = (CronTrigger) TriggerBuilder.newTrigger()
                .withIdentity(apiID, "full_cache_refresh_trigger")
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                .forJob(fullCacheRefreshJob)
                .build();
        fullCacheRefreshJobsScheduler.scheduleJob(fullCacheRefreshJob, fullCacheRefreshJobTrigger);
    }


    // start/update/stop section

    public synchronized void stopUpdateTimeseriesJobs() {
        LOGGER.debug("stopUpdateTimeseriesJobs");

        // The Quartz scheduler is stopped first, so no cron job can start a full refresh while the
        // incremental jobs are being cancelled.
        stopFullCacheRefreshJobsScheduler();

        if (updateTimeseriesCacheJobHandles != null) {
            // cancel each timeseries caching job
            for (String apiID : new ArrayList<>(updateTimeseriesCacheJobHandles.keySet())) {
                cancelRunningJob(apiID);
            }
            updateTimeseriesCacheJobHandles.clear();
            updateTimeseriesCacheJobHandles = null;
        }
        if (updateTimeseriesCacheScheduler != null) {
            // shutdown the scheduler
            updateTimeseriesCacheScheduler.shutdownNow();
            updateTimeseriesCacheScheduler = null;
        }
    }

    private synchronized void cancelRunningJob(String apiId) {
        if (updateTimeseriesCacheJobHandles != null && updateTimeseriesCacheJobHandles.containsKey(apiId)) {
            ScheduledFuture<?> replicationJobHandle = updateTimeseriesCacheJobHandles.get(apiId);
            // cancel(true) interrupts a run in progress; it returns false when the task has
            // already completed or been cancelled, which is logged as a warning.
            if (replicationJobHandle.cancel(true)) {
                LOGGER.debug("{}: Running UpdateTimeseriesCacheJob canceled", apiId);
            } else {
                LOGGER.warn("{}: Failed to cancel the running UpdateTimeseriesCacheJob", apiId);
            }
            // The handle is removed whether or not the cancel succeeded, so a stale handle never
            // blocks the next scheduling for the same id.
            updateTimeseriesCacheJobHandles.remove(apiId);
        } else {
            LOGGER.debug("{}: No already running timeseries caching job to cancel found", apiId);
        }
    }

    public synchronized void restartTimeseriesJobs() {
        LOGGER.debug("Restarting timeseries jobs");
        try {
            // Stopping first means a node that is not master, or is in maintenance mode, ends this
            // call with no jobs running at all.
            stopUpdateTimeseriesJobs();
            if (!timeseriesCacheSyncCallback.getCoreBundleService().isMaster()) {
                LOGGER.info("Not master, ignoring the restart of the timeseries jobs");
                return;
            }

            if (timeseriesCacheSyncCallback.getCoreBundleService().isMaintenanceModeEnabled()) {
                LOGGER.info("Maintenance mode enabled, ignoring restart of timeseries jobs");
                return;
            }

            ApiConfigs apiConfigs = timeseriesCacheSyncCallback.getApiConfigs();
            if (apiConfigs.isEmpty()) {
                LOGGER.debug("No API configurations found. This means that there are no timeseries jobs to restart");
                return;
            }

            LOGGER.debug("Scheduling timeseries jobs");
            startFullCacheRefreshJobsScheduler();
            // Cron jobs are scheduled for every API before the incremental jobs exist, so a cron
            // job firing early cannot find a missing executor.
            for (String apiId : apiConfigs.getIds()) {
                // An exception from Quartz here is logged for this API only, so the other APIs and
                // the incremental jobs are still scheduled.
                try {
                    scheduleFullCacheRefreshCronJobs(apiId, apiConfigs.getById(apiId));
                } catch (Exception ex) {
                    LOGGER.error("{}: Failed to schedule the full cache refresh job", apiId, ex);
                }
            }

            // One thread per configured API lets every incremental job run at the same time; a
            // full refresh run and its switch back to incremental reuse the same pool.
            updateTimeseriesCacheScheduler = Executors.newScheduledThreadPool(
                    apiConfigs.size(),
                    new ThreadFactoryWithNamePrefix("bpc-webtsm-cache-updater")
            );

            updateTimeseriesCacheJobHandles = new HashMap<>();
            for (String apiID : apiConfigs.getIds()) {
                // Every API starts in incremental mode; the refresh itself escalates to a full
                // mode when the API's index does not exist yet.
                scheduleUpdateTimeseriesJob(apiID, apiConfigs.getById(apiID), CacheRefreshMode.Incremental, false);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to restart the timeseries jobs.", ex);
        }
    }

    /**
     * (re)Schedules a new timeseries caching job that will keep the timeseries data in the Opensearch cache in sync with
     * the HAKOM API.
     *
     * @param apiID          id of the API that is being synced
     * @param cacheRefreshMode The cache refresh job's mode
     */
    public synchronized void scheduleUpdateTimeseriesJob(String apiID, ApiConfig apiConfig, CacheRefreshMode cacheRefreshMode, boolean manuallyTriggered) {
        // Cancelling first guarantees a single job per API. When this is called from a finished
        // full refresh run, that run cancels its own periodic schedule here before the incremental
        // schedule replaces it.
        cancelRunningJob(apiID);

        // A disabled API keeps no job at all, because its previous handle has already been
        // cancelled above; the event log records the no-job-scheduled status.
        if (apiConfig.isDisabled()) {
            LOGGER.debug("API disabled. Stopping here.");
            TsmLog.of(apiID, "event")
                    .setValue("status", "no-job-scheduled")
                    .log();
            return;
        }

        try {
            Runnable cacheTimeseriesJob = new Runnable() {
                // Only the first execution is reported as manual; the flag is cleared after
                // logging, so every later periodic repeat is logged as automatic.
                private boolean manualRun = manuallyTriggered;

                @Override
                public void run() {
                    long startTimestamp = System.currentTimeMillis();
                    LOGGER.debug("{}: Timeseries cache refresh STARTED - {}", apiID, cacheRefreshMode);
                    TsmLog.of(apiID, "start")
                            .setValue("mode", manualRun ? "manual" : "automatically")
                            .setValue("cacheRefreshMode", cacheRefreshMode)
                            .log();
                    manualRun = false;
                    try {
                        // Failures normally come back as an unsuccessful processing info object
                        // rather than an exception, so the catch below handles only what escapes
                        // that method.
                        CacheRefreshProcessingInfo cacheRefreshProcessingInfo = updateLocalTimeseriesCache(apiID, apiConfig, cacheRefreshMode);

                        TsmLog.of(apiID, "results")
                                .setValue("jobs", cacheRefreshProcessingInfo.asMap())
                                .log();
                    } catch (Exception ex) {
                        LOGGER.error("{}: Timeseries cache refresh EXCEPTION after {}ms - {}",
                                apiID,
                                System.currentTimeMillis() - startTimestamp,
                                cacheRefreshMode
                        );
                        TsmLog.of(apiID, "exception")
                                .setValue("exceptionTime", System.currentTimeMillis())
                                .log();
                    } finally {
                        LOGGER.debug("{}: Timeseries cache refresh FINSISHED in {}ms - {}",
                                apiID,
                                System.currentTimeMillis() - startTimestamp,
                                cacheRefreshMode
                        );
                        TsmLog.of(apiID, "end")
                                .setValue("endTime", System.currentTimeMillis())
                                .log();

                        // after any full refresh, switch back to incremental mode
                        if (cacheRefreshMode != CacheRefreshMode.Incremental) {
                            scheduleUpdateTimeseriesJob(apiID, apiConfig, CacheRefreshMode.Incremental, false);
                        }
                    }
                }
            };

            LOGGER.debug("{}: startUpdateTimeseriesJobs schedule with refresh interval of {} minutes", apiID, apiConfig.getCacheRefreshInterval());
            // synchronizes after refresh interval
            var updateTimeseriesCacheJobHandle = updateTimeseriesCacheScheduler.scheduleWithFixedDelay(
                    cacheTimeseriesJob,
                    0,
                    apiConfig.getCacheRefreshInterval().toSeconds(),
                    TimeUnit.SECONDS
            );
            // register job for control
            updateTimeseriesCacheJobHandles.put(apiID, updateTimeseriesCacheJobHandle);
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to schedule the timeseries cache refreshing job", apiID, ex);
        }
    }

    private CacheRefreshProcessingInfo updateLocalTimeseriesCache(String apiId, ApiConfig apiConfig, CacheRefreshMode cacheRefreshMode) {
        LOGGER.debug("{}: CACHE REFRESH STARTED - mode:{}", apiId, cacheRefreshMode);

        // Invalid input yields an error result instead of an exception, so the periodic job keeps
        // running and retries on its next cycle.
        if (apiId == null) {
            return CacheRefreshProcessingInfo
                    .forErrorMessage("updateLocalTimeseriesCache triggered, but no API id given");
        }
        if (apiConfig == null) {
            return CacheRefreshProcessingInfo
                    .forErrorMessage("updateLocalTimeseriesCache triggered, but no API configuration given for: " + apiId);
        }
        if (!apiConfig.areAllMandatoryFieldsSet()) {
            return CacheRefreshProcessingInfo
                    .forErrorMessage("updateLocalTimeseriesCache triggered, but API configuration is not valid for: " + apiId);
        }

        // The timestamp is taken before any remote call, so changes made remotely while this
        // refresh runs fall inside the next incremental since-window rather than being missed.
        Long refreshStartTimestamp = Instant.now().toEpochMilli();

        try {
            final Opensearch os = timeseriesCacheSyncCallback.getOpensearch();
            // The types, intervals and attributes are fetched as raw strings for the transformer
            // before any mode is chosen, so a failure in any of these three calls aborts the whole
            // refresh through the catch below.
            TimeseriesEntryTransformer timeseriesEntryTransformer = new TimeseriesEntryTransformer(
                    fetchTimeSeriesTypes(apiId, apiConfig),
                    fetchTimeSeriesIntervals(apiId, apiConfig),
                    fetchTimeSeriesAttributes(apiId, apiConfig)
            );

            // check if full refresh is required
            boolean fullRefreshRequired = isFullRefreshRequired(os, apiId, apiConfig);

            //  - if so, make sure it's one of the full modes
            if (fullRefreshRequired && !cacheRefreshMode.isOneOfTheFullRefreshModes()) {
                cacheRefreshMode = apiConfig.getFullCacheRefreshDefaultMode();
            }

            CacheRefreshProcessingInfo cacheRefreshProcessingInfo;
            if (cacheRefreshMode == CacheRefreshMode.Full) {
                cacheRefreshProcessingInfo = doStandardFullRefresh(os, apiId, apiConfig, timeseriesEntryTransformer);
            } else if (cacheRefreshMode == CacheRefreshMode.FullPaginated) {
                cacheRefreshProcessingInfo = doPaginatedFullRefresh(os, apiId, apiConfig, timeseriesEntryTransformer);
            } else {
                // Any mode other than the two full modes falls through to the incremental refresh.
                cacheRefreshProcessingInfo = doIncrementalRefresh(os, apiId, apiConfig, timeseriesEntryTransformer);
            }

            // The timestamp is stored only on success, so after a failed run the next incremental
            // refresh asks again from the last successful start time.
            if (cacheRefreshProcessingInfo.isSuccess()) {
                // update last refresh time stamp
                os.setLastRefreshTimestamp(apiId, refreshStartTimestamp);
            }
            return cacheRefreshProcessingInfo;
        } catch (OutOfMemoryError e) {
            LOGGER.error("{}: Error - MemEx", apiId, e);
            return CacheRefreshProcessingInfo.forErrorMessage("updateLocalTimeseriesCache MemEx: " + apiId);
        } catch (Exception ex) {
            LOGGER.error("{}: Error", apiId, ex);
            return CacheRefreshProcessingInfo.forErrorMessage("updateLocalTimeseriesCache Unexpected Error " + ex.getMessage());
        } catch (AssertionError assertionError) {
            LOGGER.warn("{}: Condition not met", apiId, assertionError);
            return CacheRefreshProcessingInfo.forErrorMessage("updateLocalTimeseriesCache Assertion Error" + assertionError.getMessage());
        }
    }


    private CacheRefreshProcessingInfo doStandardFullRefresh(
            Opensearch os, String apiId, ApiConfig apiConfig,
            TimeseriesEntryTransformer timeseriesEntryTransformer
    ) throws JsonProcessingException {
        CacheRefreshProcessingInfo processingInfo = CacheRefreshProcessingInfo.forCacheRefreshMode(CacheRefreshMode.Full);

        try {
            HakomApi fetchTimeseries = new HakomApi.Builder(apiId, apiConfig)
                    .applicationApiPath("/timeseries?" + getTimeseriesFieldsToCacheAsQueryParams().replaceFirst("^&", ""))
                    .build();
            processingInfo.setWebTsmRequestUrl(fetchTimeseries.getRequestUrl());

            // Both full modes pass true here, while the incremental refresh passes false. The
            // lambda is the producer the cache calls to write a single unpaged response.
            boolean success = os.processGetTimeseriesResponse(apiId, apiConfig, true, timeseriesEntryTransformer, timeseriesWriter -> {
                HttpResponse<InputStream> response = fetchTimeseries.runGetAndReturnHakomResponseAsInputStream(
                        apiConfig.getFetchTimeseriesInOneRequestTimeoutInMinutes(), null
                );
                // The status is recorded before the body is written; a non-2xx response throws
                // instead of writing an error body into the cache.
                assertSuccessfulHakomResponse(response, processingInfo);
                timeseriesWriter.write(response.body());
            });

            processingInfo.setSuccess(success);
        } catch (Exception e) {
            LOGGER.error("{}: Error during API request", apiId, e);
            processingInfo
                    .setSuccess(false)
                    .setWebTsmStatusCode(500)
                    .setWebTsmResponseBody(ExceptionUtil.convertExceptionToMap(e, "Connect Issue probably"));
        }
        return processingInfo;
    }

    private CacheRefreshProcessingInfo doPaginatedFullRefresh(
            Opensearch os, String apiId, ApiConfig apiConfig,
            TimeseriesEntryTransformer timeseriesEntryTransformer
    ) throws JsonProcessingException {
        CacheRefreshProcessingInfo processingInfo = CacheRefreshProcessingInfo.forCacheRefreshMode(CacheRefreshMode.FullPaginated);

        try {
            HakomApi fetchTimeseries = new HakomApi.Builder(apiId, apiConfig)
                    .applicationApiPath("/timeseries?" + getTimeseriesFieldsToCacheAsQueryParams().replaceFirst("^&", ""))
                    .build();
            processingInfo.setWebTsmRequestUrl(fetchTimeseries.getRequestUrl());

            boolean success = os.processGetTimeseriesResponse(apiId, apiConfig, true, timeseriesEntryTransformer, timeseriesWriter -> {
                long fetchRangeStart = 0L;
                int fetchBlockSize = apiConfig.getPaginatedCacheRefreshFetchBlockSize();

                boolean hasMore = true;
                while (hasMore) {
                    // Ranges are inclusive. With a block size of 1000 the requests read
                    // "timeseries=0-999", then "timeseries=1000-1999", and so on.
                    Map<String, String> rangeHeaders = Map.of("range", "timeseries=" + fetchRangeStart + "-" + (fetchRangeStart + fetchBlockSize - 1));
                    LOGGER.debug("{}: GET PAGINATED REQ range:{}", apiId, rangeHeaders);

                    // Each page uses the general request timeout instead of the long
                    // single-request timeout used by the unpaged full refresh.
                    HttpResponse<InputStream> response = fetchTimeseries.runGetAndReturnHakomResponseAsInputStream(
                            apiConfig.getGeneralRequestTimeout(), rangeHeaders
                    );
                    // A 416 on a later page means the previous page ended exactly at the last
                    // timeseries, as with 2000 timeseries and blocks of 1000. The unread body is
                    // closed and the loop ends normally; a 416 on the first page is still treated
                    // as a failure.
                    if (isRangeBehindTheLastTimeseries(fetchRangeStart, response.statusCode())) {
                        response.body().close();
                        break;
                    }
                    assertSuccessfulHakomResponse(response, processingInfo);
                    long numberOfWrittenTimeseries = timeseriesWriter.write(response.body());
                    // A short page means the end was reached. A full page moves the start forward
                    // by one block, so the next request starts right after the last timeseries
                    // written.
                    if (numberOfWrittenTimeseries < fetchBlockSize) {
                        hasMore = false;
                    } else {
                        fetchRangeStart += fetchBlockSize;
                    }
                }
            });
            processingInfo.setSuccess(success);
        } catch (Exception e) {
            LOGGER.error("{}: Error during API request", apiId, e);
            processingInfo
                    .setSuccess(false)
                    .setWebTsmStatusCode(500)
                    .setWebTsmResponseBody(ExceptionUtil.convertExceptionToMap(e, "Connect Issue probably"));
        }
        return processingInfo;
    }

    private CacheRefreshProcessingInfo doIncrementalRefresh(
            Opensearch os, String apiId, ApiConfig apiConfig,
            TimeseriesEntryTransformer timeseriesEntryTransformer
    ) throws Exception {
        CacheRefreshProcessingInfo processingInfo = CacheRefreshProcessingInfo.forCacheRefreshMode(CacheRefreshMode.Incremental);

        try {
            // The since-date marks the start of the incremental window, and it is used for both
            // the deleted-timeseries request and the changed-timeseries request.
            String formattedSinceDate = evaluateSinceDateToFetchTimeseries(os, apiId);
            LOGGER.debug("{}: LIMITING Results: {}", apiId, formattedSinceDate);

            // Get deleted Timeseries
            LOGGER.debug("{}: GET DELETED REQ STARTED", apiId);
            HakomApi fetchDeletedTimeseries = new HakomApi.Builder(apiId, apiConfig)
                    .applicationApiPath("/deletedtimeseries?since=" + formattedSinceDate)
                    .build();
            var fetchDeletedTimeseriesResponse = fetchDeletedTimeseries.runGetAndReturnHakomResponseAsInputStream();
            // A non-2xx answer for deletions stops the run before any updates are fetched, and the
            // deletion request's URL, status and body are kept for the result. A null response is
            // treated as having no deletions to process.
            if (fetchDeletedTimeseriesResponse != null && !isSuccessStatus(fetchDeletedTimeseriesResponse.statusCode())) {
                processingInfo.setWebTsmRequestUrl(fetchDeletedTimeseries.getRequestUrl());
                processingInfo.setWebTsmStatusCode(fetchDeletedTimeseriesResponse.statusCode());
                processingInfo.setWebTsmResponseBody(fetchDeletedTimeseriesResponse.body());
                return processingInfo.setSuccess(false);
            }
            processingInfo.setIncrementalCacheRefreshWithDeletedTimeseries(
                    fetchDeletedTimeseriesResponse != null
                            && os.processDeletedTimeseriesResponse(apiId, apiConfig, fetchDeletedTimeseriesResponse.body())
            );

            // Get updated Timeseries
            LOGGER.debug("{}: GET UPDATED REQ STARTED", apiId);
            HakomApi fetchChangedTimeseries = new HakomApi.Builder(apiId, apiConfig)
                    .applicationApiPath("/timeseries?changedSince=" + formattedSinceDate + getTimeseriesFieldsToCacheAsQueryParams())
                    .build();
            // The flag starts as false and becomes true only when the changed-timeseries response
            // actually writes at least one timeseries.
            processingInfo.setIncrementalCacheRefreshWithNewOrUpdatedTimeseries(false);
            processingInfo.setWebTsmRequestUrl(fetchChangedTimeseries.getRequestUrl());

            boolean success = os.processGetTimeseriesResponse(apiId, apiConfig, false, timeseriesEntryTransformer, timeseriesWriter -> {
                var response = fetchChangedTimeseries.runGetAndReturnHakomResponseAsInputStream();
                assertSuccessfulHakomResponse(response, processingInfo);
                long numberOfWrittenTimeseries = timeseriesWriter.write(response.body());
                if (numberOfWrittenTimeseries > 0) {
                    processingInfo.setIncrementalCacheRefreshWithNewOrUpdatedTimeseries(true);
                }
            });

            processingInfo.setSuccess(success);
        } catch (Exception e) {
            LOGGER.error("{}: Error during API request", apiId, e);
            processingInfo
                    .setSuccess(false)
                    .setWebTsmStatusCode(500)
                    .setWebTsmResponseBody(ExceptionUtil.convertExceptionToMap(e, "Connect Issue probably"));
        }
        return processingInfo;
    }

    private static boolean isSuccessStatus(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    static boolean isRangeBehindTheLastTimeseries(long fetchRangeStart, int statusCode) {
        // Status 416 means the range could not be satisfied. It counts as the end of the data only
        // after the first page; a 416 at offset 0 is left to the normal failure check.
        return fetchRangeStart > 0 && statusCode == 416;
    }

    static void assertSuccessfulHakomResponse(HttpResponse<InputStream> response, CacheRefreshProcessingInfo processingInfo) throws IOException {
        // The status is recorded on every call, so the result always shows the most recent remote
        // status, including a successful one.
        processingInfo.setWebTsmStatusCode(response.statusCode());
        if (!isSuccessStatus(response.statusCode())) {
            // The error body is attached to the result before the exception is thrown, so the
            // caller's catch can report what the remote side returned.
            processingInfo.setWebTsmResponseBody(response.body());
            throw new IOException("HAKOM responded with HTTP " + response.statusCode());
        }
    }

    private String evaluateSinceDateToFetchTimeseries(Opensearch os, String apiId) {
        // get last refresh timestamp from opensearch
        Long timeseriesCacheUpdatedDate;
        Long lastRefreshTimestampFromRelatedIndex = os.getLastRefreshTimestamp(apiId);
        // The last successful refresh time wins. Without one, the index creation time is used
        // instead; if both are null, unboxing in the formatter throws and the incremental refresh
        // records the failure as status 500.
        if (lastRefreshTimestampFromRelatedIndex != null) {
            timeseriesCacheUpdatedDate = lastRefreshTimestampFromRelatedIndex;
        } else {
            timeseriesCacheUpdatedDate = os.getIndexCreationDate(apiId);
        }
        return asFormattedDateForHakomApiCalls(timeseriesCacheUpdatedDate);
    }

    private String asFormattedDateForHakomApiCalls(Long timeseriesCacheUpdatedDate) {
        // The value is formatted in UTC to whole seconds with a literal Z, so milliseconds are
        // dropped. Timestamps 1000 and 1999 ms past the same second therefore give the same
        // since-value.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .withZone(ZoneOffset.UTC)
                .format(
                        Instant.ofEpochMilli(timeseriesCacheUpdatedDate)
                );
    }

    private boolean isFullRefreshRequired(Opensearch os, String apiId, ApiConfig apiConfig) {
        Long indexCreationDateDate = os.getIndexCreationDate(apiId);

        // The index creation date is the only signal used; when no index exists for the API id, a
        // full refresh is required.
        if (indexCreationDateDate == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return Query params built from the "module_cacheFields" setting, to decide which timeseries fields to cache
     */
    private String getTimeseriesFieldsToCacheAsQueryParams() {
        Setting setting = timeseriesCacheSyncCallback.getWebtsmModuleSetting("module_cacheFields");

        // A missing setting, or one whose type is not "json", yields an empty string, so the
        // request carries no field parameters.
        if (setting == null || !setting.getType().equals("json")) {
            return "";
        }

        // The json setting is expected to hold a map whose "cacheFields" entry lists the field
        // names, each sent as its own field parameter.
        Map<String, List> map = (Map<String, List>) setting.getValue();
        List<String> fields = map.get("cacheFields");

        var attributeFieldDefined = false;
        StringBuilder params = new StringBuilder();
        for (var field : fields) {
            // The match is exact and case-sensitive. For example, ["Name", "Attributes"] gives
            // "&field=Name&field=Attributes&includeAttributes=true".
            if ("Attributes".equals(field)) {
                attributeFieldDefined = true;
            }

            params.append("&field=").append(field);
        }
        // The returned string either is empty or begins with an ampersand, which is why the full
        // refresh calls strip the first one.
        return params + (attributeFieldDefined ? "&includeAttributes=true" : "");
    }

    // API calls to retrieve types / intervals / attributes

    /**
     * Gets the type (ids) from hakom
     *
     * @return the types
     */
    private String fetchTimeSeriesTypes(String apiId, ApiConfig apiConfig) throws SystemException, NoSuchAlgorithmException, IOException, InterruptedException, KeyManagementException, URISyntaxException, ParseException {
        // The response is returned unparsed as a string and passed on to
        // TimeseriesEntryTransformer; any failure propagates and aborts the refresh in
        // updateLocalTimeseriesCache.
        HakomApi req = new HakomApi.Builder(apiId, apiConfig).apiPath("/types").build();
        return req.runGetAsString();
    }

    /**
     * Gets the intervals from hakom
     *
     * @return the intervals
     */
    private String fetchTimeSeriesIntervals(String apiId, ApiConfig apiConfig) throws SystemException, NoSuchAlgorithmException, IOException, InterruptedException, KeyManagementException, URISyntaxException, ParseException {
        HakomApi req = new HakomApi.Builder(apiId, apiConfig).apiPath("/intervals").build();
        return req.runGetAsString();
    }

    /**
     * Gets the attributes from hakom
     *
     * @return the attributes
     */
    private String fetchTimeSeriesAttributes(String apiId, ApiConfig apiConfig) throws SystemException, NoSuchAlgorithmException, IOException, InterruptedException, KeyManagementException, URISyntaxException, ParseException {
        // Unlike types and intervals, attributes are requested through applicationApiPath, the
        // same builder path the timeseries requests use.
        HakomApi req = new HakomApi.Builder(apiId, apiConfig).applicationApiPath("/attributes").build();
        return req.runGetAsString();
    }

}
