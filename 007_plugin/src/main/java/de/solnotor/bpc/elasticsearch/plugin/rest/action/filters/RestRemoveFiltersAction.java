/*
 * Handles DELETE /_bpc/filters through the Manager singleton and maps the outcome to an HTTP
 * status. With all=true it removes every changes filter of the given server; otherwise it removes
 * the single filter for the given index.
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

public class RestRemoveFiltersAction extends BaseRestHandler {

  private static final Logger LOG = Loggers.getLogger(RestRemoveFiltersAction.class, "es-bpc-plugin");

  public RestRemoveFiltersAction(
      final RestController controller
  ) {
    controller.registerHandler(RestRequest.Method.DELETE, "/_bpc/filters", this);
  }

  @Override
  public String getName() {
    return "remove_filters_action";
  }

  @Override
  protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
    LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
    try {
      String serverUUID = RequestUtil.getMandatoryQueryParamAsString(request, "serverUUID");
      // Defaults to false, so index becomes required unless all=true is sent.
      boolean removeAll = request.paramAsBoolean("all", Boolean.FALSE);
      // With all=true any index parameter is ignored, e.g. ?serverUUID=a&all=true&index=b removes
      // every filter of a.
      String index = removeAll ? null : RequestUtil.getMandatoryQueryParamAsString(request, "index");

      LOG.debug("serverUUID=" + serverUUID + ", all=" + removeAll + ", index=" + index);

      if (removeAll) {
        // Always answers OK, whatever filters the server had.
        Manager.getInstance().removeAllChangesFiltersOfServerUUID(serverUUID, true);

        return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
      } else {
        // A false result means no filter matched this serverUUID and index, and the request is
        // answered with 404.
        if (!Manager.getInstance().removeChangesFilter(serverUUID, index, true)) {
          return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.NOT_FOUND, "Filter not found"));
        } else {
          return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        }
      }
    } catch (RequestParamMissingException ex) {
      // A missing serverUUID gives 400 even when all=true, while a missing index gives 400 only
      // when all is false; nothing is removed in either case.
      return (RestChannel channel) -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
    }
  }
}
