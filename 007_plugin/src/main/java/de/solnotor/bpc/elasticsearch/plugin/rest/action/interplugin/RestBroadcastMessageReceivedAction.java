/*
 * Receives a message relayed to this node by HTTP POST at /_bpc/broadcast and passes it to the
 * websocket connections held by the Manager singleton. The constructor registers the handler with
 * the RestController, and the framework then calls prepareRequest once per request. That method
 * reads four mandatory query parameters and the raw body, picks a delivery mode from the topic
 * parameter, and performs the send before it returns. The returned consumer only writes the status
 * to the channel. A missing parameter or body, or an unknown topic, ends in a 400 response.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.elasticsearch.plugin.Manager;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestBodyMissingException;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestParamMissingException;
import de.solnotor.bpc.elasticsearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Collections;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Action to handle received broadcast messages and forward them to the websocket connections.
 */
public class RestBroadcastMessageReceivedAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger
            (RestBroadcastMessageReceivedAction.class, "es-bpc-plugin");

    /**
     * Constructor which initializes this object.
     *
     * @param controller the controller object to which the REST action object has to be registered to
     */
    public RestBroadcastMessageReceivedAction(RestController controller) {
        // Only POST is bound to this path, so other methods on it never reach prepareRequest.
        controller.registerHandler(RestRequest.Method.POST, "/_bpc/broadcast", this);
    }

    /**
     * Returns the name of this action.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return "broadcast_message_received_action";
    }

    /**
     * Delivery to the websockets runs here, synchronously, while the request is prepared; the
     * lambdas returned below only write an already decided status and text. Exceptions from a
     * send, other than the two caught types, leave this method instead of producing a response
     * here.
     */
    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient)
            throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
        try {
            // All four parameters are fetched before the body. The first one reported missing
            // stops the request with a 400, and nothing is sent.
            final String fromNode = de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil
                    .getMandatoryQueryParamAsString(request, "fromNode");
            final String websocketId = de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil
                    .getMandatoryQueryParamAsString(request, "websocketId");
            // serverUUID is used only by the broadcast_to_all_except_sender branch, yet every
            // topic requires it.
            final String serverUUID = de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil
                    .getMandatoryQueryParamAsString(request, "serverUUID");
            final String topic = de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil
                    .getMandatoryQueryParamAsString(request, "topic");
            LOG.debug("fromNode=" + fromNode + ", websocketId=" + websocketId + ", serverUUID=" +
                    serverUUID + ", topic=" + topic);
            final String broadcastMessage = de.solnotor.bpc.elasticsearch.plugin.utils
                    .RequestUtil.getMandatoryBodyAsString(request);
            // The comparison ignores case, so "Broadcast_To_All" also takes this branch; the body
            // is forwarded unchanged with null as the second argument.
            if ("broadcast_to_all".equalsIgnoreCase(topic)) {
                Manager.getInstance().getConnections().sendWebsocketMessage(broadcastMessage,
                        null);
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
            } else if ("broadcast_to_all_except_sender".equalsIgnoreCase(topic)) {
                // The message is the same as above, but the second argument is a one-element list
                // holding the serverUUID parameter instead of null.
                Manager.getInstance().getConnections().sendWebsocketMessage(broadcastMessage,
                        Collections.singletonList(serverUUID));
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
            } else if ("broadcast_to".equalsIgnoreCase(topic)) {
                // body format: <uuid>@@@<uuid>...:::<message>
                final String serverUUIDs = broadcastMessage.substring(0,
                        broadcastMessage.indexOf(":::"));
                // The message starts right after the first ":::", because the skipped prefix is
                // the UUID part plus three characters; any later ":::" stays inside the message.
                // Example: body "a@@@b:::hi:::x" gives serverUUIDs "a@@@b" and message "hi:::x".
                final String extractedMsg = broadcastMessage.substring((serverUUIDs + ":::")
                        .length());
                // The UUID part and the "@@@" separator go to StringUtil.explode, and its result
                // is passed as the target list together with the extracted message.
                Manager.getInstance().getConnections().sendWebsocketMessageToServerUUIDs
                        (extractedMsg, StringUtil.explode(serverUUIDs, "@@@"));
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
            } else {
                // Any other topic sends nothing and answers 400, echoing the received topic value
                // in the text.
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus
                        .BAD_REQUEST, "The 'topic' query parameter value '" + topic + "' is " +
                        "invalid."));
            }
        } catch ( RequestParamMissingException | RequestBodyMissingException ex) {
            // Covers a missing query parameter or body from any of the RequestUtil calls above;
            // the exception message becomes the 400 response text.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus
                    .BAD_REQUEST, ex.getMessage()));
        }
    }
}
