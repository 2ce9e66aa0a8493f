/*
 * Wraps the default Quartz scheduler as a bundle service: the constructor fetches and starts it,
 * shutdownService shuts it down, and each job method in between delegates to it. deleteJob(String,
 * String) and deleteAllJobsOfGroup both end in deleteJob(JobKey), which tries to interrupt a
 * running job before removing it.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class QuartzSchedulerServiceImpl implements QuartzSchedulerService, de.solnotor.bpc.api.service.QuartzSchedulerService, BpcService {
    private final static Logger LOGGER = LogManager.getLogger(QuartzSchedulerServiceImpl.class);

    private final BundleContext bundleContext;
    /**
     * Null until initializeScheduler succeeds and again after shutdownService. The job methods use
     * it without a null check, so they need a started scheduler.
     */
    private Scheduler scheduler;



    public QuartzSchedulerServiceImpl(BundleContext bundleContext) {
        LOGGER.debug("QuartzSchedulerServiceImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;

        initializeScheduler();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.debug("shutdownService");
        shutdownScheduler();
    }




    private void initializeScheduler() {
        LOGGER.debug("initializeScheduler");
        if (scheduler == null) {
            try {
                // StdSchedulerFactory.getDefaultScheduler returns the factory's default scheduler,
                // configured from its Quartz properties. A failure here is only logged and leaves
                // the field null.
                scheduler = StdSchedulerFactory.getDefaultScheduler();
                scheduler.start();
            } catch (SchedulerException ex) {
                LOGGER.error("Failed to initialize the quartz scheduler.", ex);
            }
        }
    }


    private void shutdownScheduler() {
        LOGGER.debug("shutdownScheduler");
        if (scheduler != null) {
            try {
                if (!scheduler.isShutdown()) {
                    // shutdown(false) does not wait for running jobs to complete.
                    scheduler.shutdown(false);
                }
            } catch (SchedulerException ex) {
                LOGGER.error("Failed to stop/shutdown the quartz scheduler.", ex);
            } finally {
                // Cleared in finally, so the field is null even when shutdown failed, and a second
                // call does nothing.
                scheduler = null;
            }
        }
    }


    @Override
    public void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        LOGGER.debug("scheduleJob jobDetail={}, trigger={}", jobDetail, trigger);
        scheduler.scheduleJob(jobDetail, trigger);
    }


    @Override
    public void manuallyStartJob(String jobName, String jobGroup) throws SchedulerException {
        LOGGER.debug("manuallyStartJob jobName={}, jobGroup={}", jobName, jobGroup);
        // triggerJob fires an already stored job once, right now, apart from its own triggers.
        scheduler.triggerJob(JobKey.jobKey(jobName, jobGroup));
    }


    @Override
    public void manuallyStartJob(String jobName, String jobGroup, JobDataMap jobDataMap) throws SchedulerException {
        LOGGER.debug("manuallyStartJob jobName={}, jobGroup={}, jobDataMap={}", jobName, jobGroup, jobDataMap);
        // The given data map is attached only to the one-off trigger of this firing.
        scheduler.triggerJob(JobKey.jobKey(jobName, jobGroup), jobDataMap);
    }


    @Override
    public void deleteJob(String jobName, String jobGroup) throws SchedulerException {
        LOGGER.debug("deleteJob jobName={}, jobGroup={}", jobName, jobGroup);
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
        deleteJob(jobKey);
    }


    @Override
    public void deleteJob(JobKey jobKey) throws SchedulerException {
        LOGGER.debug("deleteJob jobKey={}", jobKey);
        // An unknown key is a no-op, so deleting twice does not throw.
        if (scheduler.checkExists(jobKey)) {
            try {
                // Only jobs implementing Quartz's InterruptableJob can be interrupted; for others
                // the exception is logged and deletion goes ahead.
                scheduler.interrupt(jobKey);
            } catch (UnableToInterruptJobException ex) {
                LOGGER.warn("Could not interrupt job {}, deleting it anyway.", jobKey, ex);
            }
            // Quartz removes the job together with its triggers.
            scheduler.deleteJob(jobKey);
        }
    }


    @Override
    public void deleteAllJobsOfGroup(String group) throws SchedulerException {
        LOGGER.debug("deleteAllJobsOfGroup group={}", group);
        // groupEquals matches the group name exactly; each key goes through deleteJob(JobKey), so
        // an interrupt is tried before each job is removed.
        Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.groupEquals(group));
        for (JobKey jobKey: jobKeys) {
            deleteJob(jobKey);
        }
    }

    @Override
    public List<String> getJobGroupNames() throws SchedulerException {
        LOGGER.debug("getJobGroupNames");
        return scheduler.getJobGroupNames();
    }

    @Override
    public List<String> getJobNames(String jobGroup) throws SchedulerException {
        LOGGER.debug("getJobNames jobGroup={}", jobGroup);
        List<String> jobNames = new ArrayList<>();
        // Only the names are returned, and their order follows the set Quartz returns.
        Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.groupEquals(jobGroup));
        for (JobKey jobKey : jobKeys) {
            jobNames.add(jobKey.getName());
        }
        return jobNames;
    }
}
