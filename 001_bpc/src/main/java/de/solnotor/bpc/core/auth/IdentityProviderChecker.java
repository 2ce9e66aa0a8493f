/*
 * Periodically asks the core module whether its identity provider should be refreshed, and
 * refreshes it if so, on a single named background thread. startChecker schedules the job with a
 * 60-second initial delay and a 30-second pause between the end of one run and the start of the
 * next. stopChecker cancels the job and shuts the executor down, after which startChecker can
 * schedule again. A non-null checkerHandle marks the checker as running.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IdentityProviderChecker implements Checker {

  private final CoreModule coreModule;
  private ScheduledExecutorService executorService;

  private ScheduledFuture<?> checkerHandle;

  public IdentityProviderChecker(CoreModule coreModule) {
    this.coreModule = coreModule;
  }

  @Override
  public void startChecker() {
    LOGGER.info("IdentityProviderChecker.startChecker");
    // A second start is ignored while a scheduled handle exists.
    if (checkerHandle != null) {
      LOGGER.warn("Identity provider checker is already running");
      return;
    }
    try {
      this.executorService =
          Executors.newSingleThreadScheduledExecutor(
              new ThreadFactoryWithNamePrefix("bpc-core-idpchecker"));
      // start the regular IDP check job
      // start delay in seconds
      long startDelay = 60L;
      // delay between checks in seconds
      long period = 30L;
      // With a fixed delay, runs never overlap: a slow refresh pushes the next check back rather
      // than stacking.
      this.checkerHandle =
          executorService.scheduleWithFixedDelay(
              createCheckerRunnable(), startDelay, period, TimeUnit.SECONDS);
    } catch (Exception ex) {
      LOGGER.error("Failed to start the identity provider checker.", ex);
    }
  }

  @Override
  public void stopChecker() {
    LOGGER.info("IdentityProviderChecker.stopChecker");
    if (checkerHandle != null) {
      // cancel(true) interrupts a run in progress. It returns false if the task has already
      // completed or been cancelled.
      if (this.checkerHandle.cancel(true)) {
        LOGGER.info("Running identity provider checker cancelled");
      } else {
        LOGGER.warn("Failed to cancel the running identity provider checker");
      }
      this.checkerHandle = null;
    }
    if (executorService != null) {
      // The executor is shut down after the task is cancelled, so its thread ends. Clearing both
      // fields lets startChecker run again.
      this.executorService.shutdownNow();
      this.executorService = null;
    }
  }

  private Runnable createCheckerRunnable() {
    LOGGER.info("createCheckerRunnable");
    return new Runnable() {
      @Override
      public void run() {
        try {
          if (coreModule.shouldTryToRefreshIdentityProvider()) {
            coreModule.refreshIdentityProvider();
          }
        } catch (Throwable t) {
          // Catching Throwable keeps the schedule alive, because an exception escaping run would
          // suppress all later executions of the scheduled task.
          LOGGER.error("Failed to perform the identity provider check.", t);
        }
      }
    };
  }
}
