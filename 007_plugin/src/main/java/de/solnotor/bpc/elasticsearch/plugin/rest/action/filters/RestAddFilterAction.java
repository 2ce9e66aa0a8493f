/*
 * Handles PUT /_bpc/filters. It reads serverUUID and index as required query parameters plus an
 * optional flag, then asks the Manager singleton to add a changes filter for that server and
 * index.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.filters;

import de.solnotor.bpc.elasticsearch.plugin.Manager;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestParamMissingException;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

public class RestAddFilterAction extends BaseRestHandler {

  private static final Logger LOG = Loggers.getLogger(RestAddFilterAction.class, "es-bpc-plugin");

  public RestAddFilterAction(final RestController controller) {
    controller.registerHandler(RestRequest.Method.PUT, "/_bpc/filters", this);
  }

  @Override
  public String getName() {
    return "add_filter_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
    LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
    try {
      String serverUUID = RequestUtil.getMandatoryQueryParamAsString(request, "serverUUID");
      String index = RequestUtil.getMandatoryQueryParamAsString(request, "index");
      // Defaults to true when absent, so a request such as ?serverUUID=a&index=b adds a filter
      // with the flag set.
      boolean sendIndexEventsOnlyForModifiedSources = request.paramAsBoolean("sendIndexEventsOnlyForModifiedSources", Boolean.TRUE);

      LOG.debug("serverUUID=" + serverUUID + ", index=" + index + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources);

      // Runs during prepareRequest, so the filter is already added before the returned consumer
      // sends the OK response.
      Manager.getInstance().addChangesFilter(serverUUID, index, sendIndexEventsOnlyForModifiedSources, true);

      return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
    } catch (RequestParamMissingException ex) {
      // Either missing parameter ends here with 400 and the exception's message, and no filter is
      // added; because serverUUID is read first, its absence is the one reported when both are
      // missing.
      return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
    }
  }
}
