/*
 * Forwards an index operation relayed through POST /_bpc/index_operation to the websocket
 * connections held by the Manager. prepareRequest requires a fromNode query parameter, which is
 * only logged. It reads the body as a raw string without parsing it and sends it onward with a
 * fixed prefix. It then returns a consumer that answers 200 "OK". A missing parameter or body
 * yields a 400 with the exception message.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.elasticsearch.plugin.Manager;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestBodyMissingException;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestParamMissingException;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Action to handle index operations and forward them to the websocket connections.
 */
public class RestIndexOperationAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestIndexOperationAction.class,
            "es-bpc-plugin");

    /**
     * Constructor which initializes this object.
     *
     * @param controller the controller object to which the REST action object has to be registered to
     */
    public RestIndexOperationAction(RestController controller) {
        controller.registerHandler(RestRequest.Method.POST, "/_bpc/index_operation", this);
    }

    /**
     * Returns the name of this action.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return "index_operation_action";
    }

    /**
     * The websocket send happens here, before the returned lambda writes OK to the channel.
     */
    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient)
            throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
        try {
            // fromNode is mandatory though only used for logging; without it nothing is forwarded.
            final String fromNode = de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil
                    .getMandatoryQueryParamAsString(request, "fromNode");
            LOG.debug("fromNode=" + fromNode);
            final String indexOperationJsonContent = de.solnotor.bpc.elasticsearch.plugin.utils
                    .RequestUtil.getMandatoryBodyAsString(request);
            // The body is prefixed with "IndexOperation:::", so a body {"a":1} goes out as
            // IndexOperation:::{"a":1}. The second argument is null, as in the broadcast_to_all
            // branch of the broadcast handler.
            Manager.getInstance().getConnections().sendWebsocketMessage( "IndexOperation:::" +
                    indexOperationJsonContent,null);
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch ( RequestParamMissingException | RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus
                    .BAD_REQUEST, ex.getMessage()));
        }
    }
}
