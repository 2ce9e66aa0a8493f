/*
 * Counts source database rows and target OpenSearch documents over one shared time window and
 * returns both counts in a ConsistencyCheckResult for the caller to compare. process builds fresh
 * OpenSearch and database handlers from the configured source and target. It takes the window's
 * start from the job's replication start date and its end from the OpenSearch side, then runs the
 * two counts in turn. Fields are only set in the constructor, so process can be called repeatedly.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsistencyCheckTask {

	private static final Logger LOGGER = LogManager.getLogger(ConsistencyCheckTask.class);
	
	private ReplicationJobSettings replicationJobSettings;
	private DataSource dataSource;
	private OpenSearchService oss;
	private String loggingPrefix;
	
	private ReplicationSource source;
	private ReplicationTarget target;

	@SuppressWarnings("unused")
	private ConsistencyCheckTask() {
	}
	
	/**
	 * Stores the references as given without checking them; a null source, target or settings only
	 * fails once process dereferences it.
	 */
	public ConsistencyCheckTask(
			String loggingPrefix,
			final ReplicationJobSettings replicationJobSettings,
			final ReplicationSource replicationSource,
			final ReplicationTarget replicationTarget,
			final DataSource dataSource,
			final OpenSearchService oss
	) {
		this.replicationJobSettings = replicationJobSettings;
		this.dataSource = dataSource;
		this.oss = oss;
		this.loggingPrefix = loggingPrefix;
		this.source = replicationSource;
		this.target = replicationTarget;

	}

	public ConsistencyCheckResult process() throws DataSourceNotFoundException, SQLException, OpenSearchRelatedException {
		LOGGER.info("{}: process", this.loggingPrefix);
		long start = System.currentTimeMillis();
	
		
		try
		{
			// Both handlers filter on the same last-update column, so both counts are bounded on
			// that column; the converter maps database column names to index field names.
			final ConsistencyCheckOpenSearchHandler osHandler = new ConsistencyCheckOpenSearchHandler(
					this.oss,
					this.target.getIndex(),
					this.source.getLastUpdateColumn(),
					this.target.getDbColumnNamesToOpenSearchFieldNamesConverter(),	
					this.loggingPrefix
			);
			
			final ConsistencyCheckDatabaseHandler dbHandler = new ConsistencyCheckDatabaseHandler(
					this.dataSource,
					this.source.getCommonTableExpressionQuery(),
					this.source.getTable(),
					this.source.getLastUpdateColumn(),
					this.source.getLastUpdateColumnTimeZoneCalendar(),
					this.loggingPrefix
			);

			
			final Instant lowerDateLimit = this.replicationJobSettings.getReplicationStartDateAsDate().toInstant();
			LOGGER.info("{}: lower date limit: {}", this.loggingPrefix, lowerDateLimit);
			
			/**
			 * Als oberes Limit wird die maximale Zeit genutzt, die bereits
			 * in den OpenSearch-Dokumenten gespeichert ist.
			 */
			final Instant upperDateLimit = osHandler.getUpperTargetDate();
			LOGGER.info("{}: upper date limit: {}", this.loggingPrefix, upperDateLimit);
	
			// An index with no stored time gives the window no end; -1 for both counts signals
			// that no check was made, and neither count query runs.
			if (upperDateLimit == null) {
				LOGGER.info("{}: Could not perform the consistency check without an upper date limit from the OpenSearch documents", this.loggingPrefix);
				return new ConsistencyCheckResult(-1, -1);
			}
				
			
			// The Instants become JDBC Timestamps for the database side, while the OpenSearch side
			// takes the Instants directly.
			final long numberOfSourceRows = dbHandler.countRecords(Timestamp.from(lowerDateLimit), Timestamp.from(upperDateLimit));
			
			LOGGER.info("{}: numberOfSourceRows ......: {}", this.loggingPrefix, numberOfSourceRows);
			
			final long numberOfTargetDocuments = osHandler.countDocuments(lowerDateLimit, upperDateLimit);
	
			LOGGER.info("{}: numberOfTargetDocuments .: {}", this.loggingPrefix, numberOfTargetDocuments);
			
			return new ConsistencyCheckResult(numberOfSourceRows, numberOfTargetDocuments);
			
		}
		finally
		{
			// Runs on every exit, including the early return and a thrown exception, so the
			// elapsed time is always logged.
			LOGGER.debug("{}: process time: {} ms", this.loggingPrefix, System.currentTimeMillis() - start);
		}
		
		
	}

}
