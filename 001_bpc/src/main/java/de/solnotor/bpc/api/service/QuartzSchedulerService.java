package de.solnotor.bpc.api.service;

import java.util.List;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Facade over a Quartz scheduler. Jobs are addressed by name and group, as in a Quartz JobKey.
 */
public interface QuartzSchedulerService {

   /**
    * Schedules the given job with the given trigger.
    *
    * @param jobDetail The job to schedule.
    * @param trigger   The trigger that fires the job.
    * @throws SchedulerException If the job cannot be scheduled.
    */
   void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException;

   /**
    * Runs a job identified by its name and group.
    *
    * @param jobName  The name of the job to run.
    * @param jobGroup The group of the job to run.
    * @throws SchedulerException If the job cannot be run.
    */
   void manuallyStartJob(String jobName, String jobGroup) throws SchedulerException;

   /**
    * Runs a job identified by its name and group with additional job data.
    *
    * @param jobName    The name of the job to run.
    * @param jobGroup   The group of the job to run.
    * @param jobDataMap The JobDataMap containing additional data for the job.
    * @throws SchedulerException If the job cannot be run.
    */
   void manuallyStartJob(String jobName, String jobGroup, JobDataMap jobDataMap) throws SchedulerException;

   /**
    * Name-and-group form of deleteJob(JobKey).
    */
   void deleteJob(String jobName, String jobGroup) throws SchedulerException;

   void deleteJob(JobKey jobKey) throws SchedulerException;

   /**
    * Removes every job in the given group.
    */
   void deleteAllJobsOfGroup(String jobGroup) throws SchedulerException;

   List<String> getJobGroupNames() throws SchedulerException;

   /**
    * Lists the job names within jobGroup only, not across groups.
    */
   List<String> getJobNames(String jobGroup) throws SchedulerException;
}
