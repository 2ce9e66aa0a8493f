/*
 * Reports the name of the local node from the cluster service and checks whether a given node name
 * is the elected master by asking the cluster for node info limited to "_master". The static
 * instance is set only when the component starts, so getInstance returns null before doStart runs.
 * getLocalNodeName throws when the name cannot be read, and the no-argument
 * isThisNodeTheMasterNode lets that exception through. The overload that takes a name instead
 * catches request failures and returns false.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.common.logging.Loggers;

/**
 * Provides some basic information about the current node of the Elasticsearch cluster.
 */
public class NodesInfo extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(NodesInfo.class, new String[]{"es-bpc-plugin"});

    private static NodesInfo INSTANCE = null;

    private final Provider<ClusterService> clusterServiceProvider;

    private final Provider<Client> clientProvider;

    @Inject
    public NodesInfo(
            Provider<ClusterService> clusterServiceProvider,
            Provider<Client> clientProvider) {
        LOG.debug("NodesInfo clusterServiceProvider=" + clusterServiceProvider + ", clientProvider=" + clientProvider);
        this.clusterServiceProvider = clusterServiceProvider;
        this.clientProvider = clientProvider;
    }

    public static NodesInfo getInstance() {
        return INSTANCE;
    }

    @Override
    protected void doStart() {
        INSTANCE = this;
    }

    @Override
    protected void doStop() { }

    @Override
    protected void doClose() throws IOException { }

    /**
     * Gets the name of this node in the Elasticsearch cluster.
     * @throws NullPointerException If the local node name could not be found.
     */
    public String getLocalNodeName() throws NullPointerException {
        LOG.debug("getLocalNodeName");
        String thisNodeName = null;
        try {
            // A null anywhere along this chain is caught and turned into the single exception
            // below with a fixed message. A null name leads to the same exception.
            thisNodeName = this.clusterServiceProvider.get().localNode().getName();
        } catch (NullPointerException ex) { }
        if (thisNodeName == null) {
            throw new NullPointerException("Failed to get the name of the local node.");
        }
        return thisNodeName;
    }

    /**
     * Checks if this node is the Master node.
     */
    public boolean isThisNodeTheMasterNode() {
        LOG.debug("isThisNodeTheMasterNode");

        return isThisNodeTheMasterNode(getLocalNodeName());
    }

    /**
     * Checks if the node with the specified name is the Master node.
     */
    public boolean isThisNodeTheMasterNode(String nodeName) {
        LOG.debug("isThisNodeTheMasterNode nodeName=" + nodeName);
        try {
            // "_master" limits the request to the elected master, and clear() drops the optional
            // info sections because only the node name is read.
            NodesInfoRequest nodesInfoRequest = new NodesInfoRequest(new String[] {"_master"}).clear();
            NodesInfoResponse nodeInfos = clientProvider.get().admin().cluster().nodesInfo(nodesInfoRequest).get();
            for (NodeInfo node : nodeInfos.getNodes()) {
                String masterNodeName = node.getNode().getName();

                // nodeName is the receiver here, so a null argument throws inside the try, is
                // logged, and the method returns false.
                if (nodeName.equals(masterNodeName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Every failure, including an interrupted or failed request, ends up as false, so
            // callers cannot tell "not master" from "could not check".
            LOG.error("Failed to check if the current node is the master node.", ex);
        }
        return false;
    }
}
