package de.solnotor.bpc.module.documents;

import de.solnotor.bpc.api.WebsocketRecipients;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * This event dispatcher sends a message in the de/solnotor/bpc/documents/ topic namespace.
 * For websocket listeners, pass the WebsocketRecipients; they are added to the map.
 * If not, set the WebsocketRecipients to null.
 */
public class DocumentsEvent
{
  private static final Logger LOG = Logger.getLogger(DocumentsEvent.class.getName());
  private final String topic;
  private final Map<String, Object> map;

  public DocumentsEvent(String topic, Map<String, Object> map, WebsocketRecipients websocketRecipients)
  {
    // Recipients are added only when both a map and a non-empty recipient set are given. The
    // caller's map is changed in place.
    if (map != null && websocketRecipients != null && !websocketRecipients.isEmpty())
    {
      map.put("_websocketRecipients", websocketRecipients.asMap());
    }

    this.topic = topic;
    this.map = map;
    // Construction posts the event immediately; EventAdmin.postEvent delivers it asynchronously.
    this.send();
  }

  public void send()
  {
    try
    {
      EventAdmin eventAdmin = DocumentsModule.getInstance().getEventAdmin();
      eventAdmin.postEvent(new Event("de/solnotor/bpc/documents/" + topic, this.map));
    } catch (Exception e)
    {
      LOG.log(Level.SEVERE,"EVENT SEND ERROR",e);
    }
  }
}
