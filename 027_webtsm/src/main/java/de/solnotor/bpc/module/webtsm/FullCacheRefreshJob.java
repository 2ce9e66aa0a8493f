/*
 * A Quartz job that reads apiID from its job data and looks up that API's configuration. It then
 * hands a timeseries update in the configured full-refresh default mode to the module's cache
 * sync.
 */
package de.solnotor.bpc.module.webtsm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class FullCacheRefreshJob implements InterruptableJob {
    private static final Logger LOGGER = LogManager.getLogger(FullCacheRefreshJob.class);

    /**
     * Set on each execute; interrupt uses it only for logging and does not stop the work.
     */
    private String apiID;

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOGGER.debug("{}: interrupt", apiID);
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        apiID = (String) jobDataMap.get("apiID");
        ApiConfig apiConfig = WebtsmModule.getInstance().getApiConfigs().getById(apiID);

        CacheRefreshMode cacheRefreshMode = apiConfig.getFullCacheRefreshDefaultMode();

        WebtsmModule.getInstance().getTimeseriesCacheSync().scheduleUpdateTimeseriesJob(apiID,
                apiConfig, cacheRefreshMode, false
        );
    }

}
