/*
 * Wraps a list of ConnectedServer entries and answers UUID lookups by scanning it linearly, with
 * the first match winning.
 */
package de.solnotor.bpc.core.es.plugin.response;

import java.util.ArrayList;
import java.util.List;

public class ConnectedServers {

    List<ConnectedServer> servers = new ArrayList<>();



    public List<ConnectedServer> getServers() { return this.servers; }

    public void setServers(List<ConnectedServer> servers) { this.servers = servers; }

    public boolean isConnectedServerUUID(String serverUUID) {
        // Null is rejected first because the lookup calls equals on the argument.
        return serverUUID != null && 
            this.getConnectedServerByUUID(serverUUID) != null;
    }

    public ConnectedServer getConnectedServerByUUID(String serverUUID) {
        ConnectedServer result = null;
        for (ConnectedServer server : this.servers) {
            // Entries with a null UUID never match, because equals on the argument returns false
            // for null.
            if (serverUUID.equals(server.getServerUUID())) {
                result = server;
                break;
            }
        }
        return result;
    }

    public List<String> getUUIDs() {
        // Keeps list order, duplicates and null UUIDs.
        List<String> result = new ArrayList<>();
        for (ConnectedServer server : this.servers) {
            result.add(server.getServerUUID());
        }
        return result;
    }




    @Override
    public String toString() {
        return "ConnectedServers{" +
                "servers=" + servers +
                '}';
    }
}
