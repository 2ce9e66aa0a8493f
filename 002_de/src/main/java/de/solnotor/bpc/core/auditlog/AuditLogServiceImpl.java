/*
 * Fans each audit log entry out to every registered audit logger whose minimum level the entry
 * reaches. setAuditLogger registers a logger, replacing any earlier one of the same class, and
 * picks its level from the logger's default or a system property override. log builds one entry
 * map per call and queues one write task per qualifying logger on a single worker thread, so
 * writes leave the caller's thread and run in submission order. A post-processing task returned by
 * a logger is queued on that same thread. shutdownService queues the stopping of all loggers
 * behind pending work and then waits a bounded time for the queue to drain.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.auditlog.AuditLogger;
import de.solnotor.bpc.auth.UserImpl;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class AuditLogServiceImpl implements AuditLogService, BpcService {

    private static final Logger LOG = Logger.getLogger(AuditLogServiceImpl.class.getName());
    /**
     * Shared by all instances. It starts at 1 and is reset to 1 in log once it has handed out
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger SEQ_COUNTER = new AtomicInteger(1);

    private final BundleContext bundleContext;
    /**
     * Maps each logger to its minimum level. It is concurrent because log iterates it while
     * setAuditLogger may remove and add entries.
     */
    private final Map<AuditLogger, AuditLogLevel> auditLoggers;
    private final ExecutorService executorService;
    private final CoreBundleConfiguration coreBundleConfiguration;

    public AuditLogServiceImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        this.bundleContext = bundleContext;
        this.coreBundleConfiguration = coreBundleConfiguration;
        auditLoggers = new ConcurrentHashMap<>();
        // A single thread runs every task one after another in submission order, which is what
        // keeps the stop task in shutdownService behind earlier writes.
        executorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-auditlog"));
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // Each stop failure is only logged, so the remaining loggers are still stopped. The
        // loggers are stopped on the worker thread, after the tasks queued before it.
        executorService.execute(() -> {
            for(AuditLogger auditLogger : auditLoggers.keySet()) {
                try {
                    auditLogger.stop();
                } catch(Exception ex) {
                    LOG.log(Level.WARNING, "Could not stop an audit logger.", ex);
                }
            }
        });
        // From here on the executor takes no new tasks, but already queued ones, including the
        // stop task, still run.
        executorService.shutdown();
        try {
            // The result of the wait is ignored, so the method returns after at most 30 seconds
            // even if loggers are still busy.
            executorService.awaitTermination(30, TimeUnit.SECONDS);
        } catch(InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Linear search by fully qualified class name that returns the first match or null. Because
     * setAuditLogger removes before adding, at most one logger per class is kept.
     */
    public AuditLogger getAuditLogger(String auditLoggerClazz) {
        LOG.info("getAuditLogger auditLoggerClazz=" + auditLoggerClazz);
        for(AuditLogger auditLogger : auditLoggers.keySet()) {
            if(auditLogger.getClass().getName().equals(auditLoggerClazz)) {
                return auditLogger;
            }
        }
        return null;
    }

    @Override
    public void setAuditLogger(AuditLogger auditLogger) {
        LOG.info("setAuditLogger auditLogger=" + auditLogger);

        // The previous logger of the same class is only removed from the map, not stopped.
        AuditLogger existingAuditLogger = getAuditLogger(auditLogger.getClass().getName());
        if(existingAuditLogger != null) {
            auditLoggers.remove(existingAuditLogger);
        }

        String auditLoggerClazz = auditLogger.getClass().getName();
        AuditLogLevel auditLogLevel = auditLogger.getDefaultAuditLogLevel();

        // For example "de.solnotor.bpc.core.auditlog.ElasticsearchAuditLogger.auditlog.level". An
        // absent or unparsable value keeps the logger's default level.
        String auditLogLevelSystemPropertyName = auditLoggerClazz+".auditlog.level";
        LOG.info(auditLogger.getClass().getSimpleName()+": Trying to get the audit log level by using the system property name: "+auditLogLevelSystemPropertyName);

        // The null default marks an absent property, and the level then stays at the logger's
        // default.
        String auditLogLevelString = coreBundleConfiguration.getSystemPropertyValueAsString(auditLogLevelSystemPropertyName, null);
        if(auditLogLevelString != null) {
            AuditLogLevel parsedAuditLogLevel = AuditLogLevel.parse(auditLogLevelString);
            if(parsedAuditLogLevel != null) {
                auditLogLevel = parsedAuditLogLevel;
            }
        }

        LOG.info(auditLogger.getClass().getSimpleName()+": Using the audit log level '" + auditLogLevel + "'");

        auditLoggers.put(auditLogger, auditLogLevel);
    }

    @Override
    public void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues) {
        String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        // Gives entries created within the same timestamp a distinguishing number.
        int seq = SEQ_COUNTER.getAndIncrement();
        // Example: the call that receives 2147483647 still uses it, and the next call receives 1.
        if(seq == Integer.MAX_VALUE) {
            SEQ_COUNTER.set(1);
        }

        // One map instance is built per call and shared by the write tasks of all loggers.
        Map<String, Object> logEntry = new HashMap<>();
        logEntry.put("level", level.getName());
        // A null or blank originator is stored as "[UNKNOWN]"; for example, "  " trims to length
        // 0.
        logEntry.put("originator", (originator != null && originator.trim().length() != 0) ? originator : "[UNKNOWN]");
        logEntry.put("action", action);
        logEntry.put("description", description);
        logEntry.put("old", convertForElasticsearchTextTypeField(oldValues));
        logEntry.put("new", convertForElasticsearchTextTypeField(newValues));
        logEntry.put("timestamp", now);
        logEntry.put("timestamp_seq", seq);
        logEntry.put("serverName", coreBundleConfiguration.getBpcName());
        logEntry.put("serverUUID", coreBundleConfiguration.getServerUUID());

        for(Map.Entry<AuditLogger, AuditLogLevel> auditLoggerAuditLogLevelEntry : auditLoggers.entrySet()) {
            final AuditLogger logger = auditLoggerAuditLogLevelEntry.getKey();
            AuditLogLevel loggerLevel = auditLoggerAuditLogLevelEntry.getValue();
            // An entry passes only when its intValue is at least the logger's. A logger whose
            // level has a higher intValue than the entry's level skips it.
            if(level.intValue() < loggerLevel.intValue()) {
                continue;
            }

            // Every exception is caught and turned into false plus a log record, so one failing
            // logger does not affect the others. Nothing reads the Boolean result.
            FutureTask<Boolean> logDataFutureTask = new FutureTask(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        FutureTask<Exception> postProcessingTask = logger.log(Arrays.asList(new Map[]{logEntry}));
                        if(postProcessingTask != null) {
                            // The follow-up goes to the back of the same single-thread queue, so
                            // it runs after every task queued before it.
                            executorService.execute(postProcessingTask);
                        }
                        return true;
                    } catch(Exception ex) {
                        LOG.log(Level.SEVERE, "Could not perform the audit log.", ex);
                        return false;
                    }
                }
            });
            executorService.execute(logDataFutureTask);
        }
    }

    /**
     * Serializes UserImpl and Map values to JSON strings. If conversion fails, the original object
     * is stored as is. Any other value, including null, passes through unchanged.
     */
    private Object convertForElasticsearchTextTypeField(Object value) {
        if(value instanceof UserImpl || value instanceof Map) {
            try {
                return JsonUtil.getInstance().convertPojoToJsonString(value);
            } catch(Exception ex) {
                LOG.log(Level.SEVERE, "Failed to convert a "+UserImpl.class.getSimpleName()+" instance to a JSON string.", ex);
            }
        }
        return value;
    }

}
