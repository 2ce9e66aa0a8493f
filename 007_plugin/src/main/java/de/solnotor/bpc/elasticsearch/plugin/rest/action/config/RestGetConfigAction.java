/*
 * Serves GET /_bpc/config with a JSON object that gives the WebSocket port from the node settings,
 * plus the plugin name and version read from the bundled plugin descriptor.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.config;

import de.solnotor.bpc.elasticsearch.plugin.BpcPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

public class RestGetConfigAction extends BaseRestHandler {

  private static final Logger LOG = Loggers.getLogger(RestGetConfigAction.class, "es-bpc-plugin");
  /**
   * Node settings captured at construction and read on each request for the port.
   */
  private Settings settings;

  public RestGetConfigAction(final Settings settings, final RestController controller) {
    this.settings = settings;
    controller.registerHandler(RestRequest.Method.GET, "/_bpc/config", this);
  }

  @Override
  public String getName() {
    return "get_config_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
    LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

    // get plugin descriptor properties content
    Properties props = new Properties();
    // Loaded from the classpath root on every request; try-with-resources closes the stream even
    // when load fails, and an IOException propagates out of prepareRequest.
    try (InputStream in = getClass().getResourceAsStream("/plugin-descriptor.properties")) {
      props.load(in);
    }

    XContentBuilder builder = XContentFactory.jsonBuilder();
    // Builds {"websocket":{"port":...},"plugin":{"name":...,"version":...}}; the port falls back
    // to BpcPlugin.DEFAULT_WEBSOCKET_PORT when es-bpc-plugin.websocket.port is unset, and a
    // missing descriptor key gives a null field.
    builder.startObject()
        .startObject("websocket").field("port", settings.getAsInt("es-bpc-plugin.websocket.port", BpcPlugin.DEFAULT_WEBSOCKET_PORT)).endObject()
        .startObject("plugin").field("name", props.get("name")).field("version", props.get("version")).endObject()
        .endObject();


    // The body is fully built before the consumer runs, so the returned lambda only sends it.
    return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
  }
}
