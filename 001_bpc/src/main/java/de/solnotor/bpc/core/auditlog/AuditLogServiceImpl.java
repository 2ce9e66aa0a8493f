/*
 * Builds one map per audit entry and hands it to every registered AuditLogger whose threshold the
 * entry's level meets. Each write runs on a single worker thread, so the caller does not wait for
 * it. setAuditLogger keeps one logger per class name and takes its threshold from a system
 * property named after the class, falling back to the logger's default. A logger's log call may
 * return a follow-up task, which is queued on the same worker. shutdownService drops new entries,
 * queues the stop of every logger behind the pending writes, and waits up to 30 seconds for the
 * queue to drain.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.auditlog.AuditLogger;
import de.solnotor.bpc.core.auth.UserImpl;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class AuditLogServiceImpl implements AuditLogService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(AuditLogServiceImpl.class);

    /**
     * Static, so all instances share one sequence; values run from 1 upward and start again at 1
     * after Integer.MAX_VALUE has been handed out.
     */
    private static final AtomicInteger SEQ_COUNTER = new AtomicInteger(1);

    private final BundleContext bundleContext;
    /**
     * Maps each logger to its minimum level; a concurrent map, so log can iterate while
     * setAuditLogger changes it.
     */
    private final Map<AuditLogger, AuditLogLevel> auditLoggers;
    /**
     * One thread runs writes, follow-up tasks and the logger stop in the order they are queued.
     */
    private final ExecutorService executorService;
    private final CoreBundleConfiguration coreBundleConfiguration;
    /**
     * Never reset once set, so every later log call is dropped.
     */
    private boolean shutdownInProgress = false;

    public AuditLogServiceImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        this.bundleContext = bundleContext;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.auditLoggers = new ConcurrentHashMap<>();
        executorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-auditlog"));
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        // Set before the stop task is queued, so entries arriving from now on are dropped instead
        // of being queued behind the loggers' stop.
        shutdownInProgress = true;

        // The loggers are stopped on the worker thread, after the writes queued before it.
        executorService.execute(() -> {
            for (AuditLogger auditLogger : auditLoggers.keySet()) {
                try {
                    auditLogger.stop();
                } catch (Exception ex) {
                    LOGGER.warn("Could not stop an audit logger.", ex);
                }
            }
        });

        // shutdown lets the tasks already queued run but accepts no new ones.
        executorService.shutdown();
        try {
            // Waits a bounded time, so the queued writes and the stop of the loggers are done
            // before the services they use are unregistered.
            executorService.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Linear search by full class name; returns null when nothing matches. Since setAuditLogger
     * keeps one logger per class, at most one can match.
     */
    public AuditLogger getAuditLogger(String auditLoggerClazz) {
        LOGGER.info("getAuditLogger auditLoggerClazz={}", auditLoggerClazz);

        for (AuditLogger auditLogger : auditLoggers.keySet()) {
            if (auditLogger.getClass().getName().equals(auditLoggerClazz)) {
                return auditLogger;
            }
        }
        return null;
    }

    @Override
    public void setAuditLogger(AuditLogger auditLogger) {
        LOGGER.info("setAuditLogger auditLogger={}", auditLogger);
        // First check if the audit logger already exists. If so, then remove it and add it afterwards as new instance.
        AuditLogger existingAuditLogger = getAuditLogger(auditLogger.getClass().getName());
        // Keys are logger instances, so without this removal a new instance of the same class
        // could be registered next to the old one.
        if (existingAuditLogger != null) {
            auditLoggers.remove(existingAuditLogger);
        }

        String auditLoggerClazz = auditLogger.getClass().getName();
        AuditLogLevel auditLogLevel = auditLogger.getDefaultAuditLogLevel();

        //
        // Allow to set the AuditLogLevel by system property.
        // This can be done by using the property name: <class name> .auditlog.level
        // e.g. for the OpenSearchAuditLogger by using the system property name "de.solnotor.bpc.core.auditlog.OpenSearchAuditLogger.auditlog.level".
        //
        String auditLogLevelSystemPropertyName = auditLoggerClazz + ".auditlog.level";
        LOGGER.info("{}: Trying to get the audit log level by using the system property name: {}", auditLogger.getClass().getSimpleName(), auditLogLevelSystemPropertyName);
        String auditLogLevelString = coreBundleConfiguration.getSystemPropertyValueAsString(auditLogLevelSystemPropertyName, null);
        // An unset property, or a value for which AuditLogLevel.parse returns null, leaves the
        // logger's default level.
        if (auditLogLevelString != null) {
            AuditLogLevel parsedAuditLogLevel = AuditLogLevel.parse(auditLogLevelString);
            if (parsedAuditLogLevel != null) {
                auditLogLevel = parsedAuditLogLevel;
            }
        }
        LOGGER.info("{}: Using the audit log level '{}'", auditLogger.getClass().getSimpleName(), auditLogLevel);

        auditLoggers.put(auditLogger, auditLogLevel);
    }

    @Override
    public void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues) {
        this.log(level, originator, action, description, oldValues, newValues, null);
    }

    @Override
    public void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues, Map<String, Object> externalReference) {
        if (shutdownInProgress) {
            LOGGER.warn("Audit logging is ignored while shutdown is in progress.");
            return;
        }

        String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        int seq = SEQ_COUNTER.getAndIncrement();
        // When getAndIncrement returns MAX_VALUE, the counter has already wrapped to
        // Integer.MIN_VALUE; resetting it to 1 gives the sequence ..., MAX_VALUE - 1, MAX_VALUE,
        // 1, 2.
        if (seq == Integer.MAX_VALUE) {
            SEQ_COUNTER.set(1);
        }
        Map<String, Object> logEntry = new HashMap<>();
        logEntry.put("level", level.getName());
        // A null, empty or whitespace-only originator is stored as "[UNKNOWN]".
        logEntry.put("originator", (originator == null || originator.trim().length() == 0) ? "[UNKNOWN]" : originator);
        logEntry.put("action", action);
        logEntry.put("description", description);
        logEntry.put("old", convertForOpenSearchTextTypeField(oldValues));
        logEntry.put("new", convertForOpenSearchTextTypeField(newValues));
        logEntry.put("timestamp", now);
        logEntry.put("timestamp_seq", seq);
        logEntry.put("serverName", coreBundleConfiguration.getBpcName());
        logEntry.put("serverUUID", coreBundleConfiguration.getServerUUID());
        if (externalReference != null) {
            logEntry.put("externalReference", externalReference);
        }

        auditLoggers.forEach((logger, loggerLevel) -> {
            // An entry reaches a logger only if its level is at least the logger's threshold; for
            // example, with values 800 and 800 it is written, and with 800 against 900 it is
            // skipped.
            if (level.intValue() >= loggerLevel.intValue()) {

            // Exceptions are caught and logged inside call, so one failing logger does not affect
            // the other loggers or the caller.
            FutureTask<Boolean> logDataFutureTask = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        // Every matching logger receives the same logEntry map inside a
                        // one-element list.
                        FutureTask<Exception> postProcessingTask = logger.log(Arrays.asList(logEntry));
                        if (postProcessingTask != null) {
                            // The follow-up task is queued behind any writes already waiting, and
                            // runs on the same worker thread after them.
                            executorService.execute(postProcessingTask);
                        }
                        return true;
                    } catch (Exception ex) {
                        LOGGER.error("Could not perform the audit log.", ex);
                    }
                    return false;
                }
            });
            executorService.execute(logDataFutureTask);
        }
        });
    }

    /**
     * Only UserImpl and Map values become JSON strings; if the conversion fails, the original
     * object is returned unchanged.
     */
    private Object convertForOpenSearchTextTypeField(Object value) {
        if (value instanceof UserImpl || value instanceof Map) {
            try {
                return JsonUtil.getInstance().convertPojoToJsonString(value);
            } catch (Exception ex) {
                LOGGER.error("Failed to convert a {} instance to a JSON string.", UserImpl.class.getSimpleName(), ex);
            }
        }
        return value;
    }

}
