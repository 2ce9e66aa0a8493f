package de.solnotor.bpc.core.replicator.tailsync;

import java.util.Map;

/**
 * Wrapper/container class for {@link TailSyncDatabaseHandler#getRecordData(String[], String, java.util.Calendar, java.sql.Timestamp, java.sql.Timestamp)} method result.
 */
class GetDataResult {

	/**
	 * Exactly one of data and throwable is set and the other stays null, so callers must check
	 * getThrowable() before using getData().
	 */
	private final Map<String, RecordData> data;
	private final Throwable throwable;

	public GetDataResult(Map<String, RecordData> data) {
		this.data = data;
		this.throwable = null;
	}

	/**
	 * A result built here has null data, even though a map was never read.
	 */
	public GetDataResult(Throwable throwable) {
		this.data = null;
		this.throwable = throwable;
	}

	/**
	 * Gets the data mapped by the record ID.<br/>
	 * If this {@link GetDataResult} contains a {@link Throwable} result the data of this method is <code>null</code>.
	 *
	 * @return the data mapped by the record ID
	 */
	public Map<String, RecordData> getData() {
		return data;
	}

	/**
	 * Gets the occurred {@link Throwable} or <code>null</code> if normal data are available.
	 *
	 * @return the occurred {@link Throwable} or <code>null</code> if normal data are available
	 */
	public Throwable getThrowable() {
		return throwable;
	}

}
