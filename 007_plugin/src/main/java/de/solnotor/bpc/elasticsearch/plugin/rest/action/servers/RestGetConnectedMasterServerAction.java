/*
 * Handles GET /_bpc/servers/master. It looks up the master server info held by the Manager
 * singleton, finds that server's live connection by server UUID and returns the connection as a
 * single JSON object built by ConnectedServersUtil. The two lookups can fail separately: no master
 * may be recorded, or a recorded master's UUID may have no current connection. Both cases give
 * 404, each with its own message.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.servers;

import de.solnotor.bpc.elasticsearch.plugin.BpcConnection;
import de.solnotor.bpc.elasticsearch.plugin.Manager;
import de.solnotor.bpc.elasticsearch.plugin.MasterServerInfo;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

public class RestGetConnectedMasterServerAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestGetConnectedMasterServerAction.class, "es-bpc-plugin");
    
    public RestGetConnectedMasterServerAction(RestController controller) {
        controller.registerHandler(RestRequest.Method.GET, "/_bpc/servers/master", this);
    }

    @Override
    public String getName() {
        return "get_master_server_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
        MasterServerInfo masterServerInfo = Manager.getInstance().getMasterServerInfo();
        if (masterServerInfo == null) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.NOT_FOUND, "No master server found"));
        }
        else {
            // A master can be recorded while its server is no longer connected, so this lookup can
            // return null even when the master info exists.
            BpcConnection connection = Manager.getInstance().getConnections().getConnectionByServerUUID(masterServerInfo.getServerUUID());
            if (connection == null) {
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.NOT_FOUND, "Failed to get the master server connection with the UUID: " + masterServerInfo.getServerUUID()));
            }
            
            // The body is built eagerly in prepareRequest and the returned lambda only sends it,
            // so the response shows the state as it was when the request was prepared.
            XContentBuilder builder = XContentFactory.jsonBuilder();
            ConnectedServersUtil.addConnection(builder, connection);
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        }
    }
}
