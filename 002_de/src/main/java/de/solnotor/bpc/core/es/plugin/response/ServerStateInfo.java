/*
 * Builds a snapshot of the local server's state through the static create factory only, since the
 * constructor is private. The factory takes the hostname and address from InetAddress, the HTTP
 * and HTTPS ports from the OSGi ConfigurationAdmin entry for pax web, and the current UTC time.
 * Lookup failures are logged and do not stop the build: host data stays null, and the ports fall
 * back to fixed defaults.
 */
package de.solnotor.bpc.core.es.plugin.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Object for retrieving the state of the BPC-Server and saving them in one object.
 */
public class ServerStateInfo {

    private static final Logger LOG = Logger.getLogger(ServerStateInfo.class.getName());

    String serverUUID;
    String serverHostname;
    String serverAddress;
    String serverHttpPort;
    String serverHttpsPort;
    String bpcName;
    String bpcUrl;
    boolean maintenanceModeEnabled;
    boolean replicationEnabled;
    long sendedAtUtcMilli;

    /**
     * This method returns a ServerStateInfo object with the information
     * provided about the BPC Server state.
     *
     * @param maintenanceModeEnabled - the maintenance mode is enabled or not.
     * @param replicationEnabled - the replication mode is enabled or not.
     * @param serverUuid - the server uuid of the BPC server.
     * @param bpcName - the name of the BPC server.
     * @param bpcUrl - the base url of the BPC server.
     * @return the server state info object filled with the given information.
     */
    public static ServerStateInfo create(
        boolean maintenanceModeEnabled, 
        boolean replicationEnabled, 
        String serverUuid,
        String bpcName, 
        String bpcUrl
    ) {
        ServerStateInfo serverStateInfo = new ServerStateInfo();
        serverStateInfo.setServerUUID(serverUuid);
        // Both lookups share one try. If the first fails, both fields stay null. If only the
        // second fails, the hostname is set and the address stays null.
        try {
            serverStateInfo.setServerHostname(InetAddress.getLocalHost().getHostName());
            serverStateInfo.setServerAddress(InetAddress.getLocalHost().getHostAddress());
        }
        catch (UnknownHostException e){
            // Logged at info level without the exception, and the object is still returned.
            LOG.info("Could not get the server hostname and address.");
        }
        
        // This is outside the try, so create needs this class to be loaded from an OSGi bundle;
        // otherwise the failure propagates out of create.
        BundleContext bundleContext = FrameworkUtil.getBundle(ServerStateInfo.class).getBundleContext();
        // Try-with-resources closes the tracker once the ports are read, whether or not reading
        // succeeds.
        try (BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker =
                         new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {
            // A configuration with no properties yet makes getProperties return null. The
            // resulting exception lands in the catch below, so the defaults apply.
            Configuration paxWebConf = configurationAdminTracker.getService().getConfiguration("org.ops4j.pax.web", null);
            Object httpPortObject = paxWebConf.getProperties().get("org.osgi.service.http.port");
            // The cast only accepts Strings. If the value is an Integer such as 8181, a
            // ClassCastException sends control to the catch. A missing key yields null and leaves
            // the port null without a default.
            serverStateInfo.setServerHttpPort((String)httpPortObject);
            Object httpsPortObject = paxWebConf.getProperties().get("org.osgi.service.http.port.secure");
            serverStateInfo.setServerHttpsPort((String)httpsPortObject);
        }
        catch (Exception ex) {
            // Any exception ends up here, including one after the HTTP port was already set.
            LOG.log(Level.SEVERE, "Could not get the server http/https ports from the configuration file: org.ops4j.pax.web.cfg", ex);
            // set default HTTP and HTTP secure ports
            serverStateInfo.setServerHttpPort("8181");
            // Both ports are overwritten, so a valid HTTP port read just before a failing HTTPS
            // read is replaced by 8181 as well.
            serverStateInfo.setServerHttpsPort("8282");
        }

        serverStateInfo.setBpcName(bpcName);
        serverStateInfo.setBpcUrl(bpcUrl);
        // setSendedAt takes this UTC wall-clock value as UTC when it converts it to milliseconds.
        serverStateInfo.setSendedAt(LocalDateTime.now(ZoneOffset.UTC));
        serverStateInfo.setMaintenanceModeEnabled(maintenanceModeEnabled);
        serverStateInfo.setReplicationEnabled(replicationEnabled);
        return serverStateInfo;
    }

    /**
     * Private, so instances only come from create, which fills every field.
     */
    private ServerStateInfo() {}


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

    public long getSendedAtUtcMilli() {
        return sendedAtUtcMilli;
    }

    public void setSendedAtUtcMilli(long sendedAtUtcMilli) {
        this.sendedAtUtcMilli = sendedAtUtcMilli;
    }

    @JsonIgnore
    public void setSendedAt(LocalDateTime sendedAt) {
        // The LocalDateTime is read as UTC wall-clock time. A value from LocalDateTime.now() in a
        // zone offset by two hours would be stored two hours off.
        this.sendedAtUtcMilli = sendedAt.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @JsonIgnore
    public LocalDateTime getSendedAt() {
        // This is the inverse of setSendedAt at millisecond precision, so nanoseconds passed to
        // the setter do not survive a round trip.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(sendedAtUtcMilli), ZoneOffset.UTC);
    }


    @Override
    public String toString() {
        // Appends the UTC time in readable form after the raw milliseconds for logging.
        return "ServerStateInfo{" +
                "serverUUID='" + serverUUID + '\'' +
                ", serverHostname='" + serverHostname + '\'' +
                ", serverAddress='" + serverAddress + '\'' +
                ", serverHttpPort='" + serverHttpPort + '\'' +
                ", serverHttpsPort='" + serverHttpsPort + '\'' +
                ", bpcName='" + bpcName + '\'' +
                ", bpcUrl='" + bpcUrl + '\'' +
                ", maintenanceModeEnabled=" + maintenanceModeEnabled +
                ", replicationEnabled=" + replicationEnabled +
                ", sendedAtUtcMilli=" + sendedAtUtcMilli + " (" + getSendedAt() + ")" +
                '}';
    }
}
