/*
 * Handles GET /_bpc/servers by returning every connection known to the Manager singleton. The
 * response is a JSON object holding one servers array, and ConnectedServersUtil produces each
 * entry.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.servers;

import de.solnotor.bpc.elasticsearch.plugin.BpcConnection;
import de.solnotor.bpc.elasticsearch.plugin.Manager;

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

public class RestGetConnectedServersAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestGetConnectedServersAction.class, "es-bpc-plugin");
    
    public RestGetConnectedServersAction(RestController controller) {
        controller.registerHandler(RestRequest.Method.GET, "/_bpc/servers", this);
    }

    @Override
    public String getName() {
        return "get_connected_servers_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
        XContentBuilder builder = XContentFactory.jsonBuilder();
        // The outer object and array are opened here because addConnection writes only bare
        // objects. endArray and endObject must close them in reverse order after the loop. With no
        // connections the response is {"servers":[]}.
        builder.startObject().startArray("servers");
        
        // Any null entry is skipped by addConnection rather than written as null.
        for (BpcConnection connection: Manager.getInstance().getConnections().getAll()) {
            ConnectedServersUtil.addConnection(builder, connection);
        }
        
        builder.endArray().endObject();
        return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
    }
}
