/*
 * Builds an OSGi event whose topic is the flextable base path plus a short name and whose
 * properties hold the instance id and the initiator's login name. It then posts that event through
 * the module's EventAdmin.
 */
package de.solnotor.bpc.module.flextable.application.events;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.flextable.FTModule;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class FTEvent {

  private static final Logger LOG = Logger.getLogger(FTEvent.class.getName());
  private static final String EVENT_BASE_PATH = "de/solnotor/bpc/flextable/";

  private final String topic;
  private final Map<String, Object> map;

  /**
   * Creating an instance is enough to publish the event, because the constructor ends by calling
   * send. A later send call posts the same topic and properties again.
   */
  public FTEvent(String topic, String instanceId, UserSession session)
      throws ServiceNotFoundException {
    // The topic gets the base path in front, e.g. "tableRefresh" becomes
    // "de/solnotor/bpc/flextable/tableRefresh".
    this.topic = EVENT_BASE_PATH + topic;
    this.map = new HashMap<>();
    this.map.put("instanceId", instanceId);
    this.map.put("initiator", session.getLoginName());
    this.send();
  }

  public void send() throws ServiceNotFoundException {
    LOG.log(Level.FINE, () -> "sending event: " + this.topic);
    EventAdmin eventAdmin = FTModule.getInstance().getEventAdmin();
    // postEvent hands the event over for asynchronous delivery, so handlers may run after this
    // method has returned.
    eventAdmin.postEvent(new Event(this.topic, this.map));
  }

}
