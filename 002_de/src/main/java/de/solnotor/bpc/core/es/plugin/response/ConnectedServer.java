/*
 * Holds the state of one cluster server as read from JSON, with plain fields and accessors.
 * Equality and hashing use only serverUUID, so instances with the same UUID but different ports,
 * flags or timestamps count as the same server in sets and maps. The loaded modules are kept as
 * raw JSON text and parsed again on every read.
 */
package de.solnotor.bpc.core.es.plugin.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.core.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Jackson skips JSON properties that have no matching field instead of failing, so a sender may
 * add properties without breaking readers of this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectedServer {

    String serverUUID;
    String serverHostname;
    String serverAddress;
    String serverHttpPort;
    String serverHttpsPort;

    String bpcName;
    String bpcUrl;

    boolean maintenanceModeEnabled;
    boolean replicationEnabled;

    /**
     * Raw epoch milliseconds in UTC; no LocalDateTime conversion is offered for this value.
     */
    long lastStateUpdateInUtcMilli;

    /**
     * Stored unparsed; the setter takes JSON text and the getter returns the parsed list.
     */
    String loadedModules;


    public String getServerUUID() {
        return serverUUID;
    }

    public void setServerUUID(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerHttpPort() {
        return serverHttpPort;
    }

    public void setServerHttpPort(String serverHttpPort) {
        this.serverHttpPort = serverHttpPort;
    }

    public String getServerHttpsPort() {
        return serverHttpsPort;
    }

    public void setServerHttpsPort(String serverHttpsPort) {
        this.serverHttpsPort = serverHttpsPort;
    }

    public String getBpcName() {
        return bpcName;
    }

    public void setBpcName(String bpcName) {
        this.bpcName = bpcName;
    }

    public String getBpcUrl() {
        return bpcUrl;
    }

    public void setBpcUrl(String bpcUrl) {
        this.bpcUrl = bpcUrl;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public void setMaintenanceModeEnabled(boolean maintenanceModeEnabled) {
        this.maintenanceModeEnabled = maintenanceModeEnabled;
    }

    public boolean isReplicationEnabled() {
        return replicationEnabled;
    }

    public void setReplicationEnabled(boolean replicationEnabled) {
        this.replicationEnabled = replicationEnabled;
    }

    public long getLastStateUpdateInUtcMilli() {return lastStateUpdateInUtcMilli;}

    public void setLastStateUpdateInUtcMilli(long lastStateUpdateInUtcMilli) {this.lastStateUpdateInUtcMilli = lastStateUpdateInUtcMilli;}

    /**
     * This returns a list of maps containing the loaded modules on the server represented by this instance,
     * parsed from the stored JSON string, or null if it cannot be parsed.
     */
    public List<Map<String, Object>> getLoadedModules() {
        try {
            // The text is parsed on each call, so changes to the returned list are never written
            // back into the stored string.
            return JsonUtil.getInstance().jsonStringAsList(this.loadedModules);
        }
        catch (IOException e) {
            // A parse failure gives null instead of an exception, so callers must check for null.
            return null;
        }
    }

    public void setLoadedModules(String loadedModuleNames) {this.loadedModules = loadedModuleNames;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectedServer that = (ConnectedServer) o;

        // Only the UUID is compared, so serverUUID must be set before equals is used on this
        // instance.
        return serverUUID.equals(that.serverUUID);
    }

    @Override
    public int hashCode() {
        // Matches equals, so a hash-based set holds at most one entry per UUID.
        return serverUUID.hashCode();
    }


    @Override
    public String toString() {
        // Prints loadedModules as stored JSON text, not as the parsed list.
        return "ConnectedServer{" +
                "serverUUID='" + serverUUID + '\'' +
                ", serverHostname='" + serverHostname + '\'' +
                ", serverAddress='" + serverAddress + '\'' +
                ", serverHttpPort='" + serverHttpPort + '\'' +
                ", serverHttpsPort='" + serverHttpsPort + '\'' +
                ", bpcName='" + bpcName + '\'' +
                ", bpcUrl='" + bpcUrl + '\'' +
                ", maintenanceModeEnabled=" + maintenanceModeEnabled +
                ", replicationEnabled=" + replicationEnabled +
                ", lastStateUpdateInUtcMilli=" + lastStateUpdateInUtcMilli +
                ", loadedModules=" + loadedModules +
                '}';
    }
}
