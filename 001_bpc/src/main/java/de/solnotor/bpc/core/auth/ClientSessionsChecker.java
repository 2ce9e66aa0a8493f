/*
 * Runs a periodic background job that prunes client sessions. startChecker creates the service
 * trackers, reads the check interval from the core module's configuration and schedules the job on
 * a single named thread. stopChecker cancels the job, shuts the thread down and releases the
 * trackers, after which startChecker may run again. Each run walks every client session and
 * removes those with no user session, those inactive past the configured timeout, and those the
 * identity provider does not confirm as still valid.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class ClientSessionsChecker implements Checker {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionsChecker.class);

    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public ClientSessionsChecker(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Throws if the module manager service or the core module cannot be found; during a run this
     * ends the whole pass through the outer catch.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
    }

    /**
     * Falls back to 60 seconds when the setting yields no value; the result is both the schedule
     * period and the argument passed to checkSession.
     */
    private long getSessionCheckIntervalInSeconds(CoreModule coreModule)  {
        return coreModule.getConfiguration().getSettingValue("clientSession.checkInterval").asLong(60);
    }

    /**
     * Defaults to 0, which turns off the inactivity check in the run below.
     */
    private int getInactiveSessionTimeoutMinutes(CoreModule coreModule)  {
        return coreModule.getConfiguration().getSettingValue("clientSession.inactiveSessionTimeoutMinutes").asInt(0);
    }

    @Override
    public void startChecker() {
        LOGGER.info("startChecker");

        // A non-null handle means a schedule is active; if an earlier start failed before
        // scheduling, the handle stays null and a later call tries again.
        if (checkerHandle != null) {
            LOGGER.info("Client sessions checker is already running");
            return;
        }

        // Stops any trackers this instance already holds before creating new ones, so repeated
        // starts do not leave trackers open.
        BpcServicesTracker.stopAll(this);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);

        try {
            final long sessionCheckIntervalInSeconds = getSessionCheckIntervalInSeconds(getCoreModule());
            LOGGER.info("Init client sessions checker with interval: {} seconds", sessionCheckIntervalInSeconds);

            executorService = Executors.newScheduledThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-sessionchecker"));
            // The first run waits one full interval. The interval is read only here, so a new
            // value takes effect only after a stop and start, whereas the timeout is re-read on
            // every run.
            checkerHandle = executorService.scheduleWithFixedDelay(
                    createCheckerRunnable(),
                    sessionCheckIntervalInSeconds,
                    sessionCheckIntervalInSeconds,
                    TimeUnit.SECONDS
            );
        } catch (Exception ex) {
            LOGGER.error("Failed to start the client sessions checker.", ex);
        }
    }

    @Override
    public void stopChecker() {
        LOGGER.info("stopChecker");

        if (checkerHandle != null) {
            // cancel(true) interrupts a run in progress; it returns false when the task has
            // already completed or been cancelled.
            if (checkerHandle.cancel(true)) {
                LOGGER.info("Running client sessions checker cancelled");
            } else {
                LOGGER.warn("Could not cancel the running client sessions checker");
            }
            // Clearing the handle lets a later startChecker schedule again.
            checkerHandle = null;
        }
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }

        BpcServicesTracker.stopAll(this);
    }

    /**
     * Create and return the {@link Runnable} which is used in the {@link #executorService}.
     *
     * @return the client sessions checker runnable
     */
    private Runnable createCheckerRunnable() {
        LOGGER.info("createCheckerRunnable");

        return new Runnable() {
            @Override
            public void run() {
                LOGGER.info("Check all client sessions: START");
                final long sessionCheckStartTime = System.currentTimeMillis();
                try {
                    final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
                    final CoreModule coreModule = getCoreModule();
                    final IdentityProvider identityProvider = coreModule.getIdentityProvider();

                    if (identityProvider == null) {
                        LOGGER.warn("Could not check the client sessions without an identity provider!");
                        return;
                    }
                    if (clientSessionManager == null) {
                        LOGGER.warn("Could not check the client sessions without the client session manager!");
                        return;
                    }

                    final long sessionCheckIntervalInSeconds = getSessionCheckIntervalInSeconds(coreModule);
                    LOGGER.debug("sessionCheckIntervalInSeconds = {}", sessionCheckIntervalInSeconds);
                    final int inactiveSessionTimeoutInMinutes = getInactiveSessionTimeoutMinutes(coreModule);
                    LOGGER.debug("inactiveSessionTimeoutInMinutes = {}", inactiveSessionTimeoutInMinutes);

                    for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                        final String sessionId = clientSession.getSessionId();
                        final UserSession userSession = clientSession.getUserSession();
                        if (userSession != null) {
                            // A timeout of 0 or below skips this test; otherwise a session whose
                            // last websocket closed more than that many minutes ago is logged out.
                            if (inactiveSessionTimeoutInMinutes > 0 && clientSession.isInactiveSinceMinutes(inactiveSessionTimeoutInMinutes)) {
                                // remove sessions which have had no websocket connections for the configured number of minutes
                                LOGGER.warn("Inactivity check: User session without websocket sessions since {} minutes ... removing session", inactiveSessionTimeoutInMinutes);
                                UserAuditLog.warning(userSession, "logout", "Inactivity logout");
                                clientSessionManager.removeSession(sessionId, true, identityProvider);
                                // Skips the identity provider check so the same session is not
                                // removed twice.
                                continue;
                            }
                            // Stays null when the provider does not own the user session or
                            // checkSession throws, and a null result removes the session below.
                            UserSession us = null;
                            if (identityProvider.isOwner(userSession)) {
                                try {
                                    us = identityProvider.checkSession(userSession, sessionCheckIntervalInSeconds);
                                } catch (IdentityProviderException ex) {
                                    LOGGER.warn(ex.getMessage(), ex);
                                }
                            }
                            // A returned session is also removed when its expiration date lies
                            // before now.
                            if (us == null || us.getExpirationDate().before(new Date())) {
                                LOGGER.warn("IdentityProvider check: No user session or expired date ... removing session");
                                clientSessionManager.removeSession(sessionId, true, identityProvider);
                            }
                        } else {
                            LOGGER.warn("There is a client session without a user session. That should not be possible and gets removed.");
                            clientSessionManager.removeSession(sessionId, true, identityProvider);
                        }
                    }
                } catch (Exception ex) {
                    // Catching here matters because a ScheduledExecutorService suppresses all
                    // later executions once a task throws; this keeps the schedule alive after a
                    // failed pass.
                    LOGGER.error("Failed to check for expired client sessions.", ex);
                } finally {
                    LOGGER.info("Check all client sessions: STOP ({} ms)", System.currentTimeMillis() - sessionCheckStartTime);
                }
            }
        };
    }

}
