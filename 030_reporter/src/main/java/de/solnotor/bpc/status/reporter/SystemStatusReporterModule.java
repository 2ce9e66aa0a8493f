/*
 * Hooks the status reporter into the module framework and keeps a Quartz cron job in step with the
 * module configuration. setModuleBundle opens trackers for the scheduler, status and BOM collector
 * services, plus one that registers the setting validator with module managers. setConfiguration
 * subscribes to configuration changes and schedules the job. Changes to enabled or cron_pattern
 * delete the job group and, when enabled, add a fresh job and cron trigger. The module hands
 * itself to the job as the callback each run uses.
 */
package de.solnotor.bpc.status.reporter;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.status.reporter.settings.StatusReporterModuleSettingValidator;
import de.solnotor.bpc.status.reporter.settings.SystemStatusReporterConfiguration;
import de.solnotor.bpc.status.reporter.settings.SystemStatusReporterConfigurationImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class SystemStatusReporterModule
    implements de.solnotor.bpc.api.Module, PropertyChangeListener, SystemStatusReporterJobCallback {
  private static final Logger LOGGER = LogManager.getLogger(SystemStatusReporterModule.class);
  private static final String QUARTZ_JOB_GROUP_ID = "system_status_reporter";
  private static final String QUARTZ_JOB_TRIGGER_ID = "system_status_reporter_trigger";

  public static final String MODULE_ID = "system_status_reporter";
  public static final String MODULE_NAME = "System Status Reporter";

  ModuleManager moduleManager;

  Bundle moduleBundle;
  ModuleConfiguration moduleConfiguration;
  private BpcServicesTracker<QuartzSchedulerService> quartzSchedulerServiceTracker;
  private BpcServicesTracker<StatusService> statusServiceTracker;
  private BpcServicesTracker<BomCollectorService> bomCollectorServiceTracker;
  private ServiceTracker moduleManagerTracker;
  private StatusReporterModuleSettingValidator statusReporterModuleSettingValidator;

  public SystemStatusReporterModule(final ModuleManager moduleManager) {
    this.moduleManager = moduleManager;
  }

  @Override
  public String getModuleId() {
    LOGGER.debug("getModuleId");

    return MODULE_ID;
  }

  @Override
  public String getModuleName() {
    LOGGER.debug("getModuleName");

    return MODULE_NAME;
  }

  @Override
  public void setModuleBundle(final Bundle bundle) {
    this.moduleBundle = bundle;
    BundleContext bundleContext = moduleBundle.getBundleContext();
    // The old tracker is closed before the validator field is replaced, so its removedService
    // unregisters the old validator instance.
    if (this.moduleManagerTracker != null) {
      this.moduleManagerTracker.close();
    }
    this.statusReporterModuleSettingValidator = new StatusReporterModuleSettingValidator();

    // Deleting scheduled jobs goes through the previous scheduler tracker, so it runs before the
    // trackers are stopped. On the first call that tracker is null and this does nothing.
    stopReportScheduling();
    BpcServicesTracker.stopAll(this);

    this.quartzSchedulerServiceTracker =
        new BpcServicesTracker(bundleContext, QuartzSchedulerService.class);
    this.statusServiceTracker =
        new BpcServicesTracker<>(bundleContext, StatusService.class);
    this.bomCollectorServiceTracker =
        new BpcServicesTracker<>(bundleContext, BomCollectorService.class);
    this.moduleManagerTracker = new ModuleManagerServiceTracker(bundleContext);
    this.moduleManagerTracker.open();

    // Scheduling does not start here; it begins when setConfiguration is called or a relevant
    // property changes.
    LOGGER.info("Done Loading Module Bundle");
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
    stopReportScheduling();
    BpcServicesTracker.stopAll(this);
    if (this.moduleManagerTracker != null) {
      this.moduleManagerTracker.close();
    }
  }

  @Override
  public void setConfiguration(final ModuleConfiguration moduleConfiguration) {
    // The listener moves from the old configuration to the new one, so a replaced configuration no
    // longer triggers rescheduling.
    ModuleConfiguration oldConfiguration = this.moduleConfiguration;

    if (oldConfiguration != null) {
      oldConfiguration.removePropertyChangeListener(this);
    }
    moduleConfiguration.addPropertyChangeListener(this);

    this.moduleConfiguration = moduleConfiguration;

    // A scheduling failure, such as an invalid cron pattern while enabled, is only logged, so the
    // new configuration is still kept.
    try {
      this.setupReportScheduling();
    } catch (ServiceNotFoundException | SchedulerException ex) {
      LOGGER.error("Error setting up report scheduling.", ex);
    }
  }

  @Override
  public ModuleConfiguration getConfiguration() {
    return this.moduleConfiguration;
  }

  @Override
  public ModuleManager getModuleManager() {
    return this.moduleManager;
  }

  @Override
  public Bundle getModuleBundle() {
    return this.moduleBundle;
  }

  @Override
  public ModuleConfiguration getDefaultConfiguration() {
    LOGGER.debug("getDefaultConfiguration");

    return ModuleConfigurationBuilder.newInstance()
        .withModuleId(this.getModuleId())
        .addSortableGroupedSettingsFromFile(
            this.getModuleBundle(), "defaults/default_module_settings.json")
        .build();
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    LOGGER.info("Got a property change event: {}", evt);
    // Only ModuleConfiguration events for enabled or cron_pattern reschedule; other settings reach
    // the job at its next run.
    if (!(evt.getSource() instanceof ModuleConfiguration)) {
      return;
    }

    String changedPropertyName = evt.getPropertyName();
    if ("enabled".equals(changedPropertyName)
        || "cron_pattern".equals(changedPropertyName)) {
      try {
        this.setupReportScheduling();
      } catch (ServiceNotFoundException | SchedulerException ex) {
        LOGGER.error("Error adapting report scheduling.", ex);
      }
    }
  }

  private void stopReportScheduling() {
    if (this.quartzSchedulerServiceTracker == null) {
      return;
    }

    try {
      this.quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup(QUARTZ_JOB_GROUP_ID);
    } catch (Exception ex) {
      LOGGER.error("Error deleting the scheduled tasks.", ex);
    }
  }

  private void setupReportScheduling() throws ServiceNotFoundException, SchedulerException {
    // Either precondition missing makes this a no-op. A configuration set before the bundle
    // therefore stays unscheduled until enabled or cron_pattern changes.
    if (this.quartzSchedulerServiceTracker == null || this.moduleConfiguration == null) {
      return;
    }

    SystemStatusReporterConfigurationImpl configuration =
        new SystemStatusReporterConfigurationImpl(this.moduleConfiguration);
    String cronPattern = configuration.getCronPattern();
    // Validation happens before the old job is deleted, so enabled with a blank pattern throws
    // SchedulerException and the existing schedule keeps running. When disabled the pattern is not
    // checked.
    if (configuration.isEnabled()
        && (cronPattern == null || !CronExpression.isValidExpression(cronPattern))) {
      throw new SchedulerException("Invalid cron pattern: " + cronPattern);
    }

    // Clearing the group lets the job be re-added under the same key. A disabled configuration
    // stops after this, leaving no job scheduled.
    this.stopReportScheduling();

    if (!configuration.isEnabled()) {
      return;
    }

    JobDataMap jobDataMap = new JobDataMap();
    // The job holds a reference to this module and reads it as its callback on every run.
    jobDataMap.put(SystemStatusReporterJob.JOB_DATA_KEY_CALLBACKS, this);

    JobDetail reporterJob =
        JobBuilder.newJob(SystemStatusReporterJob.class)
            .withIdentity(
                JobKey.jobKey(SystemStatusReporterJob.JOB_ID, QUARTZ_JOB_GROUP_ID))
            .usingJobData(jobDataMap)
            .build();

    CronTrigger trigger =
        TriggerBuilder.newTrigger()
            .withIdentity(TriggerKey.triggerKey(SystemStatusReporterJob.JOB_ID, QUARTZ_JOB_TRIGGER_ID))
            .withSchedule(CronScheduleBuilder.cronSchedule(configuration.getCronPattern()))
            .forJob(reporterJob)
            .build();

    this.quartzSchedulerServiceTracker.getService().scheduleJob(reporterJob, trigger);
  }

  @Override
  public StatusService getStatusService() throws ServiceNotFoundException {
    return this.statusServiceTracker.getService();
  }

  @Override
  public BomCollectorService getBomCollectorService() throws ServiceNotFoundException {
    return this.bomCollectorServiceTracker.getService();
  }

  /**
   * A new wrapper over the current configuration is built on every call, so each job run sees the
   * latest settings.
   */
  @Override
  public SystemStatusReporterConfiguration getReporterConfiguration() {
    return new SystemStatusReporterConfigurationImpl(this.getConfiguration());
  }

  /**
   * Registers the setting validator with each ModuleManager service that appears and removes it
   * when that service goes away. Returning the manager from addingService keeps it tracked.
   */
  private class ModuleManagerServiceTracker extends ServiceTracker {
    public ModuleManagerServiceTracker(BundleContext context) {
      super(context, ModuleManager.class.getName(), null);
    }

    @Override
    public Object addingService(ServiceReference reference) {
      ModuleManager moduleManager = (ModuleManager) context.getService(reference);
      moduleManager.setSettingValidator(statusReporterModuleSettingValidator);

      return moduleManager;
    }

    @Override
    public void removedService(ServiceReference reference, Object service) {
      if (service instanceof ModuleManager) {
        ((ModuleManager) service).removeSettingValidator(statusReporterModuleSettingValidator);
      }
      // The superclass call releases the service obtained in addingService.
      super.removedService(reference, service);
    }
  }
}
