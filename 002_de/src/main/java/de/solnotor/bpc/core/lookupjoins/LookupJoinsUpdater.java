/*
 * Wraps one refreshLookupJoins call as a Callable so it can run on an executor. It returns true
 * when the refresh completes and false when it is interrupted. Any other exception propagates out
 * of call.
 */
package de.solnotor.bpc.core.lookupjoins;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class LookupJoinsUpdater implements Callable<Boolean> {

	private static final Logger LOG = Logger.getLogger(LookupJoinsUpdater.class.getName());


	private LookupJoinsManager lookupJoinsManager;
	private LookupJoinUpdaterData updaterData;


	/**
	 * Private so an updater cannot be created without a manager and its data.
	 */
	private LookupJoinsUpdater() {
	}

	public LookupJoinsUpdater(LookupJoinsManager lookupJoinsManager, LookupJoinUpdaterData updaterData) {
		this.lookupJoinsManager = lookupJoinsManager;
		this.updaterData = updaterData;
	}


	@Override
	public Boolean call() throws Exception {
		LOG.info("LookupJoinsUpdater.call");

		try {
			this.lookupJoinsManager.refreshLookupJoins(this.updaterData);
		} catch (InterruptedException ex) {
			LOG.warning("LookupJoinsUpdater.cancelled");
			// Interruption is reported as a false result instead of an exception, so callers can
			// tell a cancelled refresh from a failed one.
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

}
