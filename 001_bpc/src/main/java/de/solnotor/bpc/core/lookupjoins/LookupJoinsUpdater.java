/*
 * Runs one lookup join refresh as a Callable for an executor. call passes the stored updater data
 * to the manager's refreshLookupJoins and returns true when the refresh completes. An interruption
 * is logged and reported as false, and every other exception propagates out of call.
 */
package de.solnotor.bpc.core.lookupjoins;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LookupJoinsUpdater implements Callable<Boolean> {
  private static final Logger LOGGER = LogManager.getLogger(LookupJoinsUpdater.class);

  private LookupJoinsManager lookupJoinsManager;
  private LookupJoinUpdaterData updaterData;


  private LookupJoinsUpdater() {
  }

  public LookupJoinsUpdater(LookupJoinsManager lookupJoinsManager, LookupJoinUpdaterData updaterData) {
    this.lookupJoinsManager = lookupJoinsManager;
    this.updaterData = updaterData;
  }

  @Override
  public Boolean call() throws Exception {
    LOGGER.info("LookupJoinsUpdater.call");
    try {
      lookupJoinsManager.refreshLookupJoins(updaterData);
      return Boolean.TRUE;
    } catch (InterruptedException ex) {
      LOGGER.warn("LookupJoinsUpdater.cancelled");
      return Boolean.FALSE;
    }
  }
}
