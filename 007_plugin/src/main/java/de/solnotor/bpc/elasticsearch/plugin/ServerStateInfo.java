/*
 * Holds one server's state report as a value that no setter changes after construction. The map
 * constructor reads a decoded message keyed by field name, the getters expose the values, and
 * asMap writes them back under the same keys, so asMap output passed to the constructor yields an
 * equal object. getSendedAt turns the stored epoch-millisecond stamp into a LocalDateTime through
 * TimestampUtil. Equality compares every field, while the hash uses only serverUUID.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.utils.TimestampUtil;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class ServerStateInfo {

  private static final Logger LOG = Loggers.getLogger(ServerStateInfo.class, "es-bpc-plugin");

  private String serverUUID;
  private String serverHostname;
  private String serverAddress;
  private String serverHttpPort;
  private String bpcName;

  private boolean maintenanceModeEnabled;
  private boolean replicationEnabled;

  private long sendedAtUtcMilli;

  /**
   * Leaves every field at its default: null strings, false flags and a zero timestamp.
   */
  @SuppressWarnings("unused")
  private ServerStateInfo() {}

  public ServerStateInfo(
      Map<String, Object> stateInfoMessage
  ) {
    // String fields are cast directly, so a missing key yields null while a value of another type
    // throws ClassCastException.
    this.serverUUID = (String) stateInfoMessage.get("serverUUID");
    this.serverHostname = (String) stateInfoMessage.get("serverHostname");
    this.serverAddress = (String) stateInfoMessage.get("serverAddress");
    this.serverHttpPort = (String) stateInfoMessage.get("serverHttpPort");
    this.bpcName = (String) stateInfoMessage.get("bpcName");

    // The boolean casts unbox, so both keys are required: a missing or null flag throws
    // NullPointerException and a non-Boolean value throws ClassCastException.
    this.maintenanceModeEnabled = (boolean) stateInfoMessage.get("maintenanceModeEnabled");
    this.replicationEnabled = (boolean) stateInfoMessage.get("replicationEnabled");

    // Read through Number so that an Integer or a Long from the decoded message both work, e.g.
    // Integer 1000 becomes 1000L; a missing key throws NullPointerException.
    this.sendedAtUtcMilli = ((Number) stateInfoMessage.get("sendedAtUtcMilli")).longValue();
  }

  public String getServerUUID() {
    return serverUUID;
  }

  public String getServerHostname() {
    return serverHostname;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  public String getServerHttpPort() {
    return serverHttpPort;
  }

  public String getBpcName() {
    return bpcName;
  }

  public boolean isMaintenanceModeEnabled() {
    return maintenanceModeEnabled;
  }

  public boolean isReplicationEnabled() {
    return replicationEnabled;
  }

  public long getSendedAtUtcMilli() {
    return sendedAtUtcMilli;
  }

  /**
   * Computed on each call rather than stored, so only the millisecond value is kept and compared.
   */
  public LocalDateTime getSendedAt() {
    return TimestampUtil.asLocalDateTime(sendedAtUtcMilli);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ServerStateInfo that = (ServerStateInfo) o;
    return maintenanceModeEnabled == that.maintenanceModeEnabled &&
        replicationEnabled == that.replicationEnabled &&
        sendedAtUtcMilli == that.sendedAtUtcMilli &&
        Objects.equals(serverUUID, that.serverUUID) &&
        Objects.equals(serverHostname, that.serverHostname) &&
        Objects.equals(serverAddress, that.serverAddress) &&
        Objects.equals(serverHttpPort, that.serverHttpPort) &&
        Objects.equals(bpcName, that.bpcName);
  }

  @Override
  public int hashCode() {
    // Hashes serverUUID alone, which stays consistent with equals because equal objects always
    // share serverUUID; reports from one server that differ in other fields get the same hash.
    return Objects.hash(serverUUID);
  }

  /**
   * Returns a new mutable HashMap on each call, so changing it does not affect this object.
   */
  public Map<String, Object> asMap() {
    Map<String, Object> result = new HashMap<>();
    result.put("serverUUID", serverUUID);
    result.put("serverHostname", serverHostname);
    result.put("serverAddress", serverAddress);
    result.put("serverHttpPort", serverHttpPort);
    result.put("bpcName", bpcName);
    result.put("maintenanceModeEnabled", maintenanceModeEnabled);
    result.put("replicationEnabled", replicationEnabled);
    result.put("sendedAtUtcMilli", sendedAtUtcMilli);
    return result;
  }

  @Override
  public String toString() {
    return "ServerStateInfo{" +
        "serverUUID='" + serverUUID + '\'' +
        ", serverHostname='" + serverHostname + '\'' +
        ", serverAddress='" + serverAddress + '\'' +
        ", serverHttpPort='" + serverHttpPort + '\'' +
        ", bpcName='" + bpcName + '\'' +
        ", maintenanceModeEnabled=" + maintenanceModeEnabled +
        ", replicationEnabled=" + replicationEnabled +
        ", sendedAtUtcMilli=" + sendedAtUtcMilli +
        '}';
  }

}
