/*
 * Audit log sink that takes batches of entry maps, reports a default level and can be stopped.
 */
package de.solnotor.bpc.api.auditlog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public interface AuditLogger {

    AuditLogLevel getDefaultAuditLogLevel();

    void stop();

    FutureTask<Exception> log(List<Map<String, Object>> entries) throws AuditLoggerException;

}
