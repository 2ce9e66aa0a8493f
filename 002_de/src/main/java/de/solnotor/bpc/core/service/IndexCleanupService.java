/*
 * Contract for scheduling delete tasks with a retention period and later cancelling them by index
 * oid alone.
 */
package de.solnotor.bpc.core.service;

import java.util.concurrent.TimeUnit;

public interface IndexCleanupService {

	void scheduleDeleteTask(String indexApp, String indexOid, String pattern, int retention, TimeUnit timeunit);

	void cancelAndRemoveScheduledDeleteTask(String indexOid);

}
