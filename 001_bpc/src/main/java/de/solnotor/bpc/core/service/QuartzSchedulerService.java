/*
 * Declares the Quartz job operations used in this package: scheduling a job with its trigger,
 * deleting jobs by key, by name and group or by whole group, and listing group and job names.
 */
package de.solnotor.bpc.core.service;

import java.util.List;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * The scheduler service to work with the quartz scheduler.
 */
public interface QuartzSchedulerService {

    void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException;

    void deleteJob(String jobName, String jobGroup) throws SchedulerException;

    void deleteJob(JobKey jobKey) throws SchedulerException;

    void deleteAllJobsOfGroup(String group) throws SchedulerException;

    List<String> getJobGroupNames() throws SchedulerException;

    List<String> getJobNames(String jobGroup) throws SchedulerException;

}
