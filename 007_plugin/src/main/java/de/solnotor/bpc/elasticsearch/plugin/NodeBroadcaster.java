package de.solnotor.bpc.elasticsearch.plugin;

import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;

/**
 * Provides functions to send messages to all nodes of the Elasticsearch cluster.
 */
public class NodeBroadcaster extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(NodeBroadcaster.class, new String[]{"es-bpc-plugin"});

    private NodeBroadcaster INSTANCE = null;

    private Settings settings;

    private Provider<Client> clientProvider;

    private NodesInfo nodesInfo;

    @Inject
    public NodeBroadcaster(Settings settings, Provider<Client> clientProvider, NodesInfo nodesInfo) {
        LOG.debug("NodeBroadcaster settings=" + settings + ", clientProvider=" + clientProvider + ", nodesInfo=" + nodesInfo);
        this.settings = settings;
        this.clientProvider = clientProvider;
        this.nodesInfo = nodesInfo;
    }

    /**
     * Returns this component once doStart has run on it, and null before that.
     */
    public NodeBroadcaster getInstance() {
        return INSTANCE;
    }

    @Override
    protected void doStart() {
        // Set only on lifecycle start, so getInstance returns null while the component is being
        // built or has not been started.
        INSTANCE = this;
    }

    @Override
    protected void doStop() { }

    @Override
    protected void doClose() throws IOException { }

    /**
     * Returns a list of all nodes of the cluster.
     *
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private List<NodeInfo> getAllNodes() throws ExecutionException, InterruptedException {
        LOG.debug("getAllNodes");
        // An empty node id array selects every node. clear() drops all info sections and
        // http(true) adds back only the HTTP one, which getURIBuilderForElasticsearchEndpoint
        // needs for the publish address.
        NodesInfoRequest nodesInfoRequest = new NodesInfoRequest(new String[0]).clear().http(true);
        // Blocks the calling thread until the cluster answers. Failures surface as
        // ExecutionException.
        NodesInfoResponse nodeInfos = clientProvider.get().admin().cluster().nodesInfo(nodesInfoRequest).get();
        return nodeInfos.getNodes();
    }

    /**
     * Returns the NodeInfo object of this node.
     */
    private NodeInfo getLocalNodeInfo() {
        LOG.debug("getLocalNodeInfo");
        try {
            // Matches on node name, so the first node with the local name wins. Returns null when
            // the lookup fails or no node matches, and errors are only logged.
            String thisNodeName = nodesInfo.getLocalNodeName();
            for (NodeInfo nodeInfo : getAllNodes()) {
                String nodeName = nodeInfo.getNode().getName();
                if (nodeName.equals(thisNodeName))
                    return nodeInfo;
            }
        } catch (Exception ex) {
            LOG.error("Failed to get the local node info.", ex);
        }
        return null;
    }

    /**
     * Creates an URIBuilder for the specified NodeInfo based on the Elasticsearch node's settings
     * and the provided path.
     *
     * @param nodeInfo The NodeInfo object defining the Elasticsearch node for which we need an URI/URL for
     * @param path The relative URL path to use for the URI
     */
    private URIBuilder getURIBuilderForElasticsearchEndpoint(NodeInfo nodeInfo, String path) {
        // The scheme comes from this node's xpack.security.http.ssl.enabled setting and defaults
        // to http. The same scheme is used for every target node. Host and port come from the
        // target's HTTP publish address, so a publish port of 9200 and path /_bpc/broadcast give a
        // URI ending in :9200/_bpc/broadcast.
        return new URIBuilder()
                .setScheme(settings.getAsBoolean("xpack.security.http.ssl.enabled", false) ? "https" : "http")
                .setHost(nodeInfo.getHttp().getAddress().publishAddress().getAddress())
                .setPort(nodeInfo.getHttp().getAddress().publishAddress().getPort())
                .setPath(path);
    }

    /**
     * Sends an Index Operation Message to all nodes.
     * @param indexOperation an Index Operation Message
     */
    public void sendIndexOperationToAllNodes(IndexOperation indexOperation) {
        LOG.debug("sendIndexOperationMessageToAllNodes indexOperation=" + indexOperation);

        try {
            // Serialized once, outside the loop, so every node receives the same body.
            String indexOperationAsJson = indexOperation.asJsonString();
            // Resolved before the loop. If the local name is missing, this throws and aborts the
            // whole send, which the outer catch logs.
            String thisNodeName = this.nodesInfo.getLocalNodeName();

            // The local node is not skipped here, so it is also sent its own index operation.
            for (NodeInfo nodeInfo : getAllNodes()) {
                // Per-node catch: an unreachable or failing node is logged and the remaining nodes
                // are still tried.
                try {
                    URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, "/_bpc/index_operation");
                    // Every message carries the sender's node name as the fromNode query
                    // parameter.
                    uriBuilder.setParameter("fromNode", thisNodeName);

                    postJsonMessage(uriBuilder.build(), indexOperationAsJson);
                } catch(Exception ex) {
                    LOG.error("Failed to send an IndexOperation to node: " + nodeInfo.getNode(), ex);
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to send an IndexOperation to all nodes.", ex);
        }
    }

    /**
     * Broadcasts a message to all nodes.
     *
     * @param websocketId The websocket id.
     * @param serverUUID The UUID of the BPC server to talk to.
     * @param topic The topic to send the message to.
     * @param broadcastMsg The message to send. Valid JSON expected.
     */
    public void sendBroadcastMessageToAllNodes(String websocketId, String serverUUID, String topic, String broadcastMsg) {
        LOG.debug("sendBroadcastMessageToAllNodes websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", topic=" + topic + ", broadcastMsg=" + broadcastMsg);

        try {
            String thisNodeName = this.nodesInfo.getLocalNodeName();

            // As with index operations, the local node is included in the targets.
            for (NodeInfo nodeInfo : getAllNodes()) {
                try {
                    URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, "/_bpc/broadcast");
                    // URIBuilder encodes these values into the query string. Null arguments are
                    // passed to setParameter as they are.
                    uriBuilder.setParameter("fromNode", thisNodeName);
                    uriBuilder.setParameter("websocketId", websocketId);
                    uriBuilder.setParameter("serverUUID", serverUUID);
                    uriBuilder.setParameter("topic", topic);

                    // broadcastMsg is posted as given and is not parsed or checked for valid JSON
                    // here.
                    postJsonMessage(uriBuilder.build(), broadcastMsg);
                } catch(Exception ex) {
                    LOG.error("Failed to broadcast to node: " + nodeInfo.getNode(), ex);
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to broadcast a message to all nodes.", ex);
        }
    }

    /**
     * Broadcasts the added or updated BpcConnection to all other nodes.
     */
    public void sendBpcConnectionAddedOrUpdatedToAllOtherNodes(BpcConnection connection) {
        LOG.debug("sendBpcConnectionAddedOrUpdatedToAllOtherNodes connection=" + connection);

        try {
            String thisNodeName = this.nodesInfo.getLocalNodeName();

            // Built once before the loop. An error in addToBuilder aborts sending to every node.
            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            connection.addToBuilder(builder);
            String jsonMsg = Strings.toString(builder);

            for (NodeInfo nodeInfo : getAllNodes()) {
                String nodeName = nodeInfo.getNode().getName();
                // The local node is recognized by name and skipped, so only the other nodes
                // receive the update.
                if (!nodeName.equals(thisNodeName)) {
                    try {
                        URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, "/_bpc/connection/added_or_updated");
                        uriBuilder.setParameter("fromNode", thisNodeName);

                        postJsonMessage(uriBuilder.build(), jsonMsg);
                    } catch(Exception ex) {
                        LOG.error("Failed to send a connection added/updated message to node: " + nodeName, ex);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to send a connection added/updated message to all other nodes.", ex);
        }
    }

    /**
     * Broadcasts the removed BpcConnection to all other nodes.
     */
    public void sendBpcConnectionRemovedToAllOtherNodes(BpcConnection connection) {
        LOG.debug("sendBpcConnectionRemovedToAllOtherNodes connection=" + connection);

        try {
            String thisNodeName = this.nodesInfo.getLocalNodeName();

            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            connection.addToBuilder(builder);
            String jsonMsg = Strings.toString(builder);

            for (NodeInfo nodeInfo : getAllNodes()) {
                String nodeName = nodeInfo.getNode().getName();
                // The local node is skipped by name, as in the added/updated message.
                if (!nodeName.equals(thisNodeName)) {
                    try {
                        URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, "/_bpc/connection/removed");
                        uriBuilder.setParameter("fromNode", thisNodeName);

                        postJsonMessage(uriBuilder.build(), jsonMsg);
                    } catch(Exception ex) {
                        LOG.error("Failed to send a connection removed message to node: " + nodeName, ex);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to send a connection removed message to all other nodes.", ex);
        }
    }

    /**
     * Broadcasts to all other nodes to add a changes filter.
     *
     * @param serverUUID The UUID of the BPC server to talk to.
     * @param index The name of the index on the BPC server which to receive changes for.
     * @param sendIndexEventsOnlyForModifiedSources Whether or not to send index change events only for modified index sources or for all index changes.
     * */
    public void sendChangesFilterAddedToAllOtherNodes(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources) {
        LOG.debug("sendChangesFilterAddedToAllOtherNodes serverUUID=" + serverUUID + ", index=" + index + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources);

        try {
            String thisNodeName = this.nodesInfo.getLocalNodeName();

            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            // Body shape: {"serverUUID": ..., "index": ...,
            // "sendIndexEventsOnlyForModifiedSources": true or false}.
            builder.startObject()
                    .field("serverUUID", serverUUID)
                    .field("index", index)
                    .field("sendIndexEventsOnlyForModifiedSources", sendIndexEventsOnlyForModifiedSources);
            builder.endObject();
            String jsonMsg = Strings.toString(builder);

            for (NodeInfo nodeInfo : getAllNodes()) {
                String nodeName = nodeInfo.getNode().getName();
                if (!nodeName.equals(thisNodeName)) {
                    try {
                        URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, "/_bpc/changesfilter/add");
                        uriBuilder.setParameter("fromNode", thisNodeName);

                        postJsonMessage(uriBuilder.build(), jsonMsg);
                    } catch(Exception ex) {
                        LOG.error("Failed to send a add changes filter message to node: " + nodeName, ex);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to send a add changes filter message to all other nodes.", ex);
        }
    }

    /**
     * Broadcasts to all other nodes to remove all changes filters of the specified BPC server.
     *
     * @param serverUUID The UUID of the BPC server to talk to.
     * */
    public void sendRemoveAllChangesFiltersOfServerUUIDToAllOtherNodes(String serverUUID) {
        LOG.debug("sendRemoveAllChangesFiltersOfServerUUIDToAllOtherNodes serverUUID=" + serverUUID);

        try {
            String thisNodeName = this.nodesInfo.getLocalNodeName();

            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            // The body holds only the server UUID, e.g. {"serverUUID": "..."}.
            builder.startObject()
                    .field("serverUUID", serverUUID);
            builder.endObject();
            String jsonMsg = Strings.toString(builder);

            for (NodeInfo nodeInfo : getAllNodes()) {
                String nodeName = nodeInfo.getNode().getName();
                if (!nodeName.equals(thisNodeName)) {
                    try {
                        URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, "/_bpc/changesfilter/removeall");
                        uriBuilder.setParameter("fromNode", thisNodeName);

                        postJsonMessage(uriBuilder.build(), jsonMsg);
                    } catch(Exception ex) {
                        LOG.error("Failed to send a remove all changes filter message to node: " + nodeName, ex);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to send a remove all changes filter message to all other nodes.", ex);
        }
    }

    /**
     * Broadcasts to all other nodes to remove the specified changes filter.
     *
     * @param serverUUID The UUID of the BPC server to talk to.
     * @param index The name of the index on the server that should be removed from the filter.
     * */
    public void sendRemoveChangesFilterToAllOtherNodes(String serverUUID, String index) {
        LOG.debug("sendRemoveChangesFilterToAllOtherNodes serverUUID=" + serverUUID + ", index=" + index);

        try {
            String thisNodeName = this.nodesInfo.getLocalNodeName();

            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            // Body shape: {"serverUUID": ..., "index": ...}, with no flag field.
            builder.startObject()
                    .field("serverUUID", serverUUID)
                    .field("index", index);
            builder.endObject();
            String jsonMsg = Strings.toString(builder);

            for (NodeInfo nodeInfo : getAllNodes()) {
                String nodeName = nodeInfo.getNode().getName();
                if (!nodeName.equals(thisNodeName)) {
                    try {
                        URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, "/_bpc/changesfilter/remove");
                        uriBuilder.setParameter("fromNode", thisNodeName);

                        postJsonMessage(uriBuilder.build(), jsonMsg);
                    } catch(Exception ex) {
                        LOG.error("Failed to send a remove changes filter message to node: " + nodeName, ex);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to send a remove changes filter message to all other nodes.", ex);
        }
    }

    /**
     * Sends a JSON message via an HTTP POST.
     *
     * @param uri The URI to use for the HTTP POST request.
     * @param jsonMsg The JSON message to send.
     * @throws Exception
     */
    private void postJsonMessage(final URI uri, final String jsonMsg) throws Exception {
        LOG.debug("postJsonMessage uri=" + uri + ", jsonMsg=" + jsonMsg);

        // Runs the HTTP call with this plugin's own permissions, which a security manager requires
        // for opening sockets. PrivilegedAction.run cannot throw checked exceptions, so a failure
        // is returned as the result and rethrown below.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                CloseableHttpResponse response = null;

                // A new client is built for every call and closed in the finally block.
                CloseableHttpClient client = createHttpClient();

                try {
                    HttpPost httpPost = new HttpPost(uri);
                    // The body is encoded as UTF-8.
                    httpPost.setEntity(new StringEntity(jsonMsg, "UTF-8"));
                    httpPost.setHeader("User-Agent", "es-bpc-plugin");
                    httpPost.setHeader("Content-Type", "application/json");

                    response = client.execute(httpPost);
                    int responseCode = response.getStatusLine().getStatusCode();

                    // Only status 200 counts as success. Any other code, including 201 or 204,
                    // becomes an exception that carries the response body.
                    if(responseCode != 200) {
                        throw new Exception("Failed to POST the message '" + jsonMsg + "' to '" + uri + "'. Received the response code '" + response.getStatusLine().getStatusCode() + "' and message '" + EntityUtils.toString(response.getEntity()) + "'.");
                    }

                    return response;
                } catch (Exception e) {
                    // Returned rather than thrown, so it can leave the privileged action and be
                    // rethrown by the caller.
                    return e;
                } finally {
                    // The client is closed on every path. Close errors are ignored so they cannot
                    // replace the result.
                    if (client != null) {
                        try {
                            client.close();
                        } catch (Exception e) { }
                    }
                }
            }
        });

        // Any result that is not an Exception means the target answered with status 200.
        if (result instanceof Exception) {
            throw ((Exception) result);
        }
    }

    /**
     * Creates the http client with or without basic auth. A null, empty or blank username means no
     * credentials; the password is used only together with a non-blank username. AuthScope.ANY
     * offers the credentials to whichever host and realm issues a challenge.
     */
    private CloseableHttpClient createHttpClient() {
        String basicAuthUsername = settings.get("es-bpc-plugin.basicauth.username", "");
        String basicAuthPassword = settings.get("es-bpc-plugin.basicauth.password", "");
        if (basicAuthUsername == null || basicAuthUsername.trim().length() == 0) {
            return HttpClientBuilder.create().build();
        }
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(basicAuthUsername, basicAuthPassword);
        CredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(AuthScope.ANY, credentials);
        return HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build();
    }

    /**
     * Does an HTTP PUT with the specified parameter and the specified message to the Elasticsearch node which this class instance is running on.
     *
     * @param path The relative path of the REST API URL path.
     * @param params The query parameters, where the keys are the parameter names and the values are the parameter values.
     * @param jsonMsg The JSON message to send.
     * @throws Exception
     */
    public void httpPutJsonToLocalNode(final String path, final Map<String, String> params, final String jsonMsg) throws Exception {
        LOG.debug("httpPutJsonToLocalNode path=" + path + ", params=" + params + ", jsonMsg=" + jsonMsg);

        Object result =  AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                CloseableHttpResponse response = null;
                // A new client is built for every call and closed in the finally block.
                CloseableHttpClient client = createHttpClient();
                try {
                    // Every call sends a cluster-wide nodes info request to find this node's HTTP
                    // address.
                    NodeInfo nodeInfo = getLocalNodeInfo();
                    if (nodeInfo == null) {
                        throw new Exception("Failed to get the local node info for the HTTP PUT to '" + path + "'.");
                    }

                    URIBuilder uriBuilder = getURIBuilderForElasticsearchEndpoint(nodeInfo, path);
                    // Null params means no query string. setParameter replaces an earlier value
                    // with the same name.
                    if (params != null) {
                        for (String paramName : params.keySet()) {
                            String paramValue = params.get(paramName);
                            uriBuilder.setParameter(paramName, paramValue);
                        }
                    }
                    URI uri = uriBuilder.build();
                    LOG.debug("httpPutJsonToLocalNode uri = " + uri);

                    HttpPut httpPut = new HttpPut(uri);
                    httpPut.setEntity(new StringEntity(jsonMsg, "UTF-8"));
                    httpPut.setHeader("User-Agent", "es-bpc-plugin");
                    httpPut.setHeader("Content-Type", "application/json");

                    response = client.execute(httpPut);
                    int responseCode = response.getStatusLine().getStatusCode();

                    // As with POST, only status 200 counts as success, and any other code becomes
                    // an exception with the response body.
                    if(responseCode != 200) {
                        throw new Exception("Failed to HTTP PUT the message '" + jsonMsg + "' to '" + uri + "'. Received the response code '" + response.getStatusLine().getStatusCode() + "' and message '" + EntityUtils.toString(response.getEntity()) + "'.");
                    }

                    return response;
                } catch (Exception e) {
                    return e;
                } finally {
                    if (client != null) {
                        try {
                            client.close();
                        } catch (Exception e) { }
                    }
                }
            }
        });

        // Rethrown here, outside the privileged block, so callers see the original exception.
        if (result instanceof Exception) {
            throw ((Exception) result);
        }
    }
}
