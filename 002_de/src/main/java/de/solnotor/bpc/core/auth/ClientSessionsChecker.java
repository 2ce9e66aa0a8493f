/*
 * Periodically walks all client sessions and removes those that have been inactive too long or
 * that the identity provider no longer confirms. startChecker looks up the core module through a
 * service tracker, reads the check interval and schedules one repeating task on a single-thread
 * executor. stopChecker cancels that task and shuts the executor down. Each run fetches the
 * session manager and identity provider afresh, so services that appear or vanish between runs are
 * picked up. checkerHandle doubles as the running flag that both methods share.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.Checker;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Checking if an user session is still valid.
 */
public class ClientSessionsChecker implements Checker {

    private static final Logger LOG = Logger.getLogger(ClientSessionsChecker.class.getName());

    private ScheduledExecutorService executorService;
    /**
     * Non-null while a check is scheduled; startChecker returns early when it is set, and
     * stopChecker resets it to null so that a later start can run again.
     */
    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;
    /**
     * Created anew on each startChecker and read by every scheduled run, so both trackers must
     * exist before the task is scheduled.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public ClientSessionsChecker(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }


    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
    }

    private long getSessionCheckIntervalInSeconds(CoreModule coreModule) {
        // Seconds between runs; 60 is passed as the fallback when the setting yields no value.
        return coreModule.getConfiguration().getSettingValue("clientSession.checkInterval").asLong(60L);
    }

    private int getInactiveSessionTimeoutMinutes(CoreModule coreModule) {
        // Minutes without activity before a session is dropped; the fallback 0 turns the
        // inactivity check off in the run loop.
        return coreModule.getConfiguration().getSettingValue("clientSession.inactiveSessionTimeoutMinutes").asInt(0);
    }





    @Override
    public void startChecker() {
        LOG.info("startChecker");
        if (checkerHandle != null) {
            LOG.info("Client sessions checker is already running");
            return;
        }
        // Trackers are rebuilt here rather than in the constructor, so a start after stopChecker,
        // which stops them, gets working trackers again.
        BpcServicesTracker.stopAll(this);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        try {
            // If the core module cannot be found, the catch below logs the failure and leaves
            // checkerHandle null, so nothing is scheduled and a later startChecker tries again.
            long sessionCheckIntervalInSeconds = getSessionCheckIntervalInSeconds(getCoreModule());
            LOG.info("Init client sessions checker with interval: " + sessionCheckIntervalInSeconds + " seconds");
            executorService = Executors.newScheduledThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-sessionchecker"));
            // Fixed delay counts from the end of one run to the start of the next, and the first
            // run waits one full interval; with 60 seconds, a run lasting 5 seconds starts the
            // next one 65 seconds after the previous start. The interval is read only here, so a
            // changed setting alters the schedule only after a restart.
            checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), sessionCheckIntervalInSeconds, sessionCheckIntervalInSeconds, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to start the client sessions checker.", ex);
        }
    }

    @Override
    public void stopChecker() {
        LOG.info("stopChecker");
        if (checkerHandle != null) {
            // cancel(true) interrupts a check that is in progress; it returns false when the task
            // has already finished or was cancelled before.
            if (checkerHandle.cancel(true)) {
                LOG.info("Running client sessions checker cancelled");
            } else {
                LOG.warning("Could not cancel the running client sessions checker");
            }
            checkerHandle = null;
        }
        if (executorService != null) {
            // shutdownNow stops the single worker thread so that a later startChecker can create a
            // fresh executor.
            executorService.shutdownNow();
            executorService = null;
        }
        BpcServicesTracker.stopAll(this);
    }


    private Runnable createCheckerRunnable() {
        LOG.info("createCheckerRunnable");
        return new Runnable() {

            @Override
            public void run() {
                LOG.info("Check all client sessions: START");
                long sessionCheckStartTime = System.currentTimeMillis();
                try {
                    // Both services are looked up on every run; a failed lookup lands in the outer
                    // catch and ends only this run.
                    ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
                    CoreModule coreModule = getCoreModule();
                    IdentityProvider identityProvider = coreModule.getIdentityProvider();
                    // Returning inside the try still runs the finally block, so the duration is
                    // logged even for skipped runs.
                    if(identityProvider == null) {
                        LOG.warning("Could not check the client sessions without an identity provider!");
                        return;
                    }
                    if(clientSessionManager == null) {
                        LOG.warning("Could not check the client sessions without the client session manager!");
                        return;
                    }
                    // Read again on each run, though only to hand it to checkSession; the schedule
                    // keeps the interval that was read at start.
                    long sessionCheckIntervalInSeconds = getSessionCheckIntervalInSeconds(coreModule);
                    LOG.fine("sessionCheckIntervalInSeconds = " + sessionCheckIntervalInSeconds);

                    int inactiveSessionTimeoutInMinutes = getInactiveSessionTimeoutMinutes(coreModule);
                    LOG.fine("inactiveSessionTimeoutInMinutes = " + inactiveSessionTimeoutInMinutes);

                    for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                        UserSession userSession = clientSession.getUserSession();
                        // Client sessions without a user session are left alone.
                        if (userSession != null) {
                            // A timeout of 0 or below skips the inactivity check. With 30, a
                            // session inactive for 30 minutes is audit-logged and removed, and
                            // continue skips the identity provider check for it.
                            if (inactiveSessionTimeoutInMinutes > 0) {
                                if (clientSession.isInactiveSinceMinutes(inactiveSessionTimeoutInMinutes)) {
                                    LOG.warning("Inactivity check: User session without websocket sessions since " + inactiveSessionTimeoutInMinutes + " minutes ... removing session");
                                    UserAuditLog.warning(userSession, "logout", "Inactivity logout");
                                    clientSessionManager.removeSession(clientSession.getSessionId(), true);
                                    continue;
                                }
                            }
                            UserSession us = null;
                            try {
                                // A failing identity provider check is only logged; us stays null
                                // and the session is removed below, so an unreachable provider
                                // logs users out.
                                us = identityProvider.checkSession(userSession, sessionCheckIntervalInSeconds);
                            } catch (IdentityProviderException ex) {
                                LOG.log(Level.WARNING, null, ex);
                            }
                            // A session is also removed when its returned expiration date already
                            // lies in the past.
                            if (us == null || us.getExpirationDate().before(new Date())) {
                                LOG.warning("IdentityProvider check: No user session or expired date ... removing session");
                                clientSessionManager.removeSession(clientSession.getSessionId(), true);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Catching everything keeps the periodic task alive, because the executor
                    // suppresses all later runs of a scheduled task that throws.
                    LOG.log(Level.SEVERE, "Failed to check for expired client sessions.", ex);
                } finally {
                    LOG.info("Check all client sessions: STOP (" + (System.currentTimeMillis() - sessionCheckStartTime) + " ms)");
                }
            }
        };
    }
}
