/*
 * Handles GET /_bpc/filters by listing the changes filters the Manager holds for an optional
 * serverUUID query parameter. Each filter appears with its index and its only-modified-sources
 * flag, in a JSON array under "filters".
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.filters;

import de.solnotor.bpc.elasticsearch.plugin.ChangesFilter;
import de.solnotor.bpc.elasticsearch.plugin.Manager;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

public class RestGetFiltersAction extends BaseRestHandler {

  private static final Logger LOG = Loggers.getLogger(RestGetFiltersAction.class, "es-bpc-plugin");

  public RestGetFiltersAction(final RestController controller) {
    controller.registerHandler(RestRequest.Method.GET, "/_bpc/filters", this);
  }

  @Override
  public String getName() {
    return "get_filters_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
    LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
    // Optional; when the parameter is absent, null is passed to getAll as is.
    String serverUUID = request.param("serverUUID", null);

    LOG.debug("serverUUID=" + serverUUID);

    XContentBuilder builder = XContentFactory.jsonBuilder();
    // The response shape is
    // {"filters":[{"index":"a","sendIndexEventsOnlyForModifiedSources":true},...]}; with no
    // matching filters the array is empty.
    builder.startObject().startArray("filters");
    for (ChangesFilter filter : Manager.getInstance().getChangesFilters().getAll(serverUUID)) {
      builder.startObject()
          .field("index", filter.getIndex())
          .field("sendIndexEventsOnlyForModifiedSources", filter.isSendIndexEventsOnlyForModifiedSources())
          .endObject();
    }
    builder.endArray().endObject();

    // The list is read while preparing, so the response reflects the filters at that moment, not
    // at the time the consumer runs.
    return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
  }
}
