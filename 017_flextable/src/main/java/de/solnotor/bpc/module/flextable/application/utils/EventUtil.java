package de.solnotor.bpc.module.flextable.application.utils;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.flextable.application.events.FTEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class for sending events.
 */
public class EventUtil {

  private static final Logger LOG = Logger.getLogger(EventUtil.class.getName());

  private EventUtil() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Sends an event.
   *
   * @param eventName The name of the event.
   * @param instanceId The instance ID of the event.
   * @param session The user session.
   */
  public static void sendEvent(String eventName, String instanceId, UserSession session) {
    // The constructor posts the event itself, and the object is discarded. Send errors are only
    // logged, so callers never see them.
    try {
      new FTEvent(eventName, instanceId, session);
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Error sending event", e);
    }
  }
}
