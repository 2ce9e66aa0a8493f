/*
 * Handles POST /_bpc/servers/master, which takes a serverUUID query parameter and asks the Manager
 * singleton to record that server as master. The server's state info is looked up among the
 * current connections and then checked in order. An unknown UUID gives 404, maintenance mode gives
 * 400, and an enabled replication flag gives 200 without a write. Only in the remaining case is
 * the setting written.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.servers;

import de.solnotor.bpc.elasticsearch.plugin.Manager;
import de.solnotor.bpc.elasticsearch.plugin.ServerStateInfo;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestParamMissingException;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

public class RestSetMasterServerAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestSetMasterServerAction.class, "es-bpc-plugin");
    
    public RestSetMasterServerAction(RestController controller) {
        controller.registerHandler(RestRequest.Method.POST, "/_bpc/servers/master", this);
    }

    @Override
    public String getName() {
        return "set_master_server_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
        
        try {
            // Throws RequestParamMissingException for an absent or empty value, and the catch
            // below turns that into a 400 carrying the exception's message.
            String serverUUID = RequestUtil.getMandatoryQueryParamAsString(request, "serverUUID");
            LOG.debug("serverUUID=" + serverUUID);
            
            Manager manager = Manager.getInstance();
            ServerStateInfo serverStateInfo = manager.getConnections().getServerStateInfoByServerUUID(serverUUID);
            if (serverStateInfo == null) {
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.NOT_FOUND, "Did not found a server with the UUID '" + serverUUID + "'."));
            }
            // Maintenance is checked before replication, so a server with both flags set is
            // rejected with 400 rather than reported as already master.
            if (serverStateInfo.isMaintenanceModeEnabled()) {
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, "The server with the UUID '" + serverUUID + "' is in maintenance and cannot be set as master server."));
            }
            else if (serverStateInfo.isReplicationEnabled()) {
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "The server with the UUID '" + serverUUID + "' is already the master server."));
            }
            else {
                manager.writeMasterServerInfoSetting(serverUUID);
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
            }
        }
        catch (RequestParamMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
